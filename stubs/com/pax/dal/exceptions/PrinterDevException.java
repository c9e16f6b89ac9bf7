// Stand-in for the PAX A920 SDK's PrinterDevException (a device that can't be had here).
package com.pax.dal.exceptions;

public class PrinterDevException extends Exception {
    public PrinterDevException(String message) {
        super(message);
    }
}

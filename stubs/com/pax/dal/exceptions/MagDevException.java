// Stand-in for the PAX A920 SDK's MagDevException (a device that can't be had here).
package com.pax.dal.exceptions;

public class MagDevException extends Exception {
    public MagDevException(String message) {
        super(message);
    }
}

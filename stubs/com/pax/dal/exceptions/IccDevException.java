// Stand-in for the PAX A920 SDK's IccDevException (a device that can't be had here).
package com.pax.dal.exceptions;

public class IccDevException extends Exception {
    public IccDevException(String message) {
        super(message);
    }
}

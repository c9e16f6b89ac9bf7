// Stand-in for the PAX A920 SDK's chip card reader (a device that can't be had here).
package com.pax.dal;

import com.pax.dal.exceptions.IccDevException;

public interface IIcc {
    boolean detect(byte slot) throws IccDevException;

    byte[] init(byte slot) throws IccDevException;

    void close(byte slot) throws IccDevException;

    void light(boolean on) throws IccDevException;
}

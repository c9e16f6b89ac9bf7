// Stand-in for the PAX A920 SDK's magnetic stripe reader (a device that can't be had here).
package com.pax.dal;

import com.pax.dal.exceptions.MagDevException;

public interface IMag {
    void open() throws MagDevException;

    void reset() throws MagDevException;

    void close() throws MagDevException;

    boolean isSwiped() throws MagDevException;

    String read() throws MagDevException;
}

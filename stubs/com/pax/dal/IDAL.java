// Stand-in for the PAX A920 SDK's IDAL (a device that can't be had here).
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();

    IIcc getIcc();

    IMag getMag();
}

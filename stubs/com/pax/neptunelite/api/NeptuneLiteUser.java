// Stand-in for the PAX A920 SDK's entry point (a device that can't be had here).
// Not written yet: the A920 issue gives it a device to hand out; until then there is none.
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        throw new Exception("PAX A920 stand-in: no device");
    }
}

/*
 * Wraps the card reader interface taken from A920Utils.iDal in a singleton that is created on
 * first use. detect, init and close each pass a slot number to the device and log the result. Each
 * one catches IccDevException, so callers get false, null or no effect instead of an exception.
 */
package com.runner;

import android.util.Log;

import com.pax.dal.IIcc;
import com.pax.dal.exceptions.IccDevException;

class IccTest {
    private static IccTest iccTest = null;
    private IIcc icc;

    private IccTest() throws Exception {
        icc = A920Utils.iDal.getIcc();
    }

    public static IccTest getInstance() throws Exception {
        if (iccTest == null) {
            // If the constructor throws, iccTest stays null, so the next getInstance call tries to
            // create it again.
            iccTest = new IccTest();
        }
        return iccTest;
    }

    public boolean detect(byte slot) {
        boolean detected = false;
        try {
            detected = icc.detect(slot);
            Log.d("ICC", "ICC Detect OK");
        } catch (IccDevException e) {
            Log.e("ICC", "ICC Detect Erro: " + e.getMessage());
        }
        return detected;
    }

    public byte[] init(byte slot) {
        try {
            // This log line runs before icc.init, so "Init OK" is logged even when init then
            // throws and null is returned.
            Log.d("ICC", "ICC Init OK");
            return icc.init(slot);
        } catch (IccDevException e) {
            Log.e("ICC", "ICC Init Erro: " + e.getMessage());
        }
        return null;
    }


    public void close(byte slot) {
        try {
            icc.close(slot);
            Log.d("ICC", "ICC Close OK");
        } catch (IccDevException e) {
            Log.e("ICC", "ICC Close Erro: " + e.getMessage());
        }
    }
}

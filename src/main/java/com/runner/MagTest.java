/*
 * Lazily builds one process-wide wrapper for the stripe reader taken from A920Utils.iDal;
 * MagReadThread polls isSwiped and then read through getInstance. The tests set the instance field
 * back to null so each test gets a new device.
 */
package com.runner;

import android.util.Log;

import com.pax.dal.IMag;
import com.pax.dal.exceptions.MagDevException;

/**
 * Singleton wrapper over the IMag device, in the manner of IccTest: every method logs
 * MagDevException and swallows it.
 */
class MagTest {
    /**
     * Null until the first getInstance, and again whenever a test resets it.
     */
    private static MagTest magTest = null;
    private IMag mag;

    private MagTest() throws Exception {
        // If getMag throws, the constructor and getInstance throw and magTest stays null, so the
        // next getInstance tries again.
        mag = A920Utils.iDal.getMag();
    }

    public static MagTest getInstance() throws Exception {
        if (magTest == null) {
            magTest = new MagTest();
        }
        return magTest;
    }

    public void open() {
        try {
            mag.open();
            Log.d("MAG", "Mag Open OK");
        } catch (MagDevException e) {
            Log.e("MAG", "Mag Open Erro: " + e.getMessage());
        }
    }

    public void reset() {
        try {
            mag.reset();
            Log.d("MAG", "Mag Reset OK");
        } catch (MagDevException e) {
            Log.e("MAG", "Mag Reset Erro: " + e.getMessage());
        }
    }

    public void close() {
        try {
            mag.close();
            Log.d("MAG", "Mag Close OK");
        } catch (MagDevException e) {
            Log.e("MAG", "Mag Close Erro: " + e.getMessage());
        }
    }

    public boolean isSwiped() {
        try {
            return mag.isSwiped();
        } catch (MagDevException e) {
            Log.e("MAG", "Mag isSwiped Erro: " + e.getMessage());
        }
        // False means either no swipe yet or a device error; the caller can't tell which and just
        // keeps polling.
        return false;
    }

    /**
     * Returns null whenever read throws.
     */
    public String read() {
        try {
            return mag.read();
        } catch (MagDevException e) {
            Log.e("MAG", "Mag Read Erro: " + e.getMessage());
        }
        // A null here makes MagReadThread log and stop without sending any message.
        return null;
    }
}

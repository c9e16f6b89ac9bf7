// Stand-in for the PAX A920 SDK's entry point (a device that can't be had here). The device it
// hands out prints into the file a920-printer.txt in the app's files dir (the text, and each
// bitmap's size), sees a chip card while the system property pax.icc.atr holds its ATR in hex
// ("3B 00"), and a swipe while pax.mag.track holds a track (read once). The start sets both
// with @chip and @swipe.
package com.pax.neptunelite.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pax.dal.IDAL;
import com.pax.dal.IIcc;
import com.pax.dal.IMag;
import com.pax.dal.IPrinter;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.IccDevException;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PrinterDevException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        File paper = new File(context.getFilesDir(), "a920-printer.txt");
        Printer printer = new Printer(paper);
        Icc icc = new Icc();
        Mag mag = new Mag();
        return new IDAL() {
            public IPrinter getPrinter() {
                return printer;
            }

            public IIcc getIcc() {
                return icc;
            }

            public IMag getMag() {
                return mag;
            }
        };
    }

    /** Prints a page into the paper file: init starts a page, start prints it. */
    private static class Printer implements IPrinter {
        private final File paper;
        private StringBuilder page;

        Printer(File paper) {
            this.paper = paper;
        }

        private StringBuilder page() throws PrinterDevException {
            if (page == null) {
                throw new PrinterDevException("printer not initialised");
            }
            return page;
        }

        public void init() {
            page = new StringBuilder();
        }

        /**
         * The status is fixed at 0 here, and start and getDotLine also give 0, where the PAX
         * printer reports its actual state.
         */
        public int getStatus() {
            return 0;
        }

        /**
         * Font, spacing, indent, gray, double-size and invert settings are ignored here, as is the
         * charset of printStr, so the paper file holds only the plain text.
         */
        public void fontSet(EFontTypeAscii ascii, EFontTypeExtCode extCode) {
        }

        public void spaceSet(byte wordSpace, byte lineSpace) {
        }

        public void printStr(String text, String charset) throws PrinterDevException {
            page().append(text).append('\n');
        }

        public void step(int lines) throws PrinterDevException {
            page().append("[step ").append(lines).append("]\n");
        }

        public void printBitmap(Bitmap bitmap) throws PrinterDevException {
            page().append("[bitmap ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
        }

        public int start() throws PrinterDevException {
            try (FileWriter out = new FileWriter(paper, true)) {
                out.write(page().toString());
            } catch (IOException e) {
                throw new PrinterDevException(e.getMessage());
            }
            page = null;
            return 0;
        }

        public void leftIndent(short indent) {
        }

        public int getDotLine() {
            return 0;
        }

        public void setGray(int level) {
        }

        public void doubleWidth(boolean enable, boolean included) {
        }

        public void doubleHeight(boolean enable, boolean included) {
        }

        public void invert(boolean enable) {
        }
    }

    private static class Icc implements IIcc {
        /**
         * The slot is ignored here, so every slot sees the same card; close does nothing and light
         * only writes a log line.
         */
        public boolean detect(byte slot) {
            return !System.getProperty("pax.icc.atr", "").trim().isEmpty();
        }

        public byte[] init(byte slot) throws IccDevException {
            if (!detect(slot)) {
                throw new IccDevException("no card");
            }
            String[] hex = System.getProperty("pax.icc.atr").trim().split("\\s+");
            byte[] atr = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) {
                atr[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            return atr;
        }

        public void close(byte slot) {
        }

        public void light(boolean on) {
            Log.d("A920", "light " + (on ? "on" : "off"));
        }
    }

    private static class Mag implements IMag {
        private boolean open;

        public void open() {
            open = true;
        }

        public void reset() {
        }

        public void close() {
            open = false;
        }

        public boolean isSwiped() throws MagDevException {
            if (!open) {
                throw new MagDevException("reader closed");
            }
            return !System.getProperty("pax.mag.track", "").isEmpty();
        }

        public String read() throws MagDevException {
            String track = System.getProperty("pax.mag.track", "");
            System.clearProperty("pax.mag.track");
            if (track.isEmpty()) {
                throw new MagDevException("no swipe");
            }
            return track;
        }
    }
}

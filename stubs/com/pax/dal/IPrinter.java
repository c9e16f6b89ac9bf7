// Stand-in for the PAX A920 SDK's printer (a device that can't be had here).
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;

public interface IPrinter {
    void init() throws PrinterDevException;

    int getStatus() throws PrinterDevException;

    void fontSet(EFontTypeAscii ascii, EFontTypeExtCode extCode) throws PrinterDevException;

    void spaceSet(byte wordSpace, byte lineSpace) throws PrinterDevException;

    void printStr(String text, String charset) throws PrinterDevException;

    void step(int lines) throws PrinterDevException;

    void printBitmap(Bitmap bitmap) throws PrinterDevException;

    int start() throws PrinterDevException;

    void leftIndent(short indent) throws PrinterDevException;

    int getDotLine() throws PrinterDevException;

    void setGray(int level) throws PrinterDevException;

    void doubleWidth(boolean enable, boolean included) throws PrinterDevException;

    void doubleHeight(boolean enable, boolean included) throws PrinterDevException;

    void invert(boolean enable) throws PrinterDevException;
}

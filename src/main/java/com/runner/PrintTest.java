/*
 * Wraps the device printer that A920Utils.iDal supplies, in a single shared instance. Each method
 * passes one call on to IPrinter and logs success under the tag PRINT. On a PrinterDevException it
 * logs the error and returns normally, so callers see a failure only through the status strings or
 * the -2 from getDotLine. A typical job sets fonts, spacing and text or bitmaps, then calls start,
 * whose numeric result becomes readable text through statusCode2Str.
 */
package com.runner;

import android.graphics.Bitmap;
import android.util.Log;

import com.pax.dal.IPrinter;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;

class PrintTest {
    private IPrinter printer;

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static PrintTest printTest = null;

    private PrintTest() throws Exception {
        printer = A920Utils.iDal.getPrinter();
    }

    /**
     * If the constructor throws, the field stays null and the exception reaches the caller, so the
     * next call tries again.
     */
    public static PrintTest getInstance() throws Exception {
        if (printTest == null) {
            printTest = new PrintTest();
            return printTest;
        }
        return printTest;
    }

    public void init() {
        try {
            printer.init();
            Log.d("PRINT", "Printer init OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Init Erro: " + e.getMessage());
        }
    }

    /**
     * Returns "" when the status call throws, or when the code is not one statusCode2Str knows.
     */
    public String getStatus() {
        String status = "";
        try {
            int printStatus = printer.getStatus();
            Log.d("PRINT", "Printer getStatus OK");
            status = statusCode2Str(printStatus);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Status Erro: " + e.getMessage());
        }

        return status;
    }

    /**
     * Like the other setters, it only swallows and logs device errors; later prints go ahead with
     * whatever settings the printer still has.
     */
    public void fontSet(EFontTypeAscii eFontTypeASCII, EFontTypeExtCode eFontTypeExtCode) {
        try {
            printer.fontSet(eFontTypeASCII, eFontTypeExtCode);
            Log.d("PRINT", "Printer FonteSet OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Font Erro: " + e.getMessage());
        }
    }

    public void spaceSet(byte wordSpace, byte lineSpace) {
        try {
            printer.spaceSet(wordSpace, lineSpace);
            Log.d("PRINT", "Printer SpaceSet OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Space Erro: " + e.getMessage());
        }
    }

    public void printStr(String content, String lan) {
        try {
            printer.printStr(content, lan);
            Log.d("PRINT", "Printer PrintStr OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Print String Erro: " + e.getMessage());
        }
    }

    public void step(int lines) {
        try {
            printer.step(lines);
            Log.d("PRINT", "Printer Set Step OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Step Erro: " + e.getMessage());
        }
    }

    public void printBitmap(Bitmap bitmap) {
        try {
            printer.printBitmap(bitmap);
            Log.d("PRINT", "Printer Print Bitmap OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Bitmap Erro: " + e.getMessage());
        }
    }

    /**
     * Prints what has been queued and returns the result as text. For example, a result of 2 gives
     * "Out of paper ", and a thrown error gives "".
     */
    public String start() {
        String status = "";
        try {
            int result = printer.start();
            Log.d("PRINT", "Printer start OK");
            status = statusCode2Str(result);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Start Erro: " + e.getMessage());

        }

        return status;

    }

    public void leftIndents(short leftIndent) {
        try {
            printer.leftIndent(leftIndent);
            Log.d("PRINT", "Printer Left Indent OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print Left Indent Erro: " + e.getMessage());
        }
    }

    public int getDotLine() {
        // -2 is returned only when getDotLine throws, and it stays apart from any value the device
        // returns.
        int result = -2;
        try {
            result = printer.getDotLine();
            Log.d("PRINT", "Printer DotLine OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print DotLine Erro: " + e.getMessage());
        }
        return result;
    }

    public void setGray(int level) {
        try {
            printer.setGray(level);
            Log.d("PRINT", "Printer Set Gray OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print SetGray Erro: " + e.getMessage());
        }
    }

    public void setDoubleWidth(boolean enale, boolean included) {
        try {
            printer.doubleWidth(enale, included);
            Log.d("PRINT", "Printer Double Width OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print DoubleWidth Erro: " + e.getMessage());
        }
    }

    public void setDoubleHeight(boolean enable, boolean included) {
        try {
            printer.doubleHeight(enable, included);
            Log.d("PRINT", "Printer Double Height OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print DoubleHeight Erro: " + e.getMessage());
        }
    }

    public void setInvert(boolean enale) {
        try {
            printer.invert(enale);
            Log.d("PRINT", "Printer Set Invert OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print Invert Erro: " + e.getMessage());
        }
    }

    /**
     * Codes not listed, such as 5, give "". Most texts end in a space and the code 252 text also
     * starts with one, so callers comparing strings must match them exactly.
     */
    public String statusCode2Str(int code) {
        String str = "";
        switch (code) {
            case 0:
                str = "Success ";
                break;
            case 1:
                str = "Printer is busy ";
                break;
            case 2:
                str = "Out of paper ";
                break;
            case 3:
                str = "The format of print data packet error ";
                break;
            case 4:
                str = "Printer malfunctions ";
                break;
            case 8:
                str = "Printer over heats ";
                break;
            case 9:
                str = "Printer voltage is too low";
                break;
            case 240:
                str = "Printing is unfinished ";
                break;
            case 252:
                str = " The printer has not installed font library ";
                break;
            case 254:
                str = "Data package is too long ";
                break;
        }
        return str;
    }

}

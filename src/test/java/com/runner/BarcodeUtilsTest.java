/*
 * Checks the barcode calls: scan starts the ZXing scanner through IntentIntegrator and passes its
 * SCAN_RESULT to the success rule on a form, and generate writes a QR image into imageDir and
 * returns its path. The image test decodes the saved file with ZXing's reader, so it checks the
 * encoded text and not only that a file exists.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

public class BarcodeUtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000019}";

    @Test
    public void scanStartsTheScannerAndItsResultReachesTheRule() throws Exception {
        // Args are the format, the success rule, the error rule and the form, in that order.
        exec("BarcodeUtils", "scan", "[\"QR_CODE\", \"leu\", \"erro\", \"" + FORM + "\"]");
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner's answer is only taken when it arrives under IntentIntegrator's request
        // code.
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        shadowOf(activity).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://exemplo.com"));
        idle();
        // The JSON writer escapes slashes, so the page receives https:\/\/exemplo.com.
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"leu\",\"funArgs\":[\"https:\\/\\/exemplo.com\"]})"), loaded());
    }

    @Test
    public void generateWritesAQrCodeImageThatReadsBackAsTheText() throws Exception {
        String path = exec("BarcodeUtils", "generate", "[\"Fala Salvador 156\"]");
        // Rebuilding the path from imageDir and the file's own name checks the folder without
        // knowing the generated name.
        assertEquals(new File(activity.getDir("imageDir", 0), new File(path).getName()).getPath(), path);
        Bitmap qr = BitmapFactory.decodeFile(path);
        // getPixels fills ARGB ints row by row with the width as stride, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the luminance into black and white before the reader decodes it.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("Fala Salvador 156", new MultiFormatReader().decode(image).getText());
    }
}

/*
 * Drives A920Utils through exec the way the page would, then checks each effect: the printer's
 * paper file under filesDir, the "A920" log lines of the reader light, and the rule calls that
 * awaitLoaded collects after a chip or stripe read. Card data goes into the system properties
 * pax.icc.atr and pax.mag.track before a read and is removed after each test.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class A920UtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000009}";
    /**
     * Arguments in the order readIcc and readMag take them: the form, the success rule "leu" with
     * its params, then the failure rule "falhou" with its params.
     */
    private static final String RULES = "[\"" + FORM + "\", \"leu\", [\"\"], \"falhou\", [\"\"]]";

    @Before
    public void newDevice() {
        // The wrappers are singletons of the process; each test's app has its own device.
        ReflectionHelpers.setStaticField(PrintTest.class, "printTest", null);
        ReflectionHelpers.setStaticField(MagTest.class, "magTest", null);
    }

    @After
    public void removeCards() {
        System.clearProperty("pax.icc.atr");
        System.clearProperty("pax.mag.track");
    }

    private String a920(String action, String args) throws Exception {
        return exec("A920Utils", action, args);
    }

    private String rule(String name, String arg) {
        // The URL the bridge loads to run a rule on FORM; arg must already be JSON, since it goes
        // into the array unquoted.
        return "javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"" + name + "\",\"funArgs\":[" + arg + "]})";
    }

    @Test
    public void textAndQrCodeLandOnThePrintersPaper() throws Exception {
        a920("printText", "[\"Comprovante\"]");
        String qr = exec("BarcodeUtils", "generate", "[\"https://exemplo.com\"]");
        a920("printQrCode", "[\"" + qr + "\"]");
        String paper = new String(Files.readAllBytes(new File(activity.getFilesDir(), "a920-printer.txt").toPath()), StandardCharsets.UTF_8);
        // Each print is followed by a 120 step, and the QR code from BarcodeUtils is printed as a
        // 2000 by 2000 bitmap.
        assertEquals("Comprovante\n[step 120]\n[bitmap 2000x2000]\n[step 120]\n", paper);
    }

    @Test
    public void toggleLightSwitchesTheReadersLightOnThenOff() throws Exception {
        a920("toggleLight", "[]");
        a920("toggleLight", "[]");
        List<String> light = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("A920")) {
            light.add(item.msg);
        }
        // Two calls toggle the light, first on and then off.
        assertEquals(List.of("light on", "light off"), light);
    }

    @Test
    public void readIccSendsTheAtrOrTellsThatNoCardCame() throws Exception {
        System.setProperty("pax.icc.atr", "3B 00");
        a920("readIcc", RULES);
        // The ATR reaches the rule with a space after each byte, so "3B 00" arrives as "3B 00 ".
        assertEquals(List.of(rule("leu", "\"3B 00 \"")), awaitLoaded());

        System.clearProperty("pax.icc.atr");
        a920("readIcc", RULES);
        // With no card the read waits out its limit and the failure rule gets the text "Cartão não
        // detectado.".
        assertEquals(List.of(rule("falhou", "\"Cartão não detectado.\"")), awaitLoaded());
    }

    @Test
    public void readMagSendsTheCardOfTheFirstTrackOrTellsThatNoSwipeCame() throws Exception {
        System.setProperty("pax.mag.track", "B4111111111111111^DOE/JOHN^25121010000;4111111111111111=2512");
        a920("readMag", RULES);
        // From the first track, num is the digits after B up to the first ^, name is the next
        // field, and val is that field's following four digits 2512 turned into 12/25. The slashes
        // are escaped twice, once inside the JSON object and again when that object is quoted as a
        // string argument.
        assertEquals(List.of(rule("leu", "\"{\\\"num\\\":\\\"4111111111111111\\\",\\\"name\\\":\\\"DOE\\\\\\/JOHN\\\",\\\"val\\\":\\\"12\\\\\\/25\\\"}\"")), awaitLoaded());
        // A card number of another length comes whole.
        System.setProperty("pax.mag.track", "B378282246310005^DOE/JOHN^25121010000");
        a920("readMag", RULES);
        assertTrue(awaitLoaded().get(0).contains("\\\"num\\\":\\\"378282246310005\\\""));

        a920("readMag", RULES);
        assertEquals(List.of(rule("falhou", "\"Cartão não detectado.\"")), awaitLoaded());
    }

    @Test
    public void printerStatusCodesHaveTheirTexts() throws Exception {
        PrintTest printer = PrintTest.getInstance();
        // Starting before init fails on the device, and the wrapper answers "".
        assertEquals("", printer.start());
        printer.init();
        assertEquals("Success", printer.start().trim());
        // statusCode2Str pads its text, hence trim; a code with no text, such as 5, gives "".
        assertEquals("Out of paper", printer.statusCode2Str(2).trim());
        assertEquals("The printer has not installed font library", printer.statusCode2Str(252).trim());
        assertEquals("", printer.statusCode2Str(5));
    }
}

/*
 * Checks GeoFireUtils. setPosition stores a key's place under locais and reports to its rule.
 * watch reports the keys that enter, move inside and leave a circle until stopWatching.
 * setPosition wraps the action arguments, and geo builds the javascript the watch rule gets for
 * one event.
 */
package com.runner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class GeoFireUtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000041}";

    private void setPosition(String rule, String key, double latitude, double longitude) throws Exception {
        // The arguments are form, rule, its parameters, the path, then key, latitude and
        // longitude.
        exec("GeoFireUtils", "setPosition", "[\"" + FORM + "\", \"" + rule + "\", [\"\"], \"locais\", \"" + key + "\", " + latitude + ", " + longitude + "]");
    }

    private String geo(String event, String data, String key) {
        return "javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"geo\",\"funArgs\":[\"" + event + "\"," + data + ",\"" + key + "\"]})";
    }

    @Test
    public void positionsAreStoredWithTheirGeohashAndReportedDone() throws Exception {
        setPosition("posicionou", "a", -12.97, -38.5);
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"posicionou\",\"funArgs\":[true]})"), loaded());
        exec("FirebaseDatabaseUtils", "connect", "[]");
        // FirebaseDatabaseUtils reads the stored record back, so it must connect first.
        exec("FirebaseDatabaseUtils", "readData", "[\"" + FORM + "\", \"leu\", [\"\"], \"locais/a\", null, \"N\", \"\", \"erro\", [\"\"]]");
        // The record keeps the geohash as g and the latitude and longitude as l.
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"leu\",\"funArgs\":[{\"g\":\"7jsw5yvhkb\",\"l\":[-12.97,-38.5]}]})"), loaded());
    }

    @Test
    public void watchingTellsWhichKeysEnterMoveInsideAndLeaveTheCircleUntilStopped() throws Exception {
        // The rule name is empty, because reports of these writes are not checked.
        setPosition("", "perto", -12.97, -38.5);
        setPosition("", "vizinho", -12.98, -38.51);
        setPosition("", "longe", -13.5, -38.9);
        // Watches a 5 km circle. perto sits at its centre, vizinho about 1.5 km away (0.01 degrees
        // on each axis), and longe roughly 70 km away.
        exec("GeoFireUtils", "watch", "[\"" + FORM + "\", \"geo\", [\"\", \"\", \"\"], \"locais\", -12.97, -38.5, 5]");
        List<String> entered = loaded();
        // The order of the first enter events isn't fixed, so only their count and one event are
        // checked.
        assertEquals(2, entered.size());
        assertEquals(true, entered.contains(geo("enter", "{\"g\":\"7jsw5yvhkb\",\"l\":[-12.97,-38.5]}", "perto")));

        setPosition("", "longe", -12.975, -38.505);
        setPosition("", "perto", -12.971, -38.5);
        setPosition("", "vizinho", -14.0, -39.0);
        List<String> events = loaded();
        assertEquals(3, events.size());
        assertEquals(true, events.get(0).contains("[\"enter\",{\"g\":") && events.get(0).endsWith("\"longe\"]})"));
        assertEquals(true, events.get(1).contains("[\"moved\",{\"g\":") && events.get(1).endsWith("\"perto\"]})"));
        // A key that leaves the circle is reported with empty data.
        assertEquals(geo("exit", "{}", "vizinho"), events.get(2));

        exec("GeoFireUtils", "stopWatching", "[]");
        setPosition("", "vizinho", -12.97, -38.5);
        // After stopWatching, a key entering the circle sends nothing.
        assertEquals(List.of(), loaded());
    }
}

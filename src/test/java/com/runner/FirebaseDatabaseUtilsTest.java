/*
 * Checks FirebaseDatabaseUtils against the database through the page's exec: writes by key or by
 * push, reads with an order and filters, live monitoring and onDisconnect. connect runs before
 * each test. write and read wrap the action arguments, and read takes the rule's argument out of
 * the first javascript loaded. Reports of writes pile up in loaded(), so a test drains them before
 * read picks the first entry.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class FirebaseDatabaseUtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000037}";

    @Before
    public void connect() throws Exception {
        assertEquals("true", database("connect", "[]"));
    }

    private String database(String action, String args) throws Exception {
        return exec("FirebaseDatabaseUtils", action, args);
    }

    private String write(String path, String key, String value, boolean async) throws Exception {
        // The arguments are path, key, value and async flag, then the success rule with its
        // parameters and the failure rule with its parameters; key and value go in as raw JSON.
        return database("writeData", "[\"" + path + "\", " + key + ", " + value + ", " + async + ", \"gravou\", [\"\"], \"falhou\", [\"\"]]");
    }

    /** What readData hands to the rule. */
    private String read(String path, String filters, String order, String node) throws Exception {
        // The arguments are form, rule, its parameters, path, filters, order, the child node for
        // the order, then the error rule.
        database("readData", "[\"" + FORM + "\", \"leu\", [\"\"], \"" + path + "\", " + filters + ", \"" + order + "\", \"" + node + "\", \"erro\", [\"\"]]");
        String js = loaded().get(0);
        String prefix = "javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"leu\",\"funArgs\":[";
        assertTrue(js, js.startsWith(prefix));
        // Cuts the prefix and the closing "]})", leaving the JSON of the one argument, so
        // ...funArgs:[{"a":1}]}) gives {"a":1}.
        return js.substring(prefix.length(), js.length() - 3);
    }

    private String gravou(String key) {
        // writeData takes no form, so its report goes to this fixed target.
        return "javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000001}\",\"funName\":\"gravou\",\"funArgs\":[\"" + key + "\"]})";
    }

    /** The child keys of the JSON object, in its order. */
    private static String keys(String json) throws Exception {
        StringBuilder keys = new StringBuilder();
        // JSONObject yields keys in the order of the text, which is the order readData emitted.
        for (java.util.Iterator<String> key = new JSONObject(json).keys(); key.hasNext(); ) {
            keys.append(keys.length() > 0 ? " " : "").append(key.next());
        }
        return keys.toString();
    }

    @Test
    public void writesKeepTheKeyOrPushOneAndReportOnlyWhenAsync() throws Exception {
        assertEquals("ana", write("pessoas", "\"ana\"", "{\"nome\": \"Ana\", \"idade\": 30}", true));
        assertEquals(List.of(gravou("ana")), loaded());
        // An empty key pushes a new child and returns its key; a synchronous write reports
        // nothing.
        String first = write("pessoas", "\"\"", "{\"nome\": \"Bia\"}", false);
        // The text "null" as the key, or as the filters below, means none, as JSON null does.
        String second = write("pessoas", "\"null\"", "{\"nome\": \"Caio\"}", true);
        // Pushed keys grow with time, so the earlier push sorts first.
        assertTrue(first + " < " + second, first.compareTo(second) < 0);
        assertEquals(List.of(gravou(second)), loaded());
        write("contador", "\"total\"", "7", true);
        // Drains this write's report so read finds its own result first.
        loaded();

        JSONObject pessoas = new JSONObject(read("pessoas", "\"null\"", "F", "nome"));
        assertEquals("Bia Caio", pessoas.getJSONObject(first).getString("nome") + " " + pessoas.getJSONObject(second).getString("nome"));
        assertEquals(30, pessoas.getJSONObject("ana").getInt("idade"));
        // Reading a leaf path still wraps the value in an object under its key.
        assertEquals("{\"total\":7}", read("contador/total", "null", "N", ""));
        // A path with no data reads as an empty object.
        assertEquals("{}", read("vazio", "null", "C", ""));
    }

    @Test
    public void valuesOrderByTypeThenValueAndKeysPutIntegersFirst() throws Exception {
        write("v", "\"s\"", "\"texto\"", false);
        write("v", "\"n\"", "2.5", false);
        write("v", "\"m\"", "-1", false);
        write("v", "\"t\"", "true", false);
        write("v", "\"f\"", "false", false);
        write("v", "\"o\"", "{\"a\": 1}", false);
        // Ordering by value puts false, then true, then numbers ascending, then strings, then
        // objects; first 9 exceeds the six children, so none are cut.
        assertEquals("{\"f\":false,\"t\":true,\"m\":-1,\"n\":2.5,\"s\":\"texto\",\"o\":{\"a\":1}}", read("v", "{\"first\": 9}", "V", ""));

        for (String key : new String[]{"b", "10", "9", "a"}) {
            write("k", "\"" + key + "\"", "1", false);
        }
        // Ordering by key puts integer keys first in numeric order, so 9 comes before 10, then the
        // other keys as text.
        assertEquals("9 10 a b", keys(read("k", "{\"last\": 9}", "C", "")));
    }

    @Test
    public void filtersCutTheOrderedChildren() throws Exception {
        write("p", "\"ana\"", "{\"idade\": 30, \"ativo\": true, \"cidade\": \"Salvador\"}", false);
        write("p", "\"bia\"", "{\"idade\": 25, \"ativo\": false, \"cidade\": \"Feira\"}", false);
        write("p", "\"caio\"", "{\"idade\": 41, \"ativo\": true, \"cidade\": \"Salvador\"}", false);
        // With idade 30, 25 and 41, startAt 26 leaves ana and caio in ascending order.
        assertEquals("ana caio", keys(read("p", "{\"startAt\": 26}", "F", "idade")));
        // endAt 40 keeps 25 and 30, so bia comes before ana.
        assertEquals("bia ana", keys(read("p", "{\"endAt\": 40}", "F", "idade")));
        assertEquals("ana caio", keys(read("p", "{\"equalTo\": true}", "F", "ativo")));
        assertEquals("bia", keys(read("p", "{\"equalTo\": \"Feira\"}", "F", "cidade")));
        // Feira sorts before Salvador, so startAt leaves ana and caio, and first 1 keeps ana.
        assertEquals("ana", keys(read("p", "{\"startAt\": \"Salvador\", \"first\": 1}", "F", "cidade")));
        // startAt 2.5 keeps all three ages, and last 1 keeps the largest, 41.
        assertEquals("caio", keys(read("p", "{\"startAt\": 2.5, \"last\": 1}", "F", "idade")));
        // A bound beyond the int range is still taken as a number and cuts nothing.
        assertEquals("bia ana caio", keys(read("p", "{\"endAt\": 3000000000}", "F", "idade")));
        // By key, startAt "b" drops only ana.
        assertEquals("bia caio", keys(read("p", "{\"startAt\": \"b\"}", "C", "")));
    }

    @Test
    public void monitoringReportsAddsChangesAndRemovalsUntilStopped() throws Exception {
        write("m", "\"ana\"", "{\"idade\": 30}", false);
        // The rule gets three arguments: the event, the child's value and its key.
        database("monitoring", "[\"" + FORM + "\", \"mudou\", [\"\", \"\", \"\"], \"m\", \"null\", \"C\", \"\"]");
        write("m", "\"bia\"", "{\"idade\": 25}", false);
        write("m", "\"ana\"", "{\"idade\": 31}", false);
        // Writing an empty object removes bia, and the removal is reported with her last value.
        write("m", "\"bia\"", "{}", false);
        database("stopMonitoring", "[\"m\"]");
        // After stopMonitoring this write sends nothing.
        write("m", "\"caio\"", "{\"idade\": 41}", false);
        String rule = "javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"mudou\",\"funArgs\":";
        assertEquals(List.of(rule + "[\"A\",{\"idade\":30},\"ana\"]})", rule + "[\"A\",{\"idade\":25},\"bia\"]})",
                rule + "[\"U\",{\"idade\":31},\"ana\"]})", rule + "[\"D\",{\"idade\":25},\"bia\"]})"), loaded());
    }

    @Test
    public void onDisconnectWritesWhenTheConnectionDrops() throws Exception {
        database("onDisconnect", "[\"status/ana\", \"offline\"]");
        assertEquals("{}", read("status", "null", "C", ""));
        // Going offline fires the write that onDisconnect registered.
        FirebaseDatabase.getInstance().goOffline();
        assertEquals("{\"ana\":\"offline\"}", read("status", "null", "C", ""));
    }
}

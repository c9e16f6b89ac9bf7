/*
 * Checks the Database calls: opening a file in the files folder that comes seeded with the log
 * table, execSQL with bound values and batched inserts, cursor walking and typed field reads, the
 * cap on open cursors, and transactions. openOrCreateDatabase returns a handle, rawQuery returns a
 * cursor handle, and later calls take a handle as their first arg. A failing call returns null and
 * sends handleException to the page.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class DatabaseTest extends PageTest {

    /**
     * Returns the handle text, or null when the name is refused.
     */
    private String open(String name) throws Exception {
        return exec("Database", "openOrCreateDatabase", "[\"" + name + "\"]");
    }

    private String sql(String db, String statement) throws Exception {
        return exec("Database", "execSQL", "[\"" + db + "\", \"" + statement + "\"]");
    }

    private String query(String db, String select) throws Exception {
        return exec("Database", "rawQuery", "[\"" + db + "\", \"" + select + "\"]");
    }

    /**
     * Builds the args with every value quoted, e.g. cursor("field", c, "PRECO", "float") sends [c,
     * "PRECO", "float"] with c in quotes.
     */
    private String cursor(String action, String cursor, String... more) throws Exception {
        StringBuilder args = new StringBuilder("[\"" + cursor + "\"");
        for (String arg : more) {
            args.append(", \"").append(arg).append('"');
        }
        return exec("Database", action, args.append(']').toString());
    }

    @Test
    public void openSeedsTheFileInTheFilesDirAndRefusesNamesOutsideIt() throws Exception {
        String db = open("seeded.db");
        // The file is placed directly in getFilesDir under the given name.
        assertTrue(new File(activity.getFilesDir(), "seeded.db").exists());
        // The seed holds the action log table.
        assertEquals("4", cursor("getColumnCount", query(db, "SELECT * FROM __runner__logs_aplicativo")));

        // A name whose .. parts lead out of the folder is refused, as is "." which names the
        // folder itself.
        assertEquals(null, open("sub/../../outside.db"));
        assertTrue(loaded().get(0).contains("Invalid database name"));
        assertEquals(null, open("."));
    }

    @Test
    public void execSqlPlainBoundAndBatchedInserts() throws Exception {
        String db = open("exec.db");
        // "1" marks success; the handle "{}" still runs the statement.
        assertEquals("1", sql("{}", "CREATE TABLE T (ID INTEGER PRIMARY KEY, NOME TEXT, IDADE INTEGER)"));
        // Values are bound by position from the third arg.
        assertEquals("1", exec("Database", "execSQL", "[" + db + ", \"INSERT INTO T VALUES (?, ?, ?)\", [1, \"ana\", 30]]"));
        // Batched: empty values become NULL, the text keeps its case, a repeated key replaces, and a
        // line break parts words as a space does.
        assertEquals("1", sql(db, "INSERT OR REPLACE INTO T VALUES (2,'bia',41) insert or replace into T\\nVALUES (1,,20)"));

        String c = query(db, "SELECT ID, NOME, IDADE FROM T ORDER BY ID");
        // NULL columns are left out of the row object, while _metadata lists every column name in
        // order.
        assertEquals("{\"ID\":1,\"IDADE\":20,\"_metadata\":[\"ID\",\"NOME\",\"IDADE\"]}", cursor("next", c));
        assertEquals("{\"ID\":2,\"NOME\":\"bia\",\"IDADE\":41,\"_metadata\":[\"ID\",\"NOME\",\"IDADE\"]}", cursor("next", c));
    }

    @Test
    public void cursorCallsWalkTheRowsAndReadFields() throws Exception {
        String db = open("query.db");
        sql(db, "CREATE TABLE P (ID INTEGER, PRECO REAL, NOME TEXT)");
        // Row 2 gets a NULL PRECO, which is read near the end.
        sql(db, "INSERT OR REPLACE INTO P VALUES (1,2.5,'a') INSERT OR REPLACE INTO P VALUES (2,,'b')");
        String c = exec("Database", "rawQuery", "[" + db + ", \"SELECT ID, PRECO, NOME FROM P WHERE ID >= ? ORDER BY ID\", [1]]");

        assertEquals("3", cursor("getColumnCount", c));
        // next moves to the next row and returns it as JSON.
        assertTrue(cursor("next", c).startsWith("{\"ID\":1,\"PRECO\":2.5,\"NOME\":\"a\""));
        assertEquals("true", cursor("hasdata", c));
        // field takes a column name or a 1-based index plus the type to read, e.g. "1" is ID and
        // "3" is NOME.
        assertEquals("2.5", cursor("field", c, "PRECO", "float"));
        assertEquals("1", cursor("field", c, "1", "integer"));
        assertEquals("a", cursor("field", c, "3", "string"));
        // last only reports the position: false on row 1, true once next reaches row 2.
        assertEquals("false", cursor("last", c));
        cursor("next", c);
        assertEquals("true", cursor("last", c));
        assertEquals("null", cursor("field", c, "PRECO", "float"));
        // previous and first move the cursor and answer whether they could; after first, ID reads
        // row 1 again.
        assertEquals("true", cursor("previous", c));
        assertEquals("true", cursor("first", c));
        assertEquals("1", cursor("field", c, "ID", "integer"));
        cursor("next", c);
        assertEquals("false", cursor("next", c));
        // Past the last row hasdata closes the cursor; a closed handle fails into handleException.
        assertEquals("false", cursor("hasdata", c));
        // Empties the page calls so far, so the next loaded() holds only the failing call.
        loaded();
        assertEquals(null, cursor("next", c));
        assertTrue(loaded().get(0).contains("handleException"));
    }

    @Test
    public void atMostThirtyCursorsStayOpenTheOldestClosingFirst() throws Exception {
        String db = open("cursors.db");
        // Thirty-one cursors are opened; with at most thirty kept, the first one is closed while
        // the second stays usable.
        String first = query(db, "SELECT 1");
        String second = query(db, "SELECT 2");
        for (int i = 0; i < 29; i++) {
            query(db, "SELECT 3");
        }
        loaded();
        assertEquals(null, cursor("next", first));
        assertTrue(loaded().get(0).contains("handleException"));
        // The column is named after the expression, so the row reads {"2":2.
        assertTrue(cursor("next", second).startsWith("{\"2\":2"));
    }

    @Test
    public void transactionsCommitAndRollBack() throws Exception {
        String db = open("tx.db");
        sql(db, "CREATE TABLE C (V INTEGER)");
        // Transactions take the database handle, passed through the same quoting helper.
        cursor("beginTransaction", db);
        sql(db, "INSERT INTO C VALUES (1)");
        cursor("commitTransaction", db);
        cursor("beginTransaction", db);
        sql(db, "INSERT INTO C VALUES (2)");
        cursor("rollbackTransaction", db);

        // Only the committed row remains, so the count is 1.
        String c = query(db, "SELECT COUNT(*) AS N FROM C");
        cursor("next", c);
        assertEquals("1", cursor("field", c, "N", "integer"));
        // releaseMemory answers a whole number, at least 0.
        assertTrue(Integer.parseInt(exec("Database", "releaseMemory", "[]")) >= 0);
    }
}

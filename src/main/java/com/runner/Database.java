/*
 * Maps string-named actions onto Android SQLite calls, keeping open databases and cursors in
 * static maps keyed by each object's hashCode and returning those keys to the caller as decimal
 * strings. The execute method opens database files under the app's files directory, runs
 * statements and queries, and serves row reads from stored cursors. The dCode field remembers the
 * most recently opened database, so execSQL and rawQuery accept "{}" for it. A cursor handle comes
 * from rawQuery and is then passed to the row actions. storeCursor stamps each cursor with a
 * rising counter so closeDeadCursor can close the oldest ones, and onDestroy closes whatever is
 * still held.
 */
package com.runner;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {
    private static Map<Integer, SQLiteDatabase> databases = new HashMap<Integer, SQLiteDatabase>();
    /**
     * Values wrap each cursor with its creation sequence number, which closeDeadCursor uses to
     * rank cursors by age.
     */
    private static Map<Integer, CursorEx> cursors = new HashMap<Integer, CursorEx>();
    private static int _cursorCounter = 0;
    private static final int MAX_OPEN_CURSOR = 30;
    /**
     * Handle of the last database opened; it stays 0 until openOrCreateDatabase has run once.
     */
    private static int dCode;
    
    /**
     * True only when the whole string parses as an int: "3" gives true, while "3.0" or "name" give
     * false; field uses this to choose between a column position and a column name.
     */
    private boolean isNumeric(String str) {
        try{
            Integer.parseInt(str);
            return true;
        } catch(Exception ex) {
            return false;
        }
    }

	/**
	 * Dispatches on the action name and returns a string result; "1", "true", "false" and "null"
	 * are returned as literal text.
	 */
	public String execute(String action, JSONArray args) throws Exception {
    	try{
                if(action.equals("openOrCreateDatabase")) {
                    String dir = app.contexto.getFilesDir().getAbsolutePath();
                    String dbPath = dir + "/" + args.get(0).toString();
                    File flDb = new File(dbPath);
                    String baseDir = new File(dir).getCanonicalPath();
                    // Comparing canonical paths against the base directory plus a separator
                    // rejects names that resolve outside it or to the directory itself, e.g.
                    // "../x.db" or "a/../../x.db".
                    if(!flDb.getCanonicalPath().startsWith(baseDir + File.separator)) {
                        throw new IllegalArgumentException("Invalid database name");
                    }
                    // A new file is seeded from the bundled db/EMPTY asset. If the copy fails, the
                    // partial file is removed and CREATE_IF_NECESSARY below creates the file instead.
                    if(!flDb.exists()) {
                        try (InputStream myInput = app.contexto.getAssets().open("db/EMPTY");
                             OutputStream myOutput = new FileOutputStream(flDb)) {
                            byte[] buffer = new byte[512];
                            // Copies in 512-byte chunks until read returns -1 at end of stream.
                            int length = myInput.read(buffer, 0, 512);
                            while (length > 0) {
                                myOutput.write(buffer, 0, length);
                                length = myInput.read(buffer, 0, 512);
                            }
                        } catch(IOException e) {
                            flDb.delete();
                        }
                    }
                    int flags = SQLiteDatabase.CREATE_IF_NECESSARY;
                    SQLiteDatabase db = app.contexto.openOrCreateDatabase(dbPath, flags, null);
                    // SQLite turns foreign key enforcement on per connection, so it is set on
                    // every open.
                    db.execSQL("PRAGMA foreign_keys=ON");

                    // The hashCode serves as the handle, so later calls must pass back exactly
                    // this number.
                    int nKey = db.hashCode();
                    databases.put(nKey, db);
                    dCode = nKey;
                    return String.valueOf(nKey);
                    
                } else if(action.equals("execSQL")) {
                    String handleText = args.get(0).toString();
                    int handle;
                    // An empty JSONObject argument prints as "{}" and selects the last opened
                    // database.
                    if(handleText.equals("{}")) {
                        handle = dCode;
                    } else {
                        handle = Integer.parseInt(handleText);
                    }
                    SQLiteDatabase db = databases.get(handle);
                    String statement = args.get(1).toString();
                    // The split and the re-run statements use this copy with newlines made spaces;
                    // the marker is found in any case, and literal text keeps its case.
                    String tmp = statement.trim();
                    tmp = tmp.replace("\n", " ");
                    
                    // Example: "insert or replace into t VALUES(1,,2)" matches the upper-cased
                    // marker, and the case-insensitive split gives "" and "t VALUES(1,,2)"; the
                    // empty piece is skipped and the other runs as "INSERT OR REPLACE INTO t
                    // VALUES(1,null,2)".
                    int pos = tmp.toUpperCase().indexOf("INSERT OR REPLACE INTO ");
                    String[] sInserts;
                    if(pos > -1) {
                        sInserts = tmp.split("(?i)INSERT OR REPLACE INTO ");
                    } else {
                        sInserts = new String[1];
                        sInserts[0] = tmp;
                    }
                    
                    // A single INSERT OR REPLACE also takes this branch, because the split yields
                    // an empty leading piece plus the body; bind arguments in args[2] are not used
                    // here.
                    if(sInserts.length > 1) {
                        for(int r = 0; r < sInserts.length; r++) {
                            if(!sInserts[r].trim().equals("")) {
                                sInserts[r] = sInserts[r].replaceAll(",,", ",null,");
                                db.execSQL("INSERT OR REPLACE INTO " + sInserts[r]);
                            }
                        }
                    } else {
                        // The original statement, with its newlines, runs here, with bind
                        // arguments only when the third argument is a JSON array.
                        if(args.length() > 2 && args.get(2) instanceof JSONArray) {
                            JSONArray jArgs = (JSONArray)args.get(2);
                            Object[] inArgs = new Object[jArgs.length()];
                            for(int k = 0; k < jArgs.length(); k++) {
                                inArgs[k] = jArgs.get(k);
                            }
                            db.execSQL(statement, inArgs);
                        } else {
                            db.execSQL(statement);
                        }
                    }
                    
                    return "1";
                } else if(action.equals("rawQuery")) {
                    String handleText = args.get(0).toString();
                    int handle;
                    if(handleText.equals("{}")) {
                        handle = dCode;
                    } else {
                        handle = Integer.parseInt(handleText);
                    }
                    SQLiteDatabase db = databases.get(handle);
                    String query = args.get(1).toString();
                    String[] selArgs = null;
                    // Each bind value is converted with toString, so numbers are bound as text.
                    if(args.length() > 2 && args.get(2) instanceof JSONArray) {
                        JSONArray jArgs = (JSONArray)args.get(2);
                        selArgs = new String[jArgs.length()];
                        for(int k = 0; k < jArgs.length(); k++) {
                            selArgs[k] = jArgs.get(k).toString();
                        }
                    }

                    Cursor cursor = db.rawQuery(query, selArgs);
                    // Storing a new cursor can close the oldest ones once more than
                    // MAX_OPEN_CURSOR are held.
                    storeCursor(cursor);
                    // Same hashCode that storeCursor used as the map key, so the row actions can
                    // look the cursor up.
                    return String.valueOf(cursor.hashCode());
                } else if(action.equals("field")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    String field = args.get(1).toString();
                    int position;
                    String type = args.get(2).toString();
                    
                    Cursor cursor = retrieveCursor(handle);
                    
                    // Numeric fields are 1-based: "1" reads column 0. Names are upper-cased before
                    // the column lookup.
                    if(isNumeric(field)) {
                        position = (Integer.parseInt(field)-1);    
                    } else      
                        position = cursor.getColumnIndex(field.toUpperCase());
                    
                    // An SQL NULL yields the text "null"; otherwise type picks int or float
                    // conversion, and any other type is read as a string.
                    if(!cursor.isNull(position)) {
                        if(type.equals("integer")) {                   	
                                return String.valueOf(cursor.getInt(position));
                        } else if(type.equals("float")) {
                            return String.valueOf(cursor.getFloat(position));
                        } else { //string
                            return cursor.getString(position);
                        }
                    }
                    return "null";

                } else if(action.equals("next")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    Cursor cursor = retrieveCursor(handle);
                    // moveToNext advances first, so the first call on a fresh cursor returns the
                    // first row.
                    if(cursor.moveToNext()) {
                        JSONObject jRes = new JSONObject();                      
                        JSONArray jMeta = new JSONArray();
                        for(int k = 0; k < cursor.getColumnCount(); k++) {
                                jMeta.put(cursor.getColumnName(k));
                                if(!cursor.isNull(k)) {
                                    // Values follow the SQLite storage type of each cell: integers
                                    // as long, floats as double, anything else as a string.
                                    if(cursor.getType(k) == Cursor.FIELD_TYPE_INTEGER) {
                                        jRes.put(cursor.getColumnName(k), cursor.getLong(k));
                                    } else if(cursor.getType(k) == Cursor.FIELD_TYPE_FLOAT){
                                        jRes.put(cursor.getColumnName(k), cursor.getDouble(k));
                                    } else
                                        jRes.put(cursor.getColumnName(k), cursor.getString(k));
                                } else {
                                    // org.json's put with a null value removes the key, so NULL
                                    // columns are absent from the object but still listed in
                                    // _metadata.
                                    jRes.put(cursor.getColumnName(k), null);
                                }
                        }
                        // Column names in cursor order, including the columns with NULL values.
                        jRes.put("_metadata", jMeta);	
                        return jRes.toString();
                    }
                    // "false" once the cursor has moved past the last row.
                    return "false";
                } else if(action.equals("previous")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    Cursor cursor = retrieveCursor(handle);
                    return String.valueOf(cursor.moveToPrevious());
                } else if(action.equals("last")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    Cursor cursor = retrieveCursor(handle);
                    // Reports whether the cursor is on the last row without moving it.
                    return String.valueOf(cursor.isLast());
                } else if(action.equals("first")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    Cursor cursor = retrieveCursor(handle);
                    return String.valueOf(cursor.moveToFirst());
                } else if(action.equals("close")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    // An unknown handle is ignored by closeCursor.
                    closeCursor(handle);
                    return null;
                } else if(action.equals("hasdata")) {
                    final int handle = Integer.parseInt(args.get(0).toString());
                    Cursor cursor = retrieveCursor(handle);
                    // A fresh cursor is before its first row, so next or first must run before
                    // hasdata or this returns "false".
                    if(cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isClosed())
                        return "true";
                    // A "false" result also closes and removes the cursor, so its handle no longer
                    // resolves afterwards.
                    closeCursor(handle);
                    return "false";
                } else if(action.equals("getColumnCount")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    Cursor cursor = retrieveCursor(handle);
                    return String.valueOf(cursor.getColumnCount());      
                } else if(action.equals("beginTransaction")) {
                    // Transaction actions parse the handle as a number, so "{}" throws
                    // NumberFormatException here.
                    int handle = Integer.parseInt(args.get(0).toString());
                    SQLiteDatabase db = databases.get(handle);
                    db.execSQL("BEGIN TRANSACTION");
                    return null;
                } else if(action.equals("commitTransaction")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    SQLiteDatabase db = databases.get(handle);
                    db.execSQL("COMMIT");
                    return null;
                } else if(action.equals("rollbackTransaction")) {
                    int handle = Integer.parseInt(args.get(0).toString());
                    SQLiteDatabase db = databases.get(handle);
                    db.execSQL("ROLLBACK");
                    return null;
                } else if(action.equals("releaseMemory")) {
                    // Returns the number of bytes SQLite freed, as text.
                    return String.valueOf(SQLiteDatabase.releaseMemory());
                }
    	} catch(Exception e) {
    		// Rethrows unchanged, so callers see the original exception type.
    		throw e;
    	}
    	
    	// Reached only for an unrecognised action name.
    	return null;
	}
	
    private void storeCursor(Cursor cursor) {
        CursorEx c = new CursorEx(cursor);
        cursors.put(cursor.hashCode(), c);
        closeDeadCursor();
    }

    /**
     * Returns null for a handle never stored or already closed.
     */
    private Cursor retrieveCursor(int key) {
        CursorEx c = cursors.get(key);
        if(c == null)
            return null;
        return c.cursor;
    }

    /**
     * Closes the cursor and drops its map entry; unknown keys do nothing.
     */
    private void closeCursor(int key) {
        Cursor c = retrieveCursor(key);
        if(c != null) {
            c.close();
            cursors.remove(key);
        }
    }

    // Closes the oldest cursors so that at most MAX_OPEN_CURSOR stay open
    public void closeDeadCursor() {
        // The sequence numbers are unique, so sorting them gives each cursor an exact age rank.
        // With 31 cursors numbered 0 to 30, toRemove is 1 and only number 0 ranks below it.
        if(cursors.size() > MAX_OPEN_CURSOR) {
            Collection<CursorEx> cVals = cursors.values();
            List<Integer> values = new ArrayList<Integer>();
            for(CursorEx c : cVals) {
               values.add(c.idx);
            }
            Collections.sort(values);
            final int toRemove = cursors.size() - MAX_OPEN_CURSOR;
            Iterator<Integer> it = cursors.keySet().iterator();
            // Keys are gathered first and closed after the loop, because closeCursor removes map
            // entries, and doing that while iterating keySet would throw
            // ConcurrentModificationException.
            List<Integer> deadKeys = new ArrayList<Integer>();
            while(it.hasNext()) {
                final int k = it.next();
                final int val = cursors.get(k).idx;
                int idx = values.indexOf(val);
                if(idx < toRemove)
                    deadKeys.add(k);
            }
            for(int k = 0; k < deadKeys.size(); k++) {
                closeCursor(deadKeys.get(k));
            }
        }
    }
        
    /**
     * Closes every stored cursor and every opened database.
     */
    public void onDestroy() {
        Collection<CursorEx> col = cursors.values();
        for(CursorEx c : col) {
            c.cursor.close();
        }
        Collection<SQLiteDatabase> db = databases.values();
        for(SQLiteDatabase dbase : db) {
            dbase.close();
        }
    }
    
    /**
     * Reports every action as synchronous.
     */
    public boolean isSynch(String action){
        return true;
    }
    
    /**
     * Pairs a cursor with its creation number; the outer class reads idx directly.
     */
    private class CursorEx {
        public Cursor cursor;
        private int idx;
        public CursorEx(Cursor cursor) {
            this.cursor = cursor;
            // The counter is static, so numbering is shared across all Database instances.
            this.idx = _cursorCounter++;
        }
    }	
}

package com.runner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store (authority "media"), for the start and the tests: each file stored on
 * the phone is an entry content://media/external/file/N with its _data path and display name.
 * Pictures are made here too: a plain coloured JPEG, as a camera would save one.
 */
public class Gallery extends ContentProvider {
    private static final List<File> files = new ArrayList<>();

    public static void install() {
        files.clear();
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Stores the file on the phone and answers its content URI. */
    public static Uri add(File file) {
        files.add(file);
        return Uri.parse("content://media/external/file/" + files.size());
    }

    /** Writes a width x height JPEG of one colour. */
    public static void picture(OutputStream out, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    /** A picture (a name ending in .jpg) or a text file in the phone's storage, in the media store. */
    public static Uri store(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        if (name.endsWith(".jpg")) {
            picture(new FileOutputStream(file), 800, 600, Color.rgb(30, 120, 200));
        } else {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes());
            }
        }
        return add(file);
    }

    private static File file(Uri uri) {
        return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_display_name"});
        cursor.addRow(new Object[]{file(uri).getPath(), file(uri).getName()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

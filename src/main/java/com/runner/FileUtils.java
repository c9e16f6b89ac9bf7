package com.runner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;

/**
 * File helpers for the other services and for the results of the file pickers (445 and 446).
 */
public class FileUtils {

    /**
     * selectFile (one file, 445) and selectFiles (several, 446): args hold the target form, the
     * success rule and its params, the failure rule and its params.
     */
    public String execute(String action, JSONArray args) throws Exception {
        if (action.equals("selectFile") || action.equals("selectFiles")) {
            app.IntentFormGuid = args.get(0).toString();
            app.IntentOnSuccess = args.get(1).toString();
            app.IntentOnSuccessArgs = args.getJSONArray(2);
            app.IntentOnFail = args.get(3).toString();
            app.IntentOnFailArgs = args.getJSONArray(4);
            boolean multiple = action.equals("selectFiles");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            ((Activity) app.contexto).startActivityForResult(Intent.createChooser(intent, "Selecionar arquivo..."), multiple ? 446 : 445);
        }
        return null;
    }

    /**
     * Writes src to dst as a JPEG at the given quality (0 to 100).
     */
    public static void compressImage(File src, File dst, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(dst)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.d("MakerMobile", "Erro ao comprimir a imagem " + e.getMessage());
        }
    }

    /**
     * The file behind a URI: a file URI's own path, the provider's _data column, or else a copy
     * of the content in the cache directory under its display name.
     */
    public static File from(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String name = "arquivo";
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && cursor.getString(data) != null) {
                    return new File(cursor.getString(data));
                }
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (display >= 0 && cursor.getString(display) != null) {
                    name = cursor.getString(display);
                }
            }
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
        return file;
    }

    public static String getPath(Context context, Uri uri) throws IOException {
        return from(context, uri).getPath();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * A "file://" or "content://" name as a plain path; other names are already paths.
     */
    public static String getRealFilePath(String path) {
        try {
            if (path.startsWith("file://") || path.startsWith("content://")) {
                return getPath(app.contexto, Uri.parse(path));
            }
        } catch (IOException e) {
            Log.d("MakerMobile", "Erro ao obter o arquivo " + e.getMessage());
        }
        return path;
    }
}

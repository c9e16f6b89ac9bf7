/*
 * Drives the FileUtils picker actions from the page and checks what reaches its rules. pick runs
 * an action with RULES and returns the activity that action started for a result. answer feeds a
 * result back to that request and lets the main looper run. rule and json build the exact
 * javascript the page should then load, so each test stores files through Gallery, answers the
 * picker and compares loaded() with those calls. pick must come before answer so the request
 * exists.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

public class FileUtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000017}";
    /**
     * Holds the form, the rule run on a pick with its parameters, and the rule run on a cancel
     * with its parameters.
     */
    private static final String RULES = "[\"" + FORM + "\", \"escolheu\", [\"\"], \"desistiu\", [\"\"]]";

    private ShadowActivity.IntentForResult pick(String action) throws Exception {
        exec("FileUtils", action, RULES);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(int requestCode, int resultCode, Intent data) {
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        idle();
    }

    private String rule(String name, String arg) {
        return "javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"" + name + "\",\"funArgs\":[" + arg + "]})";
    }

    /**
     * Quotes a path as JSON does, escaping each slash, so /a/b becomes "\/a\/b" with its quotes.
     */
    private static String json(File file) {
        return "\"" + file.getPath().replace("/", "\\/") + "\"";
    }

    @Test
    public void oneFileReachesTheRuleAsItsPathOrTheCancelAsTheMessage() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Uri report = Gallery.store(downloads, "relatorio.pdf");
        ShadowActivity.IntentForResult picker = pick("selectFile");
        assertEquals(445, picker.requestCode);
        // The started intent is a chooser, and the GET_CONTENT intent itself is carried in its
        // EXTRA_INTENT.
        Intent getContent = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // A content URI from Gallery still reaches the rule as the file's path in Downloads.
        answer(445, Activity.RESULT_OK, new Intent().setData(report));
        assertEquals(List.of(rule("escolheu", json(new File(downloads, "relatorio.pdf")))), loaded());

        // A file URI is its own path.
        pick("selectFile");
        answer(445, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(downloads, "relatorio.pdf"))));
        assertEquals(List.of(rule("escolheu", json(new File(downloads, "relatorio.pdf")))), loaded());

        pick("selectFile");
        // A cancel carries no data, so the cancel rule gets the fixed message instead of a path.
        answer(445, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(rule("desistiu", "\"Operação cancelada\"")), loaded());
    }

    @Test
    public void severalFilesReachTheRuleAsAnArrayOfPaths() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Intent chosen = new Intent();
        // Several picks arrive as ClipData items, not as the intent's data; the label and MIME
        // types are left empty.
        chosen.setClipData(new ClipData("", new String[0], new ClipData.Item(Gallery.store(downloads, "a.txt"))));
        chosen.getClipData().addItem(new ClipData.Item(Gallery.store(downloads, "b.txt")));
        ShadowActivity.IntentForResult picker = pick("selectFiles");
        assertEquals(446, picker.requestCode);
        // selectFiles asks the picker to allow several files.
        assertEquals(true, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        answer(446, Activity.RESULT_OK, chosen);
        // The paths go to the rule as one JSON array, in the order of the clip items.
        assertEquals(List.of(rule("escolheu", "[" + json(new File(downloads, "a.txt")) + "," + json(new File(downloads, "b.txt")) + "]")), loaded());
    }
}

/*
 * Checks the audio calls: recording answers "0" and asks for the microphone when that permission
 * is missing, recordings are saved in audioDir under a name whose extension follows the format,
 * and voice capture starts the speech recognizer and sends its first match, or a failure, to rules
 * on a form. Permission is granted through the application shadow before every call that needs it.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioUtilsTest extends PageTest {
    /**
     * The form whose rules receive the voice results.
     */
    private static final String FORM = "{00000000-0000-0000-0000-000000000023}";

    /**
     * Wraps exec for the AudioUtils class; args is the JSON array text exactly as sent to the
     * bridge.
     */
    private String audio(String action, String args) throws Exception {
        return exec("AudioUtils", action, args);
    }

    @Test
    public void withoutTheMicrophoneNothingRunsAndThePermissionIsAsked() throws Exception {
        // "0" means recording did not start; "1" below means it did.
        assertEquals("0", audio("startRecord", "[\"AAC\"]"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void recordingsAreNamedByTheirFormatAndStopAnswersThePath() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File audioDir = activity.getDir("audioDir", 0);
        // Formats are sent lower-case, so the call accepts them regardless of case.
        for (String format : new String[]{"AAC", "MP3", "MP4", "OGG"}) {
            assertEquals("1", audio("startRecord", "[\"" + format.toLowerCase() + "\"]"));
            String path = audio("stopRecord", "[]");
            // OGG recordings end in .mp4, e.g. "ogg" gives a path ending .mp4, while "mp3" gives
            // one ending .mp3.
            String extension = format.equals("OGG") ? "mp4" : format.toLowerCase();
            // path is the failure message, so a wrong name is shown when the check fails.
            assertTrue(path, path.startsWith(audioDir.getPath() + "/recordAudio") && path.endsWith("." + extension));
        }
    }

    @Test
    public void voiceCaptureSendsTheFirstMatchToTheRule() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audio("startVoiceCapture", "[\"" + FORM + "\", \"falou\", [], \"erro\", []]");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ArrayList<String> matches = new ArrayList<>(List.of("bom dia", "bom"));
        // The recognizer's answer is delivered under request code 1001, with the matches in the
        // EXTRA_RESULTS list.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches));
        idle();
        // Only the first match, "bom dia", is passed on; "bom" is dropped.
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"falou\",\"funArgs\":[\"bom dia\"]})"), loaded());

        // Without a speech recognizer on the phone the error rule answers.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity nothing resolves throws, so no recognizer
        // opens and the error rule gets its own args, ["x"].
        audio("startVoiceCapture", "[\"" + FORM + "\", \"falou\", [], \"erro\", [\"x\"]]");
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"erro\",\"funArgs\":[\"x\"]})"), loaded());
    }
}

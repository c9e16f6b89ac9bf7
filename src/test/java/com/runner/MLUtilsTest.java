/*
 * Tests the face-detection camera service reached through the page bridge. It checks the
 * permission request, the panel's height, pictures cut to each new face's box or turned by their
 * EXIF tag, and failures that reach the error rule. faceDetection starts the service, and pictures
 * waits for the success rule's URLs and pulls the saved paths out of them. size decodes each saved
 * file. Faces are fed through the "vision.faces" system property, which is cleared after each test
 * together with "vision.picture".
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MLUtilsTest extends PageTest {
    /**
     * The window target the rules run on; every expected URL names it.
     */
    private static final String FORM = "{00000000-0000-0000-0000-000000000029}";

    @Before
    public void noPermissionChecked() {
        // These static flags outlive a test, so they are reset before each one.
        Consts.isCamera = false;
        Consts.isStorage = false;
    }

    @After
    public void noCamera() {
        // System properties are JVM-wide, so faces set by one test would otherwise reach the next.
        System.clearProperty("vision.picture");
        System.clearProperty("vision.faces");
    }

    private void grant() {
        // Grants the camera and both storage permissions so the service gets past its permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void faceDetection(int percent, int crop) throws Exception {
        // Arguments in order: the form, 1, 80, the success rule "foto" with [""], the error rule
        // "erro" with [""], the panel's height percent and the crop flag.
        exec("MLUtils", "faceDetection", "[\"" + FORM + "\", 1, 80, \"foto\", [\"\"], \"erro\", [\"\"], " + percent + ", " + crop + "]");
    }

    /** The pictures' paths sent to the success rule once count of them have come. */
    private List<String> pictures(int count) throws Exception {
        List<String> paths = new ArrayList<>();
        // Each success URL is this prefix, the escaped path and the closing `"]})`.
        String prefix = "javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"foto\",\"funArgs\":[\"";
        // awaitLoaded may bring fewer URLs than wanted, so it loops. The assert stops the loop
        // once a round brings nothing.
        while (paths.size() < count) {
            List<String> urls = awaitLoaded();
            assertTrue("no picture came", !urls.isEmpty());
            for (String url : urls) {
                assertTrue(url, url.startsWith(prefix));
                // Drops the last four characters `"]})` and unescapes JSON's `\/`, so
                // `...["\/f\/a.jpg"]})` gives `/f/a.jpg`.
                paths.add(url.substring(prefix.length(), url.length() - 4).replace("\\/", "/"));
            }
        }
        return paths;
    }

    private String size(String path) {
        // Decodes the stored file, so the result is the picture's saved size, such as "500x600".
        Bitmap picture = BitmapFactory.decodeFile(path);
        return picture.getWidth() + "x" + picture.getHeight();
    }

    @Test
    public void withoutTheCameraPermissionItIsAskedAndNothingOpens() throws Exception {
        faceDetection(40, 1);
        // Request code 100 shows the camera permission was asked, and no fragment went onto the
        // back stack.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void eachNewFaceGivesOnePictureCutToItsBoxAndBackClosesThePanel() throws Exception {
        grant();
        Start.facePicture(1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        faceDetection(40, 1);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The panel takes the given percent of the screen's height, in integer arithmetic. For
        // example, 40 on an 800 px screen gives 320.
        assertEquals(Math.round(screen.y * 40 / 100), activity.findViewById(app.getResource("id", "frame")).getLayoutParams().height);

        // The camera stops while the app is away and sees the face once it is back. The preview
        // is 640x480 and the rotated picture 1200x1600, so boxes scale by 2.5.
        controller.pause();
        // The face appears only while the app is paused.
        System.setProperty("vision.faces", "1=100,120,200,240");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        idle();
        // A second of looper time and half a second of real time pass, yet nothing loads, so the
        // paused camera took no picture.
        assertTrue(loaded().isEmpty());
        controller.resume();
        List<String> first = pictures(1);
        // The box is 200x240, and 200x240 × 2.5 gives 500x600.
        assertEquals("500x600", size(first.get(0)));
        // A face that comes within the same second gets a picture of its own.
        System.setProperty("vision.faces", "1=100,120,200,240 2=300,300,100,100");
        // Face 1 is still seen but was already pictured, so only face 2 comes: 100x100 × 2.5 gives
        // 250x250.
        List<String> second = pictures(1);
        assertEquals("250x250", size(second.get(0)));
        // The second picture went to its own file and left the first unchanged.
        assertEquals("500x600", size(first.get(0)));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Another second with the same faces brings nothing, since no face is new.
        assertTrue(loaded().isEmpty());

        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        // Closing the panel gives the frame back its wrap-content height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, activity.findViewById(app.getResource("id", "frame")).getLayoutParams().height);
    }

    @Test
    public void withoutCropThePictureIsTurnedAsItsExifTagSays() throws Exception {
        grant();
        // The face is set before the service starts.
        System.setProperty("vision.faces", "1=100,120,200,240");
        Start.facePicture(1600, 1200, ExifInterface.ORIENTATION_ROTATE_270);
        faceDetection(50, 0);
        // With crop 0 the whole 1600x1200 picture is kept, and ROTATE_270 turns it to 1200x1600.
        assertEquals("1200x1600", size(pictures(1).get(0)));

        activity.onBackPressed();
        idle();
        Start.facePicture(1600, 1200, ExifInterface.ORIENTATION_NORMAL);
        faceDetection(50, 0);
        // ORIENTATION_NORMAL leaves the picture as taken.
        assertEquals("1600x1200", size(pictures(1).get(0)));
    }

    @Test
    public void aCameraThatFailsToStartOrAPictureThatCannotBeSavedReachesTheErrorRule() throws Exception {
        grant();
        faceDetection(40, 1);
        // Without Start.facePicture the camera fails to open, and its message goes straight to the
        // error rule on the form.
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"erro\","
                + "\"funArgs\":[\"Camera stand-in: no camera\"]})"), loaded());

        activity.onBackPressed();
        idle();
        Start.facePicture(1600, 1200, ExifInterface.ORIENTATION_NORMAL);
        File notAFolder = new File(activity.getFilesDir(), "arquivo");
        assertTrue(notAFolder.createNewFile());
        // The storage directory lies under a plain file, so no folder can be made there and saving
        // the picture fails.
        ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sd").toPath());
        System.setProperty("vision.faces", "1=100,120,200,240");
        faceDetection(40, 0);
        String sent = awaitLoaded().get(0);
        // Only the rule is checked, not the message text.
        assertTrue(sent, sent.startsWith("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"erro\","));
    }
}

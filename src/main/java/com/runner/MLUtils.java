/*
 * Runs a face-capture screen: a fragment builds a Google Play Services face detector and camera
 * source, shows the preview with an overlay, and photographs the scene each time a new face
 * appears. execute must run first, because it fills the static settings (caller form, camera
 * facing, JPEG quality, crop flag, success and error rules with their parameter arrays) that the
 * rest reads. onCreate checks the camera permission and builds the camera source or asks for
 * permissions; onResume starts the preview, onPause stops it and onDestroy releases it. Each saved
 * picture is rotated by its EXIF tag, optionally cropped to the face, recompressed, and its path
 * is reported through the success rule.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.FaceGraphic;
import com.google.android.gms.camera.CameraSourcePreview;
import com.google.android.gms.camera.GraphicOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public final class MLUtils extends Fragment {

    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final int RC_HANDLE_GMS = 9001;
    private static final String TAG = "FaceTracker";
    private static String formCaller;
    private static JSONArray successParams;
    private static String successRule;
    private static JSONArray errorParams;
    private static String errorRule;
    public static int cameraType;
    public static int imageQuality;
    private CameraSource mCameraSource = null;
    public static int cropFaces;

    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    public View myFragmentView;

    /**
     * Stores the arguments in static fields and returns "" for every action, including unknown
     * ones. Index 7 is not read; the crop flag comes from index 8. The values have to be set
     * before onCreate, because createCameraSource reads cameraType and each capture reads the
     * rest.
     */
    public String execute(String action, JSONArray args) throws JSONException {
        if (action.equals("faceDetection")) {
            formCaller = args.get(0).toString();
            cameraType = (Integer) args.get(1);
            imageQuality = (Integer) args.get(2);
            successRule = args.get(3).toString();
            successParams = (JSONArray) args.get(4);
            errorRule = args.get(5).toString();
            errorParams = (JSONArray) args.get(6);
            cropFaces = (Integer) args.get(8);
        }

        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout and view ids are looked up by name through app.getResource, so the fragment
        // relies on a layout named fragmentlayout that holds the views preview and graphicOverlay.
        myFragmentView = inflater.inflate(app.getResource("layout", "fragmentlayout"), container, false);


        mPreview = myFragmentView.findViewById(app.getResource("id", "preview"));
        mGraphicOverlay = myFragmentView.findViewById(app.getResource("id", "graphicOverlay"));


        return myFragmentView;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.

        int rc = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            // Both prompts are requested together. The camera result comes back to this fragment;
            // the storage result, request code 101, goes to the activity.
            requestCameraPermission();
            checkStoragePermission();

        }
    }

    /**
     * Requests the camera permission unless a rationale should be shown first.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {
            // Asked by the fragment, so that the answer reaches its onRequestPermissionsResult.
            requestPermissions(permissions, RC_HANDLE_CAMERA_PERM);
        }
    }

    /**
     * Creates the face detector and the camera source that feeds it.
     */
    private void createCameraSource() {

        // The detector and camera source are built with app.contexto rather than this fragment's
        // activity.
        Context context = app.contexto;

        FaceDetector detector = new FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        detector.setProcessor(
                new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory())
                        .build());

        // A detector that is not yet operational is only logged; the camera source is still built
        // and simply finds no faces until it is ready.
        if (!detector.isOperational()) {
            Log.w(TAG, "Face detector dependencies are not yet available.");
        }

        // Facing comes from cameraType as given to execute. The 640x480 preview size is the one
        // the crop in onNewItem scales from, through getPreviewSize.
        mCameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(640, 480)
                .setFacing(cameraType)
                .setRequestedFps(30.0f)
                .build();

    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A running source is stopped first, so startCameraSource can start it again from a known
        // state.
        if (mCameraSource != null) {
            mCameraSource.stop();
        }

        startCameraSource();
    }

    /**
     * Stops the camera while the screen is away; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /**
     * Releases the camera.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    /**
     * Creates the camera source once the camera permission was granted and
     * the storage permission is available.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the camera request, code 2, is handled here; every other code goes to the
        // superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The camera source is built only when read-storage is already granted and the camera
        // grant came back positive; in any other case nothing is created, and onResume has no
        // source to start.
        if (ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // we already have the permission
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createCameraSource();
            }
        }
    }


    /**
     * Records the storage state in Consts.isStorage. When the permission is missing, the flag is
     * set to false at once and both storage permissions are requested from the activity under code
     * 101, so the answer arrives there and not in this fragment.
     */
    public static void checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // we already have the permission
            Consts.isStorage = true;
        } else {
            // we need to ask the user to grant us the permission
            ActivityCompat.requestPermissions((Activity) app.contexto, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
            Consts.isStorage = false;
        }

    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                app.contexto);
        // When Play Services is missing or out of date, the error dialog is shown but the method
        // goes on and still tries to start the preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            dlg.show();
        }

        // The source is null when the camera permission was not yet granted, or after an earlier
        // start failure, and then nothing starts.
        if (mCameraSource != null) {
            try {
                mPreview.setVisibility(View.VISIBLE);
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failure the source is released and cleared, so onPause, onResume and
                // onDestroy skip it. The message goes into slot 0 of the shared errorParams, which
                // is then reported through errorRule for formCaller.
                mCameraSource.release();
                mCameraSource = null;

                try {
                    errorParams.put(0, e.getLocalizedMessage());
                    org.json.JSONObject jsErrorCall = app.getJSONTargetReturn(formCaller, errorRule, errorParams);
                    app.aSyncReturn(jsErrorCall);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when both Consts.isCamera and Consts.isStorage are set. Storage is
     * checked, and possibly requested, only once the camera is granted, so at most one permission
     * prompt is raised per call.
     */
    public boolean hasPermissions() {

        checkCameraPermission();

        if (Consts.isCamera & !Consts.isStorage) {
            checkStoragePermission();
        }

        if (Consts.isCamera && Consts.isStorage) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Like checkStoragePermission, but for the camera, using request code 100 to the activity and
     * the Consts.isCamera flag.
     */
    public static void checkCameraPermission() {

        if (ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // we already have the permission
            Consts.isCamera = true;
        } else {
            // we need to ask the user to grant us the permission
            ActivityCompat.requestPermissions((Activity) app.contexto, new String[]{Manifest.permission.CAMERA},
                    100);
            Consts.isCamera = false;
        }

    }

    /**
     * Graphic instance for rendering a tracked face within an associated
     * graphic overlay view.
     */
    private class GraphicFaceTracker extends Tracker<Face> {
        /**
         * The overlay and graphic belong to one tracked face; the factory gives each new face its
         * own tracker.
         */
        private GraphicOverlay mOverlay;
        private FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);
        }

        /**
         * Takes a picture when a new face is detected, optionally cropped to the face.
         */
        @Override
        public void onNewItem(int faceId, Face item) {

            // Runs after the camera has taken the picture, with the JPEG bytes.
            CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] bytes) {

                    // The file work runs on a new thread, so writing, decoding and recompressing
                    // stay off the thread that delivers the picture.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                // Names have one-second resolution and the face's id, so two
                                // faces seen in the same second get a file each.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                String currentTimeStamp = simpleDateFormat.format(new Date());
                                File file = new File(Environment.getExternalStorageDirectory().toString() + "/pic_" + currentTimeStamp + "_" + faceId + ".jpeg");
                                String sFile = file.getAbsolutePath();
                                FileOutputStream outStream = new FileOutputStream(file);
                                outStream.write(bytes);
                                outStream.close();

                                // The bitmap is decoded from the written file, so that rotateImage
                                // can read the same file's EXIF orientation.
                                Bitmap b = BitmapFactory.decodeFile(sFile);
                                b = rotateImage(b, sFile);

                                if (cropFaces == 1) {
                                    Bitmap bitmap = b;

                                    // Scale from preview coordinates (rotated) to picture coordinates
                                    float factorW = (float) bitmap.getWidth() / mCameraSource.getPreviewSize().getHeight();
                                    float factorH = (float) bitmap.getHeight() / mCameraSource.getPreviewSize().getWidth();

                                    int x = Math.round(item.getPosition().x * factorW);
                                    int y = Math.round(item.getPosition().y * factorH);
                                    int factorWidth = Math.round(item.getWidth() * factorW);
                                    int factorHeight = Math.round(item.getHeight() * factorH);

                                    // The crop happens only when the scaled rectangle lies wholly
                                    // inside the picture, so a face that reaches past the edge or
                                    // has a negative position keeps the full, uncropped picture.
                                    if (x >= 0 && y >= 0 && x + factorWidth <= bitmap.getWidth() && y + factorHeight <= bitmap.getHeight()) {
                                        bitmap = Bitmap.createBitmap(bitmap, x, y, factorWidth, factorHeight);
                                        b = bitmap;
                                    }
                                }

                                // The same file is overwritten with the rotated and possibly
                                // cropped bitmap, compressed at imageQuality, and that file's path
                                // is what gets reported.
                                FileOutputStream compressed = new FileOutputStream(sFile);
                                b.compress(Bitmap.CompressFormat.JPEG, imageQuality, compressed);
                                compressed.close();

                                // The path replaces index 0 of this picture's copy of successParams.
                                JSONArray params = new JSONArray(successParams.toString());
                                params.put(0, sFile);
                                org.json.JSONObject jsSuccessCall = app.getJSONTargetReturn(formCaller, successRule, params);
                                app.aSyncReturn(jsSuccessCall);

                            } catch (IOException e) {
                                e.printStackTrace();
                                try {
                                    errorParams.put(0, e.getLocalizedMessage());
                                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, errorParams));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }
            };

            // Take a picture
            mCameraSource.takePicture(null, pictureCallback);


            // The graphic's id is set after the picture request, and the graphic is drawn only
            // once onUpdate adds it to the overlay.
            mFaceGraphic.setId(faceId);


        }

        /**
         * Update the position/characteristics of the face within the overlay.
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            // The graphic is added again on each update, because onMissing removes it whenever the
            // face is not seen in a frame.
            mOverlay.add(mFaceGraphic);
            mFaceGraphic.updateFace(face);
        }

        /**
         * Hide the graphic when the corresponding face was not detected.
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
        }

        /**
         * Called when the face is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

    /**
     * Builds one GraphicFaceTracker for each new face the MultiProcessor reports, and all of them
     * draw on the fragment's single overlay.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    /**
     * Rotates the bitmap clockwise by the EXIF orientation of the file at source. Only the 90, 180
     * and 270 rotation tags are handled; a missing tag and any other value, flips included, leave
     * the angle at 0, so the image comes back unrotated.
     */
    public static Bitmap rotateImage(Bitmap bitmap, String source) throws IOException {

        // Set the matrix
        Matrix matrix = new Matrix();

        ExifInterface exifInterface = new ExifInterface(source);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        int rotate = 0;

        // Determine the orientation and set the rotate value
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }

        // Rotate the image
        matrix.postRotate(rotate);
        // The result is built from the whole bitmap; with 90 or 270 degrees, width and height
        // swap, so a 1920x1440 image becomes 1440x1920.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),  bitmap.getHeight(), matrix, true);

    }

}

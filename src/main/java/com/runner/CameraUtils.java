/*
 * Gives a form-driven app camera capture, gallery picking and card scanning by starting Android
 * activities and leaving their outcome to the host activity's result handling. execute reads a
 * JSON argument array, copies callback names, form reference and image settings into static fields
 * on app, checks permissions, and then opens the camera, the gallery or a choice dialog. The two
 * permission checks record their outcome in Consts flags, which every launch path reads right
 * after calling them. Photos go to a timestamped file in a public Pictures folder shared through
 * FileProvider, and execute always returns null.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import io.card.payment.CardIOActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class CameraUtils extends app {
    //Variaveis
    private final static String destinationimagem = "";
    private static final String IMAGE_DIRECTORY_NAME = "Hello Camera";
    /**
     * Set on each open call and read later from the dialog listener, so it picks between the
     * single and multiple request codes at tap time.
     */
    private static boolean isMultiple;

    /**
     * Every action needs args entries 1 and 3, because JSONArray.get throws JSONException past the
     * end of the array.
     */
    public Object execute(String action, JSONArray args) throws JSONException {
        app.Extra.put("service", "CameraUtils");
        app.Extra.put("acaoPermission", action);
        app.Extra.put("parametrosdoFluxoPermission", args.toString());
        // This becomes the callback that noPictureFolder answers with, and scanCard replaces it
        // with its own entry 3.
        app.Extra.put("fluxodeerroPermission", args.get(1).toString());
        app.FormReference = args.get(3).toString();

        if (action.equals("open")) {
            String success = args.get(0).toString();
            String failure = args.get(1).toString();
            // Stays 100 when entry 2 is missing or not an integer, for example "high".
            int quality = 100;
            try {
                quality = Integer.parseInt(args.get(2).toString());
            } catch (Exception e) {
            }

            String source = args.get(4).toString(); //fonte
            app.Camsucess = success;
            app.Camfail = failure;
            app.imageQuality = quality;
            app.FormReference = args.get(3).toString();
            // Arguments are read as: 0 success callback, 1 failure callback, 2 quality, 3 form
            // reference, 4 source, 5 multiple flag.
            isMultiple = args.getBoolean(5);

            // "null", "undefined" and "0" let the user choose, "1" is the camera and "2" the
            // gallery. Any other source launches nothing.
            if (source.equals("null") || source.equals("undefined") || source.equals("0")) { //selection
                // Storage is checked only once the camera is granted. A permission request answers
                // asynchronously, so a missing permission leaves its flag false and this call
                // launches nothing.
                checkCameraPermission();
                if (Consts.isCamera & !Consts.isStorage) {
                    checkStoragePermission();
                }
                if (Consts.isCamera & Consts.isStorage) {
                    selectImage();
                }
            } else if (source.equals("1")) { //camera
                checkCameraPermission();
                if (Consts.isCamera & !Consts.isStorage) {
                    checkStoragePermission();
                }
                if (Consts.isCamera & Consts.isStorage) {
                    // The name follows the pattern IMG_yyyyMMdd_HHmmss_.jpg, so two captures
                    // within the same second get the same name.
                    final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    final String fileName = "IMG_" + timeStamp + "_";
                    app.nomeImagem = fileName + ".jpg";
                    File outputMediaFile = CameraUtils.getOutputMediaFile(app.nomeImagem);
                    if (outputMediaFile == null) {
                        noPictureFolder();
                        return null;
                    }
                    // The authority passed is the package name, so the app's FileProvider must be
                    // declared with that authority or getUriForFile fails.
                    app.initialURI = FileProvider.getUriForFile(app.contexto, app.contexto.getPackageName(), outputMediaFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT set, the camera writes the full image to this URI instead
                    // of returning a thumbnail.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, app.initialURI);
                    ((Activity) app.contexto).startActivityForResult(intent, isMultiple ? 166 : 16);
                }
            } else if (source.equals("2")) { //library
                // The gallery needs only storage, so the camera permission is not checked here.
                checkStoragePermission();
                if (Consts.isStorage) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request codes 447 and 17 tell the result handler whether several images may
                    // come back.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple);
                    intent.setType("image/*");
                    ((Activity) app.contexto).startActivityForResult(Intent.createChooser(intent, "Selecionar imagem..."), isMultiple ? 447 : 17);
                }
            }
        }

        if (action.equals("sendImage")) {
            try {
                // These callback settings are stored on app before the picker opens, so they are
                // in place when the result comes back.
                app.IntentFormGuid = app.mainForm;
                app.IntentOnSuccess = "CameraImageFromField";
                app.IntentOnSuccessArgs = new JSONArray();
                app.IntentOnSuccessArgs.put("");
                // The success arguments are ordered as an empty string, the destination field from
                // args 1, and args 0.
                app.IntentOnSuccessArgs.put(args.get(1).toString());    //Campo destino
                app.IntentOnSuccessArgs.put(args.get(0).toString());    //Conde da imagem a ser convertida para base64

                //seta o formularipo a ser enviado ra imagem
                sendImage();
            } catch (Exception e) {
                Log.d("MakerMobile", "Erro ao tentar obter imagem para o campo");
            }
        }

        if (action.equals("scanCard")) {
            app.Extra.put("fluxodeerroPermission", args.get(3).toString());
            // Here entry 0 is the target form, and the callback entries come from 1 to 4.
            app.FormReference = args.get(0).toString();
            app.Extra.put("winTarget", args.get(0).toString());
            app.Extra.put("onSuccess", args.get(1).toString());
            app.Extra.put("onSuccessParams", args.get(2));
            app.Extra.put("onError", args.get(3).toString());
            app.Extra.put("onErrorParams", args.get(4));
            openCardReader();
        }
        return null;
    }

    //Instancia camera
    public void open() {
        // Has no permission check and no EXTRA_OUTPUT, so the camera app returns only a small
        // thumbnail bitmap in the result intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ((Activity) app.contexto).startActivityForResult(intent, 16);

    }

    private void selectImage() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final CharSequence[] items = {"Câmera", "Galeria"};

        AlertDialog.Builder builder = new AlertDialog.Builder(app.contexto);
        builder.setTitle("Obter Imagem");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Chooses by comparing label text, so a changed label must match in both places.
                if (items[item].equals("Câmera")) {
                    final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    final String fileName = "IMG_" + timeStamp + "_";
                    app.nomeImagem = fileName + ".jpg";
                    File outputMediaFile = CameraUtils.getOutputMediaFile(app.nomeImagem);
                    if (outputMediaFile == null) {
                        noPictureFolder();
                        return;
                    }
                    app.initialURI = FileProvider.getUriForFile(app.contexto, app.contexto.getPackageName(), outputMediaFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, app.initialURI);
                    ((Activity) app.contexto).startActivityForResult(intent, isMultiple ? 166 : 16);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple);
                    intent.setType("image/*");
                    ((Activity) app.contexto).startActivityForResult(Intent.createChooser(intent, "Selecionar imagem..."), isMultiple ? 447 : 17);
                }
            }
        });
        // The dialog only opens here. The listener runs later, when an item is tapped.
        builder.show();
    }


    @SuppressWarnings("deprecation")
    public void sendImage() throws Exception {
        // Camera-folder failures in this flow go to console.log, because noPictureFolder reads
        // this entry.
        app.Extra.put("fluxodeerroPermission", "console.log");
        checkCameraPermission();
        if (Consts.isCamera & !Consts.isStorage) {
            checkStoragePermission();
        }
        if (Consts.isCamera & Consts.isStorage) {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final CharSequence[] items = {"Câmera", "Galeria"};
            AlertDialog.Builder builder = new AlertDialog.Builder(app.contexto);
            builder.setTitle("Obter Imagem");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals("Câmera")) {
                        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        final String fileName = "IMG_" + timeStamp + "_";
                        app.nomeImagem = fileName + ".jpg";
                        File outputMediaFile = CameraUtils.getOutputMediaFile(app.nomeImagem);
                        if (outputMediaFile == null) {
                            noPictureFolder();
                            return;
                        }
                        app.initialURI = FileProvider.getUriForFile(app.contexto, app.contexto.getPackageName(), outputMediaFile);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, app.initialURI);
                        ((Activity) app.contexto).startActivityForResult(intent, 19);

                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // No EXTRA_ALLOW_MULTIPLE here, so this path returns one image.
                        intent.setType("image/*");
                        ((Activity) app.contexto).startActivityForResult(Intent.createChooser(intent, "Selecionar..."), 20);
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * returning image file
     */
    protected static File getOutputMediaFile(final String imgName) {
        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ((app) app.contexto).getTitle().toString());

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // mkdirs also creates missing parent folders. If it returns false, the caller gets
            // null and reports through noPictureFolder.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create the media file
        return new File(mediaStorageDir.getPath() + File.separator
                + imgName);
    }

    /**
     * The folder for the picture could not be made: the call's error flow answers, as it does for
     * a denied permission.
     */
    private static void noPictureFolder() {
        try {
            // Builds the error call against the saved form reference and whichever callback was
            // stored last in fluxodeerroPermission.
            app.aSyncReturn(app.getJSONTargetReturn(app.FormReference, app.Extra.getString("fluxodeerroPermission"),
                    new JSONArray().put("Não foi possível criar a pasta de imagens.")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the card.io card scanner
     */
    private void openCardReader() throws JSONException {
        Intent intent = new Intent(app.contexto, CardIOActivity.class);
        // The scanner asks for expiry, cardholder name and CVV but no postal code, hides the logo,
        // and allows camera scanning only, with no manual entry.
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        intent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        intent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        intent.putExtra(CardIOActivity.EXTRA_NO_CAMERA, false);
        intent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        intent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, "pt_BR");
        ((Activity) app.contexto).startActivityForResult(intent, 558);
    }

    public static void checkCameraPermission() {
        // Codes 100 and 101 identify camera and storage requests in the activity's permission
        // result callback.
        if (ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) app.contexto),
                    new String[]{Manifest.permission.CAMERA},
                    100);
            // Set false while the request is pending, so the caller stops. Nothing here re-runs
            // the action after the user grants it.
            Consts.isCamera = false;
        } else {
            Consts.isCamera = true;
        }
    }

    /**
     * Checks READ_EXTERNAL_STORAGE and requests it together with WRITE_EXTERNAL_STORAGE.
     */
    public static void checkStoragePermission() {
        // Only READ decides the outcome, so storage counts as granted when READ is held, even
        // without WRITE.
        if (ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) app.contexto),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
            Consts.isStorage = false;
        } else {
            Consts.isStorage = true;
        }
    }
}

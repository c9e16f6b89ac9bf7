/*
 * Checks picture capture for the page: camera and gallery sources with one or several pictures,
 * compression to a quality, the source chooser, permissions asked in turn, sendImage for a field,
 * and card scanning with card.io. open sends the success and failure rules, the quality, the form,
 * the source ("1" camera, "2" gallery, "0" or "undefined" the chooser) and a multiple flag.
 * Results come back as CameraImage, CameraImageFromField or execFuncOnTarget URLs.
 * Start.takePicture plays the camera app by writing the file the capture intent asked for, and
 * Gallery.store places gallery images.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class CameraUtilsTest extends PageTest {
    /**
     * The form whose rules receive the picture results.
     */
    private static final String FORM = "{00000000-0000-0000-0000-000000000013}";

    @Before
    public void noPermissionChecked() {
        // These flags are static, so they would carry over from earlier tests unless reset here.
        Consts.isCamera = false;
        Consts.isStorage = false;
    }

    /**
     * Grants the camera and both storage permissions, so calls go straight to the picker without
     * asking.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * multiple is written bare, so it reaches the call as a JSON boolean rather than a string.
     */
    private String open(String quality, String source, boolean multiple) throws Exception {
        return exec("CameraUtils", "open", "[\"tirou\", \"falhou\", \"" + quality + "\", \"" + FORM + "\", \"" + source + "\", " + multiple + "]");
    }

    /**
     * Returns null when no further activity was started for a result.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The camera app saves its picture where the intent asked and answers. */
    private File takePicture(ShadowActivity.IntentForResult capture) throws Exception {
        Start.takePicture(activity, capture.intent);
        // app.nomeImagem is the name the capture was given, so the saved file is found again from
        // it.
        return CameraUtils.getOutputMediaFile(app.nomeImagem);
    }

    /**
     * idle lets the result's work send its URL before loaded() is read.
     */
    private void answer(int requestCode, int resultCode, Intent data) {
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        idle();
    }

    /**
     * Places a named image in the public Downloads folder and returns its Uri, as a gallery pick
     * would give it.
     */
    private Uri stored(String name) throws Exception {
        return Gallery.store(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void theCameraPictureIsCompressedToTheQualityAndReachesCameraImageOrTheRule() throws Exception {
        grant();
        open("10", "1", false);
        ShadowActivity.IntentForResult capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // 16 is the request code for one camera picture; 166 below is for several.
        assertEquals(16, capture.requestCode);
        File picture = takePicture(capture);
        long taken = picture.length();
        answer(16, Activity.RESULT_OK, null);
        // One picture goes to CameraImage as a single string joining success rule, failure rule,
        // form and path with commas, not to a rule.
        assertEquals(List.of("javascript:CameraImage(\"tirou,falhou," + FORM + "," + picture.getAbsolutePath().replace("/", "\\/") + "\")"), loaded());
        // Quality 10 recompresses the file in place, so it ends smaller than the picture as taken.
        assertTrue(picture.length() < taken);

        // A quality that is not a number stays 100; several pictures go to the success rule.
        open("alta", "1", true);
        assertEquals(100, app.imageQuality);
        capture = started();
        assertEquals(166, capture.requestCode);
        picture = takePicture(capture);
        answer(166, Activity.RESULT_OK, null);
        // Several pictures go to the success rule as one array argument, here holding one path.
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"tirou\",\"funArgs\":[[\""
                + picture.getAbsolutePath().replace("/", "\\/") + "\"]]})"), loaded());
    }

    @Test
    public void galleryPicturesAreCompressedCopiesAndACancelReachesTheFailureRule() throws Exception {
        grant();
        // Stored now so the multiple-selection step below can pick them.
        Uri praia = stored("praia.jpg");
        Uri mar = stored("mar.jpg");
        // Copies are saved beside the output media files, so any name gives their folder.
        File copies = CameraUtils.getOutputMediaFile("x").getParentFile();
        open("70", "2", false);
        // 17 is the request code for one gallery picture; 447 below is for several.
        assertEquals(17, started().requestCode);
        // A quote in the file's name stays inside CameraImage's string.
        answer(17, Activity.RESULT_OK, new Intent().setData(stored("o \"sol\".jpg")));
        // The copy is named MKR_ plus the source's name, and both slashes and the quote are
        // escaped inside the string.
        assertEquals(List.of("javascript:CameraImage(\"tirou,falhou," + FORM + ","
                + new File(copies, "MKR_o \"sol\".jpg").getAbsolutePath().replace("/", "\\/").replace("\"", "\\\"") + "\")"), loaded());
        assertTrue(new File(copies, "MKR_o \"sol\".jpg").exists());

        open("70", "2", true);
        assertEquals(447, started().requestCode);
        Intent both = new Intent();
        // Several picks arrive as ClipData items rather than as data, and each becomes an MKR_
        // copy in the array.
        both.setClipData(new ClipData("", new String[0], new ClipData.Item(praia)));
        both.getClipData().addItem(new ClipData.Item(mar));
        answer(447, Activity.RESULT_OK, both);
        String sent = loaded().get(0);
        assertTrue(sent, sent.contains("\"funName\":\"tirou\",\"funArgs\":[[\"") && sent.contains("MKR_praia.jpg\",\"") && sent.contains("MKR_mar.jpg\"]]"));

        open("70", "2", true);
        // A cancel with no intent sends "Operação Cancelada" to the failure rule.
        answer(447, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"falhou\",\"funArgs\":[\"Operação Cancelada\"]})"), loaded());
    }

    @Test
    public void withoutASourceTheUserChoosesBetweenCameraAndGallery() throws Exception {
        grant();
        // With no folder for the picture, the failure rule answers and the camera stays closed.
        String title = activity.getTitle().toString();
        // The activity title is set to a path whose first part, arquivo, is then made a plain file
        // under Pictures, so the picture folder cannot be created.
        activity.setTitle("arquivo/fotos");
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "arquivo").createNewFile());
        open("70", "0", false);
        // Item 0 of the chooser is the camera and item 1 the gallery, as the request codes 16 and
        // 17 below show.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"falhou\","
                + "\"funArgs\":[\"Não foi possível criar a pasta de imagens.\"]})"), loaded());
        assertEquals(null, started());
        // The title is restored so the rest of the test can create the folder.
        activity.setTitle(title);

        open("70", "0", false);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Obter Imagem", shadowOf(chooser).getTitle());
        shadowOf(chooser).clickOnItem(1);
        assertEquals(17, started().requestCode);
        open("70", "undefined", false);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(16, started().requestCode);
    }

    @Test
    public void permissionsAreAskedInTurnAndTheGrantRerunsTheCallWhileADenialReachesTheErrorRule() throws Exception {
        // With nothing granted, opening the camera asks first under code 100, granting that asks
        // under 101, and granting both reruns the open.
        open("70", "1", false);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        Start.answerPermission(activity, 100, true);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        Start.answerPermission(activity, 101, true);
        idle();
        ShadowActivity.IntentForResult capture;
        // Skips earlier starts until the capture; if none has code 16 the loop ends on null and
        // the check below fails.
        while ((capture = started()) != null && capture.requestCode != 16) {
            // the permission dialogs
        }
        assertEquals(16, capture.requestCode);

        // Denying the first request sends the failure rule with no args.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open("70", "1", false);
        Start.answerPermission(activity, 100, false);
        idle();
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"falhou\",\"funArgs\":[]})"), loaded());
    }

    @Test
    public void sendImageHandsThePictureOfCameraOrGalleryToCameraImageFromField() throws Exception {
        grant();
        // sendImage takes the image name and the field first; the result goes to
        // CameraImageFromField with path, field and name, in that order.
        exec("CameraUtils", "sendImage", "[\"img\", \"campo\", \"x\", \"y\"]");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        File picture = takePicture(started());
        // 19 is sendImage's camera request code and 20 its gallery one.
        answer(19, Activity.RESULT_OK, null);
        String field = "\"funName\":\"CameraImageFromField\",\"funArgs\":[\"";
        assertTrue(loaded().get(0).contains(field + picture.getAbsolutePath().replace("/", "\\/") + "\",\"campo\",\"img\"]"));

        Uri praia = stored("praia.jpg");
        exec("CameraUtils", "sendImage", "[\"img\", \"campo\", \"x\", \"y\"]");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(20, started().requestCode);
        // Backing out of the gallery gives no intent, and nothing is sent.
        answer(20, Activity.RESULT_CANCELED, null);
        assertTrue(loaded().isEmpty());
        // The gallery picture is passed by its own path in Download, not as an MKR_ copy.
        answer(20, Activity.RESULT_OK, new Intent().setData(praia));
        String sent = loaded().get(0);
        assertTrue(sent, sent.contains(field) && sent.contains("Download\\/praia.jpg\",\"campo\",\"img\"]"));
    }

    @Test
    public void scanCardSendsTheCardReadOrAnEmptyObjectToTheErrorRule() throws Exception {
        // scanCard takes only the rule args, the form first.
        String rules = "[\"" + FORM + "\", \"cartao\", [\"\"], \"semCartao\", [\"\"]]";
        exec("CameraUtils", "scanCard", rules);
        // The scan starts card.io's activity by its explicit component.
        assertEquals(CardIOActivity.class.getName(), started().intent.getComponent().getClassName());
        CreditCard card = new CreditCard("4111111111111111", 12, 2030, "123", null, "ANA SILVA");
        answer(558, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        // The card goes as one JSON string with its quotes escaped, the number masked to its last
        // four digits as •••• •••• •••• 1111, and the expiry as month\/year.
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"cartao\",\"funArgs\":["
                + "\"{\\\"number\\\" : \\\"4111111111111111\\\", \\\"numberMask\\\": \\\"•••• •••• •••• 1111\\\", \\\"name\\\": \\\"ANA SILVA\\\", "
                + "\\\"expiryDate\\\": \\\"12\\/2030\\\", \\\"cvv\\\": \\\"123\\\"}\"]})"), loaded());

        exec("CameraUtils", "scanCard", rules);
        answer(558, Activity.RESULT_CANCELED, null);
        // A cancel sends "{}" to the second rule.
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"semCartao\",\"funArgs\":[\"{}\"]})"), loaded());
    }
}

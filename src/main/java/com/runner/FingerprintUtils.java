package com.runner;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fingerprint authentication. execute keeps the target form and the rules that FingerprintHandler
 * reports to, then opens this activity, which asks FingerprintManager to authenticate.
 */
public class FingerprintUtils extends Activity {
    public static String winTarget;
    public static String successRule;
    public static JSONArray successParams;
    public static String errorRule;
    public static JSONArray errorParams;

    /**
     * args: 0 target form, 1 and 2 success rule and params, 3 and 4 error rule and params.
     */
    public String execute(String action, JSONArray args) throws JSONException {
        winTarget = args.get(0).toString();
        successRule = args.get(1).toString();
        successParams = args.get(2) instanceof JSONArray ? (JSONArray) args.get(2) : new JSONArray();
        errorRule = args.get(3).toString();
        errorParams = args.get(4) instanceof JSONArray ? (JSONArray) args.get(4) : new JSONArray();
        new FingerprintHandler(app.contexto).initActivity();
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        FingerprintHandler handler = new FingerprintHandler(this);
        if (manager == null || !manager.isHardwareDetected()) {
            handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "Leitor biométrico indisponível.");
        } else if (!manager.hasEnrolledFingerprints()) {
            handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS, "Nenhuma digital cadastrada.");
        } else {
            handler.startAuth(manager, null);
        }
    }
}

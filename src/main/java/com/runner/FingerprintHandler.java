/*
 * Receives the outcome of a fingerprint scan and hands each outcome back to the app layer as an
 * asynchronous return. startAuth must run first, because it registers this object with
 * FingerprintManager. The platform then calls the overrides below. Each report overwrites index 0
 * of the static params arrays on FingerprintUtils, so those arrays, the rules and winTarget must
 * be set before authentication starts.
 */
package com.runner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

import org.json.JSONException;

/**
 * Authentication callback: every outcome goes through app.aSyncReturn to
 * FingerprintUtils.winTarget, with errors and help under errorRule and success under successRule.
 * An error or a success finishes the FingerprintUtils activity.
 */
class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    /**
     * Must be an Activity. The error and success callbacks cast it in order to finish the screen,
     * so any other Context throws ClassCastException there.
     */
    private Context appContext;

    protected void initActivity() {
        // Launches FingerprintUtils from app.contexto, not from appContext. A missing activity is
        // only logged, and the caller gets no report.
        Intent intent = new Intent(app.contexto, FingerprintUtils.class);
        try {
            app.contexto.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("FingerprintUtils", "FingerprintUtils não encontrada", e);
        }
    }


    public FingerprintHandler(Context mContext) {
        appContext = mContext;
    }


    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        cancellationSignal = new CancellationSignal();

        // Registers this object as the callback. The platform keeps calling the overrides until an
        // error or a success ends the session.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

    }


    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        try {
            // Only index 0 is overwritten, so any entries the caller placed after it are passed
            // along unchanged.
            FingerprintUtils.errorParams.put(0, "Authentication error \n" + errString);
            // The activity is finished even when building the return throws, because the finish
            // call sits outside the try.
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.errorRule, FingerprintUtils.errorParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((Activity) appContext).finish();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help and failed-match reports leave the activity open, because the platform keeps
        // scanning and the user can try again.
        try {
            FingerprintUtils.errorParams.put(0, "Authentication help \n" + helpString);
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.errorRule, FingerprintUtils.errorParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        try {
            FingerprintUtils.errorParams.put(0, "Erro na autenticação.");
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.errorRule, FingerprintUtils.errorParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        try {
            // Success uses the success array and rule, separate from the ones shared by error,
            // help and failure.
            FingerprintUtils.successParams.put(0, "Autenticado com sucesso!!");
            app.aSyncReturn(app.getJSONTargetReturn(FingerprintUtils.winTarget, FingerprintUtils.successRule, FingerprintUtils.successParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((Activity) appContext).finish();
    }
}

package com.runner;

import android.content.Context;

import com.google.android.fcm.FCMFirebaseHandler;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

public class PushPlugin {

	/**
	 * Only getPushId returns a value; other actions return null. Exceptions are printed and
	 * swallowed.
	 */
	public String execute(String action, JSONArray args) {
		try {
			if (action.equals("register")) {
				pushRegister(args.getString(0));
				return null;
			} else if (action.equals("unregister")) {
				pushUnregister();
				return null;
			} else if (action.equals("getPushId")) {
				return getPushId();
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Refreshes the token, then reads "IdToken" from the "TokenFirebase" preferences. If nothing
	 * is saved yet the callback gets "". The result is sent to mainForm with reqId as the target
	 * rule.
	 */
	public static void pushRegister(String reqId) {
		// Refresh the token, then read the saved one
		FCMFirebaseHandler mFirebaseHandler = new FCMFirebaseHandler();
		mFirebaseHandler.onTokenRefresh();

		JSONArray ar = new JSONArray();

		// retornando via callback o token gerado pelo firebase
		ar.put(getPushId());

		try {
			app.aSyncReturn(app.getJSONTargetReturn(app.mainForm, reqId, ar));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getPushId() {
		return app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE).getString("IdToken", "");
	}

	/**
	 * Drops the kept token and deletes the instance id off the main thread, as that call requires.
	 */
	public static void pushUnregister() {
		app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE).edit().remove("IdToken").commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FirebaseInstanceId.getInstance(app.contexto).deleteInstanceId();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

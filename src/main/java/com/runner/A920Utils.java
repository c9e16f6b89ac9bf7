/*
 * Drives card reading and printing on a PAX terminal through the NeptuneLite DAL, MagTest and
 * PrintTest. execute dispatches on an action name. The read actions store the caller's window
 * target and callback names, then start a reader thread only if none is running. Results come back
 * as messages to the static handler, which routes them through callFlow to app.aSyncReturn and
 * then tears down both readers. The callback fields belong to each instance, while the threads,
 * DAL and handler are static and shared.
 */
package com.runner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pax.dal.IDAL;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.IccDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A920Utils  {

	/**
	 * Static, so at most one magnetic-stripe reader thread exists across instances; null means
	 * none is running, and destroyMag resets it to null.
	 */
	private static MagReadThread magReadThread;
	private static IccReadThread iccReadThread;
	public static IDAL iDal;
	/**
	 * Local record of the ICC light state, flipped by toggleLight alongside the device call; it is
	 * never read back from the device.
	 */
	private boolean isLightOn = false;
	public static Handler handler;
	/**
	 * Callback names and argument arrays saved by the last readIcc or readMag call; the handler
	 * uses whichever set was stored most recently.
	 */
	private String onSuccess;
	private String onError;
	private JSONArray onErrorParams;
	private JSONArray onSuccessParams;
	/**
	 * Window that callbacks are returned to, taken from args[0] of a read action.
	 */
	private String winTarget;

	public static final long limitTime = 10 * 1000;

	/**
	 * Throws when the DAL cannot be obtained; Bridge catches that and leaves its A920Utils null.
	 * app.contexto must already be set.
	 */
	public A920Utils() throws Exception {
		iDal = NeptuneLiteUser.getInstance().getDal(app.contexto);
		// Created with no Looper, so it is bound to the looper of the constructing thread and
		// handleMessage runs there; being static, a later instance replaces it.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				// what 0 goes to the error callback with the message text, 1 to the success
				// callback with the text, and 2 to the success callback with the text parsed as
				// stripe track data.
				switch (msg.what) {
				case 0:
					callFlow(msg.obj.toString(), onError, onErrorParams);
					break;
				case 1:
					callFlow(msg.obj.toString(), onSuccess, onSuccessParams);
					break;
				case 2:
					JSONObject json = buildJSON(msg.obj.toString());
					callFlow(json, onSuccess, onSuccessParams);
					break;
				default:
					break;

				}
				// Every message, including an unknown what, ends both read sessions, so the next
				// read starts fresh threads.
				destroyMag();
				destroyIcc();
			}
		};
	}

	/**
	 * Takes the segment before the first ';' and splits it on '^' into number, name and expiry.
	 * Example: "B1234^DOE/J^2605101" gives num "1234" (first character dropped), name "DOE/J" and
	 * val "05/26", because the first four expiry digits are read as YYMM. Fewer than three '^'
	 * fields or an expiry shorter than four characters throws here, outside the try below.
	 */
	private JSONObject buildJSON(String stringTrack) {
		List<String> data = new ArrayList<String>();

		StringTokenizer st = new StringTokenizer(stringTrack, ";");
		for (int i = 0; i < st.countTokens(); i++)
			data.add(st.nextToken());

		StringTokenizer tokens = new StringTokenizer(data.get(0), "^");

		String numero = tokens.nextToken();
		numero = numero.substring(1);
		String nome = tokens.nextToken();
		String data_validade = tokens.nextToken();
		data_validade = data_validade.substring(0, 4);
		String validade_ano = data_validade.substring(0, 2);
		String validade_mes = data_validade.substring(2, 4);
		data_validade = validade_mes + "/" + validade_ano;

		JSONObject json = new JSONObject();
		// Only the puts are guarded; a failure there is logged and a partly filled object is
		// returned.
		try {
			json.put("num", numero);
			json.put("name", nome);
			json.put("val", data_validade);
		} catch (Exception e) {
			Log.e("JSON", "Erro JSON: " + e.getMessage());
		}

		return json;
	}

	/**
	 * Writes the result into index 0 of the stored argument array, overwriting what was there,
	 * then returns the call to winTarget through app.
	 */
	private void callFlow(JSONObject json, String onMethod, JSONArray args) {
		try {
			args.put(0, json.toString());
			app.aSyncReturn(app.getJSONTargetReturn(winTarget, onMethod, args));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("FLUXO", e.getMessage());
		}
	}

	/**
	 * Same as the JSONObject overload, but passes the raw message text.
	 */
	private void callFlow(String msg, String onFlow, JSONArray args) {
		try {
			args.put(0, msg);
			app.aSyncReturn(app.getJSONTargetReturn(winTarget, onFlow, args));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("FLUXO", e.getMessage());
		}
	}

	/**
	 * For readIcc and readMag, args is [window, onSuccess, onSuccessParams array, onError,
	 * onErrorParams array]. Unknown actions do nothing. Every path returns null, and read results
	 * arrive later through the handler.
	 */
	public String execute(String action, JSONArray args) throws Exception {
		if (action.equals("toggleLight")) {
			toggleLight();
		} else if (action.equals("printText")) {
			printText(args.get(0).toString());
		} else if (action.equals("readIcc")) {
			winTarget = args.get(0).toString();
			readIcc(args.get(1).toString(), (JSONArray) args.get(2),
					args.get(3).toString(), (JSONArray) args.get(4));
		} else if (action.equals("readMag")) {
			winTarget = args.get(0).toString();
			readMag(args.get(1).toString(), (JSONArray) args.get(2),
					args.get(3).toString(), (JSONArray) args.get(4));
		} else if (action.equals("printQrCode")) {
			printQrCode(args.get(0).toString());
		}

		return null;
	}

	private void toggleLight() throws IccDevException {

		if (isLightOn) {
			iDal.getIcc().light(false);
			isLightOn = false;
		} else {
			iDal.getIcc().light(true);
			isLightOn = true;
		}

	}

	/**
	 * If a reader thread already exists, only the callbacks are replaced and the prompt is shown
	 * again.
	 */
	private void readIcc(String onSuccess, JSONArray onSuccessParams,
			String onError, JSONArray onErrorParams) throws Exception {
		this.onSuccess = onSuccess;
		this.onError = onError;
		this.onSuccessParams = onSuccessParams;
		this.onErrorParams = onErrorParams;
		Toast.makeText(app.contexto, "Insira o cartao.", Toast.LENGTH_SHORT)
				.show();
		if (iccReadThread == null) {
			iccReadThread = new IccReadThread();
			iccReadThread.start();
		}
	}

	private void readMag(String onSuccess, JSONArray onSuccessParams,
			String onError, JSONArray onErrorParams) throws Exception {
		this.onSuccess = onSuccess;
		this.onError = onError;
		this.onSuccessParams = onSuccessParams;
		this.onErrorParams = onErrorParams;
		Toast.makeText(app.contexto, "Passe o cartao.", Toast.LENGTH_SHORT)
				.show();
		if (magReadThread == null) {
			magReadThread = new MagReadThread();
			// MagTest is opened and reset before the thread starts, and destroyMag closes it
			// again.
			MagTest.getInstance().open();
			MagTest.getInstance().reset();
			magReadThread.start();
		}

	}

	/**
	 * Configures the printer and queues the text and a 120-unit step; nothing is sent until start
	 * is called last.
	 */
	private void printText(String msg) throws Exception {
		PrintTest.getInstance().init();
		PrintTest.getInstance().fontSet(EFontTypeAscii.FONT_8_16,
				EFontTypeExtCode.FONT_16_16);
		PrintTest.getInstance().setGray(4);
		PrintTest.getInstance().printStr(msg, null);
		PrintTest.getInstance().step(120);
		PrintTest.getInstance().start();
	}

	private void printQrCode(String uri) throws Exception  {

		// Decodes the image file at the given path, such as one written by BarcodeUtils.generate;
		// decodeFile returns null for an unreadable path.
		Bitmap printBmp = BitmapFactory.decodeFile(uri);
		
		PrintTest.getInstance().init();
		PrintTest.getInstance().setGray(4);
		PrintTest.getInstance().printBitmap(printBmp);
		PrintTest.getInstance().step(120);
		PrintTest.getInstance().start();
	}

	/**
	 * interrupt only signals the thread; setting the field to null lets the next readIcc start a
	 * new one.
	 */
	public static void destroyIcc() {
		if (iccReadThread != null) {
			try {
				iccReadThread.interrupt();
				iccReadThread = null;
			} catch (Exception e) {
				Log.e("ICC", "Icc Destroy Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Closes the reader before interrupting its thread, and sets the field to null so the next
	 * readMag reopens it.
	 */
	public static void destroyMag() {
		if (magReadThread != null) {
			try {
				MagTest.getInstance().close();
				magReadThread.interrupt();
				magReadThread = null;
			} catch (Exception e) {
				Log.e("MAG", "Mag Destroy Error: " + e.getMessage());
			}
		}
	}

}

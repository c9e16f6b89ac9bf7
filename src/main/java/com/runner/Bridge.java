/*
 * Connects WebView JavaScript to the native helpers. exec is exposed through @JavascriptInterface
 * and routes each call by service name to the matching helper's execute, passing the JSON-decoded
 * arguments. The constructor builds every helper once, so their state lasts as long as the Bridge.
 * When enabled, each call is first logged into a database table. Any exception is reported
 * asynchronously to the main form's handleException, and exec then returns null.
 */
package com.runner;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Bridge {

	protected Database database;
	protected NetworkUtils nUtils;
	protected AuthUtils authUtils;
	protected FileUtils fUtils;
	protected FirebaseDatabaseUtils fbUtils;
	protected FunctionsUtils fcUtils;
	protected PinpadUtils pUtils;
	protected LocationUtils lUtils;
	protected PushPlugin pushPlugin;
	protected CameraUtils cUtils;
	protected Utils utils;
	protected GeoFireUtils geoFireUtils;
	protected BarcodeUtils bUtils;
	protected AudioUtils auUtils;
	protected TrackerUtils tracker;
	protected WirelessUtils wUtils;
	protected WazeUtils waUtils;
	/**
	 * Stays null when A920Utils construction throws; exec then reports "Dispositivo não
	 * suportado".
	 */
	protected A920Utils a920Utils;
	protected MLUtils mlUtils;

	/**
	 * Null below API 23 or when construction fails.
	 */
	private FingerprintUtils fpUtils;

	/**
	 * app.contexto must be set before this runs, since LocationUtils and A920Utils use it.
	 */
	public Bridge() {
		database = new Database();
		fbUtils = new FirebaseDatabaseUtils();
		fcUtils = new FunctionsUtils();
		nUtils = new NetworkUtils();
		fUtils = new FileUtils();
		authUtils = new AuthUtils();
		pUtils = new PinpadUtils();
		wUtils = new WirelessUtils();
		bUtils = new BarcodeUtils();
		cUtils = new CameraUtils();
		lUtils = new LocationUtils(app.contexto);
		pushPlugin = new PushPlugin();
		utils = new Utils();
		geoFireUtils = new GeoFireUtils();
		auUtils = new AudioUtils();
		waUtils = new WazeUtils();
		mlUtils = new MLUtils();
		tracker = new TrackerUtils();

		try {
			a920Utils = new A920Utils();
		} catch (Exception e) {
			Log.d("A920", "Erro ao inicializar o dispositivo A920 " + e.getMessage());
		}
		// Only api 23 or higher for the biometric validation
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				fpUtils = new FingerprintUtils();
			} catch (Exception e) {
				Log.d("Fingerprint", "Erro ao realizar a validação biométrica " + e.getMessage());
			}
		}
	}

	/**
	 * JavaScript calls this with a service name, an action and a JSON array string, and receives a
	 * string or null.
	 */
	@JavascriptInterface
	public String exec(String service, String action, String sArgs) throws JSONException {

		try {
			// A call is logged only when three things hold: the LogEnabled property is "true", the
			// action is not in the listed set (compared case-insensitively), and the raw args do
			// not mention "__runner__".
			if (app.properties.getProperty("LogEnabled", "false").equals("true")) {
				if (!Arrays.asList("hasData;closeKeyBoard;openOrCreateDatabase;next;goBack;exit".toLowerCase().split(";"))
						.contains(action.toLowerCase())) {

					if (!sArgs.toLowerCase().contains("__runner__")) {
						String id = utils.execute("getallpreferences", new JSONArray("[\"log_user\"]"));
						// Falls back to "System" when no log_user preference is stored.
						id = id == null || id.isEmpty() ? "System" : id;
						WifiManager wm = (WifiManager) app.contexto.getSystemService(Context.WIFI_SERVICE);
						// formatIpAddress turns the DHCP IPv4 address integer into dotted text.
						String ip = Formatter.formatIpAddress(wm.getDhcpInfo().ipAddress);
						JSONArray valuesLog = new JSONArray();
						valuesLog.put(new Date());
						valuesLog.put(id);
						valuesLog.put("[" + service + ", " + action + ", " + sArgs + "]");
						valuesLog.put(ip);
						JSONArray argsLog = new JSONArray();
						argsLog.put("{}");
						argsLog.put(
								"INSERT INTO __runner__logs_aplicativo (data_hora_do_evento, autor, informacoes_adicionais, origem_ip_estacao)"
										+ "values (?, ?, ?, ?);");
						argsLog.put(valuesLog);
						// Runs before the args are parsed, so a logging failure aborts the call
						// through the catch below.
						database.execute("execSQL", argsLog);
					}
				}
			}

			// Invalid JSON in sArgs throws here and is reported through handleException.
			JSONArray args = new JSONArray(sArgs);
			// Service names match exactly and case-sensitively; an unknown service falls through
			// to return null.
			if (service.equals("Database")) {
				return database.execute(action, args);
			} else if (service.equals("WazeUtils")) {
				return waUtils.execute(action, args);
			} else if (service.equals("FunctionsUtils")) {
				return fcUtils.execute(action, args);
			} else if (service.equals("FirebaseDatabaseUtils")) {
				return fbUtils.execute(action, args);
			} else if (service.equals("AuthUtils")) {
				return authUtils.execute(action, args);
			} else if (service.equals("NetworkUtils")) {
				return nUtils.execute(action, args);
			} else if (service.equals("WirelessUtils")) {
				return wUtils.execute(action, args);
			} else if (service.equals("FileUtils")) {
				return fUtils.execute(action, args);
			} else if (service.equals("PinpadUtils")) {
				return pUtils.execute(action, args);
			} else if (service.equals("LocationUtils")) {
				return lUtils.execute(action, args);
			} else if (service.equals("PushPlugin")) {
				return pushPlugin.execute(action, args);
			} else if (service.equals("BarcodeUtils")) {
				return bUtils.execute(action, args);
			} else if (service.equals("App")) {
				if (action.equals("exit")) {
					((Activity) app.contexto).finish();
					// Killing the process after finish ends the app at once instead of leaving it
					// in the background.
					android.os.Process.killProcess(android.os.Process.myPid());
				} else if (action.equals("goBack")) {
					app.goBack();
				}
			} else if (service.equals("CameraUtils")) {
				// The result is discarded, so CameraUtils calls always return null to JavaScript.
				cUtils.execute(action, args);
			} else if (service.equals("Utils")) {
				return utils.execute(action, args);
			} else if (service.equals("GeoFireUtils")) {
				return geoFireUtils.execute(action, args);
			} else if (service.equals("AudioUtils")) {
				return auUtils.execute(action, args);
			} else if (service.equals("MLUtils")) {
				if (mlUtils.hasPermissions()) {
					// args[7] must hold an integer, since it is cast directly before the fragment
					// is created. Without permissions nothing happens and null is returned.
					int view = (int) args.get(7);
					app.fragmentCreator(app.contexto, view);
					mlUtils.execute(action, args);
				}
			} else if (service.equals("A920Utils")) {
				if (a920Utils == null) {
					throw new Exception("Dispositivo não suportado");
				}
				return a920Utils.execute(action, args);
			} else if (service.equals("FingerprintUtils")) {
				if (fpUtils == null) {
					throw new Exception("Erro validação");
				}
				return fpUtils.execute(action, args);
			} else if (service.equals("Tracking")) {
				return tracker.execute(action, args);
			}
			return null;
		} catch (Exception e) {
			// handleException receives [message, service, action] and is sent to app.mainForm.
			JSONArray arrayEx = new JSONArray();
			arrayEx.put(0, e.getMessage());
			arrayEx.put(1, service);
			arrayEx.put(2, action);
			app.aSyncReturn(app.getJSONTargetReturn(app.mainForm, "handleException", arrayEx));
			return null;
		}
	}
}

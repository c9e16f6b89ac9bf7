/*
 * Runs named actions that take their arguments from a JSON array, mapping each to an Android
 * Bluetooth or sharing operation. execute matches the action name, reads positional arguments and
 * calls one private helper. Query actions return their result as a string, sendFile returns an
 * empty string, and the other actions return null. Each helper fetches the default
 * BluetoothAdapter itself, so no state is kept between calls.
 */
package com.runner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WirelessUtils {

	public WirelessUtils(){
	}
	/**
	 * Unknown actions also return null; an exception from any branch, such as a missing array
	 * element, is caught and its message is returned instead.
	 */
	public String execute(String action, JSONArray args){

		try {
			if ( action.equals("btSetup") ) {
				btSetup();

			} else if ( action.equals("btPairedDevices") ) { // lista de dispositivos pareados
				return btGetPairedDevices().toString();

			} else if ( action.equals("btExists") ) { // avisamos si el movil tiene o no bluetooth
				return String.valueOf(hasBluetooth());

			} else if (action.equals("btActivate")) { // los argumentos vienen en el
				// 1er elemento del array JSON
				activate(args.getBoolean(0));

			} else if (action.equals("btDeactivate")) { // los argumentos vienen en el
				// 1er elemento del array JSON
				deactivate(args.getBoolean(0));

			} else if (action.equals("btIsActive")) {
				return String.valueOf(isActive()); 

			} else if (action.equals("sendFile")) {
				return sendFile(args.getString(0), args.getString(1));

			} else if (action.equals("sendText")) {
				sendText(args.getString(0), args.getString(1));

			} else if (action.equals("btDiscoverable")) {
				makeDiscoverable();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null message makes a failure look the same as a successful action with no result.
			return e.getMessage();
		}

		return null;
	}

	/**
	 * Every action is reported as synchronous, whatever its name.
	 */
	public boolean isSynch(String action) {
		return true;
	}


	private boolean isActive() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return (adapter != null) && adapter.isEnabled();
	}

	/**
	 * With forzar true the adapter is switched on directly; otherwise the system enable prompt is
	 * shown, only while the adapter is off, so the user decides.
	 */
	private void activate(boolean forzar) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (forzar)
			adapter.enable();
		else
		if (!adapter.isEnabled()) { // si para este movil no esta activo
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			app.contexto.startActivity(intent);
		}

	}

	private void makeDiscoverable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			app.contexto.startActivity(discoverableIntent);
		}
	}
	/**
	 * Mirrors activate: forzar disables directly; otherwise a disable request is started only
	 * while the adapter is on.
	 */
	private void deactivate(boolean forzar) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (forzar)
			adapter.disable();
		else
		if (adapter.isEnabled()) { // si en esta maquina el bluetooth ya esta activado
			Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISABLE");
			app.contexto.startActivity(intent);
		}

	}
	/**
	 * Keys are hardware addresses and values are device names, so two devices with the same name
	 * stay separate; with no adapter or no bonded devices the result is "{}".
	 */
	private JSONObject btGetPairedDevices() throws JSONException {
		JSONObject o = new JSONObject();
		// Obtenemos el adaptador bluetooth y comprobamos su estado (activo o no)
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null) {

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					o.put(device.getAddress(), device.getName());
				}
			}

		}

		return o;
	}
	
	private String sendFile(String nameFile, String type) throws IOException {
		File f = new File(nameFile);
		Intent intent = new Intent();
		// Readable by all users, not only the owner, so the receiving app can open it through the
		// file URI.
		f.setReadable(true, false);
		
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		app.contexto.startActivity(intent);

		return "";
	}
	private void sendText(String asunto, String body) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, asunto);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		app.contexto.startActivity(intent);

	}

	/**
	 * Shows the same prompt as activate(false), but whatever the adapter state.
	 */
	private void btSetup() {
		// va a la pantalla de configuracion del bluetooth
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		app.contexto.startActivity(intent);
	}

	/**
	 * A device without Bluetooth hardware has no default adapter.
	 */
	private boolean hasBluetooth() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}


}

/*
 * Records microphone audio to files in the app's private storage and starts Android speech
 * recognition for the web layer. execute first checks the record permission and returns "0"
 * without acting when it is missing. startRecord and stopRecord share the static recorder and the
 * file name chosen at start, so stopRecord must follow a successful start. Speech results arrive
 * later through the activity, using the callbacks saved in app.Extra.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioUtils  extends ActivityCompat {
	
	private static final String LOG_TAG = "Record_log";
	/**
	 * Static, so a recording started through one instance can be stopped through another; the file
	 * name, by contrast, belongs to each instance.
	 */
	private static MediaRecorder mRecorder;
	private String mFileName = null;
	/**
	 * Request code that the host activity's result handling must match to recognise speech
	 * results.
	 */
	public static final int REQ_CODE_SPEECH_INPUT = 1001;
	private static final int AUDIO_REQUEST = 1;
	private static String[] AUDIO_REQUEST_PERMISSION = {Manifest.permission.RECORD_AUDIO};

	/**
	 * Returns "1" or "0" for startRecord and the file path for stopRecord. Every other case
	 * returns null, including when startRecord throws a runtime exception.
	 */
	public String execute(String action, JSONArray args) throws JSONException {
		// The permission request is asynchronous, so a call made before the grant returns "0" and
		// must be repeated afterwards.
		if (!CheckAudioPermission()) {
			return "0";
		}
		if (action.equals("startRecord")) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			
			ContextWrapper CW = new ContextWrapper(app.contexto);
			File directory = CW.getDir("audioDir", Context.MODE_PRIVATE);

			// The format name is matched case-insensitively and selects only the file extension,
			// with unknown values getting ".mp4"; startRecord configures the same AAC output for
			// all of them.
			switch (args.get(0).toString().toUpperCase()) {

			case "AAC":
				mFileName = directory.getPath() + "/" + "recordAudio" + timeStamp + ".aac";
				break;
			case "MP3":
				mFileName = directory.getPath() + "/" + "recordAudio" + timeStamp + ".mp3";
				break;
			case "MP4":
				mFileName = directory.getPath() + "/" + "recordAudio" + timeStamp + ".mp4";
				break;
			default:
				mFileName = directory.getPath() + "/" + "recordAudio" + timeStamp + ".mp4";
				break;
			}
		
			try {
				return startRecord() ? "1" : "0";
			} catch (java.lang.RuntimeException ex) {
				Log.e(LOG_TAG, "prepare() failed");
			}
		}else if(action.equals("stopRecord")) {
			return stopRecord();
		}else if(action.equals("startVoiceCapture")) {
			startVoiceCapture(args);
		}

		return null;
	}


	/*
	 * Funcoes Private
	 */

	private boolean startRecord() {

		// A recorder that was not stopped gives up the microphone first.
		if (mRecorder != null) {
			mRecorder.release();
		}
		// The setters run in the order MediaRecorder requires: source, output format, encoder,
		// then encoder parameters and output file, all before prepare.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// 384 000 bit/s at 22 050 Hz, one channel.
		mRecorder.setAudioEncodingBitRate(384*1000);
		mRecorder.setAudioSamplingRate(22050);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioChannels(1);

		try {
			mRecorder.prepare();
			mRecorder.start();
			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "prepare() failed");
			mRecorder.release();
		}
		
		return false;
	}

	/**
	 * Returns the file name chosen at start even when stop fails, so the caller may receive a path
	 * to an incomplete file.
	 */
	private String stopRecord() {
		try{
			mRecorder.stop();
			mRecorder.release();
		}catch(java.lang.RuntimeException ex ){
			Log.e(LOG_TAG, "Stop Failed");
			mRecorder.release();
		}
		return mFileName;
	}

	public boolean CheckAudioPermission(){
		if (ContextCompat.checkSelfPermission(app.contexto , Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) app.contexto, AUDIO_REQUEST_PERMISSION, AUDIO_REQUEST);
        	return false;
		}
		return true;
	}
	
	/**
	 * args is [window, onSuccess, onSuccessParams, onError, onErrorParams].
	 */
	public void startVoiceCapture(JSONArray args) throws JSONException {
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

	    // Saved in app.Extra because the recognizer answers through the activity result, after
	    // this method has returned.
	    app.Extra.put("winTarget", args.get(0).toString());
		app.Extra.put("onSuccess", args.get(1).toString());
		app.Extra.put("onSuccessParams", args.get(2));
		app.Extra.put("onError", args.get(3).toString());
		app.Extra.put("onErrorParams", args.get(4));
	    
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
	            "Ol\u00e1, em que posso ajudar?");
	    try {
	        ((Activity) app.contexto).startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
	    } catch (ActivityNotFoundException a) {
	        // When no speech recognizer is installed, the error callback is called at once with
	        // its params unchanged.
	        app.aSyncReturn(app.getJSONTargetReturn(args.get(0).toString(), args.get(3).toString(), args.getJSONArray(4)));
	   }
	}

}

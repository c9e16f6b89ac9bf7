/*
 * Sends Firebase Analytics events and user properties, each tagged with the screen name kept in
 * this object. execute parses the arguments for each action and calls one method for it;
 * setVisitedScreen stores the screen that later events carry. Errors are swallowed, and execute
 * always returns "null".
 */
package com.runner;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;

public class TrackerUtils extends app {


	public FirebaseAnalytics mFirebaseAnalytics;
	Activity activity;
	/**
	 * Starts as the string "null" until setVisitedScreen is called.
	 */
	public String screenName = "null";

	public TrackerUtils() {

		activity = (Activity) contexto;

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);


	}

	public String execute(String action, JSONArray args) throws Exception {

		try {
		if(action.equals("sendEvent")){ 
			String screenEvent = "";
			// The last argument is the event name and the ones before it are key/value pairs. For
			// example, ["price","10","buy"] logs the event buy with price=10 and the current
			// screen.
			ArrayList listEvent = new ArrayList<>();
			for (int i = 0; i < args.length(); i++) {

				if (i == (args.length() - 1)) {
					screenEvent = args.get(i).toString();
				} else {

					listEvent.add(args.get(i).toString());
				}
			}
			sendEvent(screenEvent, listEvent);
		}else if(action.equals("setVisitedScreen")){
			screenName = args.get(0).toString();
			setVisitedScreen();
		}else if(action.equals("sendComponent")){
			sendComponent(args.get(0).toString());
		}else if(action.equals("sendUserProperty")){
			String value = args.get(0).toString();
			String label = args.get(1).toString();
			sendUserProperty(label, value);
		}
		}catch(Exception e){
		}
		// The same text comes back for every action, whether it failed or is unknown.
		return "null";
	}

	public void sendEvent(String nome_evento, ArrayList list_prop){
		try{
			Bundle bundle = new Bundle();
			bundle.putString("screen", screenName);
			// With an odd count of pair items, reading i + 1 throws; the catch only prints, so
			// that event is not logged.
			for(int i = 0; i < list_prop.size(); i += 2){
				bundle.putString(list_prop.get(i).toString(), list_prop.get(i + 1).toString());
			}
			mFirebaseAnalytics.logEvent(nome_evento, bundle);
		}catch(Exception e){
			System.out.print(e);
		}
	}

	public void sendComponent(String component){
		try{
			Bundle bundle = new Bundle();
			bundle.putString("screen", screenName);
			bundle.putString("component", component);
			mFirebaseAnalytics.logEvent("component_click", bundle);
		}catch(Exception e){
			System.out.print(e);
		}
	}

	public void sendUserProperty(String labelFirebase, String propriedade){
		try{
			mFirebaseAnalytics.setUserProperty(labelFirebase, propriedade);
		}catch(Exception e){
			System.out.print(e);
		}
	}

	public void setVisitedScreen(){
		try{
			Bundle bundle = new Bundle();
			bundle.putString("screen_name", screenName);
			mFirebaseAnalytics.logEvent("visited_screen", bundle);
		}catch(Exception e){
			System.out.print(e);
		}
	}

}

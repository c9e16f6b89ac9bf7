/*
 * Stores and watches geographic positions in the Firebase database through GeoFire, driven by an
 * action name with positional args. setPosition writes one key's coordinates under a node and may
 * report success to the caller's rule. watch opens a radius query and reports each key that
 * enters, leaves or moves. stopWatching detaches that query's listeners. A single geoQuery field
 * holds the active watch, so each instance runs at most one watch, and a new watch stops the
 * previous one first.
 */
package com.runner;

import android.app.Activity;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFireUtils extends Activity {

    private  GeoFire geoFire;
    private DatabaseReference mDatabase;
    private GeoQuery geoQuery;
    private DatabaseReference watchDatabase;

    public String execute(String action, final JSONArray args) throws Exception {

        switch (action){
            case "setPosition":
                // Positions: 0 target form, 1 success rule, 2 success params, 3 node path, 4 key,
                // 5 latitude, 6 longitude. Latitude and longitude are parsed from text, so a
                // non-numeric value throws NumberFormatException before anything is written.
                this.mDatabase = FirebaseDatabase.getInstance().getReference(args.get(3).toString());
                this.geoFire = new GeoFire(this.mDatabase);

                this.geoFire.setLocation(args.get(4).toString(), new GeoLocation(Double.parseDouble(args.get(5).toString()), Double.parseDouble(args.get(6).toString())), new GeoFire.CompletionListener() {
                    @Override
                    public void onComplete(String ref, DatabaseError error) throws Exception{
                        if (error != null) {
                            throw new Exception(error.getMessage());
                        } else {
                            try {
                                // A report is sent only when the rule is neither the text null nor
                                // empty. It sets index 0 to true.
                                if(!args.get(1).toString().equals("null")) {
                                    if(!args.get(1).toString().equals("")){
                                        JSONArray onSuccessParams = (JSONArray)args.get(2);
                                        onSuccessParams.put(0,true);
                                        JSONObject param = app.getJSONTargetReturn(args.get(0).toString(), args.get(1).toString(), onSuccessParams);
                                        app.aSyncReturn(param);
                                    }
                                }
                            } catch (JSONException e) {
                                throw e;
                            }
                        }
                    }
                });
                break;
            case "watch":
                // Positions: 0 target form, 1 success rule, 2 params, 3 node path, 4 latitude, 5
                // longitude, 6 radius in kilometres, the unit GeoFire queries use.
                watch(args.get(0).toString(), args.get(1).toString(), (JSONArray)args.get(2), args.get(3).toString(),Double.parseDouble(args.get(4).toString()),Double.parseDouble(args.get(5).toString()),Double.parseDouble(args.get(6).toString()));
                break;
            case "stopWatching":
                stopMonitoring();
                break;
        }
        return null;
    }

    /**
     * Does nothing when no watch has started. The query object itself is kept.
     */
    private void stopMonitoring() {

        if(this.geoQuery !=null){
            this.geoQuery.removeAllListeners();
        }
    }
    /*
      Formulário de destino
      Valor onSuccess
      JSONArray de parâmetros onSuccess
      Nome do nó
      Latitude
      Longitude
      Raio de busca inicial
     * */

    private void watch(final String targetForm, final String onSuccess, final JSONArray onSuccessParams, String ref, Double lat, Double lgn, Double radius) throws JSONException {
        // A new watch replaces the one before it.
        stopMonitoring();
        // Kept apart from mDatabase, so a later setPosition does not change the node being
        // watched.
        this.watchDatabase = FirebaseDatabase.getInstance().getReference(ref);

        // Gerando consulta
        this.geoQuery = new GeoFire(this.watchDatabase).queryAtLocation(new GeoLocation(lat.doubleValue(), lgn.doubleValue()), radius.doubleValue());
        // Each key event is turned into one report. Ready and error events are only logged.
        this.geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(DataSnapshot data, String key, GeoLocation location) {
                runEvent("enter", data, key);
            }

            @Override
            public void onKeyExited(String key) {
                // An exit has no snapshot, so the report carries an empty object at index 1.
                runEvent("exit", null,key);
            }

            @Override
            public void onKeyMoved(DataSnapshot data, String key, GeoLocation location) {
                runEvent("moved", data, key);
            }

            @Override
            public void onGeoQueryReady() {
                Log.d("GeoFire", "Inicializado");
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                System.err.println("There was an error with this query: " + error);
            }

            private void runEvent(String action, DataSnapshot data, String key){

                //data é nulo quando a chave sai da área
                try {
                    JSONObject objetos = new JSONObject();
                    if(data!=null) {
                        if (data.getValue() instanceof HashMap) {
                            HashMap<String, Object> map = (HashMap<String, Object>) data.getValue();
                            objetos = FirebaseDatabaseUtils.mapToJson(map);
                        } else if (data.getValue() instanceof JSONObject) {
                            objetos = (JSONObject) data.getValue();
                        } else {
                            objetos.put(data.getKey(), data.getValue());
                        }
                    }
                    // The same three-slot layout as database monitoring: action, data, key. The
                    // slots are rewritten in the one shared array.
                    onSuccessParams.put(0, action);
                    onSuccessParams.put(1, objetos);
                    onSuccessParams.put(2, key);

                    JSONObject param = app.getJSONTargetReturn(targetForm, onSuccess, onSuccessParams);
                    app.aSyncReturn(param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Bridges string actions from the app layer to the Firebase Realtime Database. After connect
 * stores the root reference, the other actions can write values (optionally with a generated push
 * key), register writes to run on disconnect, read a path once, or keep child listeners on it.
 * Reads and writes may be ordered and filtered. Results go back asynchronously through
 * app.aSyncReturn, addressed to a caller-named form and rule, with the payload at the front of a
 * caller-supplied JSONArray. JSON objects are turned into nested maps and lists before each write,
 * and map snapshots are turned back into JSON objects before each report.
 */
package com.runner;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mDatabase stays null until the connect action runs, so every other action depends on connect
 * having been called first on the same instance.
 */
@IgnoreExtraProperties
public class FirebaseDatabaseUtils extends Activity {

    /**
     * Root reference set by initDatabase. Every path below is resolved from it as a child.
     */
    private DatabaseReference mDatabase;
    /**
     * Maps each path passed to monitoring to the list of child listeners attached for it, so
     * stopMonitoring can find them again by that same path text.
     */
    private Map<String,Object> listeners = null;

    public FirebaseDatabaseUtils(){
        listeners =  new HashMap<>();
    }

    /**
     * Reads arguments by position, so a short array makes args.get throw a JSONException out to
     * the caller. Only connect and writeData return a value. Every other action, and any unknown
     * action name, returns null.
     */
    public String execute(String action, JSONArray args)  throws Exception {

        switch (action){
            case "connect":
                return initDatabase();
            case "monitoring":
                // Positions: 0 target form, 1 success rule, 2 success params array, 3 path, 4
                // filter JSON or the text null, 5 order code, 6 order child name.
                monitoring( args.get(0).toString(), args.get(1).toString(), (JSONArray) args.get(2),  args.get(3).toString(), args.get(4).toString(), args.get(5).toString(), args.get(6).toString());
                break;
            case "stopMonitoring":
                stopMonitoring( args.get(0).toString());
                break;
            case "readData":
                // Positions: 0 target form, 1 success rule, 2 success params, 3 path, 4 filters, 5
                // order code, 6 order child, 7 error rule, 8 error params.
                readData( args.get(0).toString(), args.get(1).toString(), (JSONArray) args.get(2) , args.get(3).toString(), args.get(4).toString(), args.get(5).toString(), args.get(6).toString(), args.get(7).toString(), (JSONArray) args.get(8));
                break;
            case "writeData":
                // Positions: 0 path, 1 id, 2 value, 3 async flag, 4 success rule, 5 success
                // params, 6 error rule, 7 error params. The key actually written is returned.
                return writeData( args.get(0).toString(), args.get(1).toString(), args.get(2), args.getBoolean(3), args.getString(4), (JSONArray) args.get(5), args.getString(6), (JSONArray) args.get(7));
            case "onDisconnect":
                onDisconnect( args.get(0).toString(), args.get(1));
                break;
        }
        return null;
    }

    /**
     * Reports the outcome as the text true or false, since execute returns a String.
     */
    private String initDatabase() {
        try {
            mDatabase = FirebaseDatabase.getInstance().getReference();
            return "true";

        } catch (Exception e) {
            return "false";
        }
    }

    /**
     * Picks the child key, then writes the value under refPath/key and returns that key. An empty
     * id and the text null both get a fresh push key. Any other id is used as given. For example,
     * refPath users with id abc writes to users/abc.
     */
    private String writeData(String refPath, String UDID, Object object, Boolean async, final String onSuccess, final JSONArray onSuccessParams, final String onError, final JSONArray onErrorParams) throws JSONException {

        String newRefId;

        //verifica se é vazio, gravar com GUID
        if(!UDID.isEmpty()){
            //salva o ID retornado para o usuário
            newRefId = UDID;
            if(UDID.equals("null")){
                // push() only generates the unique key on the client. Nothing is stored until
                // setValue runs below.
                DatabaseReference childRef = mDatabase.child(refPath).push();
                newRefId = childRef.getKey();
            }
        }else{
            DatabaseReference childRef = mDatabase.child(refPath).push();
            newRefId = childRef.getKey();
        }
        // Final copy so the anonymous listeners can capture the key.
        final String refId = newRefId;

        // In async mode the outcome is reported through the caller's rules. In sync mode the write
        // is started and the key is returned at once, with no report of success or failure.
        if(async){

            OnFailureListener onFailureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    try {
                        onErrorParams.put(0,exception.getLocalizedMessage());
                        JSONObject param = app.getJSONTargetReturn(app.currentForm, onError, onErrorParams);
                        app.aSyncReturn(param);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            };

            JSONObject object2;
            try {
                // Tries the value as a JSON object first, so it is stored as nested maps. Text
                // that does not parse as an object, such as 42 or hello, falls to the catch and is
                // stored as it is.
                object2 = new JSONObject(object.toString());
                Map<String, Object> objMap  = jsonToMap(object2);
                mDatabase.child(refPath).child(refId).setValue(objMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(final Task<Void> task) {

                        if(task.isSuccessful()) {
                            try {
                                // The success report carries the written key at index 0.
                                onSuccessParams.put(0,refId);
                                JSONObject param = app.getJSONTargetReturn(app.currentForm, onSuccess, onSuccessParams);
                                app.aSyncReturn(param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }else{
                            try {
                                // A failed task reaches both this branch and onFailureListener,
                                // since both listeners are attached to the same task.
                                onErrorParams.put(0,task.getException().getMessage());
                                JSONObject param = app.getJSONTargetReturn(app.currentForm, onError, onErrorParams);
                                app.aSyncReturn(param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).addOnFailureListener(onFailureListener);
            }catch (JSONException err){
                //Objeto não é um JSONObject.
                if(object.toString().equals("null")== false) {
                    // Reached only when the value's text is not null. A null value writes nothing
                    // and fires no callback, though the key is still returned.
                    mDatabase.child(refPath).child(refId).setValue(object).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(final Task<Void> task) {

                            if(task.isSuccessful()) {
                                try {
                                    onSuccessParams.put(0,refId);
                                    JSONObject param = app.getJSONTargetReturn(app.currentForm, onSuccess, onSuccessParams);
                                    app.aSyncReturn(param);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }else{
                                try {
                                    onErrorParams.put(0,task.getException().getMessage());
                                    JSONObject param = app.getJSONTargetReturn(app.currentForm, onError, onErrorParams);
                                    app.aSyncReturn(param);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).addOnFailureListener(onFailureListener);
                }
            }


        }else{

            JSONObject object2;
            try {
                object2 = new JSONObject(object.toString());
                Map<String, Object> objMap  = jsonToMap(object2);
                // No listener is attached here, so a failed write is not reported anywhere.
                mDatabase.child(refPath).child(refId).setValue(objMap);
            }catch (JSONException err){
                //Objeto não é um JSONObject.
                if(object.toString().equals("null")== false) {
                    mDatabase.child(refPath).child(refId).setValue(object);
                }
            }
        }

        return refId;
    }

    /**
     * Registers a write that the server applies when this client disconnects. A path given as the
     * text null skips it. A JSON object becomes nested maps, as in writeData, and any other value
     * is queued as it is.
     */
    private void onDisconnect(String refPath, Object object) throws JSONException{

        if(!refPath.equals("null")) {
            JSONObject object2;
            try {
                object2 = new JSONObject(object.toString());
                Map<String, Object> objMap = jsonToMap(object2);
                mDatabase.child(refPath).onDisconnect().setValue(objMap);
            } catch (JSONException err) {
                //Objeto não é um JSONObject.
                mDatabase.child(refPath).onDisconnect().setValue(object);
            }
        }
    }

    /**
     * Reads the path once, with the order applied first and then the filter. The whole snapshot is
     * reported as one JSON object at index 0 of onSuccessParams, or the database error message
     * goes under onError.
     */
    private void readData(final String targetForm, final String onSuccess, final JSONArray onSuccessParams, String refPath, String filters, String orderType, String orderNode, final String onError, final JSONArray onErrorParams) throws Exception{

        // The order must be set before the filters, because startAt, endAt and equalTo compare
        // against whatever the query is ordered by.
        final Query resultSet = doOrder(mDatabase.getRef().child(refPath), orderType, orderNode);

        Query resultRef;
        if(!filters.equals("null")){
            resultRef = doFilter(resultSet, filters);
        }else{
            resultRef = resultSet;
        }

        resultRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {

                    JSONObject objetos;
                    // A map snapshot becomes JSON directly. Any other value is wrapped under the
                    // snapshot's own key: a path ending in score that holds 7 yields {"score":7}.
                    // A missing value puts null, which adds no entry, so the report is {}.
                    if (dataSnapshot.getValue() instanceof HashMap) {
                        HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                        objetos = mapToJson(map);
                    }else if (dataSnapshot.getValue() instanceof JSONObject) {
                        objetos = (JSONObject) dataSnapshot.getValue();
                    } else {
                        objetos = new JSONObject();
                        objetos.put(dataSnapshot.getKey(), dataSnapshot.getValue());
                    }

                    onSuccessParams.put(0,objetos);
                    JSONObject param = app.getJSONTargetReturn(targetForm, onSuccess, onSuccessParams);
                    app.aSyncReturn(param);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    onErrorParams.put(0,databaseError.getMessage());
                    JSONObject param = app.getJSONTargetReturn(targetForm, onError, onErrorParams);
                    app.aSyncReturn(param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Attaches a child listener that stays active until stopMonitoring. Each added, changed or
     * removed child is reported with the action letter at index 0, the child's data as JSON at 1
     * and its key at 2. All three slots are rewritten in the same onSuccessParams array on every
     * event.
     */
    private void monitoring( final String targetForm, final String onSuccess, final JSONArray onSuccessParams, String refPath , String filters, String orderType, String orderNode) throws Exception {

        /*
              A    = Added
              U    = Updated
              D    = Deleted
         */

        final Query resultSet = doOrder(mDatabase.getRef().child(refPath), orderType, orderNode);

        Query resultRef;
        if(!filters.equals("null")){
            resultRef = doFilter(resultSet, filters);
        }else{
            resultRef = resultSet;
        }

        ChildEventListener ce = new ChildEventListener() {

            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String prevChildKey) {
                runEvent("A", dataSnapshot, dataSnapshot.getKey());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                runEvent("U", dataSnapshot, dataSnapshot.getKey());
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                runEvent("D", dataSnapshot, dataSnapshot.getKey());
            }

            // Moves are not reported.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
            }

            // A cancelled listener is reported to handleException on app.mainForm, with the
            // message, class name and method name, rather than to the caller's rule.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    JSONArray params = new JSONArray();
                    params.put(0, databaseError.getMessage());
                    params.put(1, "FirebaseDatabaseUtils");
                    params.put(2, "monitoring");
                    JSONObject param = app.getJSONTargetReturn(app.mainForm, "handleException", params);
                    app.aSyncReturn(param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Both branches fill the same three slots. They differ only in how the snapshot value
            // is turned into a JSON object.
            private void runEvent(String action, DataSnapshot dataSnapshot, String key){

                try {
                    if (dataSnapshot.getValue() instanceof HashMap) {
                        HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                        JSONObject objetos = mapToJson(map);
                        onSuccessParams.put(0, action);
                        onSuccessParams.put(1, objetos);
                        onSuccessParams.put(2, key);
                    } else {
                        JSONObject objetos;
                        if (dataSnapshot.getValue() instanceof JSONObject) {
                            objetos = (JSONObject) dataSnapshot.getValue();
                        } else {
                            objetos = new JSONObject();
                            objetos.put(dataSnapshot.getKey(), dataSnapshot.getValue());
                        }

                        onSuccessParams.put(0, action);
                        onSuccessParams.put(1, objetos);
                        onSuccessParams.put(2, key);
                    }

                    JSONObject param = app.getJSONTargetReturn(targetForm, onSuccess, onSuccessParams);
                    app.aSyncReturn(param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        resultRef.addChildEventListener(ce);

        // Listeners are grouped by the plain path text, so several monitorings of one path with
        // different filters or orders build up in one list.
        ArrayList<Object> listArray = (ArrayList<Object>) this.listeners.get(refPath);
        if(listArray != null){
            listArray.add(ce);
        }else{
            listArray = new ArrayList<>();
            listArray.add(ce);
        }

        // Needed for a newly created list. For an existing list it stores the same list again.
        this.listeners.put(refPath,listArray);

    }

    /**
     * Removes each listener stored under the path from the unordered reference at that path. A
     * path that was never monitored does nothing.
     */
    private void stopMonitoring( String refPath) {

        ArrayList<ChildEventListener> listArray = (ArrayList<ChildEventListener>) this.listeners.get(refPath);
        if(listArray != null) {
            for (int i = 0; i < listArray.size(); i++) {
                mDatabase.getRef().child(refPath).removeEventListener(listArray.get(i));
            }
        }
    }

    /**
     * V orders by value, F orders by the child named in orderNode, and C orders by key. Any other
     * code leaves the query unordered.
     */
    private Query doOrder(Query result, String orderType, String orderNode) throws Exception{

        if(orderType.equals("V")){
            //Ordem por sort de valor
            return result.orderByValue();
        }else if(orderType.equals("F")){
            //Ordena por um atributo filho, tipo CPF
            return result.orderByChild(orderNode);
        } else if(orderType.equals("C")){
            //Ordena por Key do node
            return result.orderByKey();
        }else{
            return result;
        }
    }

    /**
     * Applies each key of the filter object in turn and ignores unknown keys. For example,
     * {"startAt":"A","first":10} gives startAt("A") and then limitToFirst(10). The first and last
     * limits are cast to Integer, so a value parsed as 10.0 throws ClassCastException.
     */
    private Query doFilter(Query resultSet, String json) throws Exception {

        if (!json.equals("null")){
            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> iterator = jsonObj.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value =  jsonObj.get(key);
                switch (key) {
                    case "startWith":
                    case "startAt":
                        resultSet = doParseValue("sw", resultSet, value);
                        break;
                    case "equalTo":
                        resultSet = doParseValue("eq", resultSet, value);
                        break;
                    case "endAt":
                    case "endsWith":
                        resultSet = doParseValue("ew", resultSet, value);
                        break;
                    case "first":
                        resultSet = resultSet.limitToFirst((Integer)value);
                        break;
                    case "last":
                        resultSet = resultSet.limitToLast((Integer)value);
                        break;

                }
            }
        }

        return resultSet;

    }

    private Query doParseValue(String condition, Query resultSet, Object data){

        // Chooses the query overload by the value's runtime class name. Boolean uses the boolean
        // form. Integer, Long and Double all reach the double form. Any other class is cast to
        // String, so a nested object or array throws ClassCastException. The condition sw means
        // startAt, ew means endAt, and anything else means equalTo.
        switch (data.getClass().getSimpleName()) {
            case "Boolean":

                if(condition.equals("sw")) {
                    return  resultSet.startAt(((Boolean)data).booleanValue());
                }else if(condition.equals("ew")) {
                    return  resultSet.endAt(((Boolean)data).booleanValue());
                }else {
                    return  resultSet.equalTo(((Boolean)data).booleanValue());
                }

            case "Integer":

                if(condition.equals("sw")) {
                    return resultSet.startAt(((Integer)data).intValue());
                }else if(condition.equals("ew")) {
                    return  resultSet.endAt(((Integer)data).intValue());
                }else {
                    return  resultSet.equalTo(((Integer)data).intValue());
                }

            case "Long":
            case "Number":

                if(condition.equals("sw")) {
                    return resultSet.startAt(((Number)data).doubleValue());
                }else if(condition.equals("ew")) {
                    return  resultSet.endAt(((Number)data).doubleValue());
                }else {
                    return  resultSet.equalTo(((Number)data).doubleValue());
                }

            case "Double":

                if(condition.equals("sw")) {
                    return resultSet.startAt(((Double)data).doubleValue());
                }else if(condition.equals("ew")) {
                    return  resultSet.endAt(((Double)data).doubleValue());
                }else {
                    return  resultSet.equalTo(((Double)data).doubleValue());
                }

            default:

                if(condition.equals("sw")) {
                    return resultSet.startAt((String)data);
                }else if(condition.equals("ew")) {
                    return  resultSet.endAt((String)data);
                }else {
                    return  resultSet.equalTo((String)data);
                }
        }
    }

    /**
     * A JSONObject.NULL input yields an empty map. Otherwise nested objects and arrays become maps
     * and lists, which is the shape setValue stores as child nodes.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if(value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Recurses into nested maps and copies ArrayList elements one by one into a JSONArray without
     * converting them. Any other value is put directly.
     */
    public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {

        JSONObject jsonData = new JSONObject();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();


            if (value instanceof Map<?,?>) {
                jsonData.put(key, mapToJson((Map<String, Object>) value));
            }else if (value instanceof ArrayList<?>){

                Iterator iterator = ((ArrayList<?>) value).iterator();
                JSONArray jsonArray = new JSONArray();
                while(iterator.hasNext()){
                    jsonArray.put(iterator.next());
                }
                jsonData.put(key,jsonArray);
            } else {
                jsonData.put(key, value);
            }
        }

        return jsonData;
    }

    /**
     * Keeps the element order. Nested arrays and objects are converted recursively to lists and
     * maps.
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}

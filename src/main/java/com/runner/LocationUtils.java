/*
 * Serves location actions that the app sends to execute by name, using Android LocationManager and
 * the Google Play services fused location API, and answers either with a return string or later
 * through app.aSyncReturn to a named form and callback. When fine location permission is missing,
 * the request is stored in app.Extra and the permission dialog is shown at most once. Monitoring
 * needs calls in order: startMonitoringGPS stores the rule and intervals and connects, onConnected
 * calls startMonitoringGPSCoords again, and that sends the last fix and requests updates to
 * app.getPendingIntent. onLocationChanged posts each fix with monitoringParams to monitoringRule
 * on winTarget, and disconnect clears the rule so reconnecting doesn't restart updates.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Plugin GPS
  */
public class LocationUtils extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
    /**
     * Static, so every instance shares it; only SetStringLocation and GetStringLocation use it.
     */
    public static String location = null;  // coordinates
    private final Context mContext; // context instance
    private GoogleApiClient googleApiClient = null;
    /**
     * Replaced by args index 0 when startMonitoringGPS runs; onConnected passes the stored value
     * back into startMonitoringGPSCoords.
     */
    private int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
    private int interval , fastestInterval;
    /**
     * winTarget is read from app.currentForm once, when the instance is built, so replies go to
     * that form even if the current form changes later. monitoringRule is the callback name, and
     * null means no monitoring.
     */
    private String winTarget = app.currentForm , monitoringRule;
    /**
     * Reflects the connection state only: true after onConnected and false after a suspension.
     * startMonitoringGPSCoords uses it to choose between requesting updates and connecting first.
     */
    private boolean isMonitoring = false;
    /**
     * Extra values added after the fix in every monitoring reply; it is set at the same moment as
     * monitoringRule, so it is never null while a rule is set.
     */
    private JSONArray monitoringParams;

    public LocationUtils(Context contexto){
        mContext = contexto;
    }

    /**
     * Funcao principal
     */
    public String execute(String acao, final JSONArray args ) throws JSONException {
        // Stays "" for actions that have no direct answer, for the permission-request path, and
        // for names that match no case.
        String retorno = "";

        // getCurrentLocation skips this gate because it checks permission itself. While
        // app.checkingPermission is true, the switch runs even without permission.
        if(!acao.equals("getCurrentLocation") && !hasLocationPermission() && !app.checkingPermission) {
            app.Extra.put("service","LocationUtils");
            app.Extra.put("action",acao);
            app.Extra.put("args",args);

            // Consts.isBox is set after the first request, so later calls store the action again
            // but don't show the permission dialog a second time.
            if(!Consts.isBox) {
                ActivityCompat.requestPermissions((Activity) app.contexto, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                Consts.isBox = true;
            }
        }else {
            switch(acao){
                case "statusGPS":
                    retorno = "Depreciado";
                    break;
                case "enableGPS":
                    // Returns "" without permission; otherwise "true" or "false" for the GPS
                    // provider state read before the settings screen is opened.
                    return !hasLocationPermission() ? "" : String.valueOf(enableGPS());
                case "currentLocation":
                    // While the permission check is still flagged, errorCallback (args index 2) on
                    // webView (index 0) gets "-303" and the flag is cleared, so the next call goes
                    // through statusGPS.
                    if(app.checkingPermission) {
                        JSONArray jsonArraygps = new JSONArray();
                        jsonArraygps.put("-303");
                        app.aSyncReturn(app.getJSONTargetReturn(args.get(0).toString(), args.get(2).toString(), jsonArraygps));

                        app.checkingPermission = false;
                        retorno = "Depreciado";
                    }else {
                        // statusGPS and settingsrequest use this client; args are webView,
                        // successCallback and errorCallback, in that order.
                        initGoogleApiClient();
                        statusGPS(args.get(0).toString(), args.get(1).toString(), args.get(2).toString());
                    }
                    break;
                case "getCurrentLocation":
                    if (!hasLocationPermission())
                        return "{}";
                    initGoogleApiClient();
                    // getActualLocation waits about one second and returns "{}" when there is no
                    // fix.
                    return getActualLocation();
                case "disconnect":
                    disconectGoogleApiClient();
                    break;
                case "getGPSLastCoords":
                    return !hasLocationPermission() ? "{}" : getActualLocation();
                case "startMonitoringGPS":
                    if (!hasLocationPermission()) {
                        disconectGoogleApiClient();
                        return retorno;
                    }
                    // Argument layout: 0 priority, 1 interval and 2 fastest interval in
                    // milliseconds, 4 callback name, 5 extra params or JSON null. Index 3 is not
                    // read.
                    priority = args.getInt(0);
                    interval = args.getInt(1);
                    fastestInterval = args.getInt(2);
                    monitoringRule = args.getString(4);
                    // JSONObject.NULL.equals(null) is true, so a JSON null at index 5 becomes an
                    // empty array.
                    monitoringParams = args.get(5).equals(null)?new JSONArray():args.getJSONArray(5);
                    startMonitoringGPSCoords(priority, interval, fastestInterval);
            }
        }
        return retorno;
    }

     public void openApp(String context, String package_name) {
         Intent intent = new Intent(Intent.ACTION_MAIN, null);
         intent.addCategory(Intent.CATEGORY_LAUNCHER);

         // ComponentName takes the package name first and then the class name, so context is used
         // as the package and package_name as the class.
         final ComponentName cn = new ComponentName(context, package_name);

         intent.setComponent(cn);
         // Lets startActivity succeed when app.contexto is not an Activity.
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         app.contexto.startActivity(intent);
     }

    /**
     * Just get current coordinates
     */
     @Deprecated
     public String SelectedGps() {
         // Stays "" when neither provider is enabled, when no last-known fix exists, or when an
         // exception is swallowed below; statusGPS treats "" as failure.
         String gpsSelected = "";
         try {
             LocationManager locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
             if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                     && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
             } else {
                 if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                     // Tries GPS first, then the network provider. Registering with 0 ms and 0 m
                     // is followed straight away by the cached last-known fix; updates that come
                     // from this registration reach onLocationChanged, which drops them unless
                     // monitoring is active.
                     locationManager.requestLocationUpdates(
                             LocationManager.GPS_PROVIDER,
                             0, 0, this);
                     if (locationManager != null) {
                         Location locations = locationManager
                                 .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                         if (locations != null) {
                             // Pipe-separated key and value pairs, such as
                             // "latitude|1.5|longitude|2.5|altitude| 10.0|accuracy|...". The
                             // altitude value carries a leading space.
                             gpsSelected = "latitude" + "|" + locations.getLatitude()
                                     + "|" + "longitude" + "|" + locations.getLongitude()
                                     + "|" + "altitude" + "| " + locations.getAltitude()
                                     + "|" + "accuracy" + "|" + locations.getAccuracy()
                                     + "|" + "heading" + "|" + locations.getBearing()
                                     + "|" + "speed" + "|" + locations.getSpeed()
                                     + "|" + "timestamp" + "|" + locations.getTime();
                             locations.reset();
                             locationManager.removeUpdates(this);

                             return gpsSelected;
                         }
                     }
                 }

                 if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                     locationManager.requestLocationUpdates(
                             LocationManager.NETWORK_PROVIDER,
                             0, 0, this);
                     if (locationManager != null) {
                         Location locations = locationManager
                                 .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                         if (locations != null) {
                             gpsSelected = "latitude" + "|" + locations.getLatitude()
                                     + "|" + "longitude" + "|" + locations.getLongitude()
                                     + "|" + "altitude" + "| " + locations.getAltitude()
                                     + "|" + "accuracy" + "|" + locations.getAccuracy()
                                     + "|" + "heading" + "|" + locations.getBearing()
                                     + "|" + "speed" + "|" + locations.getSpeed()
                                     + "|" + "timestamp" + "|" + locations.getTime();
                             locations.reset();
                             locationManager.removeUpdates(this);

                             return gpsSelected;
                         }
                     }
                 }
                 // Removes the listener when neither provider gave a cached fix.
                 locationManager.removeUpdates(this);
             }
         } catch (Exception e) {
         }

         return gpsSelected;
     }

    /**
     * Enabling GPS
     */
    public boolean enableGPS() {
        LocationManager service = (LocationManager) app.contexto.getSystemService(LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The settings screen opens every time, whether GPS is already on or not.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        app.contexto.startActivity(intent);

        return enabled;
    }

    /**
     * GPS status
     * @throws JSONException
     */
    public void statusGPS(String webView, String successCallback, String errorCallback) throws JSONException {
        // With the GPS provider off, the Play services settings flow is started; otherwise a
        // cached fix is read at once.
        boolean status = ((LocationManager) app.contexto.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

            if(!status){
                settingsrequest(webView, successCallback, errorCallback);
            } else{
                String coordenadas = SelectedGps();
                if(coordenadas.equals("")){
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put("-304");
                    // "-304" goes to the caller's error callback when no provider gave a cached
                    // fix.
                    app.aSyncReturn(app.getJSONTargetReturn(webView, errorCallback, jsonArray));
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(0, webView);
                    jsonArray.put(1, successCallback);
                    jsonArray.put(2, coordenadas);
                    // Success goes to "onSuccessGPS" on app.mainForm, not to the caller. The
                    // payload is [webView, successCallback, coordinates], so the main form can
                    // pass it on.
                    app.aSyncReturn(app.getJSONTargetReturn(app.mainForm, "onSuccessGPS", jsonArray));
                }
            }
    }

    //SetStringLocation
    public void SetStringLocation(String loc) { location = loc; }

    public String GetStringLocation() { return location; }

    private void initGoogleApiClient(){
        // The client is built only once, but connect() is called on every use.
        if(getGoogleApiClient() == null)
            setGoogleApiClient(new GoogleApiClient.Builder(app.contexto)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build());

        getGoogleApiClient().connect();
    }

    private void disconectGoogleApiClient(){
        if(getGoogleApiClient() == null)
            return;
        // Monitoring ends with the connection: its updates stop and later connections don't restart them.
        if(monitoringRule != null && getGoogleApiClient().isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(getGoogleApiClient(), app.getPendingIntent());
        monitoringRule = null;
        // The client object is kept, so a later initGoogleApiClient reconnects this same instance.
        getGoogleApiClient().disconnect();
    }

    private void startMonitoringGPSCoords(int priority, long interval, long fastestInterval){
        if(isMonitoring && getGoogleApiClient().isConnected()){
            // Sends the last known fix at once, before any update arrives. On the onConnected path
            // this blocks that thread for about one second in getGPSLastCoords.
            onLocationChanged(getGPSLastCoords());

            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(interval);
            mLocationRequest.setFastestInterval(fastestInterval);
            mLocationRequest.setPriority(priority);

            // Updates are delivered to app.getPendingIntent, not to this object's
            // onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), mLocationRequest, app.getPendingIntent());
        }
        else
            initGoogleApiClient();
    }

    /**
     * Builds the client if needed and blocks the calling thread for one second after connect().
     * getLastLocation can still return null if no fix is available.
     */
    private Location getGPSLastCoords(){
        initGoogleApiClient();

        try {
            TimeUnit.SECONDS.sleep(1);}
        catch (InterruptedException e)
        {
            // An interruption only shortens the wait, and the last location is still read.
            e.printStackTrace();
        }

        return LocationServices.FusedLocationApi.getLastLocation(getGoogleApiClient());
    }

    public String getActualLocation() throws JSONException {
        Location loc = getGPSLastCoords() ;
        JSONObject jObj;

        // Without a fix, the result is "{}". With a fix, it has seven keys, for example
        // {"latitude":1.5,"longitude":2.5,...,"timestamp":...}.
        jObj = new JSONObject("{}");

        if (loc != null){
            jObj.put("latitude", loc.getLatitude());
            jObj.put("longitude", loc.getLongitude());
            jObj.put("altitude", loc.getAltitude());
            jObj.put("accuracy", loc.getAccuracy());
            jObj.put("heading", loc.getBearing());
            jObj.put("speed", loc.getSpeed());
            jObj.put("timestamp", loc.getTime());
        }

        return jObj.toString();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can't be bound; the class is used by constructing it
        // with a context.
        return null;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /**
     * Any connection ends here, including one opened by getCurrentLocation or currentLocation.
     * Updates start only once startMonitoringGPS has set the rule and the intervals.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Set on every connection, so a later startMonitoringGPS call requests updates at once
        // instead of connecting first.
        isMonitoring = true;

        if(monitoringRule != null)
            startMonitoringGPSCoords(priority, interval, fastestInterval);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // After a suspension, the next startMonitoringGPSCoords call reconnects instead of
        // requesting updates.
        isMonitoring = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            // Shows the connection result text through "alert" on winTarget; a JSON error is only
            // logged.
            app.aSyncReturn(app.getJSONTargetReturn(winTarget, "alert", new JSONArray().put(connectionResult.toString())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        try {
            JSONObject jObj = new JSONObject("{}");

            jObj.put("latitude", location.getLatitude());
            jObj.put("longitude", location.getLongitude());
            jObj.put("altitude", location.getAltitude());
            jObj.put("accuracy", location.getAccuracy());
            jObj.put("heading", location.getBearing());
            jObj.put("speed", location.getSpeed());
            jObj.put("timestamp", location.getTime());

            // Fixes that arrive with no monitoring rule, such as those from SelectedGps
            // registrations, are built but not sent.
            if(monitoringRule != null) {
                JSONArray jsonArray = new JSONArray();

                // Payload is the fix followed by the stored params; with params ["a",2] it becomes
                // [{fix},"a",2].
                jsonArray.put(jObj);
                for (int i = 0; i < monitoringParams.length(); i++) {
                    jsonArray.put(monitoringParams.get(i));
                }
                app.aSyncReturn(app.getJSONTargetReturn(winTarget, monitoringRule, jsonArray));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void settingsrequest(final String webView, final String successCallback, final String errorCallback)
    {
        // Asks whether the device settings allow high-accuracy updates every 10 s, or as fast as
        // every 5 s; setAlwaysShow asks for the settings dialog to be shown.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(getGoogleApiClient(), builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        try {
                            // Runs the check again; if the GPS provider is still reported off,
                            // statusGPS starts this request again.
                            statusGPS(webView, successCallback, errorCallback);
                        } catch (Exception e)
                        {
                            Log.d("MakerMobile GPS Erro" , e.getMessage());
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // The three targets are stored on app before the dialog opens, because
                            // the user's choice comes back to the Activity with
                            // app.REQUEST_CHECK_SETTINGS and not to this callback.
                            app.FormReference = webView;
                            app.BarcodeFuncSucess = successCallback;
                            app.BarcodeFuncError = errorCallback;
                            status.startResolutionForResult((Activity) app.contexto, app.REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        try {
                            JSONArray jsonArray = new JSONArray();
                            // "-305" goes to the error callback when settings can't be changed.
                            // Status codes other than these three get no reply.
                            jsonArray.put(0, "-305");
                            app.aSyncReturn(app.getJSONTargetReturn(webView, errorCallback, jsonArray));

                        } catch (Exception e)
                        {
                            Log.d("MakerMobile GPS Erro" , e.getMessage());
                        }
                        break;
                }
            }
        });
    }

    public boolean hasLocationPermission() {
        // Checks only fine location; coarse permission alone counts as not granted.
        return ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * These three empty methods are required by the Android LocationListener interface; provider
     * changes have no effect here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}

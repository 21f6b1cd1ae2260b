/*
 * Bridges Android to a Flutter app: a method channel hands calls to a PluginImpl handler, and an
 * event channel streams maps of permission state and location fixes back to Dart. Lifecycle
 * callbacks attach and detach the activity, pass it and this object (as LocationStarter) to the
 * handler, and obtain or drop the LocationManager. When Dart starts listening, permissions are
 * checked and missing ones requested; the permission result callback records grants, denials and
 * never-ask-again answers, starts location updates once location is granted and publishes a new
 * permission map. Provider fixes arrive in onLocationChanged and go out as latitude/longitude
 * maps, but only while a sink is set between onListen and onCancel.
 */
package de.elledor.customer_apps_plugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves both the registrar path (registerWith) and the embedding lifecycle, and is
 * at once the location listener, the permission result listener and the stream handler, so a
 * single removeUpdates(this) drops its registrations on every provider.
 */
public class CustomerAppsPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.RequestPermissionsResultListener, EventChannel.StreamHandler, LocationListener, LocationStarter {

    /**
     * Null until an attached activity supplies it, and reset to null on detach; the public
     * location methods check it, and requestLocationUpdates relies on its callers having done so.
     */
    private LocationManager locationManager;
    private Location currentLocation;
    /**
     * Set only by setUpLocationStream when no provider has a last known fix; once true it is
     * included in every later permission event.
     */
    private boolean startWithoutFirstLocation = false;
    private boolean locationPermissionGiven;
    private boolean storagePermissionGiven;
    private boolean locationPermissionNeverAskAgain = false;
    private boolean storagePermissionNeverAskAgain = false;
    private MethodChannel channel;
    private PluginImpl handler;
    private Activity activity;
    private EventChannel.EventSink eventSink;
    private EventChannel eventChannel;
    /**
     * -1 means no answer is known yet and 1 means a grant or denial is known; until 1 the
     * permission is reported as null, and onRequestPermissionsResult requests groups still at -1
     * again.
     */
    private int storagePermissionReceived = -1;
    private int locationPermissionReceived = -1;

    @TargetApi(Build.VERSION_CODES.M)
    public static void registerWith(PluginRegistry.Registrar registrar) {
        CustomerAppsPlugin plugin = new CustomerAppsPlugin();
        // Must be set before setupMethodChannel, which hands the activity to the handler and
        // fetches the LocationManager only when it is non-null.
        plugin.activity = registrar.activity();
        plugin.setupMethodChannel(registrar.messenger(), registrar.context().getContentResolver());
        plugin.registerCallbacks(registrar);
        plugin.registerEventChannels(registrar);
        registrar.addActivityResultListener(plugin.handler);
    }

    private void registerEventChannels(PluginRegistry.Registrar registrar) {
        this.eventChannel = new EventChannel(registrar.messenger(), "customer_apps_events");
        this.eventChannel.setStreamHandler(this);
    }

    /**
     * Registers this listener with each of the GPS, network and passive providers that is enabled
     * right now; a disabled provider is skipped and is not added later when it becomes enabled.
     * minTime is in milliseconds and minDistance in metres, so zeros ask for every update.
     */
    private void requestLocationUpdates(long minTime, float minDistance){
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,minTime,minDistance, this);
        }
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,minTime,minDistance, this);
        }
        if(locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,minTime,minDistance, this);
        }
    }

    /**
     * Sends null latitude and longitude while no fix is stored.
     */
    private void sendLocationEventToChannels(){
        if(eventSink == null) return;
        HashMap<String, Object> retval = new HashMap<>();
        retval.put("latitude", currentLocation != null ? currentLocation.getLatitude() : null);
        retval.put("longitude", currentLocation != null ? currentLocation.getLongitude() : null);

        eventSink.success(retval);
    }

    // This basically just checks the current permissions and informs the flutter application via an eventchannel
    private void sendPermissionEventToChannels() {
        if (eventSink == null) {return;}
        HashMap<String, Object> retval = new HashMap<>();
        // Never-ask-again takes precedence over a denial: the permission is reported as false and
        // the "-never" flag is added. A grant, e.g. given later in the settings, outweighs it.
        if(locationPermissionNeverAskAgain && !locationPermissionGiven) {
            retval.put("location-never", true);
            retval.put("location", false);
        }else{
            // Example: before any result, received is -1 and "location" is null; after a denial
            // for which the rationale may still be shown, received is 1 and given is false, so
            // "location" is false with no "location-never" key.
            if(locationPermissionReceived == 1) {
                retval.put("location", locationPermissionGiven);
            }
            else{
                retval.put("location", null);
            }
        }

        if(startWithoutFirstLocation) {
            retval.put("startWithoutFirstLocation", true);
        }

        if(storagePermissionNeverAskAgain && !storagePermissionGiven) {
            retval.put("storage-never", true);
            retval.put("storage", false);
        }else{
            if(storagePermissionReceived == 1) {
                retval.put("storage", storagePermissionGiven);
            }else{
                retval.put("storage", null);
            }
        }

        // Without an attached activity this is unknown and sent as null.
        retval.put("notification", activity != null ? NotificationManagerCompat.from(activity.getBaseContext()).areNotificationsEnabled() : null);

        // Reflect the current state of the GPS service within the plugin.
        retval.put("gpsServiceEnabled", this.gpsServiceEnabled());

        eventSink.success(retval);
    }

    /**
     * Precondition: before Android P an activity must be attached, because the location mode is
     * read through its application context.
     */
    private boolean checkGPSService(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            System.out.println("Customer_Apps_plugin::checkGPSService::");

            return locationManager.isLocationEnabled();
        }

        // Older devices: a missing setting counts as location mode off
        final int locationMode = Settings.Secure.getInt(this.activity.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE, 0);

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Used by both registration paths; on the engine path the activity is still null here, so the
     * handler and LocationManager are wired later in onAttachedToActivity.
     */
    private void setupMethodChannel(BinaryMessenger messenger, ContentResolver contentResolver) {
        this.channel = new MethodChannel(messenger, "customer_apps_plugin");

        this.handler = new PluginImpl(contentResolver);
        this.eventChannel = new EventChannel(messenger, "customer_apps_events");
        this.eventChannel.setStreamHandler(this);

        if(this.activity != null){
            handler.setActivity(this.activity);
            handler.setLocationStarter(this);
            locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        }

        this.channel.setMethodCallHandler(this.handler);
    }

    @Override
    public boolean gpsServiceEnabled() {
        if(locationManager == null) {
            System.out.println("Customer_Apps_plugin::checkGPSService::locationManager not null");
            return false;
        }

        return this.checkGPSService();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();

        binding.addRequestPermissionsResultListener(this);
        // The handler exists only after setupMethodChannel has run, normally from
        // onAttachedToEngine.
        if (this.handler != null) {
            this.handler.setActivity(this.activity);
            this.handler.setLocationStarter(this);
            binding.addActivityResultListener(this.handler);
            // A result of 1 is treated as location being permitted, which starts updates at once.
            int locPermission = this.handler.startLocationIfPermitted();
            if (locPermission == 1) {
                this.locationPermissionGiven = true;
                this.locationPermissionReceived = 1;
                this.setUpLocationStream();
            }
            else{
                // Without permission no updates are requested, but the manager is still obtained
                // so gpsServiceEnabled can report the service state and the monitoring methods get
                // past their null checks.
                locationManager = (LocationManager)this.activity.getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        setupMethodChannel(binding.getBinaryMessenger(), binding.getApplicationContext().getContentResolver());
    }

    /**
     * Clearing the activity makes later permission events send null for notifications; updates are
     * removed and the manager dropped only when a handler exists.
     */
    @Override
    public void onDetachedFromActivity() {
        this.activity = null;

        if(this.handler != null) {
            this.handler.setActivity(null);
            this.handler.setLocationStarter(null);

            if(this.locationManager != null){
                this.locationManager.removeUpdates(this);
                this.locationManager = null;
            }
        }
    }

    /**
     * Same teardown as a full detach; onReattachedToActivityForConfigChanges restores the
     * activity, listeners and location stream.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;

        if(this.handler != null) {
            this.handler.setActivity(null);
            this.handler.setLocationStarter(null);

            if(this.locationManager != null){
                this.locationManager.removeUpdates(this);
                this.locationManager = null;
            }
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if(this.locationManager != null){
            this.locationManager.removeUpdates(this);
            this.locationManager = null;
        }
        // Precondition: channel was created by setupMethodChannel, otherwise this throws.
        this.channel.setMethodCallHandler(null);
        this.channel = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        System.out.println("CUSTOMERAPPLSPLUGIN::ONLISTEN called");
        // The sink must be stored first, so that events sent by setUpLocationStream and the
        // permission checks below reach Dart.
        this.eventSink = events;

        // Without an attached activity nothing can be checked or asked for, and the known state
        // is sent as it is.
        if (this.activity == null) {
            sendPermissionEventToChannels();
            return;
        }

        int locPermission = this.handler.startLocationIfPermitted();
        if (locPermission == 1) {
            this.locationPermissionGiven = true;
            this.locationPermissionReceived = 1;
            this.setUpLocationStream();
        }
        // As with location, 1 counts as granted; any other value leaves the storage fields
        // unchanged.
        int storagePermission = this.handler.hasStoragePermission();
        if (storagePermission == 1) {
            this.storagePermissionGiven = true;
            this.storagePermissionReceived = 1;
        }

        // The answers come back later through onRequestPermissionsResult, which sends another
        // permission event.
        if(!this.locationPermissionGiven || !this.storagePermissionGiven) {
            this.handler.requestMissingPermissions();
        }

        // Sent at once, so this first event may carry null for groups the user has not answered
        // yet.
        sendPermissionEventToChannels();
    }

    // Method calls back when a provider updates the location. The eventchannels are notified here.
    @Override
    public void onLocationChanged(@NonNull Location location) {
        System.out.println("Customer_apps_plugin onLocationChanged " + location.getLongitude() + " lat: " + location.getLatitude());
        // The stored fix is replaced when latitude or longitude differs from it. An event is sent
        // on every callback.
        if(this.currentLocation != null){
            if(location.getLatitude() != this.currentLocation.getLatitude() || location.getLongitude() != this.currentLocation.getLongitude()){
                this.currentLocation = location;
            }
        }
        else{
            this.currentLocation = location;
        }

        sendLocationEventToChannels();
    }

    /**
     * Provider changes are ignored, so updates on a provider enabled after registration start only
     * when requestLocationUpdates runs again.
     */
    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

        // Mirrors onAttachedToActivity for the activity recreated after a configuration change.
        this.activity = binding.getActivity();

        // The binding is new with the new activity, so the listeners are added to it again.
        binding.addRequestPermissionsResultListener(this);
        if (this.handler != null) {
            this.handler.setActivity(this.activity);
            this.handler.setLocationStarter(this);
            binding.addActivityResultListener(this.handler);
            int locPermission = this.handler.startLocationIfPermitted();
            if (locPermission == 1) {
                this.locationPermissionGiven = true;
                this.locationPermissionReceived = 1;
                this.setUpLocationStream();
            }
            else{
                locationManager = (LocationManager)this.activity.getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("FLUTTERDEBUG REQUESTCODE: " + requestCode + " PERMISSIONS: " + Arrays.toString(permissions) + " RESULTS: " + Arrays.toString(grantResults) + " permission granted");
        // Only results with request code 102 are handled; any other code returns false so the
        // result stays available to other listeners.
        if (requestCode == 102) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // Let the permission establish per permission type
                if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A grant starts location updates right away, even while other permissions in
                    // the same result are still being processed.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        this.locationPermissionReceived = 1;
                        this.locationPermissionGiven = true;
                        System.out.println("Location permission granted");
                        this.setUpLocationStream();
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        this.locationPermissionReceived = 1;
                        this.locationPermissionGiven = false;
                        // After a denial, a false rationale answer is taken to mean the user chose
                        // never to be asked again.
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission)){
                            this.locationPermissionNeverAskAgain = true;
                        }
                    }
                }
                // Each permission is checked against both groups. Example: permissions
                // [FINE_LOCATION, READ_EXTERNAL_STORAGE] with results [GRANTED, DENIED] mark
                // location given and storage answered but not given.
                if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        this.storagePermissionReceived = 1;
                        this.storagePermissionGiven = true;
                        System.out.println("Storage permission granted");
                    }else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        this.storagePermissionGiven = false;
                        this.storagePermissionReceived = 1;
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission)){
                            this.storagePermissionNeverAskAgain = true;
                        }
                    }
                }

                System.out.println("CustomerApps :: MainActivity :: LOCATION PERMISSION CALLBACK");
            }

            // Any group still unanswered after this result is requested again, storage before
            // location. Empty arrays answer a request that was cancelled, e.g. because another
            // one was pending: asking again then is cancelled again, without end.
            if(permissions.length > 0) {
                if(this.storagePermissionReceived != 1) {
                    this.handler.requestStoragePermission();
                }

                if(this.locationPermissionReceived != 1) {
                    this.handler.requestLocationPermission();
                }
            }

            // Published after every handled result, including an empty one, and true marks the
            // result as consumed.
            sendPermissionEventToChannels();

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reduceLocationListener() {
        // Requesting again with the same listener replaces the earlier 0 ms / 0 m parameters on
        // each enabled provider with 1 ms / 10 m.
        if(locationManager != null){
            this.requestLocationUpdates(1L,10F);
        }
    }

    @Override
    public void setUpLocationStream(){
        // Without an activity nothing is registered and no event is sent.
        if(activity == null){
            return;
        }

        if(locationManager == null){
            locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        }

        // Registration comes before reading last known fixes, so new fixes start arriving even
        // when none are cached.
        this.requestLocationUpdates(0L,0f);

        List<String> providers = locationManager.getProviders(true);
        Location loc = null;
        // The loop keeps the last non-null fix in provider list order, not the newest. Example:
        // gps has a fix, network none, passive a fix, so passive's fix is used.
        for(String provider : providers){
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            if(lastKnown == null) continue;

            loc = lastKnown;
        }

        if(loc != null) {
            this.currentLocation = loc;
            this.sendLocationEventToChannels();
        }

        System.out.println("Customer_apps_plugin last location: " + loc);

        // With no cached fix Dart gets a permission event carrying startWithoutFirstLocation
        // instead of a location event.
        if(loc == null){
            startWithoutFirstLocation = true;
            sendPermissionEventToChannels();
        }
    }

    @Override
    public void startMonitoringLocationUpdates(boolean aggressive) {
        if(locationManager == null){
            return;
        }
        if(aggressive){
            System.out.println("Customer_apps_plugin :: startMonitoringLocationUpdates aggresive Mode");
            this.requestLocationUpdates(0L,0f);
        }
        else{
            System.out.println("Customer_apps_plugin :: startMonitoringLocationUpdates");
            this.requestLocationUpdates(1L,10F);
        }
    }

    @Override
    public void stopMonitoringLocationUpdates() {
        if(locationManager == null){
            return;
        }
        System.out.println("Customer_apps_plugin :: stopMonitoringLocationUpdates");
        // Removes this listener from every provider it was registered with; setUpLocationStream or
        // startMonitoringLocationUpdates registers it again.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Registrar path only; the embedding path adds this listener in onAttachedToActivity instead.
     */
    private void registerCallbacks(PluginRegistry.Registrar registrar) {
        registrar.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onCancel(Object arguments) {
        // Later sends return early, while location updates keep refreshing currentLocation.
        this.eventSink = null;
    }
}

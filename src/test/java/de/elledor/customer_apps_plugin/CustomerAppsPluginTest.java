/*
 * Drives the plugin's event channel "customer_apps_events" through a running app and records each
 * event map in the order it arrives. Tests subscribe, then answer the permission request the
 * plugin opens or simulate GPS fixes, and check the latest map for keys such as "location",
 * "storage", their "-never" variants and the coordinates. Permissions granted on the application
 * are what later checks see, while the activity result carries the answer for the open request;
 * answer sets both so that they agree.
 */
package de.elledor.customer_apps_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import de.elledor.customer_apps.RunningApp;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** The event channel "customer_apps_events", the plugin's lifecycle and v1 registration. */
@RunWith(RobolectricTestRunner.class)
public class CustomerAppsPluginTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the platform location service, used to inject fixes and to see which GPS update
     * requests the plugin holds.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Filled by the listener in subscribe and shared by every subscription in a test, so a
     * resubscription's first map lands after the earlier ones.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();

    private void subscribe(BinaryMessenger messenger) {
        // The cast assumes every event is a map, and the assertion requires the listen call to
        // report success.
        assertTrue(messenger.listen("customer_apps_events", null, event -> events.add((Map<?, ?>) event)));
    }

    private Map<?, ?> lastEvent() {
        // Throws IndexOutOfBoundsException when nothing has arrived, so a missing event fails the
        // test.
        return events.get(events.size() - 1);
    }

    private static Location fix(double latitude, double longitude) {
        // Only latitude and longitude are set, matching the two keys a coordinate event is
        // expected to hold.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void move(Location location) {
        locationManager.simulateLocation(location);
        // Idling the main looper runs the queued listener callback, so the event is already in
        // events when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the activity's oldest open permission request, granting the given ones. */
    private void answer(Activity activity, String... granted) {
        // Granted at application level first, so any check the plugin makes while handling the
        // result already sees the new state.
        shadowOf(application).grantPermissions(granted);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric models a permission request as a started activity for result whose extras
        // list the names asked for.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // For requested names [FINE, COARSE, READ, WRITE] and granted [FINE], results become
            // [GRANTED, DENIED, DENIED, DENIED]; granted names that were not asked for are
            // ignored.
            results[i] = List.of(granted).contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivered with RESULT_OK and both extras, which is the shape Android's permission result
        // handling reads back.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private boolean locationUpdatesRequested() {
        // True while the plugin holds at least one GPS-provider update request.
        return !locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void subscribingSendsThePermissionMapAndAsksForMissingPermissions() {
        RunningApp app = new RunningApp();
        subscribe(app.messenger());

        // With nothing granted, the first map reports location and storage as null (present but
        // unanswered) and notification as true. The same setup also opens a permission request
        // under code 102 that covers both groups.
        assertEquals(1, events.size());
        assertTrue(events.get(0).containsKey("location"));
        assertNull(events.get(0).get("location"));
        assertNull(events.get(0).get("storage"));
        assertEquals(true, events.get(0).get("notification"));
        assertEquals(true, events.get(0).get("gpsServiceEnabled"));
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).containsAll(
                List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        // An engine with no activity attached still serves the channel, but its map carries null
        // for notification.
        FlutterEngine withoutActivity = new FlutterEngine(application);
        GeneratedPluginRegistrant.registerWith(withoutActivity);
        subscribe(withoutActivity.getDartExecutor().getBinaryMessenger());
        assertNull(lastEvent().get("notification"));
    }

    @Test
    public void aGrantAndADenialWithoutRationaleUpdateTheMap() {
        RunningApp app = new RunningApp();
        subscribe(app.messenger());

        // Location is granted and storage denied. Robolectric reports no rationale by default, so
        // the storage denial counts as permanent and storage-never is set. The granted group gets
        // no -never key, and GPS updates start.
        answer(app.activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        assertEquals(true, lastEvent().get("location"));
        assertEquals(false, lastEvent().get("storage"));
        assertEquals(true, lastEvent().get("storage-never"));
        assertFalse(lastEvent().containsKey("location-never"));
        assertTrue(locationUpdatesRequested());
    }

    @Test
    public void aGrantOutweighsANeverAskAgainDenial() {
        RunningApp app = new RunningApp();
        subscribe(app.messenger());

        // Approximate location only: fine is denied, coarse granted; storage is denied for good.
        answer(app.activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse alone is enough for location to be true, and the grant keeps location-never out
        // of the map even though fine was denied.
        assertEquals(true, lastEvent().get("location"));
        assertFalse(lastEvent().containsKey("location-never"));

        // Storage is granted later in the system settings, and Dart subscribes again.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cancelling and listening again makes the plugin send a fresh map, which now reflects the
        // grant made in settings.
        app.messenger().cancel("customer_apps_events", null);
        subscribe(app.messenger());
        assertEquals(true, lastEvent().get("storage"));
        assertFalse(lastEvent().containsKey("storage-never"));
    }

    @Test
    public void aGroupStillUnansweredIsAskedForAgain() {
        RunningApp app = new RunningApp();
        // No subscription here, so the only request open before the answer is the location one.
        app.call("askLocationPermission", null);

        answer(app.activity, Manifest.permission.ACCESS_FINE_LOCATION);

        // Once the location request is answered, the next request asks for exactly the storage
        // pair, again under 102.
        ShadowActivity.PermissionsRequest again = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(102, again.requestCode);
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(again.requestedPermissions));
    }

    @Test
    public void aStorageAnswerAfterAskStoragePermissionReachesTheMap() {
        // Set before the app starts, so every storage request in this test sees a rationale.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        RunningApp app = new RunningApp();
        subscribe(app.messenger());
        // Cancelled, as the subscription's request is still open; the cancellation is not asked again.
        app.call("askStoragePermission", null);
        // This answer closes the subscription's request, in which storage was denied.
        answer(app.activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(false, lastEvent().get("storage"));

        // With no request open now, this call opens one, and its answer reaches the event map.
        app.call("askStoragePermission", null);
        answer(app.activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertEquals(true, lastEvent().get("storage"));
        assertFalse(lastEvent().containsKey("storage-never"));
    }

    @Test
    public void theLocationStreamStartsWithTheLastKnownFixAndFollowsEveryMove() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Seeded before the app starts, so the fix is available when the subscription sends its
        // first event.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.0, 13.0));
        RunningApp app = new RunningApp();
        subscribe(app.messenger());

        // A known fix makes the first event a pure coordinate map, without permission keys and
        // without startWithoutFirstLocation.
        assertEquals(Map.of("latitude", 52.0, "longitude", 13.0), events.get(0));
        assertFalse(lastEvent().containsKey("startWithoutFirstLocation"));

        move(fix(52.5, 13.0));
        assertEquals(Map.of("latitude", 52.5, "longitude", 13.0), lastEvent());
    }

    @Test
    public void withNoFixYetTheMapCarriesStartWithoutFirstLocation() {
        // Coarse location is granted and no last known fix is seeded.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RunningApp app = new RunningApp();
        subscribe(app.messenger());

        // Without a fix, the permission map is sent instead, and it flags that the stream has no
        // first location.
        assertEquals(true, lastEvent().get("startWithoutFirstLocation"));
        assertEquals(true, lastEvent().get("location"));
    }

    @Test
    public void cancellingStopsTheEvents() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RunningApp app = new RunningApp();
        subscribe(app.messenger());
        app.messenger().cancel("customer_apps_events", null);
        // Taken after the cancel, so only events caused by the later move could change the count.
        int sent = events.size();

        move(fix(48.1, 11.6));

        assertEquals(sent, events.size());
    }

    @Test
    public void aConfigurationChangeKeepsUpdatesAndAnswersGoingToTheReattachedPlugin() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RunningApp app = new RunningApp();
        subscribe(app.messenger());

        // The activity is destroyed and rebuilt, while the GPS request keeps delivering moves to
        // the same event subscription.
        app.controller.recreate();
        Activity recreated = app.controller.get();
        move(fix(50.1, 8.7));
        assertEquals(Map.of("latitude", 50.1, "longitude", 8.7), lastEvent());

        // The subscription's open request is answered to the recreated activity.
        answer(recreated, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, lastEvent().get("storage"));
    }

    @Test
    public void destroyRemovesUpdatesAndTheMethodChannel() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RunningApp app = new RunningApp();
        // Captured before destroy, so the later call goes through the same messenger whose channel
        // handler should be gone.
        BinaryMessenger messenger = app.messenger();
        assertTrue(locationUpdatesRequested());

        // Tearing down the activity removes the GPS request and the method channel handler, so
        // later calls report notImplemented.
        app.controller.pause().stop().destroy();

        assertFalse(locationUpdatesRequested());
        assertTrue(messenger.invokeMethod("customer_apps_plugin", "checkStoragePermission", null).notImplemented);
    }

    @Test
    public void registerWithJoinsTheChannelsAndTheListeners() {
        // A FlutterFragmentActivity set up by Robolectric provides both the engine and the v1
        // registrar.
        FlutterFragmentActivity host = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        BinaryMessenger messenger = host.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        // Registering through the v1 registrar wires the method channel, the event channel and the
        // permission result listener. The -1 check, the first event and the handled answer each
        // depend on one of them.
        CustomerAppsPlugin.registerWith(host.registrar());

        assertEquals(-1, messenger.invokeMethod("customer_apps_plugin", "checkLocationPermission", null).value);
        subscribe(messenger);
        answer(host, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(true, lastEvent().get("location"));
    }
}

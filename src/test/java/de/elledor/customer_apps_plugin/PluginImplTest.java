/*
 * Calls each method on the "customer_apps_plugin" channel through a freshly launched app and
 * checks its reply or the side effect it causes: started intents, permission requests, GPS request
 * settings, vibration length, toast text or picture-in-picture mode. JUnit creates a new instance
 * for every test, so the app field gives each test its own app. Platform state such as granted
 * permissions, installed packages and system features is set through Robolectric shadows before
 * the call whose outcome depends on it.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Vibrator;
import android.provider.Settings;

import de.elledor.customer_apps.RunningApp;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The methods that Dart calls on "customer_apps_plugin", through the running app. */
@RunWith(RobolectricTestRunner.class)
public class PluginImplTest {
    /**
     * Package name used both for the store link and for the launcher lookup in
     * configureNativePayment.
     */
    private static final String WALLET = "com.google.android.apps.walletnfcrel";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Built as a field initializer, so the app is already running when any test body starts.
     */
    private final RunningApp app = new RunningApp();

    private ShadowActivity activity() {
        return shadowOf(app.activity);
    }

    private Intent nextStarted() {
        // Each call takes the returned intent off Robolectric's queue, so consecutive calls see
        // successive starts.
        return activity().getNextStartedActivity();
    }

    private Map<?, ?> mapReply(String method) {
        // Casts the reply value, so a method that answers with something other than a map fails
        // here with ClassCastException.
        return (Map<?, ?>) app.call(method, null).value;
    }

    private LocationRequest gpsRequest() {
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        List<LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
        // Null when the plugin holds no GPS request. Otherwise it returns element 0, which
        // reflects the latest call only if each call replaces the earlier request.
        return requests.isEmpty() ? null : requests.get(0);
    }

    private static PackageInfo installed(String packageName) {
        // Only the package name is set; tests add permission fields where a check needs them.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        return info;
    }

    @Test
    public void getDeviceInfo() {
        // The value written to Settings.Secure comes back as deviceID, showing that it is read
        // from ANDROID_ID.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        Map<?, ?> info = mapReply("getDeviceInfo");

        assertEquals("a1b2c3", info.get("deviceID"));
        assertEquals(2, info.get("deviceOS"));
        assertEquals(35, info.get("sdkInt"));
        assertEquals("9.9.33", info.get("version"));
        // isPhysicalDevice is the string "true", not a boolean, so comparing it with true would
        // fail.
        assertEquals("true", info.get("isPhysicalDevice"));
        assertTrue(info.get("supportedAbis") instanceof List);
    }

    @Test
    public void scanCreditCardRepliesWithTheScannedCard() {
        // The reply stays open until the scanner activity returns a result.
        BinaryMessenger.Reply reply = app.call("scanCreditCard", null);
        ShadowActivity.IntentForResult scan = activity().getNextStartedActivityForResult();
        assertEquals(459, scan.requestCode);
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Each default is the opposite of the expected value, so each assertion proves the extra
        // was set explicitly.
        assertTrue(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false));
        assertFalse(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, true));
        assertFalse(reply.replied);

        Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 7, 2029, "123", null, "Erika Muster"));
        // The scan result, delivered with RESULT_OK, completes the held reply with a map of the
        // card's fields.
        activity().receiveResult(scan.intent, Activity.RESULT_OK, data);

        Map<?, ?> card = (Map<?, ?>) reply.value;
        assertEquals("Visa", card.get("cardType"));
        assertEquals("4111111111111111", card.get("cardNumber"));
        assertEquals("Erika Muster", card.get("cardholderName"));
        assertEquals(2029, card.get("expiryYear"));
        assertEquals("123", card.get("cvv"));
    }

    @Test
    public void cancelledScanRepliesNull() {
        BinaryMessenger.Reply reply = app.call("scanCreditCard", null);
        // A cancelled scan with no data still completes the reply, with null as its value.
        activity().receiveResult(activity().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertTrue(reply.replied);
        assertNull(reply.value);
    }

    @Test
    public void locationPermissionIsCheckedAndAskedFor() {
        // -1 means not granted, and no GPS request exists before any grant.
        assertEquals(-1, app.call("checkLocationPermission", null).value);
        assertNull(gpsRequest());

        app.call("askLocationPermission", null);
        assertEquals(102, activity().getLastRequestedPermission().requestCode);
        // Fine location comes before coarse in the request.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(activity().getLastRequestedPermission().requestedPermissions));

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse alone gives 1, and after this check a GPS request with interval 0 is registered.
        assertEquals(1, app.call("checkLocationPermission", null).value);
        assertEquals(0, gpsRequest().getIntervalMillis());
    }

    @Test
    public void storagePermissionNeedsReadAndWrite() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // READ alone is not enough: the check gives 1 only once both READ and WRITE are granted.
        assertEquals(-1, app.call("checkStoragePermission", null).value);

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, app.call("checkStoragePermission", null).value);

        // The request asks for both storage permissions, READ first.
        app.call("askStoragePermission", null);
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(activity().getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void gpsServiceEnabledFollowsTheLocationService() {
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(manager).setLocationEnabled(false);
        assertEquals(false, app.call("gpsServiceEnabled", null).value);

        shadowOf(manager).setLocationEnabled(true);
        assertEquals(true, app.call("gpsServiceEnabled", null).value);

        FlutterEngine withoutActivity = new FlutterEngine(application);
        GeneratedPluginRegistrant.registerWith(withoutActivity);
        // An engine without an activity replies false even though the location service is enabled
        // at this point.
        assertEquals(false, withoutActivity.getDartExecutor().getBinaryMessenger()
                .invokeMethod("customer_apps_plugin", "gpsServiceEnabled", null).value);
    }

    @Test
    public void locationMonitoringSetsAndStopsTheUpdateRate() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        app.call("startLocationListener", null);
        // startLocationListener registers a GPS request with an interval of 0 ms.
        assertEquals(0, gpsRequest().getIntervalMillis());

        app.call("startMonitoringLocationUpdates", null);
        // Monitoring defaults to an interval of 1 ms and a minimum distance of 10 m.
        assertEquals(1, gpsRequest().getIntervalMillis());
        assertEquals(10f, gpsRequest().getMinUpdateDistanceMeters(), 0f);

        // Passing aggresive as false drops the minimum distance to 0 m.
        app.call("startMonitoringLocationUpdates", Map.of("aggresive", false));
        assertEquals(0f, gpsRequest().getMinUpdateDistanceMeters(), 0f);

        app.call("reduceLocationListener", null);
        // reduceLocationListener restores the 10 m minimum distance.
        assertEquals(10f, gpsRequest().getMinUpdateDistanceMeters(), 0f);

        app.call("stopMonitoringLocationUpdates", null);
        // Stopping removes the GPS request altogether, rather than slowing it.
        assertNull(gpsRequest());
    }

    @Test
    public void vibrationDurations() {
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);

        app.call("vibrateShort", null);
        // vibrateShort lasts 150 ms and vibrateLong 500 ms. vibrate takes its length from
        // duration, e.g. 40, and falls back to 150 ms when no arguments are given.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        app.call("vibrateLong", null);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        app.call("vibrate", Map.of("duration", 40));
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        app.call("vibrate", null);
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void pictureInPictureModeNeedsTheFeature() {
        // Without the picture-in-picture system feature, the call replies false and leaves the
        // activity as it is.
        assertEquals(false, app.call("pictureInPictureMode", null).value);
        assertFalse(app.activity.isInPictureInPictureMode());

        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // With the feature, it replies true and the activity enters picture-in-picture mode.
        assertEquals(true, app.call("pictureInPictureMode", null).value);
        assertTrue(app.activity.isInPictureInPictureMode());
    }

    @Test
    public void showRatingOpensTheStorePageOrShowsAToast() {
        app.call("showRating", Map.of("bundle", "com.sic.taxibutton"));
        assertEquals("market://details?id=com.sic.taxibutton", nextStarted().getDataString());

        // checkActivities(true) makes Robolectric throw when nothing resolves the started intent,
        // and the plugin answers that with a toast.
        shadowOf(application).checkActivities(true);
        app.call("showRating", Map.of("bundle", "com.sic.taxibutton"));
        assertEquals("unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsPages() {
        app.call("goToSettings", null);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // goToSettings opens the application details page, with a package: URI as its data.
        assertEquals("package:com.sic.taxibutton", details.getDataString());

        app.call("androidDeviceSettings", null);
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void openEmailInboxShowsAChooserOverEmailApps() {
        app.call("openEmailInbox", null);

        Intent chooser = nextStarted();
        // The plugin wraps an email-category intent in a chooser instead of starting one email app
        // directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("E-Mail Clients", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.hasCategory(Intent.CATEGORY_APP_EMAIL));
    }

    @Test
    public void androidGlobalMicEnabledNeedsTheSearchAppWithRecordAudio() {
        // The check is false while the search app package is not installed.
        assertEquals(false, app.call("androidGlobalMicEnabled", null).value);

        PackageInfo search = installed("com.google.android.googlequicksearchbox");
        search.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        // With RECORD_AUDIO requested and flagged as granted in the package info, the check
        // passes.
        search.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(application.getPackageManager()).installPackage(search);
        assertEquals(true, app.call("androidGlobalMicEnabled", null).value);
    }

    @Test
    public void configureNativePaymentLaunchesTheWalletOrOpensItsStorePage() {
        // Without the wallet package, the call replies false and opens its store page.
        assertEquals(false, app.call("configureNativePayment", null).value);
        assertEquals("market://details?id=" + WALLET, nextStarted().getDataString());

        shadowOf(application.getPackageManager()).installPackage(installed(WALLET));
        // Installed but with no launcher activity, the wallet cannot be launched, so the store
        // page is opened again.
        assertEquals(false, app.call("configureNativePayment", null).value);
        assertEquals("market://details?id=" + WALLET, nextStarted().getDataString());

        ComponentName walletActivity = new ComponentName(WALLET, WALLET + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(walletActivity);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(walletActivity, launcher);
        // Once a MAIN/LAUNCHER activity resolves, the plugin starts that component and replies
        // true.
        assertEquals(true, app.call("configureNativePayment", null).value);
        assertEquals(walletActivity, nextStarted().getComponent());
    }

    @Test
    public void unknownMethodsAreNotImplementedAndInitGetsNoReply() {
        // An unknown method replies notImplemented, while initPlatform leaves the reply
        // unanswered.
        assertTrue(app.call("shareRide", null).notImplemented);
        assertFalse(app.call("initPlatform", null).replied);
    }
}

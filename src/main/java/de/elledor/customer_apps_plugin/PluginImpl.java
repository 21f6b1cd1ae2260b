/*
 * Bridges a Flutter method channel to Android device features. onMethodCall picks a branch by
 * testing whether the method name contains each known key in turn, then either replies through the
 * channel's Result with device details, permission states or booleans, or starts activities such
 * as settings screens, an email chooser, a store page, picture-in-picture or a card scanner. The
 * host supplies the current Activity through setActivity and may supply a LocationStarter, which
 * handles setting up and monitoring location. A card scan is asynchronous: its Result is held in
 * creditCardScanResult until onActivityResult sees SCAN_REQUEST_CODE and replies with a map of
 * card fields or null. Permission requests share request code 102, and permission checks report 1
 * for granted and -1 otherwise.
 */
package de.elledor.customer_apps_plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Rational;
import android.view.Display;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts both as the channel's call handler and as an activity result listener, and a card scan is
 * answered only through the second role, so one instance must serve both.
 */
public class PluginImpl implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * Tags the scanner launch in onMethodCall so that onActivityResult can recognise its result;
     * any other request code makes onActivityResult return false, leaving it for other listeners.
     */
    private static final int SCAN_REQUEST_CODE = 459;

    /**
     * Most helpers check this for null and then do nothing or return false. The permission helpers
     * and the getDeviceInfo and scanCreditCard branches use it without a check, so it must be set
     * before those run.
     */
    private Activity activity;
    /**
     * Used only by getAndroidId to read the secure ANDROID_ID setting.
     */
    private final ContentResolver contentResolver;

    /**
     * Optional location delegate. Every use checks it for null first and skips the work when it is
     * missing, except gpsServiceEnabled, which then replies false.
     */
    private LocationStarter locationStarter = null;
    /**
     * Reply for the single scan in flight. A second scanCreditCard call made before the first scan
     * returns replaces it, so only the latest caller is answered.
     */
    private MethodChannel.Result creditCardScanResult;

    /**
     * Checked one by one in requestMissingPermissions; only the entries not yet granted are
     * requested.
     */
    private final String[] permissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE
    };

    PluginImpl(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * True only when the named package is installed and holds RECORD_AUDIO. A missing package
     * throws NameNotFoundException, which the catch turns into false, and a null activity also
     * gives false.
     */
    private boolean androidGlobalMicEnabled() {
        if (activity != null) {
            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo("com.google.android.googlequicksearchbox", PackageManager.GET_ACTIVITIES);

                if (pi != null) {
                    int hasMic = activity.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, "com.google.android.googlequicksearchbox");
                    if (hasMic == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns true only after starting the package's launch intent. If the package is not
     * installed, or is installed but has no launch intent, its store page is opened through
     * rateApp and false is returned.
     */
    private boolean configureNativePayment() {
        if (activity == null)
            return false;

        boolean success = false;
        PackageManager manager = activity.getPackageManager();

        try {
            manager.getPackageInfo("com.google.android.apps.walletnfcrel", PackageManager.GET_ACTIVITIES);
            success = true;
        } catch (PackageManager.NameNotFoundException e) {
            rateApp("com.google.android.apps.walletnfcrel");
        }

        if (success) {
            Intent paymentIntent = manager.getLaunchIntentForPackage("com.google.android.apps.walletnfcrel");

            if (paymentIntent != null) {
                activity.startActivity(paymentIntent);
            } else {
                rateApp("com.google.android.apps.walletnfcrel");
                success = false;
            }
        }

        return success;
    }

    /**
     * Opens the system's application settings list. A failure to start it is swallowed, so the
     * caller gets no signal either way.
     */
    private void goToDeviceSettings() {
        if (activity == null)
            return;

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens this app's own details page in system settings, where its permissions can be changed.
     * The page is addressed by a package URI built from the activity's package name.
     */
    private void goToSettings() {
        if (activity == null)
            return;

        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Launches email apps at their main entry through a chooser with a fixed title, rather than
     * opening a compose screen.
     */
    private void openEmailInbox() {
        if (activity == null)
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, "E-Mail Clients"));
        } catch (Exception ignored) {
        }
    }

    private void rateApp(String bundle) {
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundle));
            // open the store page as a separate task that is not kept in the back stack
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(activity, "unable to find market app", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns false without changing anything when the device lacks the feature. Callers must rule
     * out a null activity first, as the pictureInPictureMode branch does.
     */
    private boolean startPictureInPictureMode() {
        // SDK levels at or below N (24) are rejected here, so the no-argument
        // enterPictureInPictureMode call in the else branch below only runs on API 25.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N
                || !activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }

        final Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The ratio follows the full display in its current orientation. For example, a 1080 by
        // 2340 portrait screen gives 1080/2340, so the floating window keeps the screen's shape.
        Rational ratio = new Rational(width, height);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
            params.setAspectRatio(ratio)
                    .build();
            activity.enterPictureInPictureMode(params.build());
        } else {
            activity.enterPictureInPictureMode();
        }

        return true;
    }

    /**
     * Runs one vibration of the given length at default strength. From API 26 it uses
     * VibrationEffect; below that it uses the older duration-only call. Without an activity
     * nothing happens.
     */
    private void vibrate(int milliseconds) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(milliseconds);
            }
        }
    }
    
    /**
     * Returns 1 when either fine or coarse location is granted and -1 otherwise, and never asks
     * for permission itself. It still returns 1 when no LocationStarter is set, in which case no
     * stream is started.
     */
    int startLocationIfPermitted() {
        int fineLocPerm = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocPerm = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (fineLocPerm == PackageManager.PERMISSION_GRANTED || coarseLocPerm == PackageManager.PERMISSION_GRANTED) {
            if (locationStarter != null){
                locationStarter.setUpLocationStream();
            }

            return 1;
        } else {
            return -1;
        }
    }
    
    /**
     * For example, if only storage access is missing, only READ_EXTERNAL_STORAGE and
     * WRITE_EXTERNAL_STORAGE are requested. When everything is granted, no dialog is shown.
     */
    void requestMissingPermissions() {
        List<String> permissionList = new ArrayList<>();
        
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(
                    activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            System.out.println("CustomerApps_Plugin: SHOULD ASK FOR PERMISSION");
            String[] requestedPermissions = permissionList.toArray(new String[permissionList.size()]);
            
            // Request code 102, like every request here, is the one onRequestPermissionsResult takes.
            ActivityCompat.requestPermissions(activity, requestedPermissions, 102);
        }
    }

    /**
     * Asks for both location levels together, whatever is already granted. The outcome is
     * delivered to the permission callback, not returned here.
     */
    void requestLocationPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                102);
    }

    /**
     * Asks for read and write storage together under the shared request code. As with location,
     * the answer is not returned by this method.
     */
    void requestStoragePermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                102);
    }

    /**
     * Both must be granted: for example, read granted but write denied gives -1.
     */
    int hasStoragePermission() {
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) ? 1 : -1;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * May be null; each user of locationStarter tolerates that.
     */
    void setLocationStarter(LocationStarter locationStarter) {
        this.locationStarter = locationStarter;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("Customer_Apps_Plugin  PluginImpl :: onActivityResult");
        if (requestCode == SCAN_REQUEST_CODE) {
            System.out.println("Customer_Apps_Plugin :: onActivityResult :: SCAN_REQUEST_CODE");
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard result = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                if (result == null) {
                    return false;
                }
                Map<String, Object> resultData = new HashMap<>();

                resultData.put("cardholderName", result.cardholderName);
                resultData.put("cardNumber", result.cardNumber);
                String cardType = null;
                // UNKNOWN, INSUFFICIENT_DIGITS and any type missing from the switch leave cardType
                // null. For example, VISA becomes "Visa" and AMEX becomes "Amex".
                if (result.getCardType() != CardType.UNKNOWN
                        && result.getCardType() != CardType.INSUFFICIENT_DIGITS) {
                    switch (result.getCardType()) {
                        case MASTERCARD:
                            cardType = "MasterCard";
                            break;
                        case AMEX:
                            cardType = "Amex";
                            break;
                        case DINERSCLUB:
                            cardType = "DinersClub";
                            break;
                        case DISCOVER:
                            cardType = "Discover";
                            break;
                        case JCB:
                            cardType = "JCB";
                            break;
                        case VISA:
                            cardType = "Visa";
                            break;
                        case MAESTRO:
                            cardType = "Maestro";
                            break;
                    }
                }
                resultData.put("cardType", cardType);
                // The masked form comes from CreditCard itself and is sent alongside the full
                // number under cardNumber.
                resultData.put("redactedCardNumber", result.getRedactedCardNumber());
                resultData.put("expiryMonth", result.expiryMonth);
                resultData.put("expiryYear", result.expiryYear);
                resultData.put("cvv", result.cvv);
                resultData.put("postalCode", result.postalCode);
                if (creditCardScanResult != null) {
                    creditCardScanResult.success(resultData);
                }
                System.out.println("Customer_Apps_Plugin :: onActivityResult :: RESULT");
            } else {
                if (creditCardScanResult != null) {
                    creditCardScanResult.success(null);
                }
            }

            // Cleared so that a later scan result cannot reach a reply that has already been
            // answered.
            creditCardScanResult = null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        System.out.println("DEBUGJANE - PluginImpl.onMethodCall");
        if (call.method.contains("init")) { /* nothing */ }
        else if (call.method.contains("getDeviceInfo")) {
            // Stays empty when the package lookup fails, so version is then sent as an empty
            // string.
            String appVersion = "";
            try {
                PackageInfo packageInfo = activity.getBaseContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Map<String, Object> map = new HashMap<>();
            map.put("board", Build.BOARD);
            map.put("bootloader", Build.BOOTLOADER);
            map.put("brand", Build.BRAND);
            map.put("device", Build.DEVICE);
            map.put("display", Build.DISPLAY);
            map.put("fingerprint", Build.FINGERPRINT);
            map.put("hardware", Build.HARDWARE);
            map.put("host", Build.HOST);
            map.put("id", Build.ID);
            map.put("manufacturer", Build.MANUFACTURER);
            map.put("model", Build.MODEL);
            map.put("product", Build.PRODUCT);

            map.put("supported32BitAbis", Arrays.asList(Build.SUPPORTED_32_BIT_ABIS));
            map.put("supported64BitAbis", Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
            map.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));

            map.put("tags", Build.TAGS);
            map.put("type", Build.TYPE);
            // Sent as the string true on every call rather than as a boolean, and deviceOS is
            // always the integer 2.
            map.put("isPhysicalDevice", "true");
            map.put("deviceID", getAndroidId());
            map.put("deviceOS", 2);
            map.put("release", Build.VERSION.RELEASE);
            map.put("sdkInt", Build.VERSION.SDK_INT);
            map.put("version", appVersion);

            result.success(map);
        } else if (call.method.contains("scanCreditCard")) {
            Intent scanIntent = new Intent(activity, CardIOActivity.class);
            // The scanner requires expiry, CVV and cardholder name but not a postal code.
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);

            ActivityCompat.startActivityForResult(activity, scanIntent, SCAN_REQUEST_CODE, null);

            // Kept rather than answered here; onActivityResult replies once the scanner returns.
            creditCardScanResult = result;
        } else if (call.method.contains("gpsServiceEnabled")) {
            // With no locationStarter GPS is reported as disabled. Branches below that call no
            // result method send no reply.
            if (locationStarter != null) {
                result.success(locationStarter.gpsServiceEnabled());
            } else {
                result.success(false);
            }
        } else if (call.method.contains("reduceLocationListener")) {
            if (locationStarter != null) {
                locationStarter.reduceLocationListener();
            }
        } else if (call.method.contains("goToSettings")) {
            goToSettings();
        } else if (call.method.contains("startLocationListener")) {
            if (locationStarter != null){
                locationStarter.setUpLocationStream();
            }
        } else if (call.method.contains("openEmailInbox")) {
            openEmailInbox();
        } else if (call.method.contains("pictureInPictureMode")) {
            if (activity == null) {
                result.success(false);
                return;
            }

            result.success(startPictureInPictureMode());
        } else if (call.method.contains("showRating")) {
            // The bundle argument is required: requireNonNull throws NullPointerException when it
            // is absent, before any store page opens.
            rateApp(Objects.requireNonNull(call.argument("bundle")).toString());
        } else if (call.method.contains("vibrateShort")) {
            vibrate(150);
        } else if (call.method.contains("vibrateLong")) {
            vibrate(500);
        } else if (call.method.contains("vibrate")) {
            // The duration argument is cast straight to int, so it must arrive as an integer. When
            // it is absent, the length defaults to 150 ms, the same as vibrateShort.
            int milliseconds = call.hasArgument("duration") ? (int) call.argument("duration") : 150;

            vibrate(milliseconds);
        } else if (call.method.contains("checkLocationPermission")) {
            // Replies 1 or -1 and, when permitted, may also start the location stream.
            result.success(startLocationIfPermitted());
        } else if (call.method.contains("stopMonitoringLocationUpdates")) {
            System.out.println("CUSTOMERAPPSPLUGIN :: STOPMONITORINGLOCATIONUPDATES ");
            if (locationStarter != null) {
                System.out.println("CUSTOMERAPPSPLUGIN :: STOPMONITORINGLOCATIONUPDATES with locationStarter");
                locationStarter.stopMonitoringLocationUpdates();
            }
        } else if (call.method.contains("startMonitoringLocationUpdates")) {
            System.out.println("CUSTOMERAPPSPLUGIN :: startMonitoringLocationUpdates ");
            if (locationStarter != null) {
                System.out.println("CUSTOMERAPPSPLUGIN :: startMonitoringLocationUpdates with locationStarter ");
                // Only the presence of the aggresive argument is tested, not its value, so passing
                // false still selects aggressive monitoring.
                if (call.hasArgument("aggresive")) {
                    locationStarter.startMonitoringLocationUpdates(true);
                } else {
                    locationStarter.startMonitoringLocationUpdates(false);
                }
            }
        } else if (call.method.contains("checkStoragePermission")) {
            result.success(hasStoragePermission());
        } else if (call.method.contains("askLocationPermission")) {
            requestLocationPermission();
        } else if (call.method.contains("askStoragePermission")) {
            requestStoragePermission();
        } else if (call.method.contains("androidGlobalMicEnabled")) {
            result.success(androidGlobalMicEnabled());
        } else if (call.method.contains("configureNativePayment")) {
            result.success(configureNativePayment());
        } else if (call.method.contains("androidDeviceSettings")) {
            goToDeviceSettings();
        } else {
            result.notImplemented();
        }
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        return Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID);
    }
}

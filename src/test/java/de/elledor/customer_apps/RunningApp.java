package de.elledor.customer_apps;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as its host starts it: MainActivity built and resumed by Robolectric, with the Dart side
 * played through the engine's messenger.
 */
public final class RunningApp {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public RunningApp(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public RunningApp() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public BinaryMessenger messenger() {
        return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method on the plugin's channel, as Dart does. */
    public BinaryMessenger.Reply call(String method, Object arguments) {
        return messenger().invokeMethod("customer_apps_plugin", method, arguments);
    }
}

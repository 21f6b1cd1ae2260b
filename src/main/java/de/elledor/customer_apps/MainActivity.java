/*
 * Passes the launch intent and every later intent to IntentManager, and binds IntentManager's
 * channel whenever Flutter configures an engine, so deep-link parameters are collected whether the
 * app was just started or was already running.
 */
package de.elledor.customer_apps;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterFragmentActivity {
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        IntentManager.initializeMethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            IntentManager.handleIntent(i);
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // Only this intent's parameters are merged in; getIntent still returns the launch intent,
        // because setIntent is not called here.
        super.onNewIntent(intent);
        IntentManager.handleIntent(intent);
    }
}

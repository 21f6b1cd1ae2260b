package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as Flutter's tool generates it for each app.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new de.elledor.customer_apps_plugin.CustomerAppsPlugin());
    }
}

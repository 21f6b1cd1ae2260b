// Stand-in for Flutter's engine and Dart side, which can't be had here: not Flutter's code.
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that follows the activity its engine is attached to. */
public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}

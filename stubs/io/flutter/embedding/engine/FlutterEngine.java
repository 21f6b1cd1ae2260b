// Stand-in for Flutter's engine and Dart side, which can't be had here: not Flutter's code.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

/** Holds the Dart side and the plugins, and attaches them to the engine and to an activity. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Plugins pluginRegistry = new Plugins();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return pluginRegistry;
    }

    /** Attaches every plugin to the activity, or reattaches them after a configuration change. */
    public void attachToActivity(ActivityPluginBinding binding, boolean afterConfigChange) {
        activityBinding = binding;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                if (afterConfigChange) {
                    ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(binding);
                } else {
                    ((ActivityAware) plugin).onAttachedToActivity(binding);
                }
            }
        }
    }

    public void detachFromActivity(boolean forConfigChange) {
        activityBinding = null;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                if (forConfigChange) {
                    ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
                } else {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    /** The engine's plugins: one added is attached to the engine, and to the activity if any. */
    public final class Plugins {
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }
}

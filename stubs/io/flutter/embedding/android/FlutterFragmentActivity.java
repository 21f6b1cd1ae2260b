// Stand-in for Flutter's engine and Dart side, which can't be had here: not Flutter's code.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Hosts an engine: creates and configures it, attaches its plugins to this activity, hands
 * permission and activity results on to them, and keeps the engine across a configuration change.
 */
public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;
    private ActivityPluginBinding activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = (FlutterEngine) getLastNonConfigurationInstance();
        boolean afterConfigChange = flutterEngine != null;
        if (!afterConfigChange) {
            flutterEngine = new FlutterEngine(this);
        }
        activityBinding = new ActivityPluginBinding(this);
        flutterEngine.attachToActivity(activityBinding, afterConfigChange);
        if (!afterConfigChange) {
            configureFlutterEngine(flutterEngine);
        }
    }

    /**
     * The body is empty in this stub, so the host registers no plugins here; Flutter's
     * FlutterFragmentActivity by default registers the generated plugins in this method.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.detachFromActivity(isChangingConfigurations());
        if (!isChangingConfigurations()) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    /** A v1 registrar for this activity and its engine's messenger. */
    public PluginRegistry.Registrar registrar() {
        return new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return FlutterFragmentActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterEngine.getDartExecutor().getBinaryMessenger();
            }

            @Override
            public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
                activityBinding.addRequestPermissionsResultListener(listener);
                return this;
            }

            @Override
            public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                activityBinding.addActivityResultListener(listener);
                return this;
            }
        };
    }
}

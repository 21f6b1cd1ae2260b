// Stand-in for Flutter's engine and Dart side, which can't be had here: not Flutter's code.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** The v1 plugin registration and the listeners that plugins hand to their activity. */
public interface PluginRegistry {

    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

        Registrar addActivityResultListener(ActivityResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}

package de.elledor.customer_apps;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README), kept out of the default test run: MainActivity with the deep link given
 * as -Dlink, and the Dart side played through the Flutter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("link", "https://taxi.example/book?from=Hauptbahnhof&to=Markt");
        RunningApp app = new RunningApp(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

        app.messenger().listen("customer_apps_events", null, event -> System.out.println("==> customer_apps_events: " + event));
        System.out.println("==> intentData: " + app.messenger().invokeMethod("de.elledor.intent", "intentData", null).value);
        System.out.println("==> getDeviceInfo: " + app.call("getDeviceInfo", null).value);
    }
}

/*
 * Starts the app's activity under Robolectric and checks, through the "de.elledor.intent" channel,
 * which query parameters of VIEW links Dart receives. Each intentData call hands over what has
 * gathered since the previous call and leaves nothing behind, so the order of calls in a test
 * matters.
 */
package de.elledor.customer_apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test starts from an empty intentData map, so a link left by one test cannot show up in
     * another test's first reply.
     */
    @Before
    public void forgetEarlierLinks() {
        // Robolectric keeps static state across tests.
        ReflectionHelpers.<Map<?, ?>>getStaticField(IntentManager.class, "intentData").clear();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static Object intentData(RunningApp app) {
        return app.messenger().invokeMethod("de.elledor.intent", "intentData", null).value;
    }

    @Test
    public void startRegistersThePluginAndTheIntentChannel() {
        RunningApp app = new RunningApp();

        assertTrue(app.call("checkStoragePermission", null).replied);
        assertEquals(Map.of(), intentData(app));
    }

    @Test
    public void deepLinkAtLaunchIsDeliveredOnceAndLaterLinksMerge() {
        // The repeated key keeps its last value (a=3), the escaped space is decoded to "Haupt
        // Str.", and a key without "=" maps to an empty string.
        RunningApp app = new RunningApp(view("https://taxi.example/book?a=1&from=Haupt%20Str.&flag&a=3"));

        assertEquals(Map.of("a", "3", "from", "Haupt Str.", "flag", ""), intentData(app));
        assertEquals(Map.of(), intentData(app));

        // Links from http and https both count, the later "to" value wins, and neither the link
        // without a query nor the geo link adds a key.
        app.controller.newIntent(view("http://taxi.example/book?to=Bahnhof"));
        app.controller.newIntent(view("https://taxi.example/book?to=Markt&x=1"));
        app.controller.newIntent(view("https://taxi.example/no-query"));
        app.controller.newIntent(view("geo:52.5,13.4?q=Markt"));

        assertEquals(Map.of("to", "Markt", "x", "1"), intentData(app));

        // After a full teardown and a relaunch, only the new launch link is reported.
        app.controller.pause().stop().destroy();
        RunningApp relaunched = new RunningApp(view("https://taxi.example/book?to=Dom"));
        assertEquals(Map.of("to", "Dom"), intentData(relaunched));
    }
}

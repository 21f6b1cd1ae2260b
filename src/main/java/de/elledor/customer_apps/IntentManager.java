/*
 * Gathers query parameters from the URLs of VIEW intents into a static map and hands them to
 * Flutter over a method channel. handleIntent parses the intent's data string as a URL and merges
 * its decoded pairs into the map. initializeMethodChannel installs a handler that answers
 * "intentData" with the map, which then empties it. Entries from several intents pile up until
 * read, and a repeated key keeps the newest value.
 */
package de.elledor.customer_apps;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntentManager {

    private static final String channelName = "de.elledor.intent";
    private static final Map<String, String> intentData = new HashMap<>();
    /**
     * Compared by reference, so calling again with the same messenger does not register a second
     * handler.
     */
    private static BinaryMessenger boundMessenger = null;

    public static void handleIntent(Intent intent) {
        System.out.println("CustomerApps :: IntentManager :: handleIntent was called!");
        if (intent != null && (intent.getAction() != null)) {
            if ("android.intent.action.VIEW".equals(intent.getAction())) {
                System.out.println("CustomerApps :: IntentManager :: IntentData Intent with data " + intent.getDataString());
                if (intent.getDataString() != null) {
                    try {
                        // An unparsable string throws here and is caught below, so nothing is
                        // stored.
                        URL url = new URL(intent.getDataString());
                        System.out.println("CustomerApps :: IntentManager :: IntentData URL: " + url);
                        // Query values are merged into the map, not replacing it.
                        intentData.putAll(splitQuery(url));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }


    public static void initializeMethodChannel(BinaryMessenger binaryMessenger) {
        // Each new engine's messenger gets a handler once, e.g. after the activity is relaunched.
        if (binaryMessenger != boundMessenger && binaryMessenger != null) {
            _initChannel(binaryMessenger);
            boundMessenger = binaryMessenger;
        }
    }

    private static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // getQuery is null for a URL without "?", so the split below throws and the catch in
        // handleIntent leaves the map unchanged.
        String query = url.getQuery();
        // For example "a=1&b=x%20y" gives {a=1, b=x y}; URLDecoder also turns "+" into a space.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // a parameter without "=" is kept as a key with an empty value
            if (idx < 0) {
                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                continue;
            }
            // The split is at the first "=", so "k=a=b" stores k with value "a=b".
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }


    private static void _initChannel(BinaryMessenger binaryMessenger) {
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, channelName);
        methodChannel.setMethodCallHandler(
                (call, result) -> {
                    // Calls with any other method name get no reply from this handler.
                    if (call.method.contentEquals("intentData")) {
                        result.success(intentData);
                        // Cleared once replied, so each stored entry is returned by one
                        // "intentData" call only.
                        intentData.clear();
                    }
                });
    }

}

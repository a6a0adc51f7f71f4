// Stand-in for the Places SDK's Places entry point (Places is a Google server, not served here):
// keeps the API key the app initializes it with.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static Places instance; // the whole process-wide state
    private final String apiKey;

    private Places(String apiKey) {
        this.apiKey = apiKey;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void initialize(Context context, String apiKey) {
        instance = new Places(apiKey);
    }

    public static PlacesClient createClient(Context context) {
        if (instance == null) throw new IllegalStateException("Places must be initialized first");
        return new PlacesClient() {
        };
    }

    /** The key given to initialize, or null before it (read by the autocomplete stand-in). */
    public static String getApiKey() {
        return instance == null ? null : instance.apiKey;
    }
}

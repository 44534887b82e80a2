// Stand-in for the Mapbox Maps SDK entry point (com.mapbox.mapboxsdk.Mapbox); the native SDK cannot run on a JVM,
// so there is nothing to set up.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;

    private Mapbox() {
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }
}

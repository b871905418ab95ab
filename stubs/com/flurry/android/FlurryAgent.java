/*
 * Stand-in for the Flurry analytics SDK (an analytics service that no registry reachable here serves):
 * build(context, key) starts a session and each event is written with its params to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setReportLocation(boolean reportLocation) {}

    public static void logEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "event " + eventName + " " + params);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started for " + apiKey);
        }
    }
}

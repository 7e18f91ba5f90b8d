package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Splunk MINT crash-reporting service, which no package registry serves. It sends
 * nothing anywhere: sessions, breadcrumbs and exceptions go to the local log only.
 */
public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "Session started for " + context.getPackageName());
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, "Breadcrumb: " + breadcrumb);
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "Exception logged", exception);
    }
}

package org.matomo.sdk;

import android.content.Context;

/**
 * Stand-in for the Matomo analytics library (not served here): the one instance per application
 * that trackers are built on.
 */
public class Matomo {
    private static Matomo instance;
    private final Context context;

    private Matomo(Context context) {
        this.context = context;
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }
}

package com.tds.tapdb.sdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TapDB analytics service (not served here). It keeps and logs what it is given:
 * the app, the current user with its name, level and server, and the charges; clearUser clears
 * the user.
 */
public class TapDB {
    private static final String TAG = "TapDB";
    private static String appId;
    private static String version;
    private static String user;
    private static String name;
    private static int level;
    private static String server;
    private static final List<String> charges = new ArrayList<>();

    public static void init(Activity activity, String appId, String channel, String version, JSONObject properties) {
        TapDB.appId = appId;
        TapDB.version = version;
        Log.i(TAG, "init " + appId + " channel " + channel + " version " + version);
    }

    public static void setUser(String userId) {
        user = userId;
        Log.i(TAG, "user " + userId);
    }

    public static void setName(String name) {
        TapDB.name = name;
        Log.i(TAG, "name " + name);
    }

    public static void setLevel(int level) {
        TapDB.level = level;
        Log.i(TAG, "level " + level);
    }

    public static void setServer(String server) {
        TapDB.server = server;
        Log.i(TAG, "server " + server);
    }

    public static synchronized void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        String charge = orderId + " " + product + " " + amount + " " + currencyType + " " + payment;
        charges.add(charge);
        Log.i(TAG, "charge " + charge);
    }

    public static void clearUser() {
        user = null;
        name = null;
        level = 0;
        server = null;
        Log.i(TAG, "user cleared");
    }

    public static String getAppId() { return appId; }
    public static String getVersion() { return version; }
    public static String getUser() { return user; }
    public static String getName() { return name; }
    public static int getLevel() { return level; }
    public static String getServer() { return server; }
    public static synchronized List<String> getCharges() { return new ArrayList<>(charges); }
}

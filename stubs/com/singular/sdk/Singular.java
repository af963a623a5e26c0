package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Singular analytics service (not served here). It keeps and logs the init
 * config, the custom user ids and each event with its attributes.
 */
public class Singular {
    private static final String TAG = "Singular";
    private static SingularConfig config;
    private static String customUserId;
    private static String deviceCustomUserId;
    private static final List<String> events = new ArrayList<>();

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        Log.i(TAG, "init " + singularConfig.apiKey + " for " + context.getPackageName());
        return true;
    }

    public static void setCustomUserId(String userId) {
        customUserId = userId;
        Log.i(TAG, "custom user id " + userId);
    }

    public static void setDeviceCustomUserId(String userId) {
        deviceCustomUserId = userId;
        Log.i(TAG, "device custom user id " + userId);
    }

    public static boolean event(String name, Object... args) {
        return record(name + " " + Arrays.toString(args));
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return record(name + " " + args);
    }

    private static synchronized boolean record(String event) {
        if (config == null) {
            Log.e(TAG, "event before init: " + event);
            return false;
        }
        events.add(event);
        Log.i(TAG, "event " + event);
        return true;
    }

    public static SingularConfig getConfig() { return config; }
    public static String getCustomUserId() { return customUserId; }
    public static String getDeviceCustomUserId() { return deviceCustomUserId; }
    public static synchronized List<String> getEvents() { return new ArrayList<>(events); }
}

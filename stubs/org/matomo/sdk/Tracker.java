package org.matomo.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Matomo tracker (not served here). It keeps and logs its user id and the event
 * hits it is given (category, action, name), and sends nothing.
 */
public class Tracker {
    private static final String TAG = "Matomo";
    private final String apiUrl;
    private final int siteId;
    private String userId;
    private final List<String> hits = new ArrayList<>();

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        Log.i(TAG, "site " + siteId + " user id " + userId);
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized void track(String category, String action, String name) {
        String hit = category + " " + action + " " + name;
        hits.add(hit);
        Log.i(TAG, apiUrl + " site " + siteId + " user " + userId + " event " + hit);
    }

    public synchronized List<String> getHits() {
        return new ArrayList<>(hits);
    }
}

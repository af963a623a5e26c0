/*
 * Fans game analytics events out to as many as three sinks: the Singular SDK through
 * SingularManager, a Matomo tracker, and a JSON event-record endpoint posted through H365API. The
 * constructor reads the endpoint URL from manifest meta-data, builds the metadata object with
 * device identifiers serialized into its advertisingId field, and starts Singular. Three flags,
 * each on by default, gate the sinks, and each event method picks its own subset of sinks.
 * Payloads carry the current user serial, so setCustomerUserId should run before events that need
 * a user.
 */
package games.h365.sdk.dataanalyst;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import games.h365.sdk.H365Config;
import games.h365.sdk.HttpResult;
import games.h365.sdk.R;
import games.h365.sdk.api.H365API;
import games.h365.sdk.dataanalyst.Singular.SingularCustomConfig;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

public class DataAnalystManager {
    // Singular's API Key & Secret is below
    private String apiKey = "{your-key}";
    private String secret = "{your-secret}";
    private final static String LOG_TAG = "DataAnalystManager";

    private String platform = "Android";
    /**
     * Stays empty until setCustomerUserId stores a non-empty value; gameStartEvent refuses to fire
     * while it is empty, and every GameTrackingData snapshot copies it.
     */
    private String userSn = "";
    String eventRecordDomainURL = "";
    private String serviceToken = "";

    private Activity activity;
    private Context context;
    private H365Config config;
    private DataAnalystConfigData dataAnalystConfigData;
    private Tracker tracker;
    private Gson gson = new Gson();
    private SingularManager singularManager;

    private boolean isSingularOn = true;
    private boolean isMatomoOn = true;
    private boolean isCustomEventRecordOn = true;
    /**
     * Set only after gameStartEvent has recorded, so later calls on the same instance send
     * nothing.
     */
    boolean isGameStarted = false;

    public DataAnalystManager(Activity activity, Context context, H365Config config) {
        this.activity = activity;
        this.context = context;
        this.config = config;

        try {
            // If the manifest has no meta-data or no EVENT_RECORD_DOMAIN_URL entry, the URL is
            // null. CustomEventRecord then skips every event until SetEventRecordDomainURL
            // supplies a URL.
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            eventRecordDomainURL = metaData != null ? metaData.getString("EVENT_RECORD_DOMAIN_URL") : null;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup throws, the field keeps its initial empty string, which
            // CustomEventRecord also treats as having no URL.
            Log.i(LOG_TAG, "manifest's event record url is null");
        }



        String advertisingId = "";
        String appId = context.getPackageName();
        String appVersionName = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the lookup throws, the version stays an empty string in the metadata.
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The empty advertisingId is replaced two lines down, so each custom record's metaData
        // holds the SSAID, GAID and app set id as a JSON string.
        dataAnalystConfigData = new DataAnalystConfigData(advertisingId, appId, appVersionName);
        SingularCustomConfig customConfig = new SingularCustomConfig(SystemInfo.getSSAID(activity),SystemInfo.getGAID(),SystemInfo.getAppSetId());
        dataAnalystConfigData.setAdvertisingId(gson.toJson(customConfig));

        // The advertisingId label is printed without a value.
        Log.i(LOG_TAG, "advertisingId :" + " \n"
                + "appId : " + appId + "\n"
                + "appVersionName : " + appVersionName);


        // SingularManager initializes the Singular SDK in its constructor, so Singular starts here
        // whatever isSingularOn is later set to.
        this.singularManager = new SingularManager(apiKey, secret, context);
    }

    public DataAnalystConfigData getDataAnalystConfigData() {
        return dataAnalystConfigData;
    }

    public SingularManager getSingularManager() {
        return singularManager;
    }

    /**
     * Builds the Matomo tracker on first use and reuses it after that; synchronized so two threads
     * calling first at the same time cannot build two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = TrackerBuilder.createDefault("https://analytics.example/matomo.php", 2).build(Matomo.getInstance(context));
        }
        return tracker;
    }

    /**
     * Sent with every custom record; records sent before this is called carry an empty token.
     */
    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public void setCustomerUserId(String userSn) {
        // A null or empty id is ignored, so the previous userSn stays and no sink is told
        // anything.
        if(userSn == null || userSn.isEmpty()) {
            return;
        }
        this.userSn = userSn;

        if (isSingularOn) {
            this.singularManager.setCustomerUserId(this.userSn);
        }

        if (isMatomoOn) {
            getTracker().setUserId(this.userSn);
        }

        // Here the custom record's eventValue is the user serial itself rather than a JSON
        // payload.
        CustomEventRecord("setUserId", this.userSn);
    }

    public void gameInstallEvent() {
        // Install does not require a user, so userSn may still be empty in this snapshot, and
        // Singular is not told.
        GameTrackingData trackingData = new GameTrackingData(this.platform, config.getServiceId(), this.config.getChannel(), this.userSn);


        if (isMatomoOn) {
            TrackHelper.track().event("ActivityTracking", "gameInstall").name(gson.toJson(trackingData)).with(getTracker());
        }

        CustomEventRecord("gameInstall", null);
    }

    public void gameStartEvent() {
        if(isGameStarted == false) {
            // Returns without setting isGameStarted, so a call made after the user id arrives can
            // still record the start.
            if(userSn == null || userSn.isEmpty()) {
                return;
            }
            GameTrackingData trackingData = new GameTrackingData(this.platform, config.getServiceId(), this.config.getChannel(), this.userSn);


            if (isMatomoOn) {
                TrackHelper.track().event("ActivityTracking", "gameStart").name(gson.toJson(trackingData)).with(getTracker());
            }

            CustomEventRecord("gameStart", null);
            isGameStarted = true;
        }
    }

    public void completedRegistrationEvent() {
        GameTrackingData trackingData = new GameTrackingData(this.platform, config.getServiceId(), this.config.getChannel(), this.userSn);

        if (isSingularOn) {
            this.singularManager.completedRegistrationEvent();
        }

        if (isMatomoOn) {
            TrackHelper.track().event("ActivityTracking", "gameRegister").name(gson.toJson(trackingData)).with(getTracker());
        }

        CustomEventRecord("gameRegister", null);
    }

    public void loginEvent() {
        GameTrackingData trackingData = new GameTrackingData(this.platform, this.config.getServiceId(), this.config.getChannel(), this.userSn);

        if (isSingularOn) {
            this.singularManager.loginEvent();
        }

        if (isMatomoOn) {
            TrackHelper.track().event("ActivityTracking", "gameLogin").name(gson.toJson(trackingData)).with(getTracker());
        }

        CustomEventRecord("gameLogin", null);
    }

    /**
     * This method and the three after it send only to the custom endpoint, passing their fields as
     * a JSON string in eventValue; for example level 3 and score 120 give {"level":3,"score":120}.
     */
    public void levelAchievedEvent(int level, int score) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("level", level);
            eventData.put("score", score);

            CustomEventRecord("levelAchievedEvent", eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public void stepCompletionEvent(String stepId, String stepContent, boolean success) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("stepId", stepId);
            // The keys here, stepName and isSuccess, differ from the step_content and success keys
            // SingularManager sends.
            eventData.put("stepName", stepContent);
            eventData.put("isSuccess", success);

            CustomEventRecord("stepCompletionEvent", eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public void tutorialCompletionEvent(String tutorialId, String tutorialContent) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("tutorialId", tutorialId);
            eventData.put("tutorialName", tutorialContent);

            CustomEventRecord("tutorialCompletionEvent", eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public void initiatedCheckoutEvent(String productId, String product, double price, String currency, int quantity) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("itemId", productId);
            eventData.put("itemName", product);
            eventData.put("price", price);
            eventData.put("currency", currency);
            eventData.put("quantity", quantity);

            CustomEventRecord("initiatedCheckoutEvent", eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Sends only a custom record with no eventValue.
     */
    public void showAdsEvent() {
        CustomEventRecord("showAdsEvent", null);
    }

    /**
     * The flags are read each time an event is sent, so a change affects only later events.
     */
    public void setSingularOn(boolean singularOn) {
        this.isSingularOn = singularOn;
        Log.d(LOG_TAG, "setSingularOn : " + this.isSingularOn);
    }

    public void setMatomoOn(boolean matomoOn) {
        this.isMatomoOn = matomoOn;
        Log.d(LOG_TAG, "setMatomoOn : " + this.isMatomoOn);
    }

    public void setCustomEventRecordOn(boolean customEventRecordOn) {
        this.isCustomEventRecordOn = customEventRecordOn;
        Log.d(LOG_TAG, "setCustomEventRecordOn : " + this.isCustomEventRecordOn);
    }

    /**
     * Runs two guards, the flag and the URL, then assembles one JSON record and hands it to
     * H365API; events that fail either guard are dropped and not queued.
     */
    private void CustomEventRecord(String eventName, String eventValue) {
        if(isCustomEventRecordOn == false) {
            return;
        }

        // The URL is null when the manifest has no EVENT_RECORD_DOMAIN_URL entry
        if(eventRecordDomainURL == null || eventRecordDomainURL.isEmpty()) {
            return;
        }


        GameTrackingData trackingData = new GameTrackingData(this.platform, config.getServiceId(), this.config.getChannel(), this.userSn);

        try {
            JSONObject object = new JSONObject();
            object.put("eventName", eventName);
            // With org.json, putting a null value removes the key, so events sent with no value
            // omit eventValue entirely.
            object.put("eventValue", eventValue);
            // eventData and metaData are nested as JSON-encoded strings, not as JSON objects.
            object.put("eventData", gson.toJson(trackingData));
            object.put("timestamp", System.currentTimeMillis());
            object.put("sdkVersion", activity.getString(R.string.version));
            object.put("metaData", gson.toJson(dataAnalystConfigData));
            Log.i(LOG_TAG, object.toString());

            H365API.eventRecord(eventRecordDomainURL, serviceToken, object);
        } catch (JSONException e) {
            HttpResult result = new HttpResult();
            result.exception = e.getMessage();
        }
    }

    /**
     * Overrides the manifest value; passing null or an empty string stops all custom records.
     */
    public void SetEventRecordDomainURL(String eventRecordDomainURL) {
        this.eventRecordDomainURL = eventRecordDomainURL;
    }
}

/*
 * Wraps the static Singular SDK: the constructor configures it with OAID collection and logging
 * and initializes it, and the other methods set user ids or send named events with JSON
 * attributes. Because Singular is static, every method acts on state shared by the whole process,
 * not on this instance. Methods that use only Singular calls catch any Exception and log it. The
 * JSON event builders catch only JSONException, so other exceptions from Singular.eventJSON
 * propagate to the caller.
 */
package games.h365.sdk.dataanalyst;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import games.h365.sdk.dataanalyst.Singular.SingularCustomConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularManager {
    private final static String LOG_TAG = "SingularManager";
    private Context context;
    private SingularCustomConfig singularCustomConfig;

    public SingularCustomConfig getSingularCustomConfig() {
        return singularCustomConfig;
    }

    public SingularManager(String apiKey, String secret, Context context) {
        this.context = context;

        // appId and the version name are only logged and are not passed to Singular.
        String appId = context.getPackageName();
        String appVersionName = "";

        try {
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            // If the lookup throws, the logged version stays an empty string.
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        try {
            // Construction and init share one try, so a failure in either is logged and the
            // manager is still created.
            SingularConfig config = new SingularConfig(apiKey, secret)
                .withOAIDCollection()
                .withLoggingEnabled();
            Singular.init(context, config);
            Log.i(LOG_TAG, "Singular Config :" + " \n"
                        + "apiKey : " + config.apiKey + "\n"
                        + "appId : " + appId + "\n"
                        + "appVersionName : " + appVersionName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in init Singular : " + e.getMessage());
        }
    }

    /**
     * Sends the same value as both the custom user id and the device custom user id.
     */
    public void setCustomerUserId(String customUserId) {
        try {
            Singular.setCustomUserId(customUserId);
            Singular.setDeviceCustomUserId(customUserId);
            Log.i(LOG_TAG, "SetCustomUserId : " + customUserId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in setCustomerUserId : " + e.getMessage());
        }
    }

    public void completedRegistrationEvent() {
        try {
            // Sends a Registration event with the single attribute registration_method set to
            // H365.
            Singular.event("Registration", "registration_method", "H365");
            Log.i(LOG_TAG, "Registration");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in send completedRegistrationEvent : " + e.getMessage());
        }
    }

    public void loginEvent() {
        try {
            Singular.event("Login");
            Log.i(LOG_TAG, "Login");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in send loginEvent : " + e.getMessage());
        }
    }

    /**
     * Uses snake_case keys under Singular's own event names; for example level 5 and score 900
     * give Level_Achieved with {"level":5,"score":900}.
     */
    public void levelAchievedEvent(int level, int score) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("level", level);
            eventData.put("score", score);
            
            Singular.eventJSON("Level_Achieved", eventData);
            Log.i(LOG_TAG, "Level Achieved - " + eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception in level achieved : " + e.getMessage());
        }
    }

    public void stepCompletionEvent(String stepId, String stepContent, boolean success) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("step_id", stepId);
            eventData.put("step_content", stepContent);
            eventData.put("success", success);  // Add the success parameter

            Singular.eventJSON("Step_Completion", eventData);
            Log.i(LOG_TAG, "Step Completion - " + eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception in step completion : " + e.getMessage());
        }
    }

    public void tutorialCompletionEvent(String tutorialId, String tutorialContent) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("tutorial_id", tutorialId);
            eventData.put("tutorial_content", tutorialContent);

            Singular.eventJSON("Tutorial_Completion", eventData);
            Log.i(LOG_TAG, "Tutorial Completion - " + eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception in tutorial completion : " + e.getMessage());
        }
    }

    /**
     * The same fields DataAnalystManager records as itemId and itemName go to Singular as
     * product_id and product.
     */
    public void initiatedCheckoutEvent(String productId, String product, double price, String currency, int quantity) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("product_id", productId);
            eventData.put("product", product);
            eventData.put("quantity", quantity);
            eventData.put("price", price);
            eventData.put("currency", currency);

            Singular.eventJSON("Initiated_Checkout", eventData);
            Log.i(LOG_TAG, "Initiated Checkout - " + eventData.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception in initiated checkout : " + e.getMessage());
        }
    }

    public void showAdsEvent() {
        try {
            Singular.event("Show_Ads");
            Log.i(LOG_TAG, "Show Ads");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in send showAdsEvent : " + e.getMessage());
        }
    }
}

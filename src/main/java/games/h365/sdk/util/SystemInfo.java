/*
 * Reads device identifiers: brand and model from Build, the Android id from secure settings, and
 * two Play services ids fetched asynchronously into static fields. getAdvertisingIdInfo and
 * getAppSetId(Context) must be called first to start those fetches. Until their results arrive,
 * getGAID and getAppSetId() return the empty string. Each fetch overwrites its field only on
 * success, so a failure leaves the previous value in place.
 */
package games.h365.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Device facts sent with the SDK's requests and events. The advertising id and the app set id are
 * asked of Play services in the background and stay "" until they arrive, or where Play services
 * are missing.
 */
public class SystemInfo {
    private static final String TAG = "SystemInfo";
    /**
     * volatile because these fields are written from a worker thread or a Play services callback
     * and read from any thread.
     */
    private static volatile String gaid = "";
    private static volatile String appSetId = "";

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSSAID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getGAID() {
        return gaid;
    }

    public static String getAppSetId() {
        return appSetId;
    }

    /**
     * Play services forbid this call on the main thread, so it runs on its own thread.
     */
    public static void getAdvertisingIdInfo(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // A null info or id leaves gaid unchanged rather than setting it to null.
                    if (info != null && info.getId() != null) {
                        gaid = info.getId();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "advertising id unavailable: " + e);
                }
            }
        }).start();
    }

    public static void getAppSetId(Context context) {
        try {
            // The catch covers only exceptions thrown while starting the request; the result
            // arrives later through the success listener, on whatever thread Play services uses.
            AppSet.getClient(context).getAppSetIdInfo().addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo info) {
                    appSetId = info.getId();
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "app set id unavailable: " + e);
        }
    }
}

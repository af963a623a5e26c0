/*
 * Holds the SDK's runtime settings: page URLs, a contact email, a language map, and on-flags with
 * per-locale exclude lists, each starting from built-in defaults. The constructor builds an
 * ordered list of config URLs, with a URL from manifest meta-data placed ahead of the built-in
 * one. In production, UpdateSDKConfig first tries a URL cached in SharedPreferences, then works
 * through that list, dropping each URL that fails. On success it overwrites the latest* fields
 * from the downloaded JSON and may cache a new config URL. The getters read those fields and fall
 * back to defaults, or to sandbox URLs when the environment is not production.
 */
package games.h365.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import games.h365.sdk.api.ApiMethod;
import games.h365.sdk.api.ApiUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class H365SDKConfig {
    private static final String TAG = "H365SDKConfig";

    public static final String SANDBOX_ENVIRONMENT = "sandbox";
    public static final String PRODUCTION_ENVIRONMENT = "production";

    /**
     * Compared with equals against the two constants, so it must match them exactly. A null value
     * throws NullPointerException in UpdateSDKConfig and in the environment-split getters, and any
     * other text makes those getters return the sandbox URLs.
     */
    private String environment;

    /**
     * Name of the private SharedPreferences file and the key inside it that holds the cached
     * config URL.
     */
    private static String SDK_SETTINGS = "H365SDKSettings";
    private static String SAVED_CONFIG_URL = "H365SDKSettings_config_url";

    private Activity activity;

    private Context context;

    /**
     * Candidate config URLs in try order. With no cached URL, downloadLatestSDKConfig takes index
     * 0 and removes an entry once it fails, so the list only shrinks for the life of this object
     * and is never refilled.
     */
    private List<String> defaultConfigUrlList;

    /**
     * Maps "lang-COUNTRY" keys to the code the SDK should use. It is replaced whole on each
     * applied download and stays empty until then, so the two-argument lookup falls back to its
     * built-in rules.
     */
    private Map<String, String> languageMap = new LinkedHashMap<>();

    private String latestConfigUrl = "";

    private String latestRedeemCodePageUrl = "";

    private String latestTopUpPageUrl = "";

    private String latestTransactionRecordPageUrl = "";

    private String latestNotificationPageUrl = "";

    private String latestWebSiteUrl = "";

    private String latestAdsPageUrl = "";

    private String latestContactUsEmail = "";

    /**
     * Keyed by country code and empty until an applied config supplies faqPageUrls; noticePageUrls
     * fills the map below the same way.
     */
    private Map<String, String> latestFaqPageUrlMap = new LinkedHashMap<>();

    private Map<String, String> latestNoticePageUrlMap = new LinkedHashMap<>();

    //default url List
    private String[] defaultConfigUrls = {
            "https://sdk-api.gameportal.example/prod-gameportal-sdk-conf.json",
    };

    private String defaultRedeemCodePageUrl = "https://player-portal.gameportal.example/store/redeem-serial-numbers";
    private String sandboxRedeemCodePageUrl = "https://pp-sandbox.gameportal.example/store/redeem-serial-numbers";

    private String defaultTopUpPageUrl = "https://payment.gameportal.example/";
    private String sandboxTopUpPageUrl = "https://payment-sandbox-beta.gameportal.example";

    private String defaultTransactionRecordPageUrl = "https://www.gameportal.example/purchase/history";
    private String sandboxTransactionRecordPageUrl = "https://ssaccount.gameportal.example/transaction-list";

    private String defaultNotificationPageUrl = "https://notification.gameportal.example";
    private String sandboxNotificationPageUrl = "https://notification-sandbox.gameportal.example";

    private String defaultWebSiteUrl = "https://www.gameportal.example/";
    private String sandboxWebSiteUrl = "https://pp-sandbox.gameportal.example/";

    private String defaultFaqPageUrl = "https://www.gameportal.example/faq";

    private String defaultNoticePageUrl = "https://www.gameportal.example/billboard";

    private String defaultAdsPageUrl = "https://sdk-f2e-ads.gameportal.example/";

    private String defaultContactUsEmail = "service@gameportal.example";

    /**
     * Off before any download, and also turned off by an applied config that lacks the adsOn key.
     */
    private boolean adsOn = false;

    /**
     * These start false, but an applied config that omits one of these keys sets that flag to
     * true, so the value before and after a download can differ.
     */
    private boolean appsflyerOn = false;
    private boolean singularOn = false;
    private boolean matomoOn = false;
    private boolean customEventRecordOn = true;

    /**
     * These stay null until a config carries the matching key. An array from a later config
     * replaces the old one, but a later config without the key leaves the old array in place.
     */
    private String[] appsflyerExcludeList;
    private String[] singularExcludeList;
    private String[] matomoExcludeList;
    private String[] customEventRecordExcludeList;


    /**
     * activity must be non-null, because the manifest lookup runs inside this constructor. context
     * is only needed for the cached URL: when it is null, nothing is read from preferences.
     */
    H365SDKConfig(String environment, Activity activity, Context context) {
        this.environment = environment;
        this.activity = activity;
        this.context = context;

        defaultConfigUrlList = new LinkedList<>();

        String sdkConfigURLFromManifest = getSDKConfigURLFromManifest();
        if (!sdkConfigURLFromManifest.isEmpty()) {
            // The list is still empty at this point, so index 0 simply puts the manifest URL
            // first. For example, manifest URL M gives [M, built-in].
            defaultConfigUrlList.add(0, sdkConfigURLFromManifest);
        }
        defaultConfigUrlList.addAll(Arrays.asList(defaultConfigUrls));
    }

    /**
     * In production this downloads from the cached URL or the fallback list, applies the fields,
     * then passes the raw JSON to the caller, or null when every URL failed or the body is not a
     * JSON object. In sandbox it calls back with null at once and keeps the defaults. For any
     * other environment string the callback never runs.
     */
    public void UpdateSDKConfig(DownloadConfigCallback downloadConfigCallback) {
        Log.i(TAG, "environment : " + environment);
        if (environment.equals(H365SDKConfig.PRODUCTION_ENVIRONMENT)) {
            // An empty string tells downloadLatestSDKConfig to start from the default list.
            String savedConfigUrl = readSavedConfigUrl();

            downloadLatestSDKConfig(savedConfigUrl, new DownloadConfigCallback() {
                @Override
                public void onCallback(final String configJson) {
                    // A null or empty body leaves every field at its earlier value and reaches the
                    // final callback unchanged.
                    if (configJson != null && !configJson.isEmpty()) {
                        // A body that is not a JSON object, such as an error page, applies no
                        // field and is passed on as null, like a failed download.
                        JsonObject jsonObject;
                        try {
                            jsonObject = new JsonParser().parse(configJson).getAsJsonObject();
                        } catch (JsonParseException | IllegalStateException e) {
                            Log.e(TAG, "Config is not a JSON object : " + e.getMessage());
                            downloadConfigCallback.onCallback(null);
                            return;
                        }

                        // A missing key turns ads off, even when an earlier download had turned
                        // them on.
                        adsOn = jsonObject.has("adsOn") ? jsonObject.get("adsOn").getAsBoolean() : false;

                        String configUrl = jsonObject.has("configUrl") ? jsonObject.get("configUrl").getAsString() : "";

                        // Worked values: with no configUrl and a list of [M, B], this gives M. If
                        // M already failed, the list is [B] and this gives B. If the list is
                        // empty, it gives "".
                        latestConfigUrl = !configUrl.isEmpty() ? configUrl : !defaultConfigUrlList.isEmpty() ? defaultConfigUrlList.get(0) : "";

                        // Only a URL that the config itself supplies is cached. The fallback is
                        // never written, so an older cached URL stays in preferences.
                        if (!configUrl.isEmpty()) {
                            setConfigUrlToPreference(latestConfigUrl);
                        }

                        // A missing or empty value takes the production default here and in the
                        // six fields after it, so none of these seven fields is empty after an
                        // applied download.
                        String redeemCodePageUrl = jsonObject.has("redeemCodePageUrl") ? jsonObject.get("redeemCodePageUrl").getAsString() : "";
                        latestRedeemCodePageUrl = redeemCodePageUrl.isEmpty() ? defaultRedeemCodePageUrl : redeemCodePageUrl;

                        String topUpPageUrl = jsonObject.has("topUpPageUrl") ? jsonObject.get("topUpPageUrl").getAsString() : "";
                        latestTopUpPageUrl = topUpPageUrl.isEmpty() ? defaultTopUpPageUrl : topUpPageUrl;

                        String transactionRecordPageUrl = jsonObject.has("transactionRecordPageUrl") ? jsonObject.get("transactionRecordPageUrl").getAsString() : "";
                        latestTransactionRecordPageUrl = transactionRecordPageUrl.isEmpty() ? defaultTransactionRecordPageUrl : transactionRecordPageUrl;

                        String notificationPageUrl = jsonObject.has("notificationPageUrl") ? jsonObject.get("notificationPageUrl").getAsString() : "";
                        latestNotificationPageUrl = notificationPageUrl.isEmpty() ? defaultNotificationPageUrl : notificationPageUrl;

                        String webSiteUrl = jsonObject.has("webSiteUrl") ? jsonObject.get("webSiteUrl").getAsString() : "";
                        latestWebSiteUrl = webSiteUrl.isEmpty() ? defaultWebSiteUrl : webSiteUrl;

                        String adsPageUrl = jsonObject.has("adsPageUrl") ? jsonObject.get("adsPageUrl").getAsString() : "";
                        latestAdsPageUrl = adsPageUrl.isEmpty() ? defaultAdsPageUrl : adsPageUrl;

                        String contactUsEmail = jsonObject.has("contactUsEmail") ? jsonObject.get("contactUsEmail").getAsString() : "";
                        latestContactUsEmail = contactUsEmail.isEmpty() ? defaultContactUsEmail : contactUsEmail;

                        Log.i(TAG, "adsOn : " + adsOn);

                        Log.i(TAG, latestConfigUrl);

                        Log.i(TAG, latestRedeemCodePageUrl);

                        Log.i(TAG, latestTopUpPageUrl);

                        Log.i(TAG, latestTransactionRecordPageUrl);

                        Log.i(TAG, latestNotificationPageUrl);

                        Log.i(TAG, latestWebSiteUrl);

                        Log.i(TAG, latestAdsPageUrl);

                        Log.i(TAG, latestContactUsEmail);

                        Gson gson = new Gson();

                        // toString re-serialises the JSON value so that Gson can read it back as a
                        // map.
                        String languageJson = jsonObject.has("languages") ? jsonObject.get("languages").toString() : "";
                        // The map is cleared before parsing, so a config without languages drops
                        // the mappings from an earlier download. The FAQ and notice maps below are
                        // reset the same way.
                        languageMap = new HashMap<>();

                        if (!languageJson.isEmpty()) {
                            languageMap = gson.fromJson(languageJson, Map.class);
                            for (String key : languageMap.keySet()) {
                                Log.i(TAG, "name : " + key + " : " + languageMap.get(key));
                            }
                        }

                        String faqPageUrlJson = jsonObject.has("faqPageUrls") ? jsonObject.get("faqPageUrls").toString() : "";
                        latestFaqPageUrlMap = new HashMap<>();

                        if (!faqPageUrlJson.isEmpty()) {
                            latestFaqPageUrlMap = gson.fromJson(faqPageUrlJson, Map.class);
                            for (String key : latestFaqPageUrlMap.keySet()) {
                                Log.i(TAG, "name : " + key + " : " + latestFaqPageUrlMap.get(key));
                            }
                        }

                        String billboardJson = jsonObject.has("noticePageUrls") ? jsonObject.get("noticePageUrls").toString() : "";
                        latestNoticePageUrlMap = new HashMap<>();

                        if (!billboardJson.isEmpty()) {
                            latestNoticePageUrlMap = gson.fromJson(billboardJson, Map.class);
                            for (String key : latestNoticePageUrlMap.keySet()) {
                                Log.i(TAG, "name : " + key + " : " + latestNoticePageUrlMap.get(key));
                            }
                        }

                        // Unlike the field initialisers, a missing key here means on.
                        appsflyerOn = jsonObject.has("appsflyerOn") ? jsonObject.get("appsflyerOn").getAsBoolean() : true;
                        singularOn = jsonObject.has("singularOn") ? jsonObject.get("singularOn").getAsBoolean() : true;
                        matomoOn = jsonObject.has("matomoOn") ? jsonObject.get("matomoOn").getAsBoolean() : true;
                        customEventRecordOn = jsonObject.has("customEventRecordOn") ? jsonObject.get("customEventRecordOn").getAsBoolean() : true;

                        // If the key is missing, the block is skipped and the previous array, or
                        // null, is kept.
                        if (jsonObject.has("appsflyerExcludeList")) {
                            JsonArray appsflyerExcludeListJsonArray = jsonObject.getAsJsonArray("appsflyerExcludeList");
                            appsflyerExcludeList = new String[appsflyerExcludeListJsonArray.size()];

                            for (int i = 0; i < appsflyerExcludeListJsonArray.size(); i++) {
                                String item = appsflyerExcludeListJsonArray.get(i).getAsString();
                                appsflyerExcludeList[i] = item;
                            }
                        }

                        if (jsonObject.has("singularExcludeList")) {
                            JsonArray singularExcludeListJsonArray = jsonObject.getAsJsonArray("singularExcludeList");
                            singularExcludeList = new String[singularExcludeListJsonArray.size()];

                            for (int i = 0; i < singularExcludeListJsonArray.size(); i++) {
                                String item = singularExcludeListJsonArray.get(i).getAsString();
                                singularExcludeList[i] = item;
                            }
                        }

                        if (jsonObject.has("matomoExcludeList")) {
                            JsonArray matomoExcludeListJsonArray = jsonObject.getAsJsonArray("matomoExcludeList");
                            matomoExcludeList = new String[matomoExcludeListJsonArray.size()];

                            for (int i = 0; i < matomoExcludeListJsonArray.size(); i++) {
                                String item = matomoExcludeListJsonArray.get(i).getAsString();
                                matomoExcludeList[i] = item;
                            }
                        }

                        if (jsonObject.has("customEventRecordExcludeList")) {
                            JsonArray customEventRecordExcludeListJsonArray = jsonObject.getAsJsonArray("customEventRecordExcludeList");
                            customEventRecordExcludeList = new String[customEventRecordExcludeListJsonArray.size()];

                            for (int i = 0; i < customEventRecordExcludeListJsonArray.size(); i++) {
                                String item = customEventRecordExcludeListJsonArray.get(i).getAsString();
                                customEventRecordExcludeList[i] = item;
                            }
                        }
                    }
                    // Reached both after the fields are applied and when the body was null or
                    // empty. The caller receives the raw JSON string and reads the getters for the
                    // resolved values.
                    downloadConfigCallback.onCallback(configJson);
                }
            });
        } else if (environment.equals(H365SDKConfig.SANDBOX_ENVIRONMENT)) {
            downloadConfigCallback.onCallback(null);
        }

    }

    /**
     * Obtaining the latest configuration profile from the server
     */
    private void downloadLatestSDKConfig(String configUrl, DownloadConfigCallback downloadConfigCallback) {
        // An empty configUrl means "use the default list", and every retry passes exactly that.
        final boolean useDefaultUrls = configUrl.isEmpty();

        // Worked values: a cached URL S gives S. An empty URL with [M, B] gives M. An empty URL
        // with an empty list gives "".
        final String targetConfigUrl = useDefaultUrls && !defaultConfigUrlList.isEmpty() ? defaultConfigUrlList.get(0) : configUrl;

        if (!targetConfigUrl.isEmpty()) {
            Log.i(TAG, (useDefaultUrls ? "Check Default Config Url " : "Check Config Url ") + targetConfigUrl);

            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {
                    // Any non-empty body with no exception counts as alive, including a non-JSON
                    // page, which UpdateSDKConfig then rejects without trying another URL.
                    if (result != null && !result.data.isEmpty() && result.exception.isEmpty()) {
                        Log.i(TAG, "Config Url " + targetConfigUrl + " 's Status : Alive");
                        downloadConfigCallback.onCallback(result.data);
                    } else {
                        Log.e(TAG, "Config Url " + targetConfigUrl + " 's Status : Dead");
                        if (result != null && !result.exception.isEmpty()) {
                            Log.e(TAG, result.exception);
                        }
                        // Only default URLs are removed on failure. A failed cached URL stays in
                        // preferences and falls back to the default list for this run only, so it
                        // is tried first again on the next update.
                        if (useDefaultUrls) {
                            Log.i(TAG, "defaultConfigUrlList " + defaultConfigUrlList.size());

                            // remove(Object) drops only the first equal entry. If the manifest URL
                            // equals the built-in one, that same URL is tried a second time.
                            if (defaultConfigUrlList != null && defaultConfigUrlList.contains(targetConfigUrl)) {
                                defaultConfigUrlList.remove(targetConfigUrl);
                            }

                            // Each pass removes one entry, so the recursion ends. With [M, B] both
                            // dead, it tries M, then B, and then calls back with null.
                            if (!defaultConfigUrlList.isEmpty()) {
                                //testing next
                                downloadLatestSDKConfig("", downloadConfigCallback);
                            } else {
                                Log.e(TAG, "All Default Config Urls Dead");
                                downloadConfigCallback.onCallback(null);
                            }
                        } else {
                            //test default urls
                            downloadLatestSDKConfig("", downloadConfigCallback);
                        }
                    }
                }
            };

            // Sends a GET request to the chosen URL. The retry, the removal of dead entries, and
            // the final callback all run from httpCallback.
            ApiUtility.send(targetConfigUrl, "", null, null, null, ApiMethod.GET, httpCallback);
        } else {
            // Reached only when both the given URL and the list are empty, for example when a
            // cached URL fails after every default has already been removed. No callback is made
            // on this path.
            Log.e(TAG, "Config Url is empty");
        }
    }

    /* get settings from saved */

    private String readSavedConfigUrl() {
        // A null context skips preferences entirely and reports that no URL is cached.
        if (context != null) {
            String url = getConfigUrlFromPreference();
            if (!url.isEmpty()) {
                return url;
            } else {
                Log.i(TAG, "Cached config url is empty");
            }
        }
        return "";
    }

    private void setConfigUrlToPreference(String url) {
        SharedPreferences pres = context.getSharedPreferences(SDK_SETTINGS, Context.MODE_PRIVATE);
        // commit writes synchronously, so the next readSavedConfigUrl already sees the new value.
        pres.edit().putString(SAVED_CONFIG_URL, url).commit();
        Log.i(TAG, url + " Cached");
    }

    private String getConfigUrlFromPreference() {
        SharedPreferences pref = context.getSharedPreferences(SDK_SETTINGS, Context.MODE_PRIVATE);
        // Returns "" when the key has never been stored, which readSavedConfigUrl treats as "no
        // cache".
        return pref.getString(SAVED_CONFIG_URL, "");
    }

    private void removeConfigUrlFromPreference() {
        SharedPreferences pres = context.getSharedPreferences(SDK_SETTINGS, Context.MODE_PRIVATE);
        // Once the entry is removed, the next production update starts from the default list.
        pres.edit().remove(SAVED_CONFIG_URL).commit();
        Log.i(TAG, "ConfigUrl is removed from cache");
    }




    /*  outside can call the following API  */

    /**
     * Getting ADS status
     *
     * @return true or false
     */
    boolean isAdsOn() {
        return adsOn;
    }

    /**
     * Get redeem code exchange page link
     *
     * @return redeem code exchange page Url
     */
    String redeemCodePageUrl() {//儲值序號兌換頁網址
        // In production this returns the downloaded value, or the default while none has been
        // applied yet. For any other environment string it returns the fixed sandbox URL, whatever
        // was downloaded.
        return environment.equals(PRODUCTION_ENVIRONMENT) ? !latestRedeemCodePageUrl.isEmpty() ? latestRedeemCodePageUrl : defaultRedeemCodePageUrl : sandboxRedeemCodePageUrl;
    }

    /**
     * Get game recharge page link
     *
     * @return game recharge page Url
     */
    String topUpPageUrl() {//遊戲儲值頁網址
        return environment.equals(PRODUCTION_ENVIRONMENT) ? !latestRedeemCodePageUrl.isEmpty() ? latestTopUpPageUrl : defaultTopUpPageUrl : sandboxTopUpPageUrl;
    }

    /**
     * Get transaction record page link
     *
     * @return transaction record page Url
     */
    String transactionRecordPageUrl() {//交易紀錄頁網址
        // Follows the same production, default and sandbox choice as redeemCodePageUrl.
        return environment.equals(PRODUCTION_ENVIRONMENT) ? !latestTransactionRecordPageUrl.isEmpty() ? latestTransactionRecordPageUrl : defaultTransactionRecordPageUrl : sandboxTransactionRecordPageUrl;
    }

    /**
     * Get notification page link
     *
     * @return notification page Url
     */
    String notificationPageUrl() {//通知頁網址
        return environment.equals(PRODUCTION_ENVIRONMENT) ? !latestNotificationPageUrl.isEmpty() ? latestNotificationPageUrl : defaultNotificationPageUrl : sandboxNotificationPageUrl;
    }

    /**
     * Get service web link
     *
     * @return service web Url
     */
    String webSiteUrl() {//服務網頁網址
        // No download happens in sandbox, so the sandbox branch never depends on latestWebSiteUrl.
        return environment.equals(PRODUCTION_ENVIRONMENT) ? !latestWebSiteUrl.isEmpty() ? latestWebSiteUrl : defaultWebSiteUrl : sandboxWebSiteUrl;
    }

    /**
     * Get the FAQ webpage link for the specified country code
     *
     * @param countryCode country code
     * @return FAQ webpage Url
     */
    String faqPageUrl(String countryCode) {//FAQ 頁面網址

        // Lookup is an exact key match. A missing country, or a config without faqPageUrls,
        // returns the single default page in every environment.
        if (!latestFaqPageUrlMap.isEmpty() && latestFaqPageUrlMap.size() > 0) {
            if (latestFaqPageUrlMap.containsKey(countryCode)) {
                return latestFaqPageUrlMap.get(countryCode);
            }
        }
        return defaultFaqPageUrl;
    }

    /**
     * Get the bulletin board URL for the specified country code
     *
     * @param countryCode country code
     * @return Billboard webpage Url
     */
    String noticePageUrl(String countryCode) {//Billboard 頁面網址
        // Follows the same exact-key rule as faqPageUrl. Before any download the map is empty, so
        // the default billboard page is returned.
        if (!latestNoticePageUrlMap.isEmpty() && latestNoticePageUrlMap.size() > 0) {
            if (latestNoticePageUrlMap.containsKey(countryCode)) {
                return latestNoticePageUrlMap.get(countryCode);
            }
        }
        return defaultNoticePageUrl;
    }

    /**
     * Get the advertising page URL
     *
     * @return Advertising webpage Url
     */
    String adsPageUrl() {//廣告頁網址
        // Not split by environment. latestAdsPageUrl is set only by a production download, so in
        // sandbox this is always the default.
        return !latestAdsPageUrl.isEmpty() ? latestAdsPageUrl : defaultAdsPageUrl;
    }

    /**
     * Get the contact information of your e-mail
     *
     * @return Contact information of your e-mail
     */
    String contactUsEmail() {
        // Like adsPageUrl, this is set only by a production download, so in sandbox it returns the
        // default email.
        return !latestContactUsEmail.isEmpty() ? latestContactUsEmail : defaultContactUsEmail;
    }

    /**
     * Get the language code supported in the H365 SDK
     *
     * @param lan     language code                           example:  zh
     * @param country country code                         example:  CN
     * @return zh-CN、zh-TW、en-US、ko-KR、vi-VN
     */
    String getSupportLanguageCode(String lan, String country) {

        // Worked values: ("zh","HK") forms "zh-HK". If the language map has that key, its value is
        // returned; otherwise the rules below give "zh-TW". ("zh","SG") gives "zh-CN", and
        // ("fr","FR") falls through and gives "vi-VN".
        String langCountry = String.format("%s-%s", lan, country);

        if (languageMap != null && languageMap.size() > 0 && languageMap.containsKey(langCountry)) {
            return languageMap.get(langCountry);
        } else {
            // The built-in rules use only lan, plus country for "zh". They run when the map lacks
            // the key, including before any download.
            if (lan.equals("zh")) {
                if (country.equals("TW")) {
                    return "zh-TW";
                } else if (country.equals("HK")) {
                    return "zh-TW";
                } else {
                    return "zh-CN";
                }
            } else if (lan.equals("en")) {
                return "en-US";
            } else if (lan.equals("ko")) {
                return "ko-KR";
            } else if (lan.equals("vi")) {
                return "vi-VN";
            }
        }

        Log.i(TAG, "Language code not found");

        return "vi-VN";
    }

    /**
     * Get the language code supported in the H365 SDK
     *
     * @param languageCode     language code             example:  zh-TW
     * @return zh-CN、zh-TW、en-US、ko-KR、vi-VN
     */
    String getSupportLanguageCode(String languageCode) {
        // Unlike the two-argument form, this has no built-in rules. Before any download, even
        // "zh-TW" returns "vi-VN", and so does any code missing from a filled map.
        if (languageMap != null && languageMap.size() > 0) {
            if (languageMap.containsKey(languageCode)) {
                return languageMap.get(languageCode);
            }
        } else {
            Log.i(TAG, "Language map is empty");
            return "vi-VN";
        }
        Log.i(TAG, "Language code not found");
        return "vi-VN";
    }


    /**
     * Worked values: with appsflyerOn true and an exclude list of ["vi-VN"], locale "vi-VN" gives
     * false and "en-US" gives true. Matching is exact string equality, so the locale must have the
     * same form as the config's entries.
     */
    boolean isAppsflyerOn(String locale) {
        if (appsflyerExcludeList != null) {
            return appsflyerOn && !Arrays.asList(appsflyerExcludeList).contains(locale);
        } else {
            return appsflyerOn;
        }
    }

    /**
     * Follows the same rule as isAppsflyerOn: the flag must be on and the locale must not be
     * listed. When the list is null, only the flag counts.
     */
    boolean isSingularOn(String locale) {
        if (singularExcludeList != null) {
            return singularOn && !Arrays.asList(singularExcludeList).contains(locale);
        } else {
            return singularOn;
        }
    }

    boolean isMatomoOn(String locale) {
        if (matomoExcludeList != null) {
            return matomoOn && !Arrays.asList(matomoExcludeList).contains(locale);
        } else {
            return matomoOn;
        }
    }

    /**
     * Before any download the list is null and customEventRecordOn starts true, so this returns
     * true for every locale.
     */
    boolean isCustomEventRecordOn(String locale) {
        if (customEventRecordExcludeList != null) {
            return customEventRecordOn && !Arrays.asList(customEventRecordExcludeList).contains(locale);
        } else {
            return customEventRecordOn;
        }
    }






    /* private function for substance */

    private String getSDKConfigURLFromManifest() {
        try {
            // Reads the application meta-data key SDK_CONFIG_URL. An unknown package is logged,
            // and no meta-data or a missing or empty value gives "", which leaves only the
            // built-in URLs in the list.
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String sdkConfigUrl = metaData != null ? metaData.getString("SDK_CONFIG_URL") : null;
            if (sdkConfigUrl != null && !sdkConfigUrl.isEmpty()) {
                Log.i(TAG, "manifest's sdk config url : " + sdkConfigUrl);
                return sdkConfigUrl;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This exception is thrown when the app's own package name is not found, and the
            // method then returns "".
            Log.i(TAG, "manifest's sdk config url is null");
        }
        return "";
    }


}

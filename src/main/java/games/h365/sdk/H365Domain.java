/*
 * Picks a working login URL and API domain for the production environment and hands them once to
 * an H365DomainCallback. CheckSavedDomainAvailable starts the work. prepareDomain probes the pair
 * cached in SharedPreferences if it is complete and the saved config is younger than
 * needUpdateDays; otherwise updateSavedDomainConfig downloads a fresh config and searches its
 * lists. A login URL counts as alive on HTTP status 1 to 399, and an API domain counts as alive
 * when its readiness endpoint returns the body "OK". A dead entry is removed from loginUrlList or
 * apiDomainMap and the next one is tried; an empty list triggers a config download. The probe
 * callbacks share currentDomain, the one-shot domainAvailableCallback and the isDomainReady guard.
 */
package games.h365.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.h365.sdk.api.ApiMethod;
import games.h365.sdk.api.ApiUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each instance runs one domain check. Its candidate lists are replaced whenever a config is
 * applied and shrink as probes fail.
 */
public class H365Domain {
    private final static String TAG = "H365Domain";

    /**
     * Name of the SharedPreferences file, which also prefixes the saved login URL, API domain,
     * domain and config keys below.
     */
    private static String DOMAIN_SETTINGS = "H365DomainSettings";
    private static String SAVED_API_DOMAIN = DOMAIN_SETTINGS + "_saved_api_domain";
    private static String SAVED_DOMAIN = DOMAIN_SETTINGS + "_saved_domain";
    private static String SAVED_LOGIN_URL = DOMAIN_SETTINGS + "_saved_login_url";
    private static String SAVED_DOMAIN_CONFIG = DOMAIN_SETTINGS + "_saved_domain_config";
    /**
     * Stored as a decimal string of epoch milliseconds and parsed back by needUpdateDomainConfig.
     * Unlike the other keys, it has no DOMAIN_SETTINGS prefix.
     */
    private static final String UPDATED_DOMAIN_TIME_MILLIS = "UpdatedDomainTimeMillis";

    /**
     * These start empty and are filled only by initAllDomainList, so a fallback search needs a
     * config applied first.
     */
    private List<String> configUrlList = new LinkedList<>();
    private List<String> loginUrlList = new LinkedList<>();
    /**
     * Keys are API domains in config order, and each value is the domain derived from its key by
     * apiDomainToF2eDomain.
     */
    private Map<String, String> apiDomainMap = new LinkedHashMap<>();

    /**
     * A saved config this many whole days old or older forces a fresh download instead of probing
     * the cached pair.
     */
    private int needUpdateDays = 3;
    /**
     * Path appended to an API domain for its liveness probe. The probe passes only if the response
     * body is exactly "OK".
     */
    private String checkAliveEndpoint = "readiness";

    /**
     * Set once a full login/API pair has been chosen. After that, CheckSavedDomainAvailable
     * answers false without probing again.
     */
    private boolean domainInitialChecked = false;

    private String environment;
    private Activity activity;
    private Context context;
    /**
     * Updated part by part as each probe succeeds. postResult receives the chosen values directly
     * rather than reading them from here.
     */
    private Domain currentDomain = null;
    private H365DomainCallback domainCallback;
    /**
     * One-shot: every path that answers it sets it back to null, so a caller hears true or false
     * at most once per request.
     */
    private CheckSavedDomainAvailableCallback domainAvailableCallback;

    /**
     * Guards postResult so the environment is delivered at most once, even when several probe
     * paths finish.
     */
    private boolean isDomainReady = false;

    /**
     * Used when no config has been saved yet. readSavedDomainConfig puts a manifest URL, if one
     * exists, ahead of these.
     */
    private String[] defaultConfigUrls = new String[]{
            "https://sdk-api.one.example/prod-domain-conf.json",
            "https://sdk-api.two.example/prod-domain-conf.json",
            "https://sdk-api.three.example/prod-domain-conf.json",
            "https://sdk-api.four.example/prod-domain-conf.json",
            "https://sdk-api.five.example/prod-domain-conf.json",
            "https://sdk-api.six.example/prod-domain-conf.json"
    };
    /**
     * Default API domains, used in this order when no config has been saved.
     */
    private String[] defaultApiDomains = new String[]{
            "https://api.one.example",
            "https://api.two.example",
            "https://api.three.example",
            "https://api.four.example",
            "https://api.five.example",
            "https://api.six.example"
    };
    /**
     * Default login pages, tried in this order when no config has been saved.
     */
    private String[] defaultLoginUrls = new String[]{
            "https://login.one.example/login.html",
            "https://login.two.example/login.html",
            "https://login.three.example/login.html",
            "https://login.four.example/login.html",
            "https://login.five.example/login.html",
            "https://login.six.example/login.html"
    };

    /**
     * Parsed form of a config JSON object with the string arrays configUrls, loginUrls and
     * apiDomains.
     */
    static class DomainConfig {
        private Map<String, String> apiDomainMap = new LinkedHashMap<>();
        private String[] configUrlArray;
        private String[] loginUrlArray;
    }

    /**
     * Cached login URL, API domain and derived domain. An empty string marks a part as unknown.
     */
    static class Domain {
        private String loginUrl = "";
        private String apiDomain = "";
        private String domain = "";

        Domain() {
        }

        Domain(String loginUrl, String apiDomain, String domain) {
            this.loginUrl = loginUrl;
            this.apiDomain = apiDomain;
            this.domain = domain;
        }

        void setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        void setApiDomain(String apiDomain, String domain) {
            this.apiDomain = apiDomain;
            this.domain = domain;
        }

        /**
         * With no saved prefs, all three parts are empty, so this returns false and prepareDomain
         * goes to the config download.
         */
        Boolean isValid() {
            if (loginUrl.isEmpty() ||
                    apiDomain.isEmpty() ||
                    domain.isEmpty()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Makes no network or preference calls. currentDomain starts with all parts empty until probes
     * fill it.
     */
    H365Domain(String environment, Activity activity, Context context, H365DomainCallback callback) {
        this.environment = environment;
        this.activity = activity;
        this.context = context;
        this.domainCallback = callback;

        currentDomain = new Domain();
    }

    /**
     * Loads the saved or default config into the candidate lists before the cached pair is probed,
     * so fallback searches have entries to try.
     */
    private void initSavedDomainList(){
        DomainConfig config = readSavedDomainConfig();
        if(config == null){
            return;
        }

        initAllDomainList(config);
    }
    /**
     * Runs when the cached pair is incomplete or stale. It downloads a config, starting from the
     * saved or default config URLs, applies it, then takes the first live login URL and the first
     * live API domain. Both choices are cached and the result is posted.
     */
    private void updateSavedDomainConfig(){
        DomainConfig config = readSavedDomainConfig();
        if(config == null){
            return;
        }

        downloadLatestDomainConfig(Arrays.asList(config.configUrlArray), new DownloadConfigCallback() {
            @Override
            public void onCallback(String config) {
                // Applying the config first replaces loginUrlList and apiDomainMap. The field
                // reads in the next call therefore see the downloaded lists.
                downloadConfigCallback.onCallback(config);

                checkLoginUrlFromList(loginUrlList, new CheckDomainCallback() {
                    @Override
                    public void onCallback(String loginUrl) {
                        currentDomain.setLoginUrl(loginUrl);
                        // The URL is cached so the next start can probe it directly.
                        setLoginUrlToPreference(loginUrl);

                        checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                            @Override
                            public void onCallback(String apiDomain) {
                                currentDomain.setApiDomain(apiDomain, apiDomainToF2eDomain(apiDomain));
                                // Both the API domain and its derived domain are stored, because
                                // getDomainFromPreference needs all three parts to be non-empty.
                                setApiDomainToPreference(apiDomain, apiDomainToF2eDomain(apiDomain));

                                // Marks the check as done, so later CheckSavedDomainAvailable
                                // calls return false at once.
                                domainInitialChecked = true;

                                postResult(loginUrl, apiDomain, apiDomainToF2eDomain(apiDomain));

                                if(domainAvailableCallback != null){
                                    domainAvailableCallback.onCallback(true);
                                    domainAvailableCallback = null;
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The arrays are copied into new LinkedLists because Arrays.asList gives a fixed-size list,
     * and the failure callbacks remove entries. The map is taken over as it is.
     */
    private void initAllDomainList(DomainConfig config){
        this.configUrlList = new LinkedList<>(Arrays.asList(config.configUrlArray));
        this.loginUrlList = new LinkedList<>(Arrays.asList(config.loginUrlArray));
        this.apiDomainMap = config.apiDomainMap;
    }

    /**
     * Parses a downloaded config body, saves it and makes its lists current. An empty body is
     * ignored.
     */
    final DownloadConfigCallback downloadConfigCallback = new DownloadConfigCallback() {
        @Override
        public void onCallback(String config) {
            Log.i(TAG, "Latest Domain Config :\n" + config);
            if(config.isEmpty())
                return;

            // A body that is not a config object with the three arrays of strings is neither
            // applied nor saved, and the lists stay as they are.
            try {
                JsonObject conf = new JsonParser().parse(config).getAsJsonObject();

                if(conf == null)
                    return;

                // If a key is missing, the array is null and size() throws. The catch below then
                // logs the body as invalid.
                JsonArray configUrlsJsonArray = conf.getAsJsonArray("configUrls");
                String[] configUrlsStringArray = new String[configUrlsJsonArray.size()];
                for(int i=0; i<configUrlsJsonArray.size(); i++){
                    String configUrl = configUrlsJsonArray.get(i).getAsString();
                    configUrlsStringArray[i] = configUrl;
                }

                JsonArray loginUrlsJsonArray = conf.getAsJsonArray("loginUrls");
                String[] loginUrlsStringArray = new String[loginUrlsJsonArray.size()];
                for(int i=0; i<loginUrlsJsonArray.size(); i++){
                    String loginUrl = loginUrlsJsonArray.get(i).getAsString();
                    loginUrlsStringArray[i] = loginUrl;
                }

                JsonArray apiDomainsJsonArray = conf.getAsJsonArray("apiDomains");
                Map<String, String> domainMap = new LinkedHashMap<>();
                for(int i=0; i<apiDomainsJsonArray.size(); i++){
                    String apiDomain = apiDomainsJsonArray.get(i).getAsString();
                    String domain = apiDomainToF2eDomain(apiDomain);
                    domainMap.put(apiDomain, domain);
                }

                DomainConfig domainConfig = new DomainConfig();
                domainConfig.configUrlArray = configUrlsStringArray;
                domainConfig.loginUrlArray = loginUrlsStringArray;
                domainConfig.apiDomainMap = domainMap;

                // The raw JSON is saved once all arrays are read, and the update time is reset,
                // which restarts the needUpdateDays countdown.
                saveToDomainConfig(config);

                // The lists are replaced only after the save succeeds, so applied and saved
                // configs match.
                initAllDomainList(domainConfig);
            } catch (RuntimeException e) {
                Log.e(TAG, "Domain config is invalid : " + e);
            }
        }
    };

    /**
     * Entry point. The callback gets true once a pair has been chosen and posted, or false when
     * the check is skipped or no config can be fetched. environment must not be null.
     */
    public void CheckSavedDomainAvailable(CheckSavedDomainAvailableCallback callback){
        domainAvailableCallback = callback;
        // Outside production, or after a finished check, nothing is probed.
        if(!environment.equals("production") || domainInitialChecked){
            if(domainAvailableCallback!= null){
                domainAvailableCallback.onCallback(false);
                domainAvailableCallback = null;
            }
            return;
        }

        // Missing keys come back as empty strings, which makes the Domain invalid.
        Domain domain = getDomainFromPreference();
        prepareDomain(domain);
    }

    /**
     * When the cached pair is usable, the cached login URL is probed and then the cached API
     * domain. Each dead one is replaced by a search of its list, which leaves four possible paths,
     * and each path posts the result and answers true.
     */
    private void prepareDomain(Domain cachedDomain) {
        if (cachedDomain.isValid() && !needUpdateDomainConfig()) {
            // Fills the lists so that the fallback searches below have candidates, even though the
            // cached pair is tried first.
            initSavedDomainList();

            // Shared by all four paths below: the two ok callbacks record the live value in
            // currentDomain. The two fail callbacks drop the dead value from the field lists, so a
            // later search does not probe it again.
            CheckDomainCallback checkApiDomainOkCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String apiDomain) {
                    currentDomain.setApiDomain(apiDomain, apiDomainToF2eDomain(apiDomain));
                }
            };
            CheckDomainCallback checkApiDomainFailCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String apiDomain) {
                    if(apiDomainMap != null && apiDomainMap.containsKey(apiDomain)){
                        apiDomainMap.remove(apiDomain);
                    }
                }
            };
            CheckDomainCallback checkLoginUrlOkCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String loginUrl) {
                    currentDomain.setLoginUrl(loginUrl);
                }
            };
            CheckDomainCallback checkLoginUrlFailCallback = new CheckDomainCallback() {
                @Override
                public void onCallback(String loginUrl) {
                    if(loginUrlList != null && loginUrlList.contains(loginUrl)) {
                        loginUrlList.remove(loginUrl);
                    }
                }
            };

            // The login URL is resolved before the API domain, so every path below already holds a
            // live loginUrl when it posts.
            checkLoginUrlAlive(cachedDomain.loginUrl, new CheckDomainCallback() {
                @Override
                public void onCallback(String loginUrl) {
                    checkLoginUrlOkCallback.onCallback(loginUrl);

                    // The cached login URL is alive and stays cached, so no preference write is
                    // needed here.
                    checkApiDomainAlive(cachedDomain.apiDomain, new CheckDomainCallback() {
                        @Override
                        public void onCallback(String apiDomain) {
                            checkApiDomainOkCallback.onCallback(apiDomain);

                            domainInitialChecked = true;
                            postResult(loginUrl, apiDomain, apiDomainToF2eDomain(apiDomain));

                            if(domainAvailableCallback!= null){
                                domainAvailableCallback.onCallback(true);
                                domainAvailableCallback = null;
                            }
                        }
                    }, new CheckDomainCallback() {
                        @Override
                        public void onCallback(String apiDomain) {
                            checkApiDomainFailCallback.onCallback(apiDomain);

                            // The cached API domain is dead: the first live entry of the remaining
                            // map replaces it and is written to the cache.
                            checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                                @Override
                                public void onCallback(String apiDomain) {
                                    checkApiDomainOkCallback.onCallback(apiDomain);
                                    setApiDomainToPreference(apiDomain, apiDomainToF2eDomain(apiDomain));

                                    domainInitialChecked = true;
                                    postResult(loginUrl, apiDomain, apiDomainToF2eDomain(apiDomain));

                                    if(domainAvailableCallback!= null){
                                        domainAvailableCallback.onCallback(true);
                                        domainAvailableCallback = null;
                                    }
                                }
                            });
                        }
                    });
                }
            }, new CheckDomainCallback() {
                @Override
                public void onCallback(String loginUrl) {
                    checkLoginUrlFailCallback.onCallback(loginUrl);

                    // The cached login URL is dead: the list search picks a replacement and caches
                    // it, then the cached API domain is probed as before.
                    checkLoginUrlFromList(loginUrlList, new CheckDomainCallback() {
                        @Override
                        public void onCallback(String loginUrl) {
                            checkLoginUrlOkCallback.onCallback(loginUrl);
                            setLoginUrlToPreference(loginUrl);

                            checkApiDomainAlive(cachedDomain.apiDomain, new CheckDomainCallback() {
                                @Override
                                public void onCallback(String apiDomain) {
                                    checkApiDomainOkCallback.onCallback(apiDomain);
                                    domainInitialChecked = true;
                                    postResult(loginUrl, apiDomain, apiDomainToF2eDomain(apiDomain));

                                    if(domainAvailableCallback!= null){
                                        domainAvailableCallback.onCallback(true);
                                        domainAvailableCallback = null;
                                    }
                                }
                            }, new CheckDomainCallback() {
                                @Override
                                public void onCallback(String apiDomain) {
                                    checkApiDomainFailCallback.onCallback(apiDomain);

                                    checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                                        @Override
                                        public void onCallback(String apiDomain) {
                                            checkApiDomainOkCallback.onCallback(apiDomain);
                                            setApiDomainToPreference(apiDomain, apiDomainToF2eDomain(apiDomain));

                                            domainInitialChecked = true;
                                            postResult(loginUrl, apiDomain, apiDomainToF2eDomain(apiDomain));

                                            if(domainAvailableCallback!= null){
                                                domainAvailableCallback.onCallback(true);
                                                domainAvailableCallback = null;
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
        else {
            Log.e(TAG, "Cached Domain's Status : Invalid");

            // An incomplete cache, or a config needUpdateDays old or more, goes straight to the
            // full download path.
            updateSavedDomainConfig();
        }
    }

    private void downloadLatestDomainConfig(final List<String> configUrlList, final DownloadConfigCallback downloadConfigCallback) {
        // Urls are tried in order. A dead one is dropped, together with any duplicates of it, and
        // the rest are tried recursively. When none is left, or none answers, a waiting
        // CheckSavedDomainAvailable caller is told false.
        if (configUrlList.isEmpty()) {
            Log.e(TAG, "Config url list is empty");
            if(domainAvailableCallback != null){
                domainAvailableCallback.onCallback(false);
                domainAvailableCallback = null;
            }
            return;
        }
        String url = configUrlList.get(0);
        Log.i(TAG, "Check Config Url " + url);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    // A config URL is alive when it returns a non-empty body with no exception
                    // text. The status code is not checked here.
                    if (!result.data.isEmpty() && result.exception.isEmpty()) {
                        Log.i(TAG, "Config Url " + url + " 's Status : Alive");
                        downloadConfigCallback.onCallback(result.data);
                    } else {
                        Log.e(TAG, "Config Url " + url + " 's Status : Dead");
                        // Example: with [A, B, A, C] and A dead, the list becomes [B, C], so a
                        // duplicate is not retried.
                        List<String> newList = new LinkedList<>();
                        for (String targetUrl : configUrlList) {
                            if (!targetUrl.equals(url)) {
                                newList.add(targetUrl);
                            }
                        }
                        if (!newList.isEmpty()) {
                            downloadLatestDomainConfig(newList, downloadConfigCallback);
                        } else {
                            Log.e(TAG, "All Config Urls Are Dead");
                            if(domainAvailableCallback != null){
                                domainAvailableCallback.onCallback(false);
                                domainAvailableCallback = null;
                            }
                        }
                    }
                } else {
                    // A null result ends the search at once, even if some URLs were never tried.
                    Log.e(TAG, "All Config Urls Are Dead And No Result");
                    if(domainAvailableCallback != null){
                        domainAvailableCallback.onCallback(false);
                        domainAvailableCallback = null;
                    }
                }
            }
        };
        // GET to the URL itself, with an empty path.
        ApiUtility.send(url, "", null, null, null, ApiMethod.GET, callback);
    }

    /**
     * Passes the URL to okCallback or failCallback, so the callers can remove or record it.
     */
    private void checkLoginUrlAlive(final String url, final CheckDomainCallback okCallback, final CheckDomainCallback failCallback) {
        Log.i(TAG, "Check Login Url : " + url);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    // Redirects count as alive: a 302 passes, while a 404, a 500 or a status of 0
                    // counts as dead.
                    if (result.statusCode > 0 && result.statusCode < 400) {
                        Log.i(TAG, "Login Url " + url + " 's Status : Alive");
                        okCallback.onCallback(url);
                    } else {
                        Log.e(TAG, "Login Url " + url + " 's Status : Dead");
                        failCallback.onCallback(url);
                    }
                } else {
                    failCallback.onCallback(url);
                }
            }
        };
        ApiUtility.send(url, "", null, null, null, ApiMethod.GET, callback);
    }

    /**
     * Recursively probes the head of the list and then a filtered copy of the rest, so the list
     * passed in is never modified. loginUrlReadyCallback receives the first live URL.
     */
    private void checkLoginUrlFromList(final List<String> loginUrlList, final CheckDomainCallback loginUrlReadyCallback){
        if(loginUrlList.isEmpty()){
            Log.e(TAG, "Login url list is empty");
            // download new domain config
            downloadLatestDomainConfig(configUrlList, new DownloadConfigCallback() {
                @Override
                public void onCallback(String config) {
                    downloadConfigCallback.onCallback(config);
                    // Re-reads the field, because downloadConfigCallback replaced it, while the
                    // parameter still holds the empty list.
                    checkLoginUrlFromList(H365Domain.this.loginUrlList, loginUrlReadyCallback);
                }
            });
            return;
        }
        checkLoginUrlAlive(loginUrlList.get(0), loginUrlReadyCallback, new CheckDomainCallback() {
            @Override
            public void onCallback(String loginUrl) {
                List<String> dstList = new LinkedList<String>();
                for(String url : loginUrlList){
                    if(!url.equals(loginUrl)){
                        dstList.add(url);
                    }
                }
                // Every copy of the dead URL is dropped: with [A, B, A] and A dead, the next round
                // gets [B].
                checkLoginUrlFromList(dstList, loginUrlReadyCallback);
            }
        });
    }
    /**
     * Only the body matters: "OK" is alive, and any other body, including a null result, counts as
     * dead. The HTTP status is not checked.
     */
    private void checkApiDomainAlive(final String apiDomain, final CheckDomainCallback callback, final CheckDomainCallback callbackFail) {
        Log.i(TAG, "Check API Domain : " + apiDomain);
        HttpCallback checkCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    if (result.data.equals("OK")) {
                        Log.i(TAG, "API Domain " + apiDomain + " 's Status : Alive");
                        callback.onCallback(apiDomain);
                    } else {
                        Log.e(TAG, "API Domain " + apiDomain + " 's Status : Dead");
                        callbackFail.onCallback(apiDomain);
                    }
                } else {
                    callbackFail.onCallback(apiDomain);
                }
            }
        };
        ApiUtility.send(apiDomain, checkAliveEndpoint, null, null, null, ApiMethod.GET, checkCallback);
    }
    /**
     * Probes keys in insertion order and removes each dead one from the map passed in, then
     * recurses. An empty map triggers a config download and a retry on the refreshed field.
     */
    private void checkApiDomainFromList(final Map<String, String> apiDomainMap, final CheckDomainCallback apiDomainReadyCallback){
        if(apiDomainMap.isEmpty()){
            Log.e(TAG, "API Domain list is empty");
            // download new domain config
            downloadLatestDomainConfig(configUrlList, new DownloadConfigCallback() {
                @Override
                public void onCallback(String config) {
                    downloadConfigCallback.onCallback(config);
                    // Re-reads the field, which downloadConfigCallback replaced with the new
                    // config's map.
                    checkApiDomainFromList(H365Domain.this.apiDomainMap, apiDomainReadyCallback);
                }
            });
            return;
        }

        // With a LinkedHashMap, index 0 of the key array is the earliest-inserted remaining
        // domain.
        String apiDomain = apiDomainMap.keySet().toArray()[0].toString();
        checkApiDomainAlive(apiDomain, apiDomainReadyCallback, new CheckDomainCallback() {
            @Override
            public void onCallback(String apiDomain) {
                // This is the map passed in, not a copy. Removing the dead domain here also removes
                // it from the apiDomainMap field when the field was passed.
                if(apiDomainMap.containsKey(apiDomain)){
                    apiDomainMap.remove(apiDomain);
                }
                checkApiDomainFromList(apiDomainMap, apiDomainReadyCallback);
            }
        });
    }

    private String apiDomainToF2eDomain(String apiDomain) {
        return apiDomain.replace("api", "www");
    }

    private String apiDomainToH365ApiDomain(String apiDomain){
        return apiDomain + "/api/v1/";
    }

    /**
     * Synchronized so that two finishing paths cannot both get past the isDomainReady check. The
     * first caller wins, and later calls return without notifying.
     */
    private synchronized void postResult(String loginUrl, String apiDomain, String domain) {
        if (isDomainReady) {
            return;
        }

        // The environment is built as PRODUCTION in every case, since CheckSavedDomainAvailable
        // only probes in production.
        H365Environment sdkEnv = new H365Environment(
                H365Environment.Environment.PRODUCTION,
                domain,
                apiDomainToH365ApiDomain(apiDomain),
                loginUrl
        );
        domainCallback.onDomainReady(sdkEnv);
        isDomainReady = true;
    }

    /**
     * Builds a DomainConfig from the saved JSON, or from the defaults plus any manifest URL when
     * nothing is saved. Every path returns a non-null object.
     */
    private DomainConfig readSavedDomainConfig(){
        DomainConfig config = new DomainConfig();
        if(context==null)
            return config;

        String domainConfigJsonString = context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE).getString(SAVED_DOMAIN_CONFIG, "");
        if(domainConfigJsonString.isEmpty()){
            List<String> configUrlList = new LinkedList<>();
            String manifestConfigUrl = getDomainConfigURLFromManifest();
            if(!manifestConfigUrl.isEmpty()){
                // The manifest URL goes first, so it is downloaded before the defaults: one
                // manifest URL plus six defaults gives seven entries.
                configUrlList.add(0, manifestConfigUrl);
            }
            configUrlList.addAll(Arrays.asList(defaultConfigUrls));
            config.configUrlArray = configUrlList.toArray(new String[0]);
            // The default array is used directly. initAllDomainList copies it, so later removals
            // leave the default array unchanged.
            config.loginUrlArray = defaultLoginUrls;
            for(int i=0; i<defaultApiDomains.length; i++){
                String apiDomain = defaultApiDomains[i];
                String domain = apiDomainToF2eDomain(apiDomain);
                config.apiDomainMap.put(apiDomain, domain);
            }
        }
        else{
            // Only bodies whose three arrays were all read by downloadConfigCallback are saved, so
            // the saved string has the expected shape.
            JsonObject conf = new JsonParser().parse(domainConfigJsonString).getAsJsonObject();

            JsonArray configUrlsJsonArray = conf.getAsJsonArray("configUrls");
            config.configUrlArray = new String[configUrlsJsonArray.size()];
            for(int i=0; i<configUrlsJsonArray.size(); i++){
                String configUrl = configUrlsJsonArray.get(i).getAsString();
                config.configUrlArray[i] = configUrl;
            }

            JsonArray loginUrlsJsonArray = conf.getAsJsonArray("loginUrls");
            config.loginUrlArray = new String[loginUrlsJsonArray.size()];
            for(int i=0; i<loginUrlsJsonArray.size(); i++){
                String loginUrl = loginUrlsJsonArray.get(i).getAsString();
                config.loginUrlArray[i] = loginUrl;
            }

            JsonArray apiDomainsJsonArray = conf.getAsJsonArray("apiDomains");
            for(int i=0; i<apiDomainsJsonArray.size(); i++){
                String apiDomain = apiDomainsJsonArray.get(i).getAsString();
                String domain = apiDomainToF2eDomain(apiDomain);
                config.apiDomainMap.put(apiDomain, domain);
            }
        }
        return config;
    }

    /**
     * Saves the raw body and the current time as a millisecond string, which
     * needUpdateDomainConfig compares against.
     */
    private void saveToDomainConfig(String config) {
        SharedPreferences preferences = this.context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE);
        preferences.edit().putString(SAVED_DOMAIN_CONFIG, config).commit();

        String libDomainUpdateTimeMillis = String.valueOf(System.currentTimeMillis());
        preferences.edit().putString(UPDATED_DOMAIN_TIME_MILLIS, libDomainUpdateTimeMillis).commit();
    }

    private void removeSavedDomainConfig() {
        context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE).edit().remove(SAVED_DOMAIN_CONFIG);
    }

    /**
     * The "0" default means a config that was never saved counts as epoch-old, so it always needs
     * an update.
     */
    private boolean needUpdateDomainConfig() {
        String updatedTimeMillisString = context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE).getString(UPDATED_DOMAIN_TIME_MILLIS, "0");
        // Integer division drops partial days: 2.9 days gives 2, which is below 3 and means no
        // update, while 3.0 days gives 3 and triggers one.
        long diffDays = (System.currentTimeMillis() - Long.parseLong(updatedTimeMillisString)) / 86400000;
        Log.i(TAG, "Updated Days : " + diffDays + "/" + needUpdateDays);
        return diffDays >= needUpdateDays;
    }

    /**
     * The next start probes this URL first in prepareDomain.
     */
    private void setLoginUrlToPreference(String loginUrl) {
        context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE).edit().putString(SAVED_LOGIN_URL, loginUrl).commit();
        Log.i(TAG, loginUrl + " Cached");
    }

    /**
     * The domain is stored next to the API domain so getDomainFromPreference can rebuild a
     * complete Domain.
     */
    private void setApiDomainToPreference(String apiDomain, String domain) {
        SharedPreferences preferences = context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE);
        preferences.edit().putString(SAVED_API_DOMAIN, apiDomain).commit();
        preferences.edit().putString(SAVED_DOMAIN, domain).commit();
        Log.i(TAG, apiDomain + " Cached");
    }

    /**
     * Any key not yet written reads as an empty string, so a partial cache fails isValid.
     */
    private Domain getDomainFromPreference() {
        SharedPreferences preferences = context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE);
        String loginUrl = preferences.getString(SAVED_LOGIN_URL, "");
        String apiDomain = preferences.getString(SAVED_API_DOMAIN, "");
        String domain = preferences.getString(SAVED_DOMAIN, "");

        return new Domain(loginUrl, apiDomain, domain);
    }

    /**
     * Clearing all three keys makes the next getDomainFromPreference return an invalid Domain,
     * which sends prepareDomain to the download path.
     */
    private void removeDomainFromPreference() {
        SharedPreferences preferences = context.getSharedPreferences(DOMAIN_SETTINGS, Context.MODE_PRIVATE);
        preferences.edit().remove(SAVED_LOGIN_URL).commit();
        preferences.edit().remove(SAVED_API_DOMAIN).commit();
        preferences.edit().remove(SAVED_DOMAIN).commit();
        Log.i(TAG , "All Domains & Urls are removed from cache");
    }

    /**
     * Returns the DOMAIN_CONFIG_URL meta-data value from the app manifest, or an empty string when
     * it is absent, empty or unreadable.
     */
    private String getDomainConfigURLFromManifest() {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all
            if (ai.metaData == null) {
                return "";
            }
            // Bundle.getString returns null when the key is missing or holds a non-string value,
            // which the check below covers.
            String domainConfigURL = ai.metaData.getString("DOMAIN_CONFIG_URL");
            if (domainConfigURL != null && !domainConfigURL.isEmpty()) {
                Log.i(TAG, "manifest's domain config url : "+domainConfigURL);
                return domainConfigURL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's domain config url is null");
        }

        return "";
    }

    /**
     * onDomainReady is called at most once per instance with the chosen production environment,
     * because of the isDomainReady guard in postResult.
     */
    interface H365DomainCallback {
        void onDomainReady(H365Environment env);
    }
}

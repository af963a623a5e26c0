/*
 * Acts as the single entry point a game uses for sign-in, sign-out, token validation, payments and
 * the floating menu, wiring together configuration, domain lookup, analytics and provider objects
 * built once in the constructor. Each public operation is wrapped as a pair of runnables and
 * funneled through sendRequest, which admits one request at a time and posts it to a Handler;
 * SDKRunnable then waits until an environment is known before running it. Results come back
 * through the caller's callbacks, usually after an analytics step event is recorded. The
 * constructor queues a first request that downloads SDK configuration, picks a language and,
 * unless the logo is hidden, shows the floating ball and ad overlay. Shared state such as the
 * chosen language, the environment and the unread-message count lives in fields read by later
 * requests.
 */
package games.h365.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import games.h365.sdk.auth.AuthProvider;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;
import games.h365.sdk.floatballwidget.utils.DensityUtil;
import games.h365.sdk.floatballwidget.utils.SPUtils;
import games.h365.sdk.mail.MailProvider;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentProvider;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;
import games.h365.sdk.webpage.WebPageProvider;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

// H365SDK is the core class
// it provide several methods to developer
public class H365SDK implements H365Domain.H365DomainCallback {

    /**
     * Wraps a Request so it runs only once an environment is set; until then it reposts itself to
     * requestHandler every DEFAULT_RETRY_DELAY_MS, so a request queued before onDomainReady is
     * retried every half second instead of running a procedure that reads environment.
     */
    class SDKRunnable implements Runnable {
        static final int DEFAULT_RETRY_DELAY_MS = 500;
        private final Request request;

        SDKRunnable(Request request) {
            this.request = request;
        }

        @Override
        public void run() {
            // A null request is dropped with no retry and no callback.
            if (request == null) {
                return;
            }

            if (environment == null) {
                // wait for H365Domain
                Log.w(TAG, "environment is still null, continue waiting.");
                requestHandler.postDelayed(this, DEFAULT_RETRY_DELAY_MS);
            } else {
                // processRequest clears the busy flag and then runs the caller's procedure on this
                // Handler's thread.
                request.processRequest();
            }
        }
    }

    /**
     * The unit of queued work; sendRequest builds one per call so it can clear the busy flag
     * before running the caller's procedure.
     */
    interface Request {
        void processRequest();
    }

    private static final String TAG = "DEDEGAMESDK";

    /**
     * Used both as a log message and as the failure text handed to callers whose request was
     * rejected because another one was pending.
     */
    private final String ERR_REQUEST_STILL_PROCESSING = "Previous request is still processing";

    private Activity activity;
    /**
     * Holds the application context rather than the activity; get() may return null once that
     * context has been collected.
     */
    private WeakReference<Context> weakContext;
    private H365SDKParameterData sdkParameterData;

    private H365SDKConfig sdkConfig;
    private H365Environment environment;
    private H365Domain h365Domain;
    private H365Config config;
    private DataAnalystManager dataAnalystManager;
    private AuthProvider authProvider;
    private PaymentProvider paymentProvider;
    private MailProvider mailProvider;
    private WebPageProvider webPageProvider;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the SDK, so every
     * queued procedure runs on that thread, which therefore must have a Looper, normally the main
     * thread.
     */
    private Handler requestHandler = new Handler();
    /**
     * Busy flag shared by every request; it is also the monitor in sendRequest, so the check and
     * the set happen together for concurrent callers.
     */
    private AtomicBoolean hasRequest = new AtomicBoolean(false);
    /**
     * Default used until the startup request picks a language from the parameters or the device
     * locale; it is passed to every page, mail and login call.
     */
    private String languageCode = "vi-VN";
    /**
     * Preference key whose stored true value marks that the install event has already been
     * recorded.
     */
    private final static String KEY_INSTALL = "games.dedegame.sdk.INSTALL";

    private boolean needShowAds = true;
    private boolean isAdsShown = false;
    /**
     * Last unread notification count; written by the notification refresh, reset to zero on
     * logout, and read on the UI thread to draw the red dot.
     */
    private int finalTotalUnreadMsgAmt = 0;
    /**
     * Guards the automatic opening of the notification page so it happens at most once per SDK
     * instance.
     */
    private boolean isNotificationAutoShowed = false;

    public DataAnalystManager getDataAnalystManager() {
        return dataAnalystManager;
    }

    /**
     * Convenience form that passes an empty language code and a visible logo, so startup detects
     * the language from the device locale and shows the float ball.
     */
    public H365SDK(Activity activity, String merchantId, String serviceId, String environmentId) {
        init(activity, new H365SDKParameterData(merchantId, serviceId, environmentId, "", false));
    }

    public H365SDK(Activity activity, H365SDKParameterData sdkParameterData) {
        init(activity, sdkParameterData);
    }

    /**
     * Order matters: activity must be stored before H365Config is built because getChannel reads
     * the package manager through it, and dataAnalystManager must exist before the providers that
     * take it.
     */
    private void init(Activity activity, H365SDKParameterData sdkParameterData) {
        Log.i(TAG, "Version : " + activity.getString(R.string.version));
        weakContext = new WeakReference<Context>(activity.getApplicationContext());
        SystemInfo.getAdvertisingIdInfo(weakContext.get());
        SystemInfo.getAppSetId(weakContext.get());

        this.activity = activity;
        this.sdkParameterData = sdkParameterData;

        config = new H365Config(this.sdkParameterData.getMerchantId(), this.sdkParameterData.getServiceId(), getChannel());
        sdkConfig = new H365SDKConfig(this.sdkParameterData.getEnvironment(), this.activity, weakContext.get());
        h365Domain = new H365Domain(this.sdkParameterData.getEnvironment(), this.activity, weakContext.get(), this);
        dataAnalystManager = new DataAnalystManager(this.activity, weakContext.get(), config);

        authProvider = new AuthProvider(dataAnalystManager, this.sdkParameterData.getHideLogo());
        paymentProvider = new PaymentProvider(dataAnalystManager, this.sdkParameterData.getHideLogo());
        mailProvider = new MailProvider();
        webPageProvider = new WebPageProvider();

        // The customer user id is set before the install or start event below is recorded.
        dataAnalystManager.setCustomerUserId(authProvider.getUserSn(this.activity));
        // isFirstTimeStart also writes the flag, so only the first construction on a fresh install
        // records an install; later ones record a start.
        if (isFirstTimeStart()) {
            dataAnalystManager.gameInstallEvent();
        } else {
            dataAnalystManager.gameStartEvent();
        }

        // Sets environment directly from the parameter data, so it is normally non-null before the
        // first queued request runs; h365Domain holds this object as its callback and can later
        // replace the environment through the same method.
        onDomainReady(new H365Environment(this.sdkParameterData.getEnvironment()));

        // Startup has no caller callback, so a rejected startup request is only logged.
        Runnable busyRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, ERR_REQUEST_STILL_PROCESSING);
            }
        };
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {

                // Everything below waits for the configuration download, because the analytics
                // switches, the supported language lookup and the ad settings are all read from
                // sdkConfig.
                sdkConfig.UpdateSDKConfig(new DownloadConfigCallback() {
                    @Override
                    public void onCallback(String data) {
                        // Each analytics switch is looked up per service id from the downloaded
                        // configuration.
                        dataAnalystManager.setSingularOn(sdkConfig.isSingularOn(config.getServiceId()));
                        dataAnalystManager.setMatomoOn(sdkConfig.isMatomoOn(config.getServiceId()));
                        dataAnalystManager.setCustomEventRecordOn(sdkConfig.isCustomEventRecordOn(config.getServiceId()));

                        // set language
                        if (H365SDK.this.sdkParameterData.getLanguageCode() == null || H365SDK.this.sdkParameterData.getLanguageCode().isEmpty()) {
                            detectDefaultLanguage();
                        } else {
                            setLanguage(H365SDK.this.sdkParameterData.getLanguageCode());
                        }

                        // With hideLogo set, no float ball or ad overlay is created, and the login
                        // and logout callbacks also skip notification and red-dot updates.
                        if (!H365SDK.this.sdkParameterData.getHideLogo()) {
                            initFloatBall();
                            showFloatBallMenu();

                            // show ad overlay
                            showAdsOverlay();
                        }
                    }
                });
            }
        };

        // Sent through the same queue as user requests, so a login made right after construction
        // is rejected as busy if this request has not started yet.
        sendRequest(requestHandleProcedure, busyRunnable);
    }

    /**
     * Domain callback: stores the environment that request procedures read and points analytics
     * event recording at its API domain.
     */
    @Override
    public void onDomainReady(H365Environment environment) {
        this.environment = environment;
        dataAnalystManager.SetEventRecordDomainURL(environment.getApiDomain());
    }


    /**
     * Admits one request at a time: if one is queued and not yet started, busyRunnable runs at
     * once on the caller's thread and nothing is queued. For example, two login calls in a row
     * before the Handler runs give the second caller onFailure with the busy message.
     */
    private void sendRequest(Runnable requestHandleProcedure, Runnable busyRunnable) {
        synchronized (hasRequest) {
            if (hasRequest.get()) {
                busyRunnable.run();
                return;
            }
            hasRequest.set(true);

            Request request = new Request() {
                @Override
                public void processRequest() {
                    // The flag is cleared as processing starts, before the procedure's
                    // asynchronous work finishes, so a new request can be admitted while the
                    // previous one is still waiting on the network; this is also what lets the
                    // login callback issue validate.
                    hasRequest.set(false);
                    requestHandleProcedure.run();
                }
            };

            SDKRunnable sdkRunnable = new SDKRunnable(request);
            requestHandler.post(sdkRunnable);
        }
    }

    // login
    public void login(LoginCallback callback) {
        Runnable busyRunnable = new Runnable() {
            @Override
            public void run() {
                callback.onFailure(ERR_REQUEST_STILL_PROCESSING);
            }
        };
        // Checks the saved domain first and only then records the call event and starts the login
        // with the environment's login domain, the current language and a wrapping callback.
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                h365Domain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean domainStatus) {
                        dataAnalystManager.stepCompletionEvent("h365_sdk_call_login", "h365_sdk_call_login", true);
                        // The environment read here is the one current when the domain check
                        // answers, not when login was called.
                        authProvider.login(H365SDK.this, config, environment.getLoginDomain(), languageCode, activity, getLoginCallback(callback));
                    }
                });
            }
        };

        sendRequest(requestHandleProcedure, busyRunnable);
    }

    /**
     * Wraps the caller's callback: a null or empty token still reports success to the caller but
     * records a failed login step; a real token is stored for analytics and validated, and the
     * caller hears of success only after validation answers, whatever its result.
     */
    private LoginCallback getLoginCallback(LoginCallback callback) {
        return new LoginCallback() {
            @Override
            public void onSuccess(String token, boolean forward) {
                if (token == null || token.isEmpty()) {
                    dataAnalystManager.stepCompletionEvent("h365_sdk_login", "h365_sdk_login", false);
                    callback.onSuccess(token, forward);
                } else {
                    dataAnalystManager.setServiceToken(token);
                    dataAnalystManager.stepCompletionEvent("h365_sdk_login", "h365_sdk_login", true);
                    validate(token, new HttpCallback() {
                        @Override
                        public void onCallback(HttpResult httpResult) {
                            if (!sdkParameterData.getHideLogo()) {
                                // Passes autoShow true, so the first login that finds unread
                                // messages opens the notification page by itself.
                                UpdateUserNotification(true, null);
                            }
                            callback.onSuccess(token, forward);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String message) {
                dataAnalystManager.stepCompletionEvent("h365_sdk_login", "h365_sdk_login", false);
                callback.onFailure(message);
            }
        };
    }

    public void logout(LogoutCallback callback) {
        Runnable busyRunnable = new Runnable() {
            @Override
            public void run() {
                callback.onFailure(ERR_REQUEST_STILL_PROCESSING);
            }
        };
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                dataAnalystManager.stepCompletionEvent("h365_sdk_call_logout", "h365_sdk_call_logout", true);
                // Unlike login, validate and pay, logout goes straight to the API domain without
                // the saved-domain check.
                authProvider.logout(config, environment.getApiDomain(), activity, getLogoutCallback(callback));
            }
        };

        sendRequest(requestHandleProcedure, busyRunnable);
    }


    /**
     * On success the unread count is zeroed and the red dot redrawn on the UI thread, so a
     * signed-out user sees no pending notifications; both outcomes record a step event before the
     * caller is notified.
     */
    private LogoutCallback getLogoutCallback(LogoutCallback callback) {
        return new LogoutCallback() {
            @Override
            public void onSuccess() {
                finalTotalUnreadMsgAmt = 0;
                if (!sdkParameterData.getHideLogo()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatBallManager.getInstance().setNotificationItemRedDot(finalTotalUnreadMsgAmt);
                        }
                    });
                }
                dataAnalystManager.stepCompletionEvent("h365_sdk_logout", "h365_sdk_logout", true);
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                dataAnalystManager.stepCompletionEvent("h365_sdk_logout", "h365_sdk_logout", false);
                callback.onFailure(error);
            }
        };
    }

    // validate
    public void validate(String userToken, HttpCallback callback) {
        // Rejected validations report the busy message in the exception field of a fresh
        // HttpResult.
        Runnable busyRunnable = new Runnable() {
            @Override
            public void run() {
                HttpResult httpResult = new HttpResult();
                httpResult.exception = ERR_REQUEST_STILL_PROCESSING;
                callback.onCallback(httpResult);
            }
        };
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                h365Domain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean domainStatus) {
                        dataAnalystManager.stepCompletionEvent("h365_sdk_call_validate", "h365_sdk_call_validate", true);
                        authProvider.validate(config, environment.getApiDomain(), userToken, activity, getValidateCallback(callback));
                    }
                });
            }
        };

        sendRequest(requestHandleProcedure, busyRunnable);
    }

    /**
     * Forwards the validation result unchanged to the caller.
     */
    private HttpCallback getValidateCallback(HttpCallback callback) {
        return new HttpCallback() {
            @Override
            public void onCallback(HttpResult httpResult) {
                callback.onCallback(httpResult);
            }
        };
    }

    /**
     * Charges with a structured PaymentData; the overload below takes a prebuilt parameter string
     * instead. Both share the queue, so a payment is refused while another request is pending.
     */
    public void pay(PaymentData paymentData, String userToken, HttpCallback callback) {
        Runnable busyRunnable = new Runnable() {
            @Override
            public void run() {
                HttpResult httpResult = new HttpResult();
                httpResult.exception = ERR_REQUEST_STILL_PROCESSING;
                callback.onCallback(httpResult);
            }
        };
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                h365Domain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean domainStatus) {
                        paymentProvider.pay(config, environment.getApiDomain(), activity, userToken, paymentData, getPayCallback(callback));
                    }
                });
            }
        };

        sendRequest(requestHandleProcedure, busyRunnable);
    }

    public void pay(String payParams, String userToken, HttpCallback callback) {
        Runnable busyRunnable = new Runnable() {
            @Override
            public void run() {
                HttpResult httpResult = new HttpResult();
                httpResult.exception = ERR_REQUEST_STILL_PROCESSING;
                callback.onCallback(httpResult);
            }
        };
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                h365Domain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean domainStatus) {
                        paymentProvider.pay(config, environment.getApiDomain(), activity, userToken, payParams, getPayCallback(callback));
                    }
                });
            }
        };

        sendRequest(requestHandleProcedure, busyRunnable);
    }

    /**
     * Forwards the payment result unchanged to the caller.
     */
    private HttpCallback getPayCallback(HttpCallback callback) {
        return new HttpCallback() {
            @Override
            public void onCallback(HttpResult httpResult) {
                callback.onCallback(httpResult);
            }
        };
    }

    /**
     * Not queued through sendRequest, so it runs immediately on the caller's thread even while
     * another request is pending; token and user id are read from stored auth state at call time.
     */
    public void openPaymentURL(String url, String referrer) {
        String token = authProvider.getToken(activity);
        paymentProvider.openPaymentURL(activity, url, referrer, authProvider.getAuthInfo().getUserId(), token, languageCode, config);
    }

    private void initFloatBall() {
        SPUtils.clear(activity);

        // The ball size is given in dp and converted to pixels for the device with DensityUtil
        // before the config anchored at the bottom-left is built.
        float sizeInDp = 50.0F;
        int sizeInPx = DensityUtil.dip2px(activity, sizeInDp);
        FloatBallConfig floatBallConfig = new FloatBallConfig(sizeInPx, false, FloatBallConfig.Gravity.LEFT_BOTTOM);
        FloatBallManager.getInstance().init(activity, floatBallConfig);
        FloatBallManager.getInstance().setNotificationItemVisibility(false);

        // Both listeners are attached after the manager is initialised with this activity.
        setFloatBallClick();
        setFloatBallItemClick();
    }

    /**
     * Tapping the ball refreshes the profile through the request queue, so taps while a request is
     * pending are only logged.
     */
    private void setFloatBallClick() {
        FloatBallManager.getInstance()
                .setOnFloatBallClickListener(
                        new FloatBallManager.OnFloatBallClickListener() {
                            @Override
                            public void onClick() {
                                Runnable busyRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, ERR_REQUEST_STILL_PROCESSING);
                                    }
                                };
                                Runnable requestHandleProcedure = new Runnable() {
                                    @Override
                                    public void run() {
                                        UpdateUserProfile();
                                    }
                                };

                                sendRequest(requestHandleProcedure, busyRunnable);
                            }
                        });
    }

    /**
     * Menu indices map to items by position: 0 balance, 1 top-up, 2 transaction record, 3 change
     * password, 4 FAQ, 5 support mail, 6 notice, 7 notification; any other index does nothing.
     * Items 0, 1, 2 and 7 need a stored token and show a login prompt without one; 3 to 6 work
     * signed out.
     */
    private void setFloatBallItemClick() {
        FloatBallManager.getInstance()
                .setOnFloatBallItemClickListener(
                        new FloatBallManager.OnFloatBallItemClickListener() {
                            @Override
                            public void onClick(View menuItemView, int index) {
                                // Token is read once per tap from stored auth state; null and
                                // empty both count as signed out.
                                String token = authProvider.getToken(activity);
                                switch (index) {
                                    case 0://H Coins Balance
                                        Log.i(TAG, "Sync H Coins Balance");
                                        if (token == null || token.isEmpty()) {
                                            Log.i(TAG, "serviceToken Empty");
                                            showDialog(
                                                    activity.getString(R.string.need_login_tips_title),
                                                    activity.getString(R.string.need_login_tips_msg),
                                                    activity.getString(R.string.understand));
                                        } else {
                                            // Unlike the ball tap, this refresh bypasses
                                            // sendRequest, so it runs even while another request
                                            // is pending.
                                            UpdateUserProfile();
                                        }
                                        break;
                                    case 1://Top up H coins
                                        Log.i(TAG, "Top up H coins");
                                        if (token == null || token.isEmpty()) {
                                            Log.i(TAG, "serviceToken Empty");
                                            showDialog(
                                                    activity.getString(R.string.need_login_tips_title),
                                                    activity.getString(R.string.need_login_tips_msg),
                                                    activity.getString(R.string.understand));
                                        } else {
                                            webPageProvider.openTopUpHCoinsPage(activity, sdkConfig.topUpPageUrl(), token, config.getChannel(), languageCode);
                                        }
                                        break;
                                    case 2://Transaction Record
                                        Log.i(TAG, "Transaction Record");
                                        if (token == null || token.isEmpty()) {
                                            Log.i(TAG, "serviceToken Empty");
                                            showDialog(
                                                    activity.getString(R.string.need_login_tips_title),
                                                    activity.getString(R.string.need_login_tips_msg),
                                                    activity.getString(R.string.understand));
                                        } else {
                                            webPageProvider.openTransactionRecordPage(activity, sdkConfig.transactionRecordPageUrl(), token, languageCode);
                                        }
                                        break;
                                    case 3://Change Password
                                        Log.i(TAG, "Change Password");
                                        // Uses the environment's F2E domain rather than an
                                        // sdkConfig URL, so it reads the current environment at
                                        // tap time.
                                        webPageProvider.openForgotPasswordPage(
                                                activity, environment.getF2EDomain(), config.getChannel(), languageCode);
                                        break;
                                    case 4://FAQ
                                        Log.i(TAG, "FAQ");
                                        webPageProvider.openFAQPage(activity, sdkConfig.faqPageUrl(languageCode), languageCode);
                                        break;
                                    case 5://CS
                                        Log.i(TAG, "CS");
                                        mailProvider.mailToCS(activity, sdkConfig.contactUsEmail(), authProvider.getAuthInfo().getUserId(), languageCode);
                                        break;
                                    case 6://Notice
                                        Log.i(TAG, "Notice");
                                        webPageProvider.openNoticePage(activity, sdkConfig.noticePageUrl(languageCode), languageCode);
                                        break;
                                    case 7://Notification
                                        Log.i(TAG, "Notification");
                                        if (token == null || token.isEmpty()) {
                                            Log.i(TAG, "serviceToken Empty");
                                            showDialog(
                                                    activity.getString(R.string.need_login_tips_title),
                                                    activity.getString(R.string.need_login_tips_msg),
                                                    activity.getString(R.string.understand));
                                        } else {
                                            showNotificationOverlay(null);
                                        }
                                        break;
                                }
                            }
                        });
    }

    private void showFloatBallMenu() {
        activity.runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        FloatBallManager.getInstance().show();
                    }
                });
    }

    /**
     * Builds a dialog from only the parts that are non-null and non-empty; the button listener
     * does nothing, so the button just closes the dialog as AlertDialog buttons do by default.
     */
    @SuppressWarnings("deprecation")
    private void showDialog(String title, String message, String positiveText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }
        if (positiveText != null && !positiveText.isEmpty()) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.show();
    }

    /**
     * Does nothing without a token. When the page closes, the unread count is fetched again with
     * autoShow false, and only after that answers is the caller's callback run, if one was given.
     */
    private void showNotificationOverlay(final CloseCallback callback) {
        String token = authProvider.getToken(activity);
        if (token == null || token.isEmpty()) {
            return;
        }

        webPageProvider.openNotificationPage(activity, sdkConfig.notificationPageUrl(), token, config.getChannel(),
                languageCode, new CloseCallback() {
                    @Override
                    public void onCallback() {
                        UpdateUserNotification(false, null);
                        if (callback != null) {
                            callback.onCallback();
                        }
                    }
                });
    }

    /**
     * Opens the ad page only when configuration enables ads and a user token exists, then marks
     * isAdsShown and records an ad event.
     */
    private void showAdsOverlay() {
        if (sdkConfig.isAdsOn()) {
            String token = authProvider.getToken(activity);
            if (token == null || token.isEmpty()) {
                return;
            }
            webPageProvider.openAds(activity, sdkConfig.adsPageUrl(), config.getServiceId(), config.getChannel(), languageCode);
            isAdsShown = true;
            dataAnalystManager.showAdsEvent();
        }
    }

    /**
     * Asks sdkConfig for a supported code matching the device's language and country, so the
     * stored code is whatever sdkConfig maps that locale to.
     */
    private void detectDefaultLanguage() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        Log.i(TAG, "language : " + language);
        Log.i(TAG, "country : " + country);
        languageCode = sdkConfig.getSupportLanguageCode(language, country);
        Log.i(TAG, "languageCode : " + languageCode);
    }

    /**
     * The requested code is first mapped to a supported one; characters 0 to 1 become the language
     * and 3 to 4 the country, so a result such as vi-VN gives language vi and country VN. The
     * locale is then made the default and written into the activity's resources so later getString
     * calls use it.
     */
    public void setLanguage(String languageCode) {
        this.languageCode = sdkConfig.getSupportLanguageCode(languageCode);

        String language = this.languageCode.substring(0, 2);
        String country = this.languageCode.substring(3, 5);

        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        // This local name shadows the config field, so H365Config is not touched here.
        Configuration config = activity.getBaseContext().getResources()
                .getConfiguration();
        config.locale = locale;
        activity.getBaseContext().getResources()
                .updateConfiguration(config,
                        activity.getBaseContext().getResources()
                                .getDisplayMetrics());

        Log.i(TAG, "languageCode : " + this.languageCode);
        Log.i(TAG, "language : " + locale.getLanguage());
        Log.i(TAG, "country : " + country);
    }

    /**
     * Reads the H365_CHANNEL manifest meta-data; a missing bundle, a missing or empty value, or a
     * failed package lookup all yield "Organic".
     */
    private String getChannel() {
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String channel = appInfo.metaData.getString("H365_CHANNEL");
                if (channel != null && !channel.isEmpty()) {
                    Log.i(TAG, "channel id : " + channel);
                    return channel;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "channel id is null");
        }
        return "Organic";
    }

    /**
     * Shows the updating text on the UI thread first, then asks for the user record; the callback
     * adds free and paid coins, so 30 free and 70 paid show 100. With no data or a JSON error the
     * balance shown is 0.
     */
    private void UpdateUserProfile() {

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult httpResult) {
                int totalCoinAmt = 0;
                try {
                    if (httpResult.data != null) {
                        // Any missing key throws JSONException, which is caught below and leaves
                        // the total at 0.
                        JSONObject json = new JSONObject(httpResult.data);
                        JSONObject data = json.getJSONObject("data");
                        Log.i(TAG, data.toString());
                        String email = data.getString("userEmail");
                        String pictureUrl = data.getString("pictureUrl");
                        String userName = data.getString("userName");
                        String nickName = data.getString("nickName");
                        int freeCoinAmt = data.getInt("freeCoinAmt");
                        int paidCoinAmt = data.getInt("paidCoinAmt");
                        totalCoinAmt = freeCoinAmt + paidCoinAmt;
                        Log.i(TAG, "H coins balance : " + totalCoinAmt);
                    } else {
                        Log.i(TAG, httpResult.exception);
                    }
                } catch (JSONException e) {
                    Log.i(TAG, e.getMessage());
                }
                // Copied to a final local so the UI-thread runnable can capture it.
                final int finalTotalCoinAmt = totalCoinAmt;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FloatBallManager.getInstance().updateHCoinsBalanceText(String.valueOf(finalTotalCoinAmt));
                    }
                });
            }
        };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatBallManager.getInstance().updateHCoinsBalanceText(activity.getString(R.string.updating));
            }
        });
        authProvider.GetUser(config, environment.getApiDomain(), activity, callback);
    }

    /**
     * Fetches the unread count, stores it in the shared field and redraws the red dot on the UI
     * thread. The page opens by itself only when autoShow is true, the count is above zero and it
     * has not auto-opened before; callback then runs when the page closes, otherwise right away.
     * For example, a login with 3 unread opens the page once; a later login with 2 unread just
     * calls back.
     */
    private void UpdateUserNotification(boolean autoShow, final CloseCallback callback) {

        HttpCallback getUserNotificationCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult httpResult) {
                int totalUnreadMsgAmt = 0;
                try {
                    if (httpResult.data != null) {
                        JSONObject json = new JSONObject(httpResult.data);
                        JSONObject data = json.getJSONObject("data");
                        totalUnreadMsgAmt = data.getInt("unread");
                        Log.i(TAG, "User's unread message : " + totalUnreadMsgAmt);
                    } else {
                        Log.i(TAG, httpResult.exception);
                    }
                } catch (JSONException e) {
                    Log.i(TAG, e.getMessage());
                }

                // Written from the HTTP callback and read on the UI thread; a failed fetch writes
                // 0 and clears the dot.
                finalTotalUnreadMsgAmt = totalUnreadMsgAmt;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FloatBallManager.getInstance().setNotificationItemRedDot(finalTotalUnreadMsgAmt);
                    }
                });

                // Once the flag is set, every later refresh goes straight to the callback,
                // whatever autoShow and the count are.
                if (!isNotificationAutoShowed) {
                    if (autoShow && finalTotalUnreadMsgAmt > 0) {
                        isNotificationAutoShowed = true;
                        showNotificationOverlay(callback);
                    } else {
                        if (callback != null) {
                            callback.onCallback();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onCallback();
                    }
                }
            }
        };

        authProvider.GetUserNotification(environment.getApiDomain(), activity, getUserNotificationCallback);
    }

    /**
     * Returns true when the stored flag does not read true and stores true at once, so later calls
     * against the same storage return false.
     */
    private boolean isFirstTimeStart() {
        PreferenceStorage dataManager = new PreferenceStorage(activity);
        boolean isFirstTime = !dataManager.retrieveBoolean(KEY_INSTALL);
        if (isFirstTime)
            dataManager.store(KEY_INSTALL, true);
        Log.i(TAG, "isFirstTimeStart : " + isFirstTime);
        return isFirstTime;
    }
}

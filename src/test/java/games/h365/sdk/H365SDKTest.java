/*
 * Covers H365SDK as the game reaches it through GameSdkActivity1's static h365_* calls: init,
 * browser login returning by deep link, validate, logout, pay, event tracking, language and domain
 * failover. Every test runs against a local portal server. Most calls answer by sending JSON with
 * code, msg and ext to a numbered Lua function, where code 1 means success and 0 means failure.
 * Login opens the portal page in a browser, and its result arrives when AuthenticationActivity
 * receives the callback link. Domains that work are saved in the H365DomainSettings shared
 * preferences, so a later launch reuses them.
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.game.sdk.GameHost;
import com.game.sdk.GameSdkActivity1;
import com.singular.sdk.Singular;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class H365SDKTest {
    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = GameHost.startPortal();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Launches the game and signs in through the portal's page; returns the token Lua got. */
    private String launchAndLogin() throws Exception {
        GameHost.launch(true);
        return GameHost.login();
    }

    /**
     * Scans every stored event and matches on eventName; optString yields "" for a record without
     * one, so such a record never matches.
     */
    private boolean serverRecorded(String eventName) {
        for (JSONObject record : portal.getEventRecords()) {
            if (eventName.equals(record.optString("eventName"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initFromLuaBuildsTheSdkWithItsParameters() throws Exception {
        GameHost.launch(true);
        // Lua init replaces the merchant, the service and the mode; idling runs the posted setup
        // before login uses it.
        GameSdkActivity1.h365_init("M1", "S1", "sandbox");
        shadowOf(Looper.getMainLooper()).idle();
        GameSdkActivity1.h365_login(1);

        Uri page = GameHost.waitForStarted(Intent.ACTION_VIEW).getData();
        // Sandbox mode sends login to the sandbox page, and the page carries the merchant and
        // service ids given at init.
        assertEquals("https://login.gameportal.example/login-sandbox.html", page.buildUpon().clearQuery().build().toString());
        assertEquals("M1", page.getQueryParameter("merchantId"));
        assertEquals("S1", page.getQueryParameter("serviceId"));
    }

    @Test
    public void loginThroughThePortalPageGivesLuaTheToken() throws Exception {
        GameHost.launch(true);
        GameSdkActivity1.h365_login(1);

        Uri page = GameHost.waitForStarted(Intent.ACTION_VIEW).getData();
        assertEquals(portal.getBaseUrl() + "/login.html", page.buildUpon().clearQuery().build().toString());
        // The callback is this app's own scheme with a state value, and the returning link has to
        // carry that state back.
        assertTrue(page.getQueryParameter("callback").startsWith("com.game.sdk://auth?state="));
        assertEquals("zh-CN", page.getQueryParameter("language"));
        // followSignIn acts for the portal page and returns to the app with a token.
        GameHost.followSignIn(new Intent(Intent.ACTION_VIEW, page));

        JSONObject login = GameHost.waitForLua("function 1");
        assertEquals(1, login.getInt("code"));
        // The token handed to Lua is 32 characters long.
        assertEquals(32, login.getString("msg").length());
        assertEquals("Đăng nhập thành công", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Creates AuthenticationActivity with the link, as the system does when the browser returns to
     * the app.
     */
    private static void deliverDeepLink(String link) {
        org.robolectric.Robolectric.buildActivity(games.h365.sdk.activity.AuthenticationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
    }

    @Test
    public void deepLinkWithoutTokenOrFromAnotherAppFailsTheLogin() throws Exception {
        GameHost.launch(true);
        GameSdkActivity1.h365_login(1);
        Uri page = GameHost.waitForStarted(Intent.ACTION_VIEW).getData();

        // The link has the right state but carries an error instead of a token, so login fails
        // with code 0.
        deliverDeepLink(page.getQueryParameter("callback") + "&error=cancelled");
        JSONObject login = GameHost.waitForLua("function 1");
        assertEquals(0, login.getInt("code"));
        assertEquals("The authentication is invalid.", login.getString("msg"));

        GameSdkActivity1.h365_login(2);
        GameHost.waitForStarted(Intent.ACTION_VIEW);
        // A token without this login's state is refused as coming from another app.
        deliverDeepLink("com.game.sdk://auth?token=foreign");
        assertEquals("The authentication is invalid.", GameHost.waitForLua("function 2").getString("msg"));
        // Delivering the same foreign link again is refused again.
        deliverDeepLink("com.game.sdk://auth?token=foreign");
        assertEquals(0, GameHost.waitForLua("function 2").getInt("code"));
    }

    @Test
    public void domainConfigThatIsDeadOrNotADomainConfigLeavesTheBuiltInLoginPage() throws Exception {
        android.os.Bundle metaData = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.game.sdk").applicationInfo.metaData;
        // A dead domain-config URL leaves the built-in login host in place.
        metaData.putString("DOMAIN_CONFIG_URL", "http://127.0.0.1:1/domain-config.json");
        GameHost.launch(true);
        GameSdkActivity1.h365_login(1);
        assertEquals("login.gameportal.example", GameHost.waitForStarted(Intent.ACTION_VIEW).getData().getHost());

        // The SDK config is valid JSON but not a domain config, so it is neither used nor saved.
        metaData.putString("DOMAIN_CONFIG_URL", portal.getSdkConfigUrl());
        GameHost.launch(true);
        GameSdkActivity1.h365_login(2);
        assertEquals("login.gameportal.example", GameHost.waitForStarted(Intent.ACTION_VIEW).getData().getHost());
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals("", context.getSharedPreferences("H365DomainSettings", Context.MODE_PRIVATE)
                .getString("H365DomainSettings_saved_domain_config", ""));
    }

    @Test
    public void validateGivesLuaTheUserAndStatus() throws Exception {
        String token = launchAndLogin();

        GameSdkActivity1.h365_validate(2, token);

        JSONObject validate = GameHost.waitForLua("function 2");
        assertEquals(1, validate.getInt("code"));
        // msg holds the portal's user JSON, and ext holds the HTTP status.
        assertEquals("U1", new JSONObject(validate.getString("msg")).getJSONObject("data").getString("userSn"));
        assertEquals("200", validate.getString("ext"));
    }

    @Test
    public void logoutRevokesTheTokenAndNeedsOne() throws Exception {
        String token = launchAndLogin();
        GameSdkActivity1.h365_validate(2, token);
        GameHost.waitForLua("function 2");

        // Logout revokes the token at the portal, so validating that token afterwards fails with
        // HTTP 401 in ext.
        GameSdkActivity1.h365_logout(3);
        assertEquals(1, GameHost.waitForLua("function 3").getInt("code"));
        GameSdkActivity1.h365_validate(4, token);
        JSONObject refused = GameHost.waitForLua("function 4");
        assertEquals(0, refused.getInt("code"));
        assertTrue(refused.getString("ext").startsWith("HTTP 401"));

        // With no token left, the second logout fails before making any request.
        GameSdkActivity1.h365_logout(5);
        JSONObject noToken = GameHost.waitForLua("function 5");
        assertEquals(0, noToken.getInt("code"));
        assertEquals("token is null or empty", noToken.getString("msg"));
    }

    @Test
    public void secondRequestWhileOneIsQueuedIsRefused() throws Exception {
        String token = launchAndLogin();

        GameSdkActivity1.h365_validate(2, token);
        // The second call is made before the first answers, so it is refused at once while the
        // first still succeeds.
        GameSdkActivity1.h365_validate(3, token);

        assertEquals("Previous request is still processing", GameHost.waitForLua("function 3").getString("ext"));
        assertEquals(1, GameHost.waitForLua("function 2").getInt("code"));
    }

    @Test
    public void payPostsTheOrderAndOpensThePaymentPage() throws Exception {
        String token = launchAndLogin();
        // The Lua order uses snake_case keys; the portal stores it as orderId, merchantId
        // (FastAction here) and paymentId.
        JSONObject order = new JSONObject().put("item_id", "gem100").put("item_name", "100 gems").put("price", 2.5)
                .put("quantity", 2).put("order_id", "G-1").put("callback_url", "https://game.example/paid")
                .put("message", "first").put("token", token);

        GameSdkActivity1.h365_pay(6, order.toString());

        // Lua gets success once the order is posted; the browser then opens /pay/ followed by the
        // paymentId, with paymentId and token in the query.
        assertEquals(1, GameHost.waitForLua("function 6").getInt("code"));
        Uri page = GameHost.waitForStarted(Intent.ACTION_VIEW).getData();
        JSONObject kept = portal.getOrders().get(0);
        assertEquals("G-1", kept.getString("orderId"));
        assertEquals("FastAction", kept.getString("merchantId"));
        assertEquals("/pay/" + kept.getString("paymentId"), page.getPath());
        assertEquals(kept.getString("paymentId"), page.getQueryParameter("paymentId"));
        assertEquals(token, page.getQueryParameter("token"));
        // Opening checkout also records initiatedCheckoutEvent at the portal.
        GameHost.waitFor("checkout event", () -> serverRecorded("initiatedCheckoutEvent"));
    }

    @Test
    public void payStopsOnAnIncompleteOrderAndToastsARefusal() throws Exception {
        String token = launchAndLogin();
        JSONObject order = new JSONObject().put("item_id", "gem100").put("item_name", "100 gems").put("price", 2.5)
                .put("quantity", 2).put("order_id", "G-1").put("callback_url", "https://game.example/paid")
                .put("message", "first");

        // With no token in the order, pay logs a wrong-data message under mydebug and posts no
        // order.
        GameSdkActivity1.h365_pay(6, order.toString());
        assertEquals("h365_pay: wrong data info", ShadowLog.getLogsForTag("mydebug").get(ShadowLog.getLogsForTag("mydebug").size() - 1).msg);

        // A wrong token does reach the portal, which refuses it: Lua gets code 0, a toast shows
        // the error code and message, and no order is stored.
        GameSdkActivity1.h365_pay(7, order.put("token", token + "x").toString());
        assertEquals(0, GameHost.waitForLua("function 7").getInt("code"));
        GameHost.waitFor("refusal toast", () -> "错误代码：0 ，错误消息：invalid token".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, portal.getRequestCount("/api/v1/payment/order"));
        assertTrue(portal.getOrders().isEmpty());
    }

    @Test
    public void gameEventsReachSingularMatomoAndThePortal() throws Exception {
        launchAndLogin();
        // This baseline makes sure only events from the calls below are compared.
        int singularEvents = Singular.getEvents().size();

        GameSdkActivity1.h365_on_register();
        GameSdkActivity1.h365_on_login();
        GameSdkActivity1.h365_on_levelup(5, 900);

        List<String> events = Singular.getEvents();
        // Register becomes Singular's Registration with method H365, and login becomes Login;
        // level-up adds no Singular event.
        assertEquals("[Registration [registration_method, H365], Login []]", events.subList(singularEvents, events.size()).toString());
        assertTrue(ShadowLog.getLogsForTag("Matomo").stream().anyMatch(log -> log.msg.contains("event ActivityTracking gameRegister")));
        GameHost.waitFor("portal records", () -> serverRecorded("gameRegister") && serverRecorded("gameLogin") && serverRecorded("levelAchievedEvent"));
        for (JSONObject record : portal.getEventRecords()) {
            if (record.getString("eventName").equals("levelAchievedEvent")) {
                // Level and score travel together as one JSON string in eventValue.
                assertEquals("{\"level\":5,\"score\":900}", record.getString("eventValue"));
            }
        }
    }

    @Test
    public void downloadedSdkConfigSetsLanguageAndSwitches() throws Exception {
        // Service NES is excluded from Singular and custom event records are switched off, so a
        // later register reaches neither.
        portal.putSdkConfig("singularExcludeList", new JSONArray().put("NES"));
        portal.putSdkConfig("customEventRecordOn", false);
        GameHost.launch(true);
        // Waiting for the zh-CN language and the install event ensures the downloaded config is
        // applied before the baselines are taken.
        GameHost.waitFor("language", () -> Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE));
        GameHost.waitFor("install event", () -> serverRecorded("gameInstall"));
        int singularEvents = Singular.getEvents().size();
        int records = portal.getEventRecords().size();

        GameSdkActivity1.h365_on_register();

        assertEquals(singularEvents, Singular.getEvents().size());
        // Portal records are sent in the background; the pause gives a record sent by mistake time
        // to arrive before the count is compared.
        Thread.sleep(200);
        assertEquals(records, portal.getEventRecords().size());
    }

    @Test
    public void domainFailoverSkipsDeadUrlsAndCachesLiveOnes() throws Exception {
        // The portal's domain list starts with a dead login URL and a dead API domain, which login
        // has to skip.
        portal.addDeadDomain("http://127.0.0.1:1/login.html", "http://127.0.0.1:1");
        String token = launchAndLogin();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.SharedPreferences saved = context.getSharedPreferences("H365DomainSettings", Context.MODE_PRIVATE);
        // The login URL and API domain that worked are saved.
        assertEquals(portal.getBaseUrl() + "/login.html", saved.getString("H365DomainSettings_saved_login_url", ""));
        assertEquals(portal.getBaseUrl(), saved.getString("H365DomainSettings_saved_api_domain", ""));

        GameHost.launch(true);
        // A relaunch with saved domains validates against the saved API domain without downloading
        // the domain config again.
        int configDownloads = portal.getRequestCount("/domain-config.json");
        GameSdkActivity1.h365_validate(2, token);
        assertEquals("200", GameHost.waitForLua("function 2").getString("ext"));
        assertEquals(configDownloads, portal.getRequestCount("/domain-config.json"));
    }

    @Test
    public void setLanguageMapsToASupportedCode() throws Exception {
        H365SDK sdk = new H365SDK(GameHost.launch(true), new H365SDKParameterData("FastAction", "NES", "production", "", true));
        // Waits until this SDK's own config download has been requested as well as the launch's,
        // then pauses so the supported list is in place before setLanguage maps against it.
        GameHost.waitFor("config", () -> portal.getRequestCount("/sdk-config.json") >= 2);
        Thread.sleep(200);

        sdk.setLanguage("en-US");
        assertEquals(Locale.US, Locale.getDefault());
        // fr-FR is not supported, so it falls back to vi-VN.
        sdk.setLanguage("fr-FR");
        assertEquals(new Locale("vi", "VN"), Locale.getDefault());
    }

    @Test
    public void gameBuiltOrderIsPostedAndItsPageOpened() throws Exception {
        String token = launchAndLogin();
        H365SDK sdk = new H365SDK(GameHost.launch(true), new H365SDKParameterData("FastAction", "NES", "production", "vi-VN", true));
        JSONObject order = new JSONObject().put("merchantId", "FastAction").put("serviceId", "NES").put("orderId", "G-2")
                .put("callbackUrl", "https://game.example/paid")
                .put("item", new JSONObject().put("itemId", "gem").put("price", 1).put("quantity", 1));
        AtomicReference<HttpResult> answer = new AtomicReference<>();
        shadowOf(Looper.getMainLooper()).idle();

        // pay only posts the order and hands back the raw HTTP result; opening the page is a
        // separate call that takes transactionUrl and paymentId from the reply.
        sdk.pay(order.toString(), token, answer::set);
        GameHost.waitFor("pay answer", () -> answer.get() != null);
        JSONObject data = new JSONObject(answer.get().data).getJSONObject("data");
        sdk.openPaymentURL(data.getString("transactionUrl"), data.getString("paymentId"));

        Uri page = GameHost.waitForStarted(Intent.ACTION_VIEW).getData();
        assertEquals(data.getString("paymentId"), page.getQueryParameter("paymentId"));
        assertEquals(token, page.getQueryParameter("token"));
        assertEquals("G-2", portal.getOrders().get(0).getString("orderId"));
        // The opened payment page carries a non-empty language.
        assertFalse(page.getQueryParameter("language").isEmpty());
    }
}

package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.sdk.GameHost;
import com.game.sdk.GameSdkActivity1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = GameHost.startPortal();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private String login() throws Exception {
        GameSdkActivity1.h365_login(1);
        GameHost.followSignIn(GameHost.waitForStarted(Intent.ACTION_VIEW));
        return GameHost.waitForLua("function 1").getString("msg");
    }

    private static int pageCount(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int pages = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            pages += "web_page_overlay".equals(content.getChildAt(i).getTag()) ? 1 : 0;
        }
        return pages;
    }

    /** Waits for the newest web page over the game and returns the URL it loaded. */
    private static String waitForPage(Activity activity, int pagesBefore) throws Exception {
        GameHost.waitFor("a web page", () -> pageCount(activity) > pagesBefore);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return shadowOf((WebView) overlay.getChildAt(0)).getLastLoadedUrl();
    }

    private static String clickItem(Activity activity, int index) throws Exception {
        int pages = pageCount(activity);
        activity.getWindow().getDecorView().findViewWithTag("float_ball_item_" + index).performClick();
        return waitForPage(activity, pages);
    }

    @Test
    public void ballShowsOnceConfigIsAppliedAndClickShowsTheBalance() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);
        View ball = GameHost.waitForView(activity, "float_ball");
        GameHost.waitFor("ball shown", ball::isShown);
        portal.credit(login(), 30, 70);

        ball.performClick();

        View menu = activity.getWindow().getDecorView().findViewWithTag("float_ball_menu");
        assertTrue(menu.isShown());
        TextView balance = activity.getWindow().getDecorView().findViewWithTag("float_ball_item_0");
        GameHost.waitFor("balance", () -> balance.getText().toString().endsWith(": 100"));
    }

    @Test
    public void menuItemsOpenTheirPages() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);
        GameHost.waitForView(activity, "float_ball");
        String token = login();
        GameSdkActivity1.h365_validate(2, token);
        String userId = new JSONObject(GameHost.waitForLua("function 2").getString("msg")).getJSONObject("data").getString("uuid");
        String base = portal.getBaseUrl();
        String query = "token=" + token + "&utm_source=Organic&language=zh-CN";

        assertEquals(base + "/topup?" + query, clickItem(activity, 1));
        assertEquals(base + "/transactions?token=" + token + "&language=zh-CN", clickItem(activity, 2));
        assertEquals(base + "/forgot-password?utm_source=Organic&language=zh-CN", clickItem(activity, 3));
        assertEquals(base + "/faq?lang=zh-CN&language=zh-CN", clickItem(activity, 4));
        assertEquals(base + "/notice?lang=zh-CN&language=zh-CN", clickItem(activity, 6));
        assertEquals(base + "/notification?" + query, clickItem(activity, 7));

        activity.getWindow().getDecorView().findViewWithTag("float_ball_item_5").performClick();
        Intent mail = GameHost.waitForStarted(Intent.ACTION_SENDTO);
        assertEquals("mailto:cs@127.0.0.1", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(userId));
    }

    @Test
    public void loggedOutItemsShowTheLoginTip() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);
        GameHost.waitForView(activity, "float_ball");
        int dialogs = ShadowDialog.getShownDialogs().size();

        for (int index : new int[]{0, 1, 2, 7}) {
            activity.getWindow().getDecorView().findViewWithTag("float_ball_item_" + index).performClick();
            assertEquals(++dialogs, ShadowDialog.getShownDialogs().size());
            assertEquals(activity.getString(R.string.need_login_tips_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
        assertEquals(0, pageCount(activity));
    }

    @Test
    public void unreadNotificationsSetTheRedDotAndOpenTheirPageOnce() throws Exception {
        portal.setNewUserUnread(3);
        GameSdkActivity1 activity = GameHost.launch(true);
        GameHost.waitForView(activity, "float_ball");

        String token = login();

        assertEquals(portal.getBaseUrl() + "/notification?token=" + token + "&utm_source=Organic&language=zh-CN", waitForPage(activity, 0));
        TextView redDot = activity.getWindow().getDecorView().findViewWithTag("float_ball_red_dot");
        GameHost.waitFor("red dot", () -> "3".equals(redDot.getText().toString()) && redDot.getVisibility() == View.VISIBLE);
        int unreadChecks = portal.getRequestCount("/api/v1/notification/unread");
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).performClick();
        GameHost.waitFor("recount", () -> portal.getRequestCount("/api/v1/notification/unread") > unreadChecks);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pageCount(activity));
    }

    @Test
    public void storedTokenAndAdsSwitchOpenTheAdsAtInit() throws Exception {
        portal.putSdkConfig("adsOn", true);
        GameHost.launch(true);
        login();

        GameSdkActivity1 activity = GameHost.launch(true);

        assertEquals(portal.getBaseUrl() + "/ads?serviceId=NES&utm_source=Organic&language=zh-CN", waitForPage(activity, 0));
    }
}

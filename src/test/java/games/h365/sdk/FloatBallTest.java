/*
 * Exercises the floating ball and its menu over the running game, against a local portal server
 * that is started before and stopped after every test. The helpers act as the player does: they
 * find the ball by tag and click it to open the menu, then click an item by index. They then wait
 * for a new overlay tagged web_page_overlay in the activity's content view and read the URL its
 * WebView loaded. Items 0 to 2 need a signed-in user, item 5 starts a mail intent, and item 7 is
 * the notification entry with its red dot.
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /**
     * Only children tagged web_page_overlay are counted, so other views in the content view do not
     * change the number.
     */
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
        // Waits for the count to grow past the snapshot taken before the click, then treats the
        // last child as the new page; the WebView is that overlay's first child.
        GameHost.waitFor("a web page", () -> pageCount(activity) > pagesBefore);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return shadowOf((WebView) overlay.getChildAt(0)).getLastLoadedUrl();
    }

    /** Opens the menu with the ball, as the player does, and returns the item, shown or not. */
    private static View openMenuAt(Activity activity, int index) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The ball, menu and items are searched from the decor view, which covers the whole
        // window.
        View ball = decor.findViewWithTag("float_ball");
        GameHost.waitFor("ball shown", ball::isShown);
        ball.performClick();
        assertTrue(decor.findViewWithTag("float_ball_menu").isShown());
        // The item is returned even when it is hidden, so callers can assert on its visibility.
        return decor.findViewWithTag("float_ball_item_" + index);
    }

    /** Clicks the menu item, which must be shown, as the player does. */
    private static void clickMenuItem(Activity activity, int index) throws Exception {
        View item = openMenuAt(activity, index);
        assertTrue(item.isShown());
        item.performClick();
    }

    private static String clickItem(Activity activity, int index) throws Exception {
        // The snapshot is taken before the click so that waitForPage can tell the new overlay from
        // earlier ones.
        int pages = pageCount(activity);
        clickMenuItem(activity, index);
        return waitForPage(activity, pages);
    }

    @Test
    public void ballShowsOnceConfigIsAppliedAndClickShowsTheBalance() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);
        GameHost.waitForView(activity, "float_ball");
        // The logged-in user is credited 30 and 70, so the balance item must end with their sum,
        // 100.
        portal.credit(GameHost.login(), 30, 70);

        TextView balance = (TextView) openMenuAt(activity, 0);
        GameHost.waitFor("balance", () -> balance.getText().toString().endsWith(": 100"));
    }

    @Test
    public void menuItemsOpenTheirPages() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);
        GameHost.waitForView(activity, "float_ball");
        String token = GameHost.login();
        GameSdkActivity1.h365_validate(2, token);
        // Validation answers Lua with JSON whose msg field holds the user data; the uuid read here
        // must later appear in the support mail body.
        String userId = new JSONObject(GameHost.waitForLua("function 2").getString("msg")).getJSONObject("data").getString("uuid");
        String base = portal.getBaseUrl();
        // Top-up uses this full query. Transactions drops utm_source, and forgot-password drops
        // the token. FAQ and notice pass the language twice, as lang and as language.
        String query = "token=" + token + "&utm_source=Organic&language=zh-CN";

        assertEquals(base + "/topup?" + query, clickItem(activity, 1));
        assertEquals(base + "/transactions?token=" + token + "&language=zh-CN", clickItem(activity, 2));
        assertEquals(base + "/forgot-password?utm_source=Organic&language=zh-CN", clickItem(activity, 3));
        assertEquals(base + "/faq?lang=zh-CN&language=zh-CN", clickItem(activity, 4));
        assertEquals(base + "/notice?lang=zh-CN&language=zh-CN", clickItem(activity, 6));

        // Item 5 opens no page; it starts a mail intent to the support address instead.
        clickMenuItem(activity, 5);
        Intent mail = GameHost.waitForStarted(Intent.ACTION_SENDTO);
        assertEquals("mailto:cs@127.0.0.1", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(userId));
    }

    @Test
    public void loggedOutItemsShowTheLoginTip() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);
        GameHost.waitForView(activity, "float_ball");
        // Dialogs are counted from this baseline because launch may already have shown some.
        int dialogs = ShadowDialog.getShownDialogs().size();

        for (int index : new int[]{0, 1, 2}) {
            clickMenuItem(activity, index);
            // While logged out, each click on items 0 to 2 shows exactly one more dialog, the
            // login tip, and opens no page.
            assertEquals(++dialogs, ShadowDialog.getShownDialogs().size());
            assertEquals(activity.getString(R.string.need_login_tips_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
        assertEquals(0, pageCount(activity));
        // Item 7 stays hidden while no user is signed in.
        assertFalse(openMenuAt(activity, 7).isShown());
    }

    @Test
    public void unreadNotificationsSetTheRedDotAndOpenTheirPageOnce() throws Exception {
        // The portal will report three unread notifications for a newly signed-in user.
        portal.setNewUserUnread(3);
        GameSdkActivity1 activity = GameHost.launch(true);
        GameHost.waitForView(activity, "float_ball");

        String token = GameHost.login();

        String page = portal.getBaseUrl() + "/notification?token=" + token + "&utm_source=Organic&language=zh-CN";
        // After login, the notification page opens by itself, carrying the token, the source and
        // the language.
        assertEquals(page, waitForPage(activity, 0));
        int unreadChecks = portal.getRequestCount("/api/v1/notification/unread");
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).performClick();
        GameHost.waitFor("recount", () -> portal.getRequestCount("/api/v1/notification/unread") > unreadChecks);
        // The pause and the idle let the recount's answer be applied and its posted work run
        // before the views are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pageCount(activity));

        View item = openMenuAt(activity, 7);
        TextView redDot = activity.getWindow().getDecorView().findViewWithTag("float_ball_red_dot");
        assertTrue(item.isShown() && redDot.isShown());
        // The red dot shows the unread count reported by the portal, 3.
        assertEquals("3", redDot.getText().toString());
        item.performClick();
        // Item 7 opens the same notification page again; the earlier page was closed, so the count
        // starts from 0.
        assertEquals(page, waitForPage(activity, 0));

        // After logout, reopening the menu shows neither the notification item nor the red dot.
        GameSdkActivity1.h365_logout(3);
        assertEquals(1, GameHost.waitForLua("function 3").getInt("code"));
        openMenuAt(activity, 7);
        GameHost.waitFor("notification item hidden", () -> !item.isShown() && !redDot.isShown());
    }

    @Test
    public void storedTokenAndAdsSwitchOpenTheAdsAtInit() throws Exception {
        // With ads switched on in the config, a launch that finds the token stored by an earlier
        // login opens the ads page during init.
        portal.putSdkConfig("adsOn", true);
        GameHost.launch(true);
        GameHost.login();

        // This second launch picks up the token saved by the first launch's login.
        GameSdkActivity1 activity = GameHost.launch(true);

        assertEquals(portal.getBaseUrl() + "/ads?serviceId=NES&utm_source=Organic&language=zh-CN", waitForPage(activity, 0));
    }
}

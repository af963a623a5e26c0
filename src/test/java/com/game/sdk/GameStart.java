/*
 * Runs the whole start-up once so a person can inspect it. It starts the local portal server,
 * launches the game with storage permission and waits until the float ball is actually visible. It
 * then prints TapDB's app id and version, the latest toast, the ball's text and every message sent
 * to Lua. The portal is stopped at the end.
 */
package com.game.sdk;

import android.view.View;
import android.widget.TextView;

import com.tds.tapdb.sdk.TapDB;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/**
 * The start: Android (Robolectric) launches the game against the portal server stand-in, and this
 * prints what the player sees and what Lua was sent. Run it with: mvn test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        PortalServer portal = GameHost.startPortal();
        GameSdkActivity1 activity = GameHost.launch(true);
        View ball = GameHost.waitForView(activity, "float_ball");
        // The ball view can exist before it is shown, so the wait is for isShown as well.
        GameHost.waitFor("float ball shown", () -> ball.isShown());

        System.out.println("TapDB: app " + TapDB.getAppId() + ", version " + TapDB.getVersion());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Float ball shown: \"" + ((TextView) ball).getText() + "\"");
        System.out.println("Lua was sent: " + Cocos2dxLuaJavaBridge.getSent());
        portal.stop();
    }
}

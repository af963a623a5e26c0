/*
 * Test support for the SDK: it points the manifest's URLs at a local PortalServer, launches
 * GameSdkActivity1 and follows sign-in redirects. Every wait helper goes through waitFor, which
 * idles the main looper and polls a condition every 10 milliseconds for up to 20 seconds. Lua
 * messages are read from Cocos2dxLuaJavaBridge's sent list. launch records that list's size so
 * waitForLua ignores earlier launches; a test calls launch before waitForLua, and startPortal
 * before launch when the SDK must reach the server.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import games.h365.sdk.activity.AuthenticationActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/**
 * Plays the host's part for the start and the tests: the portal server stand-in wired into the
 * manifest's meta-data, the player's answers and the browser.
 */
public final class GameHost {
    /** What Lua was sent before the latest launch; the bridge keeps it across tests. */
    private static int luaMark = 0;

    /** Starts the portal server and points the manifest's config and event URLs at it. */
    public static PortalServer startPortal() throws Exception {
        PortalServer portal = PortalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The package's meta-data bundle is edited in place, so the SDK sees the server URLs
        // whenever it reads its meta-data after this call.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("DOMAIN_CONFIG_URL", portal.getDomainConfigUrl());
        metaData.putString("SDK_CONFIG_URL", portal.getSdkConfigUrl());
        metaData.putString("EVENT_RECORD_DOMAIN_URL", portal.getApiDomainUrl());
        return portal;
    }

    /** Launches the game as Android does, with storage permission granted or not. */
    public static GameSdkActivity1 launch(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Messages at or after this index belong to this launch.
        luaMark = Cocos2dxLuaJavaBridge.getSent().size();
        return Robolectric.buildActivity(GameSdkActivity1.class).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs queued main-thread work, such as posted callbacks, before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep gives background threads, such as network calls, time between
            // checks.
            Thread.sleep(10);
        }
    }

    /** Waits until the view tagged tag is in the activity's window and returns it. */
    public static View waitForView(android.app.Activity activity, String tag) throws InterruptedException {
        waitFor(tag, () -> activity.getWindow().getDecorView().findViewWithTag(tag) != null);
        // Looked up again because the lambda only reports whether the view exists.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Waits for what Lua's function (e.g. "function 7") or global (e.g. "global name") was sent
     * since the latest launch, and returns the newest.
     */
    public static JSONObject waitForLua(String target) throws Exception {
        String prefix = target + " ";
        // A one-element array lets the lambda hand the match back, since captured locals must be
        // effectively final.
        String[] found = new String[1];
        waitFor("Lua " + target, () -> {
            List<String> sent = Cocos2dxLuaJavaBridge.getSent();
            // Scans from newest to oldest and stops at luaMark, so the newest match from this
            // launch wins; with luaMark 3 and five messages, only indexes 4 and 3 are searched.
            for (int i = sent.size() - 1; i >= luaMark; i--) {
                if (sent.get(i).startsWith(prefix)) {
                    // The rest of the message after the target and its space is parsed as the JSON
                    // payload.
                    found[0] = sent.get(i).substring(prefix.length());
                    return true;
                }
            }
            return false;
        });
        return new JSONObject(found[0]);
    }

    /** Waits until an activity is started with the action and returns its intent. */
    public static Intent waitForStarted(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor("an activity for " + action, () -> {
            Intent intent;
            // Each polled intent is consumed, so intents with other actions are dropped and later
            // waits never see them.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Signs in through the portal's page as Lua's function 1; returns the token Lua got. */
    public static String login() throws Exception {
        GameSdkActivity1.h365_login(1);
        followSignIn(waitForStarted(Intent.ACTION_VIEW));
        JSONObject login = waitForLua("function 1");
        // Code 1 marks a successful sign-in here, and msg carries the token.
        assertEquals(1, login.getInt("code"));
        return login.getString("msg");
    }

    /**
     * Plays the browser on a sign-in page: loads it, follows its redirect to the app's deep link
     * and delivers that link to AuthenticationActivity.
     */
    public static void followSignIn(Intent browserIntent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(browserIntent.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header holding the deep link can be read
        // instead of fetched.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // Only create() runs, with the deep link as the intent's data, as a browser opening that
        // link would deliver it.
        Robolectric.buildActivity(AuthenticationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(location))).create();
    }
}

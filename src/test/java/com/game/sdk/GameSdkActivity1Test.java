/*
 * Drives GameSdkActivity1 under Robolectric through its start-up paths and its static bridge
 * methods, then checks the effects on TapDB, toasts, the log and the messages sent to Lua. The
 * boolean passed to GameHost.launch decides whether WRITE_EXTERNAL_STORAGE is already granted.
 * With the grant, init runs at once. Without it, the activity requests the permission with code
 * 100, and init waits for the answer. The permission tests call onRequestPermissionsResult by hand
 * and click the dialog's positive button, then idle the main looper so the click's posted work
 * runs before the started activity or the new request is read.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.tds.tapdb.sdk.TapDB;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameSdkActivity1Test {

    @Test
    public void launchWithStoragePermissionInitsTapDbAndSdk() {
        // The permission is already granted, so init runs straight through: TapDB gets its app id
        // and version, and the completion toast shows.
        GameHost.launch(true);

        assertEquals("euohxy8aexyl0q83", TapDB.getAppId());
        assertEquals("1.0.0", TapDB.getVersion());
        assertEquals("Khởi tạo hoàn tất", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionDialogOpensSettingsAndGrantInitsSdk() {
        GameSdkActivity1 activity = GameHost.launch(false);
        // Without the grant, launch stops at the permission request; the absence of any toast
        // shows that init is waiting for the result.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Code 100 must match the code the activity asked with. A denial without rationale, which
        // is the shadow's default, makes the activity show the dialog that leads to the settings
        // page.
        activity.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cleared so that the next read returns the settings intent started by the click, not an
        // activity started earlier during launch.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idling runs it before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens on this app's own package details, so the player can grant the
        // permission there.
        assertEquals("package:com.game.sdk", settings.getDataString());

        // The permission is granted first and then the result comes back from settings: the
        // activity rechecks the permission on that result, so even a CANCELED result code leads to
        // init.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Khởi tạo hoàn tất", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchBelowAndroid6InitsWithoutAsking() {
        // SDK_INT 22 is below the level where runtime permissions exist, so launch(false) must
        // init without asking for anything.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            GameSdkActivity1 activity = GameHost.launch(false);
            assertEquals(null, shadowOf(activity).getLastRequestedPermission());
            assertEquals("Khởi tạo hoàn tất", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so that a failed assertion cannot leave API 22 in place for
            // later tests in the run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void deniedPermissionWithRationaleAsksAgain() {
        GameSdkActivity1 activity = GameHost.launch(false);
        // With rationale allowed, the dialog's positive button asks for the permission again
        // instead of opening settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).clearNextStartedActivities();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh request with the same code 100 and no started activity show that the rationale
        // branch was taken.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Answering that second request with a grant completes init.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Khởi tạo hoàn tất", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapDbCallsReachTapDb() {
        GameHost.launch(true);
        // These are static entry points called from Lua; each one passes its argument to the
        // matching TapDB setter.
        GameSdkActivity1.tapdb_set_user("u-1");
        GameSdkActivity1.tapdb_set_name("Hero");
        GameSdkActivity1.tapdb_set_level(12);
        GameSdkActivity1.tapdb_set_server("s3");
        GameSdkActivity1.tapdb_on_charge("o-9", "gem", 500, "VND", "card");
        assertEquals("u-1 Hero 12 s3", TapDB.getUser() + " " + TapDB.getName() + " " + TapDB.getLevel() + " " + TapDB.getServer());
        // The charge fields reach TapDB in call order: order id, product, amount, currency and
        // payment method.
        assertTrue(TapDB.getCharges().contains("o-9 gem 500 VND card"));

        // Clearing the user sets TapDB's user back to null.
        GameSdkActivity1.tapdb_clear_user();
        assertEquals(null, TapDB.getUser());
    }

    @Test
    public void toastAndConsoleDebugReachThePlayerAndTheLog() {
        GameHost.launch(true);
        GameSdkActivity1.show_toast("xin chào");
        // console_debug writes its message to the log under the tag console_debug.
        GameSdkActivity1.console_debug("from lua");

        assertEquals("xin chào", ShadowToast.getTextOfLatestToast());
        assertEquals("from lua", ShadowLog.getLogsForTag("console_debug").get(0).msg);
    }

    @Test
    public void backKeyAsksLuaForTheExitDialog() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);

        // Back does not finish the activity; the key is forwarded to Lua so the game can show its
        // own exit dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // waitForLua returns the JSON sent to the named global Lua function; for the back key,
        // code is 0.
        JSONObject sent = GameHost.waitForLua("global sdkBackGamePopExitDialog");
        assertEquals(0, sent.getInt("code"));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Checks the WeChat share path under Robolectric. Lua calls on GameSdkActivity1 should start an
 * activity in WeChat's package whose extras rebuild into a SendMessageToWX.Req. A reply delivered
 * to WXEntryActivityOld should reach Lua's global wxShareBack and finish the activity.
 * nextWeChatRequest drains started activities until one targets that package, and answer builds
 * the reply intent from the newest registration broadcast. Other tests call WxShare's bitmap
 * helpers directly.
 */
package com.game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.game.sdk.GameHost;
import com.game.sdk.GameSdkActivity1;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WxShareTest {
    /**
     * 32 KiB, the upper bound the tests hold thumbnails and fallback byte arrays to.
     */
    private static final int LIMIT = 32 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareTextSendsTextRequestToWeChat() {
        GameSdkActivity1 activity = GameHost.launch(true);
        activity.callFunc("shareText", "lua", 1, 0f, "hello wx");

        SendMessageToWX.Req req = nextWeChatRequest();
        // The integer argument of callFunc arrives as the request's scene.
        assertEquals(1, req.scene);
        assertEquals("hello wx", ((WXTextObject) req.message.mediaObject).text);
    }

    @Test
    public void sharePhotoAndShareUrlSendPictureWithSmallThumb() throws Exception {
        GameSdkActivity1 activity = GameHost.launch(true);
        String image = png("image.png", 400, 300);
        String thumb = png("thumb.png", 200, 200);

        // The string packs title, description, image path and thumbnail path joined by "#"; 120f
        // is passed as the float argument.
        activity.callFunc("sharePhoto", "lua", 0, 120f, "Photo#A photo#" + image + "#" + thumb);
        SendMessageToWX.Req photo = nextWeChatRequest();
        assertEquals(0, photo.scene);
        assertEquals("Photo", photo.message.title);
        assertEquals("A photo", photo.message.description);
        assertTrue(((WXImageObject) photo.message.mediaObject).imageData.length > 0);
        // The 200 by 200 thumbnail must come back non-empty and within LIMIT.
        assertThumb(photo.message.thumbData);

        // For shareUrl the third field is the page URL instead of an image path.
        activity.callFunc("shareUrl", "lua", 1, 120f, "Site#A site#https://example.com/s#" + thumb);
        SendMessageToWX.Req url = nextWeChatRequest();
        assertEquals(1, url.scene);
        assertEquals("Site", url.message.title);
        assertEquals("A site", url.message.description);
        assertEquals("https://example.com/s", ((WXWebpageObject) url.message.mediaObject).webpageUrl);
        assertThumb(url.message.thumbData);
    }

    @Test
    public void bmpToByteArrayFallsBackToJpegWithinLimit() {
        Bitmap noise = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                // Random opaque pixels barely compress: 160 by 160 pixels at 3 bytes is 76800
                // bytes, far above LIMIT, so the limit forces the JPEG result checked below.
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }

        byte[] data = WxShare.getInstance().bmpToByteArray(noise, LIMIT);
        assertTrue(data.length <= LIMIT);
        // JPEG data begins with these two bytes.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(data, 2));
    }

    @Test
    public void saveBmpToPathWritesPngAndRefusesNull() throws Exception {
        String path = new File(tmp.getRoot(), "saved.png").getPath();
        assertTrue(WxShare.saveBmpToPath(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), path));
        byte[] png = Files.readAllBytes(new File(path).toPath());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(30, BitmapFactory.decodeFile(path).getWidth());

        // A null bitmap returns false instead of throwing.
        assertFalse(WxShare.saveBmpToPath(null, path));
    }

    @Test
    public void weChatAnswerReachesLuaAndFinishes() throws Exception {
        GameHost.launch(true);

        // errCode 0 reaches Lua as code 0, and a user cancel reaches it as code 1.
        WXEntryActivityOld ok = answer(0);
        assertEquals(0, GameHost.waitForLua("global wxShareBack").getInt("code"));
        assertTrue(ok.isFinishing());

        WXEntryActivityOld failed = answer(SendMessageToWX.Resp.ErrCode.ERR_USER_CANCEL);
        assertEquals(1, GameHost.waitForLua("global wxShareBack").getInt("code"));
        assertTrue(failed.isFinishing());
    }

    @Test
    public void unknownCallIsLoggedAndStartsNothing() {
        GameSdkActivity1 activity = GameHost.launch(true);
        // Empties the started-activity queue so the null check below sees only what shareVideo
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        activity.callFunc("shareVideo", "lua", 0, 0f, "x");
        // The unknown function name must be logged under the tag "gamecore".
        assertTrue(ShadowLog.getLogsForTag("gamecore").stream()
                .anyMatch(log -> log.msg.contains("shareVideo")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private SendMessageToWX.Req nextWeChatRequest() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
                // The Req is rebuilt from the started intent's extras, the bundle the SDK sent.
                return new SendMessageToWX.Req(intent.getExtras());
            }
        }
        throw new AssertionError("no request was sent to WeChat");
    }

    private WXEntryActivityOld answer(int errCode) {
        Intent register = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // The loop keeps the last matching broadcast, so the newest registration wins.
            if ("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(broadcast.getAction())) {
                register = broadcast;
            }
        }
        assertNotNull("WeChat registration broadcast", register);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The reply bundle, the registration broadcast's extras and the token extra together make
        // up the intent given to WXEntryActivityOld.
        Intent intent = new Intent(app, WXEntryActivityOld.class).putExtras(bundle).putExtras(register)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Only create() runs; the tests show that is enough for the reply to reach Lua and the
        // activity to finish.
        return Robolectric.buildActivity(WXEntryActivityOld.class, intent).create().get();
    }

    private static void assertThumb(byte[] thumb) {
        assertNotNull(thumb);
        assertTrue(thumb.length > 0 && thumb.length <= LIMIT);
    }

    private String png(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}

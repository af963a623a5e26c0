/*
 * Drives WebcamActivity under Robolectric the way the game does. A Lua call on GameSdkActivity1
 * starts it with a folder, file name and type split from "folder#name#type", and each test then
 * answers every activity it starts for a result. startedWebcam drains started activities until the
 * WebcamActivity intent appears. answer checks the action of the next request and feeds back a
 * RESULT_OK reply. The saved file and the code sent to Lua's global callBackWebcam are then
 * checked, with temporary folders keeping each run's output apart.
 */
package com.game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.game.sdk.GameHost;
import com.game.sdk.GameSdkActivity1;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebcamActivityTest {
    /**
     * The action WebcamActivity is expected to use for its crop request.
     */
    private static final String CROP = "com.android.camera.action.CROP";
    /**
     * A fixed gallery URI; the tests only check that it is passed on to the crop request.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void takePhotoCropsAndSavesPng() throws Exception {
        GameSdkActivity1 game = GameHost.launch(true);
        String folder = tmp.getRoot().getPath() + "/shots/";
        // The last argument packs folder, file name and file type separated by "#"; the assertions
        // below check how it is split.
        game.callFunc("TakePhoto", "lua", 0, 0f, folder + "#me.png#png");

        Intent started = startedWebcam();
        assertEquals("TakePhoto", started.getStringExtra("type"));
        assertEquals(folder, started.getStringExtra("filepath"));
        assertEquals("me.png", started.getStringExtra("filename"));
        assertEquals("png", started.getStringExtra("filetype"));
        WebcamActivity webcam = Robolectric.buildActivity(WebcamActivity.class, started).setup().get();
        answer(webcam, MediaStore.ACTION_IMAGE_CAPTURE, new Intent());
        // The camera reply carries nothing; the cropped bitmap arrives as the "data" extra of the
        // crop reply.
        answer(webcam, CROP, cropped(300));

        byte[] saved = Files.readAllBytes(new File(folder + "me.png").toPath());
        // PNG files begin with these four signature bytes.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(saved, 4));
        JSONObject lua = GameHost.waitForLua("global callBackWebcam");
        assertEquals(0, lua.getInt("code"));
        assertEquals(folder + "me.png", lua.getString("msg"));
        assertTrue(webcam.isFinishing());
    }

    @Test
    public void galleryPickIsCroppedAndSavedAsSmallJpeg() throws Exception {
        GameSdkActivity1 game = GameHost.launch(true);
        String folder = tmp.getRoot().getPath() + "/";
        game.callFunc("OpenPhotoGallery", "lua", 0, 0f, folder + "#pick.jpg#jpg");

        WebcamActivity webcam = Robolectric.buildActivity(WebcamActivity.class, startedWebcam()).setup().get();
        answer(webcam, Intent.ACTION_PICK, new Intent().setData(PICKED));
        // The crop request must carry the picked image's URI as its data.
        assertEquals(PICKED, answer(webcam, CROP, cropped(300)).getData());

        String path = folder + "pick.jpg";
        byte[] saved = Files.readAllBytes(new File(path).toPath());
        // JPEG files begin with these two bytes.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(saved, 2));
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The 300 by 300 crop comes back saved as 128 by 128.
        assertEquals(128, bitmap.getWidth());
        assertEquals(128, bitmap.getHeight());
        assertEquals(0, GameHost.waitForLua("global callBackWebcam").getInt("code"));
    }

    @Test
    public void eachFailureReportsItsCode() throws Exception {
        GameSdkActivity1 game = GameHost.launch(true);
        String folder = tmp.getRoot().getPath() + "/";

        // An unknown type, "Record", makes the activity report code 1 and finish right after
        // setup.
        WebcamActivity.startService(game, "Record", folder, "x.png", "png");
        WebcamActivity unknown = Robolectric.buildActivity(WebcamActivity.class, startedWebcam()).setup().get();
        assertEquals(1, luaCode());
        assertTrue(unknown.isFinishing());

        game.callFunc("OpenPhotoGallery", "lua", 0, 0f, folder + "#x.png#png");
        WebcamActivity noPick = Robolectric.buildActivity(WebcamActivity.class, startedWebcam()).setup().get();
        // A null pick reply gives code 2.
        answer(noPick, Intent.ACTION_PICK, null);
        assertEquals(2, luaCode());

        game.callFunc("OpenPhotoGallery", "lua", 0, 0f, folder + "#x.png#png");
        WebcamActivity noCrop = Robolectric.buildActivity(WebcamActivity.class, startedWebcam()).setup().get();
        answer(noCrop, Intent.ACTION_PICK, new Intent().setData(PICKED));
        // A crop reply without a "data" bitmap gives code 3.
        answer(noCrop, CROP, new Intent());
        assertEquals(3, luaCode());
        assertTrue(noCrop.isFinishing());

        game.callFunc("TakePhoto", "lua", 0, 0f, folder + "#x.png#png");
        WebcamActivity noCropIntent = Robolectric.buildActivity(WebcamActivity.class, startedWebcam()).setup().get();
        answer(noCropIntent, MediaStore.ACTION_IMAGE_CAPTURE, new Intent());
        // For a null crop reply, only finishing is checked; no code is asserted.
        answer(noCropIntent, CROP, null);
        assertTrue(noCropIntent.isFinishing());

        // newFile makes "plain" a regular file, so a folder under it cannot be created and the
        // save reports code 4.
        String underFile = tmp.newFile("plain").getPath() + "/sub/";
        game.callFunc("TakePhoto", "lua", 0, 0f, underFile + "#x.png#png");
        WebcamActivity badPath = Robolectric.buildActivity(WebcamActivity.class, startedWebcam()).setup().get();
        answer(badPath, MediaStore.ACTION_IMAGE_CAPTURE, new Intent());
        answer(badPath, CROP, cropped(50));
        assertEquals(4, luaCode());
        assertTrue(badPath.isFinishing());
    }

    @Test
    public void saveToPhotoWritesPngToStorageAndScansIt() throws Exception {
        GameSdkActivity1 game = GameHost.launch(true);
        File source = tmp.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            square(40).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        game.callFunc("saveToPhoto", "lua", 1, 0f, source.getPath());

        // saveToPhoto must leave exactly one PNG in the external storage root, decoding to the
        // 40-pixel source width.
        File[] pngs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, pngs.length);
        assertEquals(40, BitmapFactory.decodeFile(pngs[0].getPath()).getWidth());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                        && Uri.fromFile(pngs[0]).equals(intent.getData())));
        // This path reports code 100 rather than 0.
        assertEquals(100, luaCode());
    }

    private Intent startedWebcam() {
        Intent intent;
        // getNextStartedActivity consumes intents, so any started before WebcamActivity, such as
        // the game's own, are skipped for good.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && WebcamActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("WebcamActivity was not started");
    }

    private static Intent answer(WebcamActivity webcam, String action, Intent result) {
        // Requests are taken in the order the activity made them, so each answer call must match
        // the next one.
        ShadowActivity.IntentForResult asked = shadowOf(webcam).getNextStartedActivityForResult();
        assertNotNull("nothing asked for " + action, asked);
        assertEquals(action, asked.intent.getAction());
        // receiveResult delivers the reply to the activity's onActivityResult as if the started
        // activity had returned RESULT_OK.
        shadowOf(webcam).receiveResult(asked.intent, Activity.RESULT_OK, result);
        return asked.intent;
    }

    private static Intent cropped(int size) {
        return new Intent().putExtra("data", square(size));
    }

    private static Bitmap square(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF8844AA);
        return bitmap;
    }

    private static int luaCode() throws Exception {
        // Returns the newest code sent since the latest launch without waiting for a fresh one, so
        // each step's code must already be sent when it is read.
        return GameHost.waitForLua("global callBackWebcam").getInt("code");
    }
}

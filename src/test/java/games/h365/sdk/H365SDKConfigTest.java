/*
 * Tests H365SDKConfig, which downloads SDK settings from the manifest's SDK_CONFIG_URL meta-data
 * and keeps built-in defaults when that fails. The update helper runs UpdateSDKConfig and blocks
 * until its callback fires. The callback's data is turned into a string, so "null" means no
 * downloaded config came back. The tests change the manifest URL between constructions through the
 * shadow package manager. This shows that a URL which worked earlier is tried before a dead
 * manifest URL, and that switches in the downloaded config can be off per locale.
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.game.sdk.GameHost;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class H365SDKConfigTest {

    /** Downloads the config as init does and returns what the callback got ("" until it runs). */
    private static String update(H365SDKConfig config) throws Exception {
        AtomicReference<String> got = new AtomicReference<>();
        // String.valueOf turns a null result into "null", so got is set on every callback and the
        // wait cannot stall on a null answer.
        config.UpdateSDKConfig(data -> got.set(String.valueOf(data)));
        GameHost.waitFor("config callback", () -> got.get() != null);
        return got.get();
    }

    private static void setManifestConfigUrl(String url) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("SDK_CONFIG_URL", url);
    }

    @Test
    public void deadOrNonJsonUrlsKeepDefaultsAndCachedUrlIsTriedFirst() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A URL that nothing answers on, so the download fails.
        setManifestConfigUrl("http://127.0.0.1:1/sdk-config.json");
        H365SDKConfig config = new H365SDKConfig("production", activity, activity);

        // The failed download gives the callback null, and the built-in defaults stay in place.
        assertEquals("null", update(config));
        assertEquals("https://payment.gameportal.example/", config.topUpPageUrl());
        // With the defaults, language zh with region HK maps to zh-TW, and an unsupported code
        // such as en-US falls back to vi-VN.
        assertEquals("zh-TW", config.getSupportLanguageCode("zh", "HK"));
        assertEquals("vi-VN", config.getSupportLanguageCode("en-US"));

        PortalServer portal = PortalServer.start();
        try {
            // An HTML page is reachable but is not JSON, so it is treated like a dead URL.
            setManifestConfigUrl(portal.getBaseUrl() + "/maintenance.html");
            H365SDKConfig errorPage = new H365SDKConfig("production", activity, activity);
            assertEquals("null", update(errorPage));
            assertEquals("https://payment.gameportal.example/", errorPage.topUpPageUrl());

            // A successful download here caches this URL for the next instance.
            setManifestConfigUrl(portal.getSdkConfigUrl());
            update(new H365SDKConfig("production", activity, activity));
            setManifestConfigUrl("http://127.0.0.1:1/sdk-config.json");
            // The manifest points at the dead URL again, yet the cached URL is tried first, so the
            // portal's values apply: its top-up page, and en-US as a supported language.
            H365SDKConfig cached = new H365SDKConfig("production", activity, activity);
            update(cached);
            assertEquals(portal.getBaseUrl() + "/topup", cached.topUpPageUrl());
            assertEquals("en-US", cached.getSupportLanguageCode("en-US"));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void switchesDefaultOnAndExcludeListsTurnALocaleOff() throws Exception {
        PortalServer portal = PortalServer.start();
        try {
            // ko-KR is put on Matomo's exclude list, appsflyerOn is set false, and
            // customEventRecordOn is set to JSON null.
            portal.putSdkConfig("matomoExcludeList", new JSONArray().put("ko-KR"));
            portal.putSdkConfig("appsflyerOn", false);
            portal.putSdkConfig("customEventRecordOn", null);
            setManifestConfigUrl(portal.getSdkConfigUrl());
            Activity activity = Robolectric.setupActivity(Activity.class);
            H365SDKConfig config = new H365SDKConfig("production", activity, activity);
            // Before any download, Singular reads as off.
            assertFalse(config.isSingularOn("vi-VN"));

            update(config);

            assertFalse(config.isMatomoOn("ko-KR"));
            // The exclude-list match is case-sensitive: ko-kr is not on the list, so Matomo stays
            // on for it.
            assertTrue(config.isMatomoOn("ko-kr"));
            assertFalse(config.isAppsflyerOn("vi-VN"));
            assertTrue(config.isSingularOn("ko-KR"));
            // A null switch still reads as on.
            assertTrue(config.isCustomEventRecordOn("ko-KR"));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void gameStartsWhenTheManifestHasNoMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        // Removing the manifest's whole meta-data bundle must not stop init; the completion toast
        // still shows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;

        GameHost.launch(true);

        assertEquals("Khởi tạo hoàn tất", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sandboxAnswersAtOnceWithSandboxPages() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Sandbox mode gives the callback null and uses the sandbox top-up page.
        H365SDKConfig config = new H365SDKConfig("sandbox", activity, activity);

        assertEquals("null", update(config));
        assertEquals("https://payment-sandbox-beta.gameportal.example", config.topUpPageUrl());
    }
}

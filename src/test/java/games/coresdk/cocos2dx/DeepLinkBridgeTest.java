/*
 * Checks that DeepLinkBridge.openURL starts an ACTION_VIEW activity for the URL and then answers
 * Lua by calling function 5 with that URL.
 */
package games.coresdk.cocos2dx;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.game.sdk.GameHost;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkBridgeTest {

    @Test
    public void openUrlOpensLinkAndAnswersLuaFunction() throws Exception {
        GameHost.launch(true);
        // Only messages sent after this mark count, so Lua traffic from launch cannot satisfy the
        // wait.
        int mark = Cocos2dxLuaJavaBridge.getSent().size();

        DeepLinkBridge.openURL("https://example.com/x", 5);

        assertEquals("https://example.com/x", GameHost.waitForStarted(Intent.ACTION_VIEW).getDataString());
        GameHost.waitFor("function 5", () -> {
            List<String> sent = Cocos2dxLuaJavaBridge.getSent();
            return sent.subList(mark, sent.size()).contains("function 5 https://example.com/x");
        });
    }
}

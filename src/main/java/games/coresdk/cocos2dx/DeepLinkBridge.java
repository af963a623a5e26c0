/*
 * Lets Lua code open a URL through the Java DeepLink service and get the result string back.
 * openURL wraps the Lua function id in a DeepLinkListener and passes it, with the current
 * Cocos2d-x context as the Activity, to DeepLink.openURL. On success, runLua queues a task on the
 * GL thread that calls the Lua function with the result string.
 */
package games.coresdk.cocos2dx;

import android.app.Activity;
import android.content.Context;

import games.coresdk.DeepLink;
import games.coresdk.DeepLinkCallback;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class DeepLinkBridge {

    /**
     * luaFunctionId is the id of the Lua function that receives the result string.
     */
    public static void openURL(String url, int luaFunctionId) {
        Context cxt = Cocos2dxActivity.getContext();
        DeepLinkListener listener = new DeepLinkListener(luaFunctionId);
        // The cast throws ClassCastException if the Cocos2d-x context is not an Activity.
        DeepLink.openURL((Activity) cxt, url, listener);


    }

    public static class DeepLinkListener implements DeepLinkCallback {
        private int luaFunctionId;

        public DeepLinkListener(int luaFunctionId) {
            this.luaFunctionId = luaFunctionId;
        }

        @Override
        public void onSuccess(String result) {
            runLua(luaFunctionId, result);
        }

        static void runLua(int luaFunctionId, String result) {
            // runOnGLThread queues the Lua call instead of running it on the thread that delivers
            // onSuccess.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                private int luaFunctionId;
                private String result;

                // init stores the arguments in the anonymous Runnable's own fields and returns it,
                // so the chained call hands a ready task to runOnGLThread.
                public Runnable init(int luaFunctionId, String result) {
                    this.luaFunctionId = luaFunctionId;
                    this.result = result;
                    return this;
                }

                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, result);
                }
            }.init(luaFunctionId, result));
        }
    }
}

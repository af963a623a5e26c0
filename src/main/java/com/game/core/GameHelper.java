/*
 * Sends named requests from Lua to WeChat sharing or to WebcamActivity's photo functions, and
 * pushes results back into Lua as a JSON string through a Lua global function. callFunc runs on
 * whatever thread the bridge calls it on, while callLuaFunction always queues its work on the
 * engine's GL thread.
 */
package com.game.core;

import android.app.Activity;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHelper {
    private static final String TAG = "gamecore";

    /**
     * The game's WeChat app id, as registered with WeChat's open platform.
     */
    public static final String WX_APPID = "wx0000000000000000";

    /**
     * Calls the Lua global funcName on the GL thread with {"code":code,"msg":msg}.
     */
    public static void callLuaFunction(final String funcName, final int code, final String msg) {
        // Queued rather than run directly, so any thread may call this. The Lua function gets a
        // string such as {"code":0,"msg":"ok"}.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject dataObject = new JSONObject();
                try {
                    dataObject.put("code", code);
                    dataObject.put("msg", msg);
                } catch (JSONException e) {
                    Log.d(TAG, "json exception");
                }
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(funcName, dataObject.toString());
            }
        });
    }

    /**
     * Runs Lua's named calls. WeChat shares take the scene from intParam, the thumb size from
     * floatParam and "title#description#path#thumbPath" (shareText: the text) from strParam;
     * TakePhoto and OpenPhotoGallery take "folder/#name#type"; saveToPhoto takes the image path and
     * intParam as autosize.
     */
    public static String callFunc(String funName, String funFrom, int intParam, float floatParam, final String strParam) {
        // Fetched for every call, but only the photo branches use it.
        Activity activity = Cocos2dxHelper.getActivity();
        if (funName.equals("shareText")) {
            WxShare.getInstance().shareText(intParam, strParam);
        } else if (funName.equals("sharePhoto")) {
            // The cast truncates toward zero, so 120.9 gives a thumb size of 120.
            WxShare.getInstance().sharePhoto(intParam, (int) floatParam, strParam);
        } else if (funName.equals("shareUrl")) {
            WxShare.getInstance().shareUrl(intParam, (int) floatParam, strParam);
        } else if (funName.equals("TakePhoto") || funName.equals("OpenPhotoGallery")) {
            // Needs at least three parts: "photos/#avatar#jpg" gives "photos/", "avatar" and
            // "jpg". Fewer parts throw ArrayIndexOutOfBoundsException.
            String[] parts = strParam.split("#");
            WebcamActivity.startService(activity, funName, parts[0], parts[1], parts[2]);
        } else if (funName.equals("saveToPhoto")) {
            WebcamActivity.saveToPhoto(activity, strParam, intParam);
        } else {
            Log.w(TAG, "callFunc: unknown function " + funName + " from " + funFrom);
        }
        // Known and unknown names alike answer Lua with an empty string.
        return "";
    }
}

package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos2d-x engine's helper: the running activity, and the GL thread, which is
 * played here by the main looper.
 */
public class Cocos2dxHelper {
    private static Activity sActivity = null;
    private static final Handler sGLHandler = new Handler(Looper.getMainLooper());

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(final Runnable runnable) {
        sGLHandler.post(runnable);
    }
}

package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x Lua bridge (there is no Lua VM here). It keeps, in order, what each
 * Lua function and global was sent and which functions were released, and logs it, so that a run
 * or a test can read what Lua got.
 */
public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "LuaBridge";
    private static final List<String> sent = new ArrayList<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return record("function " + luaFunctionId + " " + value);
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        return record("global " + luaFunctionName + " " + value);
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return record("release " + luaFunctionId);
    }

    /**
     * Everything Lua was sent so far, oldest first, e.g. "function 3 {...}", "global name {...}",
     * "release 3".
     */
    public static synchronized List<String> getSent() {
        return new ArrayList<>(sent);
    }

    private static synchronized int record(String line) {
        sent.add(line);
        Log.i(TAG, line);
        return 0;
    }
}

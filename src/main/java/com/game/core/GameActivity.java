/*
 * Starts the Cocos2d-x activity and, only after the engine's own onCreate has run, sets up the
 * WeChat share singleton with this activity. callFunc adds nothing of its own and passes all five
 * arguments to GameHelper.callFunc.
 */
package com.game.core;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity on the Cocos2d-x engine: it readies WeChat sharing and takes Lua's named
 * calls.
 */
public class GameActivity extends Cocos2dxActivity {
    protected static final String TAG = "gamecore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxShare.getInstance().init(this);
    }

    public String callFunc(String funName, String funFrom, int intParam, float floatParam, final String strParam) {
        return GameHelper.callFunc(funName, funFrom, intParam, floatParam, strParam);
    }
}

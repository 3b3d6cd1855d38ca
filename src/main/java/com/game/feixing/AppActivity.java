package com.game.feixing;

import android.os.Bundle;

import com.game.feixing.wechat.WeChat;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher Activity: starts the engine and registers the app with WeChat.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * The app id that WeChat's open platform gave the game; replace it with the registered one.
     */
    public static final String WECHAT_APP_ID = "wx0000000000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires super.onCreate first. Only then is the app registered.
        WeChat.init(this, WECHAT_APP_ID);
    }
}

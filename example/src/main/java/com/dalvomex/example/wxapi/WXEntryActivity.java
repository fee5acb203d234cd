/*
 * Forwards each intent WeChat delivers to MLWechatUtils, whether it creates this screen or reaches
 * it again through onNewIntent, and closes the screen at once.
 */
package com.dalvomex.example.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvomex.MLWechatUtils;

/**
 * The app's WeChat entry screen, which WeChat opens with a sign-in's answer: it hands the answer to the SDK.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLWechatUtils.onCreate(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent rather than the first.
        setIntent(intent);
        MLWechatUtils.onNewIntent(intent);
        finish();
    }
}

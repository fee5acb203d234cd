/*
 * Forwards each intent WeChat delivers to MLPayManager, whether it creates this screen or reaches
 * it again through onNewIntent, and closes the screen at once.
 */
package com.dalvomex.example.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvomex.MLPayManager;

/**
 * The app's WeChat entry screen, which WeChat opens with a payment's result: it hands the result to the SDK.
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLPayManager.onCreate(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent rather than the first.
        setIntent(intent);
        MLPayManager.onNewIntent(intent);
        finish();
    }
}

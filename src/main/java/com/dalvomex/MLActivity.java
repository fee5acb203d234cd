/*
 * Base activity for the help-center screens. It enables the home/up button unless noTitle is set,
 * and on tablets it shrinks the window to 80% of the screen's width and height.
 */
package com.dalvomex;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalvomex.utils.DeviceInfo;

public abstract class MLActivity extends ActionBarActivity {

    /**
     * Read in onCreate, so a subclass must set it before calling super.onCreate for it to apply.
     */
    protected boolean noTitle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null && !noTitle) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        if (DeviceInfo.isTabletDevice(this)) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // The casts truncate; for example, a 1600 by 2560 screen gives a 1280 by 2048 window.
            p.width = (int) (dm.widthPixels * 0.8);
            p.height = (int) (dm.heightPixels * 0.8);
            getWindow().setAttributes(p);
        }
    }
}

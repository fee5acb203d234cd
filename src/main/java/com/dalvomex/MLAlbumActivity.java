/*
 * Hosts the album fragment and forwards a picked image path to MLDrawingActivity. A successful
 * drawing result is passed back unchanged as this activity's own result, and the activity then
 * finishes.
 */
package com.dalvomex;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dalvomex.utils.ResourcesUtils;

public class MLAlbumActivity extends MLSingleFragmentActivity implements MLAlbumFragment.SelectBitmapCallback {

    @Override
    protected Fragment createFragment() {
        return new MLAlbumFragment();
    }

    @Override
    public void onBitmapSelected(String path) {
        // Reuses this activity's own intent, retargeted, so its incoming extras travel along with
        // the path.
        Intent it = getIntent();
        it.setClass(this, MLDrawingActivity.class);
        it.putExtra("path", path);
        startActivityForResult(it, MLDrawingActivity.REQUEST_ATTACHMENT);
        overridePendingTransition(ResourcesUtils.anim("ml_hc_slide_in_bottom"), ResourcesUtils.anim("ml_hc_fade_out"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled drawing, leaves the album open.
        if (resultCode == RESULT_OK && requestCode == MLDrawingActivity.REQUEST_ATTACHMENT) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}

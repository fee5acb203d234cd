/*
 * Hosts a drawing fragment for the image at the "path" extra and returns the sent attachment's
 * name as the result.
 */
package com.dalvomex;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class MLDrawingActivity extends MLSingleFragmentActivity implements MLDrawingFragment.SendAttachmentCallback {

    public static final int REQUEST_ATTACHMENT = 100;
    public static final String EXTRA_FILE_NAME = "fileName";

    @Override
    protected Fragment createFragment() {
        String path = null;
        if (getIntent() != null) {
            path = getIntent().getStringExtra("path");
        }
        return MLDrawingFragment.newInstance(path);
    }

    @Override
    public void onAttachmentSend(String name, byte[] thumbnail) {
        // Bytes are cached under the name before it is returned, so the caller loads them by that
        // name.
        MLHelpCenter.saveCache(name, thumbnail);

        Intent it = new Intent();
        it.putExtra(EXTRA_FILE_NAME, name);
        setResult(RESULT_OK, it);
        finish();
    }

}

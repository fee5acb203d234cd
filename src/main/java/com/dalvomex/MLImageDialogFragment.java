/*
 * Shows one image, read from the help-center cache by file name or loaded from a URL with Volley's
 * ImageLoader, plus a button that finishes the host activity. newInstance stores both values in
 * the arguments bundle and onCreate reads them back, so they survive the fragment being recreated.
 * onCreateView sets the activity and loader that onViewCreated then uses.
 */
package com.dalvomex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.dalvomex.utils.BitmapUtils;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ResourcesUtils;

public class MLImageDialogFragment extends Fragment {
    
    /**
     * Both are set from the arguments in onCreate, and are null when not given.
     */
    private String cachedName;
    private String url;
    
    public static final String EXTRA_CACHED_NAME = "cachedName";
    public static final String EXTRA_URL = "url";
    
    private ImageView ivImage; 
    private ImageLoader imageLoader;
    private ImageButton ibDelete;
    private MLActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            cachedName = arguments.getString(EXTRA_CACHED_NAME);
            url = arguments.getString(EXTRA_URL);
        }
    }

    public static MLImageDialogFragment newInstance(String url, String cachedName) {
        MLImageDialogFragment fragment = new MLImageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_URL, url);
        arguments.putString(EXTRA_CACHED_NAME, cachedName);
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The host must be an MLActivity, or this cast throws ClassCastException.
        activity = (MLActivity)getActivity(); 
        imageLoader = MLUtils.getImageLoader(getActivity());
        return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_image_dialog"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        ibDelete = (ImageButton)ResourcesUtils.find(view, "ml_ivDelete");
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        
        ivImage = (ImageView)ResourcesUtils.find(view, "ml_dialog_ivImage");
        
        // A cached name takes priority: when it is set, the URL is ignored, even if the cache read
        // returns null and the image stays empty.
        if (cachedName != null)
        {
            byte[] data = MLHelpCenter.loadCache(cachedName);
            if (data != null)
            {
                Bitmap imageBitmap = BitmapUtils.decodeByArray(activity, data);
                ivImage.setImageBitmap(imageBitmap);
            }
        }
        else if (url != null)
        {
            if (!url.startsWith("http"))
            {
                url = "http://"+url;
            }
            // Zero is passed for both the default and the error image ids, so no placeholder
            // resource is set.
            imageLoader.get(url, ImageLoader.getImageListener(ivImage, 0, 0));
        }
        ibDelete.setVisibility(View.VISIBLE);
    }

}

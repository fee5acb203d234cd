package com.dalvomex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvomex.external.volley.toolbox.ImageLoader;
import com.dalvomex.utils.BitmapUtils;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ResourcesUtils;

public class MLImageDialogFragment extends Fragment {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_CACHED_NAME = "cachedName";
    private String        url;
    private String        cachedName;
    private MLActivity    activity;
    private ImageLoader   imageLoader;
    private ImageView     imageView;
    private ImageButton   deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            cachedName = bundle.getString(EXTRA_CACHED_NAME);
            url = bundle.getString(EXTRA_URL);
        }
    }

    public static MLImageDialogFragment newInstance(String url, String cachedName) {
        MLImageDialogFragment dialog = new MLImageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putString(EXTRA_CACHED_NAME, cachedName);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MLActivity) getActivity();
        this.imageLoader = MLUtils.getImageLoader(getActivity());
        return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_image_dialog"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        deleteButton = (ImageButton) ResourcesUtils.find(view, "ml_ivDelete");
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        imageView = (ImageView) ResourcesUtils.find(view, "ml_dialog_ivImage");
        if (cachedName != null) {
            byte[] bytes = MLHelpCenter.readFile(cachedName);
            if (bytes != null) {
                Bitmap bitmap = BitmapUtils.decodeByArray(activity, bytes);
                imageView.setImageBitmap(bitmap);
            }
        } else if (url != null) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            imageLoader.get(url, ImageLoader.getImageListener(imageView, 0, 0));
        }
        deleteButton.setVisibility(View.VISIBLE);
    }
}

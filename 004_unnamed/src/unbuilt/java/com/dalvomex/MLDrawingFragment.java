package com.dalvomex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvomex.utils.BitmapUtils;
import com.dalvomex.utils.ResourcesUtils;
import com.dalvomex.utils.ViewSelectedObserver;
import com.dalvomex.views.PaintImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class MLDrawingFragment extends Fragment {
    public static final String             EXTRA_PATH = "path";

    private MLActivity                     activity;
    private MLActionProvider               actionProvider;
    private FrameLayout                    drawingContainer;
    private ImageButton                    penButton;
    private ImageButton                    rubberButton;
    private ImageButton                    colorSelectorButton;
    private LinearLayout                   palletScrollView;
    private LinearLayout                   palletContainer;
    private LinearLayout                   brushContainer;
    private PaintImageView                 paintImageView;
    private Bitmap                         bitmap;
    private String                         filePath;
    private ViewSelectedObserver           palletObserver;
    private ViewSelectedObserver           brushObserver;
    private SendAttachmentCallback         attachmentCallback;

    public static MLDrawingFragment newInstance(String path) {
        MLDrawingFragment fragment = new MLDrawingFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PATH, path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            filePath = bundle.getString(EXTRA_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (MLActivity) getActivity();
        this.actionProvider = new MLActionProvider(activity);
        return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_drawing"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bitmap = BitmapUtils.decodeFile(activity, filePath);

        initViews(view);
        initPaintView();
        initPalette();
        initBrushes();

        rubberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                paintImageView.cancel();
                if (!paintImageView.isDrawed()) {
                    rubberButton.setEnabled(false);
                }
            }
        });

        colorSelectorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Animation slideInBottom = AnimationUtils.loadAnimation(activity,
                                                                       ResourcesUtils.anim("ml_hc_slide_in_bottom"));
                Animation slideOutBottom = AnimationUtils.loadAnimation(activity,
                                                                        ResourcesUtils.anim("ml_hc_slide_out_bottom"));
                if (palletScrollView.getVisibility() == View.VISIBLE) {
                    if (palletContainer.getVisibility() == View.VISIBLE) {
                        palletScrollView.startAnimation(slideOutBottom);
                        brushContainer.setVisibility(View.GONE);
                        palletScrollView.setVisibility(View.GONE);
                        palletContainer.setVisibility(View.GONE);
                    } else {
                        palletContainer.startAnimation(slideInBottom);
                        palletContainer.setVisibility(View.VISIBLE);
                        brushContainer.clearAnimation();
                        brushContainer.setVisibility(View.GONE);
                    }
                } else {
                    palletScrollView.startAnimation(slideInBottom);
                    brushContainer.setVisibility(View.GONE);
                    palletScrollView.setVisibility(View.VISIBLE);
                    palletContainer.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    private void initViews(View view) {
        drawingContainer = (FrameLayout) ResourcesUtils.find(view, "ml_drawing_container");
        penButton = (ImageButton) ResourcesUtils.find(view, "ml_btnPen");
        rubberButton = (ImageButton) ResourcesUtils.find(view, "ml_btnRubber");
        colorSelectorButton = (ImageButton) ResourcesUtils.find(view, "ml_btnColorSelector");
        palletScrollView = (LinearLayout) ResourcesUtils.find(view, "ml_pallet_scrollView");
        palletContainer = (LinearLayout) ResourcesUtils.find(view, "ml_pallet_container");
        brushContainer = (LinearLayout) ResourcesUtils.find(view, "ml_brush_container");
        palletScrollView.setVisibility(View.GONE);
        brushContainer.setVisibility(View.GONE);
        palletContainer.setVisibility(View.GONE);
        rubberButton.setEnabled(false);
    }

    private void initPaintView() {
        paintImageView = new PaintImageView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.MATCH_PARENT);
        paintImageView.setLayoutParams(params);
        paintImageView.setImageBitmap(bitmap);
        paintImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paintImageView.setDrawingCacheEnabled(true);
        drawingContainer.addView(paintImageView);

        paintImageView.setOnDrawingCallback(new PaintImageView.DrawingCallback() {

            @Override
            public void onDrawing() {
                if (!rubberButton.isEnabled()) {
                    rubberButton.setEnabled(true);
                }
            }
        });
    }

    private void initPalette() {
        palletObserver = new ViewSelectedObserver();
        String[] colors = activity.getResources().getStringArray(ResourcesUtils.array("ml_hc_palette"));
        int selectedColor = Color.WHITE;
        for (String color : colors) {
            final int colorInt = Color.parseColor(color);
            ImageView item = (ImageView) LayoutInflater.from(activity)
                                                       .inflate(ResourcesUtils.layout("ml_hc_drawing_pallet_item"),
                                                                palletContainer, false);
            item.setImageDrawable(new ColorDrawable(colorInt));
            palletContainer.addView(item);
            palletObserver.register(item);
            if (selectedColor == Color.WHITE) {
                selectedColor = colorInt;
                palletObserver.notifySelected(item);
            }
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    paintImageView.setColor(colorInt);
                    colorSelectorButton.setImageDrawable(new ColorDrawable(colorInt));
                    palletObserver.notifySelected(view);
                }
            });
        }
        paintImageView.setColor(selectedColor);
        colorSelectorButton.setImageDrawable(new ColorDrawable(selectedColor));
    }

    private void initBrushes() {
        brushObserver = new ViewSelectedObserver();
        penButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        actionProvider.provideMenu(inflater, menu).provideSend();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
        } else {
            Bitmap bitmap = paintImageView.getDrawingCache();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            byte[] bytes = os.toByteArray();
            File file = new File(filePath);

            attachmentCallback.onAttachmentSend(file.getName(), bytes);
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachmentCallback = (SendAttachmentCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.attachmentCallback = null;
    }

    public interface SendAttachmentCallback {
        /**
         * Called when start sending attachment
         * 
         * @param attachmentName file name
         * @param bytes content of file
         */
        void onAttachmentSend(String attachmentName, byte[] bytes);
    }

}

/*
 * Shows the image from the path argument in a paint view the user can draw on, with a color
 * palette and a brush-size strip that slide in and out of one shared tools container.
 * onViewCreated decodes the bitmap and then builds the controls in an order that matters: the
 * paint view must exist before the palette sets its color, and the palette comes before the brush
 * strip, whose previews use the current color. Undo is turned on by the view's drawing callback
 * and off once nothing is drawn. Send compresses what the view shows to JPEG and passes the bytes,
 * with the file's name, to the host activity.
 */
package com.dalvomex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

/**
 * Displays image annotation screen for user sending attachment.
 * 
 */
public class MLDrawingFragment extends Fragment {
	public static final String EXTRA_PATH = "path";

	/**
	 * File path of the image; its last segment is also the attachment name on send, and it stays
	 * null if no arguments were set.
	 */
	private String path;
	private MLActivity activity;

	private Bitmap sourceBitmap;
	private PaintImageView paintImageView;
	private FrameLayout drawingContainer;

	private LinearLayout toolsScrollView;
	private ImageButton btnPen;
	private ImageButton btnUndo;
	private LinearLayout palletContainer;
	private LinearLayout brushContainer;

	private ImageButton btnColorSelector;

	private MLActionProvider actionProvider;
	private SendAttachmentCallback sendAttachmentCallback;

	private ViewSelectedObserver palletItemObserver;
	private ViewSelectedObserver brushItemObserver;

	public static MLDrawingFragment newInstance(String path) {
		MLDrawingFragment fragment = new MLDrawingFragment();
		Bundle extra = new Bundle();
		extra.putString(EXTRA_PATH, path);
		fragment.setArguments(extra);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle extra = getArguments();
		if (extra != null) {
			path = extra.getString(EXTRA_PATH);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host is cast to MLActivity, so any other host type throws ClassCastException;
		// actionProvider is built here because onCreateOptionsMenu needs it later.
		activity = (MLActivity) getActivity();
		actionProvider = new MLActionProvider(activity);
		return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_drawing"),
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.sourceBitmap = BitmapUtils.decodeFile(activity, path);
		initComponents(view);
		initPaintingView();
		initPalletItems();
		initBrushItems();

		btnUndo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After cancel, undo stays enabled only while the view still reports something
				// drawn; the drawing callback turns it back on.
				paintImageView.cancel();
				if (!paintImageView.isDrawed()) {
					btnUndo.setEnabled(false);
				}
			}
		});

		btnColorSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation in = AnimationUtils.loadAnimation(activity,
						ResourcesUtils.anim("ml_hc_slide_in_bottom"));
				Animation out = AnimationUtils.loadAnimation(activity,
						ResourcesUtils.anim("ml_hc_slide_out_bottom"));
				// Three cases: tools hidden shows them on the palette; tools open on the palette
				// hides everything; tools open on the brush strip switches to the palette.
				if (toolsScrollView.getVisibility() == View.VISIBLE) {
					if (palletContainer.getVisibility() == View.VISIBLE) {
						toolsScrollView.startAnimation(out);
						brushContainer.setVisibility(View.GONE);
						toolsScrollView.setVisibility(View.GONE);
						palletContainer.setVisibility(View.GONE);
					} else {
						palletContainer.startAnimation(in);
						palletContainer.setVisibility(View.VISIBLE);
						brushContainer.clearAnimation();
						brushContainer.setVisibility(View.GONE);
					}
				} else {
					toolsScrollView.startAnimation(in);
					brushContainer.setVisibility(View.GONE);
					toolsScrollView.setVisibility(View.VISIBLE);
					palletContainer.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initComponents(View view) {
		drawingContainer = (FrameLayout) ResourcesUtils.find(view, "ml_drawing_container");
		btnPen = (ImageButton) ResourcesUtils.find(view, "ml_btnPen");
		btnUndo = (ImageButton) ResourcesUtils.find(view, "ml_btnRubber");
		btnColorSelector = (ImageButton) ResourcesUtils.find(view, "ml_btnColorSelector");
		toolsScrollView = (LinearLayout) ResourcesUtils.find(view, "ml_pallet_scrollView");
		palletContainer = (LinearLayout) ResourcesUtils.find(view, "ml_pallet_container");
		brushContainer = (LinearLayout) ResourcesUtils.find(view, "ml_brush_container");

		// All tool panels start hidden and undo starts disabled, which both toggle handlers rely
		// on to pick their first case.
		toolsScrollView.setVisibility(View.GONE);
		brushContainer.setVisibility(View.GONE);
		palletContainer.setVisibility(View.GONE);
		btnUndo.setEnabled(false);
	}

	private void initPaintingView() {
		paintImageView = new PaintImageView(activity);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		paintImageView.setLayoutParams(params);
		paintImageView.setImageBitmap(sourceBitmap);
		paintImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// onOptionsItemSelected reads getDrawingCache, which builds the rendered view only while
		// caching is enabled.
		paintImageView.setDrawingCacheEnabled(true);
		drawingContainer.addView(paintImageView);

		paintImageView.setOnDrawingCallback(new PaintImageView.DrawingCallback() {

			@Override
			public void onDrawing() {
				if (!btnUndo.isEnabled()) {
					btnUndo.setEnabled(true);
				}
			}
		});
	}

	private void initPalletItems() {
		palletItemObserver = new ViewSelectedObserver();
		String[] colorArray = activity.getResources().getStringArray(
				ResourcesUtils.array("ml_hc_palette"));
		// -1 means no default yet, so the first entry whose parsed value is not -1 becomes the
		// default and is marked selected; with an empty palette, -1 (opaque white as an ARGB int)
		// is what gets applied below.
		int defaultColor = -1;
		for (String colorString : colorArray) {
			final int color = Color.parseColor(colorString);
			final ImageView pallet = (ImageView) LayoutInflater.from(activity).inflate(
					ResourcesUtils.layout("ml_hc_drawing_pallet_item"),
					palletContainer, false);
			pallet.setImageDrawable(new ColorDrawable(color));
			palletContainer.addView(pallet);
			// Each swatch is registered so notifySelected can mark one of them as chosen.
			palletItemObserver.register(pallet);
			if (defaultColor == -1) {
				defaultColor = color;
				palletItemObserver.notifySelected(pallet);
			}
			pallet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A swatch click sets the pen color and shows it on the selector button; brush
					// previews pick it up the next time the strip is rebuilt.
					paintImageView.setColor(color);
					btnColorSelector.setImageDrawable(new ColorDrawable(color));
					palletItemObserver.notifySelected(v);
				}
			});
		}
		// Applied once after the loop so the view and selector button start on the default color
		// before any click.
		paintImageView.setColor(defaultColor);
		btnColorSelector.setImageDrawable(new ColorDrawable(defaultColor));
	}

	private void initBrushItems() {
		brushItemObserver = new ViewSelectedObserver();
		btnPen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation in = AnimationUtils.loadAnimation(activity,
						ResourcesUtils.anim("ml_hc_slide_in_bottom"));
				Animation out = AnimationUtils.loadAnimation(activity,
						ResourcesUtils.anim("ml_hc_slide_out_top"));
				// Mirrors the color selector toggle: hidden opens on the brush strip, open on the
				// brush strip hides everything, open on the palette switches to the brush strip.
				if (toolsScrollView.getVisibility() == View.VISIBLE) {
					if (brushContainer.getVisibility() == View.VISIBLE) {
						toolsScrollView.startAnimation(out);
						brushContainer.setVisibility(View.GONE);
						toolsScrollView.setVisibility(View.GONE);
						palletContainer.setVisibility(View.GONE);
					} else {
						brushContainer.startAnimation(in);
						brushContainer.setVisibility(View.VISIBLE);
						palletContainer.clearAnimation();
						palletContainer.setVisibility(View.GONE);
					}
				} else {
					toolsScrollView.startAnimation(in);
					brushContainer.setVisibility(View.VISIBLE);
					toolsScrollView.setVisibility(View.VISIBLE);
					palletContainer.setVisibility(View.GONE);
				}

				// The strip is rebuilt on every pen click so the preview circles use the current
				// pen color; the observer is emptied first so it does not keep the views that
				// removeAllViews then drops.
				brushItemObserver.unRegisterAll();
				final int viewSize = ResourcesUtils.dimen("ml_hc_pallet_item_size");
				final int defaultBrushSize = ResourcesUtils
						.dimen("ml_hc_default_brush_size");
				brushContainer.removeAllViews();
				for (int i = -2; i < 3; i++) {
					final ImageView pallet = (ImageView) LayoutInflater.from(activity)
							.inflate(ResourcesUtils.layout("ml_hc_drawing_pallet_item"),
									palletContainer, false);
					// i runs from -2 to 2, giving five sizes at about 0.4, 0.7, 1, 1.3 and 1.6
					// times the default, truncated to int; i = 0 yields exactly the default size.
					final int size = (int) (defaultBrushSize * (1 + i * 0.3f));
					Bitmap bitmap = Bitmap.createBitmap(viewSize, viewSize,
							Bitmap.Config.ARGB_4444);
					Paint paint = new Paint();
					paint.setColor(paintImageView.getColor());
					paint.setStyle(Paint.Style.FILL);
					paint.setStrokeWidth(size);
					paint.setAntiAlias(true);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawCircle(viewSize / 2, viewSize / 2, size, paint);
					pallet.setImageBitmap(bitmap);
					brushContainer.addView(pallet);
					brushItemObserver.register(pallet);
					// The item equal to the pen's current size is marked selected; if no computed
					// size equals it, none is marked.
					if (size == paintImageView.getBrushSize()) {
						brushItemObserver.notifySelected(pallet);
					}
					pallet.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							paintImageView.setBrushSize(size);
							brushItemObserver.notifySelected(v);
						}
					});
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		actionProvider.provideMenu(inflater, menu).provideSend();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the activity; every other item is handled as send.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
		} else {
			// Sends the rendered view, not the source bitmap: the cache has the view's size with
			// the image fit-centered inside it, compressed as JPEG at quality 100 into memory.
			Bitmap bitmap = paintImageView.getDrawingCache();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] data = baos.toByteArray();
			// Only the file's name is used, as the attachment name; the file itself is not read
			// again.
			File file = new File(path);
			sendAttachmentCallback.onAttachmentSend(file.getName(), data);
		}
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement SendAttachmentCallback or this cast throws ClassCastException;
		// the reference is cleared in onDetach.
		sendAttachmentCallback = (SendAttachmentCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		sendAttachmentCallback = null;
	}

	public static interface SendAttachmentCallback {
		public void onAttachmentSend(String fileName, byte[] data);
	}

}

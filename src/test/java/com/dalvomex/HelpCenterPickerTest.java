/*
 * Drives the picture-attachment screens as a conversation starts them. A content provider
 * registered under the "media" authority feeds the album grid one row. Picking that row starts the
 * drawing screen with the row's file path, and the drawing screen's result is passed back through
 * the album to its caller. The second test writes a real JPEG into the cache directory so the
 * drawing screen has a bitmap to decode. It then checks the palette and brush controls and
 * confirms that sending keeps the picture in MLHelpCenter's cache under its file name.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalvomex.utils.ResourcesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The picture a conversation sends: the album picker and the drawing screen, started as the conversation starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterPickerTest extends HelpCenterTest {

    /** The device's media store, holding one picture. */
    public static class Pictures extends ContentProvider {
        /**
         * Returning true marks the provider ready; it keeps no state.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * The URI, projection and filters are ignored: every query returns the same single row,
         * with the path in _data and id 7, so the album always sees exactly one picture.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_id"});
            cursor.addRow(new Object[]{"/sdcard/DCIM/screen.jpg", 7});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not served: insert returns null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumPicksAPictureToDrawOn() {
        // Registered under "media" so the album's media queries reach Pictures.
        Robolectric.setupContentProvider(Pictures.class, "media");
        Activity conversation = Robolectric.buildActivity(Activity.class).setup().get();
        MLAlbumActivity album = open(MLAlbumActivity.class, new Intent(conversation, MLAlbumActivity.class));
        GridView grid = (GridView) find(album, "ml_gridView");
        assertEquals(1, grid.getAdapter().getCount());
        // The row view is built from the adapter and passed to performItemClick, so the grid's
        // item listener runs as it would for a tap.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent drawing = shadowOf(album).getNextStartedActivity();
        assertEquals(MLDrawingActivity.class.getName(), drawing.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/screen.jpg", drawing.getStringExtra("path"));

        Intent result = new Intent().putExtra("fileName", "screen.jpg");
        // Handing the drawing screen's OK result back makes the album finish and forward the same
        // fileName to its own caller.
        shadowOf(album).receiveResult(drawing, Activity.RESULT_OK, result);
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals("screen.jpg", shadowOf(album).getResultIntent().getStringExtra("fileName"));
    }

    @Test
    public void drawingSendsTheAnnotatedPicture() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 bitmap compressed to JPEG at quality 90 gives the drawing screen a file it
            // can decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MLDrawingActivity drawing = open(MLDrawingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MLDrawingActivity.class).putExtra("path", picture.getPath()));
        ViewGroup palette = (ViewGroup) find(drawing, "ml_pallet_container");
        // One swatch per entry of the ml_hc_palette array, with the first one selected.
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(ResourcesUtils.array("ml_hc_palette")).length, palette.getChildCount());
        assertTrue(palette.getChildAt(0).isSelected());
        assertTrue(!find(drawing, "ml_btnRubber").isEnabled());
        find(drawing, "ml_btnPen").performClick();
        assertEquals(View.VISIBLE, find(drawing, "ml_brush_container").getVisibility());
        // The pen shows five brush choices; choosing the color selector then shows the palette and
        // hides the brushes, so the two panels replace each other.
        assertEquals(5, ((ViewGroup) find(drawing, "ml_brush_container")).getChildCount());
        find(drawing, "ml_btnColorSelector").performClick();
        assertEquals(View.VISIBLE, palette.getVisibility());
        assertEquals(View.GONE, find(drawing, "ml_brush_container").getVisibility());

        // Sending finishes with fileName equal to the source file's name and leaves the picture in
        // MLHelpCenter's cache under that name.
        menu(drawing).performIdentifierAction(ResourcesUtils.id("ml_action_send"), 0);
        assertTrue(drawing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());
        assertEquals("screen.jpg", shadowOf(drawing).getResultIntent().getStringExtra("fileName"));
        assertNotNull(MLHelpCenter.loadCache("screen.jpg"));
    }
}

/*
 * Shows every image in the external MediaStore as a grid and reports a tapped image's file path to
 * the host. The host must be an MLActivity that implements SelectBitmapCallback, since both casts
 * happen during attach and view creation. When the view is created, the fragment queries the
 * MediaStore for id and path pairs and starts a ThumbnailDownloader. It then gives the list and
 * the downloader to MLGalleryAdapter. onDestroyView clears the downloader's pending queue, and
 * onDestroy quits the downloader thread.
 */
package com.dalvomex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalvomex.adapters.MLGalleryAdapter;
import com.dalvomex.utils.ResourcesUtils;
import com.dalvomex.utils.ThumbnailDownloader;

import java.util.ArrayList;
import java.util.List;

public class MLAlbumFragment extends Fragment {

    /**
     * Holds (MediaStore id, file path) pairs. The click listener indexes it by grid position, so
     * it is the same list the adapter was given.
     */
    private List<Pair<Integer, String>> imageList;
    private MLActivity activity;
    private GridView gridView;
    private SelectBitmapCallback selectBitmapCallback;
    private ThumbnailDownloader thumbnailThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MLActivity) getActivity();
        imageList = new ArrayList<Pair<Integer, String>>();
        return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_album"), container, false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) ResourcesUtils.find(view, "ml_gridView");
        // setOverScrollMode is only called above FROYO; older releases skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        updateItems();
    }

    private void updateItems() {
        List<Pair<Integer, String>> results = findLocalImageData();
        // With no images, no downloader starts and the grid gets no adapter or click listener.
        if (results == null || results.isEmpty()) {
            return;
        }

        // Any earlier downloader is quit before it is replaced, so a repeated call leaves one
        // running.
        if (thumbnailThread != null) {
            thumbnailThread.quit();
        }
        // The Handler is created on the thread running updateItems, the UI thread when called from
        // onViewCreated, and is handed to the downloader.
        thumbnailThread = new ThumbnailDownloader(new Handler(), activity);
        thumbnailThread.start();

        imageList = results;
        gridView.setAdapter(new MLGalleryAdapter(activity, imageList, thumbnailThread));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pair<Integer, String> pair = imageList.get(position);
                selectBitmapCallback.onBitmapSelected(pair.second);
            }
        });
    }

    private List<Pair<Integer, String>> findLocalImageData() {
        List<Pair<Integer, String>> list = new ArrayList<Pair<Integer, String>>();
        ContentResolver resolver = activity.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Null selection and sort order return every image in the provider's default order.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        Pair<Integer, String> pair;
        while (!cursor.isAfterLast()) {
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int id = cursor.getInt(idColumnIndex);
            String path = cursor.getString(dataColumnIndex);
            pair = new Pair<Integer, String>(id, path);
            list.add(pair);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach if the host does not implement SelectBitmapCallback.
        this.selectBitmapCallback = (SelectBitmapCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectBitmapCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(thumbnailThread != null){
            thumbnailThread.quit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only pending thumbnail requests are dropped here; the thread keeps running until
        // onDestroy quits it.
        if(thumbnailThread != null){
            thumbnailThread.clearQueue();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes the host activity.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface SelectBitmapCallback {
        void onBitmapSelected(String path);
    }
}

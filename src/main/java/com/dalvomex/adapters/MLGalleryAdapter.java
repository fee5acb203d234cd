/*
 * Shows album thumbnails from (integer, string) pairs, each in an image view inflated from a
 * layout and reused through a holder. Each bind clears the old bitmap and paints a grey
 * placeholder background. It then hands the view to the thumbnail downloader, which sets the image
 * later from the background loader.
 */
package com.dalvomex.adapters;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalvomex.utils.ResourcesUtils;
import com.dalvomex.utils.ThumbnailDownloader;

import java.util.List;

public class MLGalleryAdapter extends ArrayAdapter<Pair<Integer,String>>
{
    private Context context;
    private ThumbnailDownloader thumbnailDownloader;

    public MLGalleryAdapter(Context context, List<Pair<Integer, String>> data, ThumbnailDownloader thumbnailDownloader) {
        super(context, 0, data);
        this.context = context;
        this.thumbnailDownloader = thumbnailDownloader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourcesUtils.layout("ml_hc_album_item"), parent, false);
            holder.ivItem = (ImageView) ResourcesUtils.find(convertView, "ml_ivAlbumItem");
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // A reused row still holds the previous item's bitmap. Clearing it keeps the wrong image
        // from showing until this item's thumbnail arrives.
        holder.ivItem.setImageBitmap(null);
        holder.ivItem.setBackgroundColor(context.getResources().getColor(ResourcesUtils.color("ml_hc_grey_100")));
        Pair<Integer,String> pair = getItem(position);
        // With no downloader, rows show only the grey background.
        if (thumbnailDownloader != null) {
            // The pair's first value, turned into a string, is the id the downloader later parses
            // as a media store image id. The second value is not read here.
            thumbnailDownloader.queueThumbnail(holder.ivItem, pair.first + "");
        }
        return convertView;
    }

    private class ViewHolder{
        ImageView ivItem;
    }

}

/*
 * Shows a list of FAQ items, putting each item's title in the text1 view of an inflated two-line
 * layout. It reads its own list reference instead of the ArrayAdapter's storage, so it overrides
 * getCount and getItem. Row views are reused through a holder kept in the view's tag.
 * notifyDataSetChanged(List) refills that held list in place and then refreshes the view.
 */
package com.dalvomex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvomex.MLFaqItem;
import com.dalvomex.utils.ResourcesUtils;

import java.util.List;

public class MLFaqItemAdapter extends ArrayAdapter<MLFaqItem>
{
    private Context context;
    private List<MLFaqItem> faqItems;

    public MLFaqItemAdapter(Context context, List<MLFaqItem> faqItems) {
        // The superclass gets no items. Count and items come only from faqItems, which is held by
        // reference, so later changes to the caller's list show up on the next refresh.
        super(context, 0);
        this.context = context;
        this.faqItems = faqItems;
    }

    @Override
    public int getCount() {
        return faqItems.size();
    }

    @Override
    public MLFaqItem getItem(int position) {
        return faqItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null) {
            // Only a new row inflates and looks up text1. A recycled row gets its holder back from
            // the tag set below.
            convertView = LayoutInflater.from(context).inflate(ResourcesUtils.layout("ml_hc_simple_list_item_2"), null);
            holder = new ViewHolder();
            holder.itemTextView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MLFaqItem item = getItem(position);
        holder.itemTextView.setText(item.getTitle());
        return convertView;
    }

    private class ViewHolder {
        public TextView itemTextView;
    }

    public void notifyDataSetChanged(List<MLFaqItem> items) {
        // A null or empty list returns before anything is cleared, so this method cannot empty the
        // adapter and does not refresh it.
        if (null == items || items.isEmpty()) {
            return;
        }
        faqItems.clear();

        for (MLFaqItem item : items) {
            faqItems.add(item);
        }
        super.notifyDataSetChanged();
    }

}

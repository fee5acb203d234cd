/*
 * Shows a list of FAQ sections, putting each section's title in the text1 view of an inflated
 * single-line layout. It keeps its own list reference instead of the ArrayAdapter's storage, so it
 * overrides getCount and getItem. Rows are reused through a holder stored in the view's tag.
 */
package com.dalvomex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvomex.MLFaqSection;
import com.dalvomex.utils.ResourcesUtils;

import java.util.List;

public class MLSectionAdapter extends ArrayAdapter<MLFaqSection>
{
    private Context context;
    private List<MLFaqSection> sectionItems;

    public MLSectionAdapter(Context context, List<MLFaqSection> sectionItems) {
        // No items go to the superclass. The held sectionItems list is read directly, so getCount
        // follows any later change to the caller's list.
        super(context, 0);
        this.context = context;
        this.sectionItems = sectionItems;
    }

    @Override
    public int getCount() {
        return sectionItems.size();
    }

    @Override
    public MLFaqSection getItem(int position) {
        return sectionItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourcesUtils.layout("ml_hc_simple_list_item_1"), null);
            holder = new ViewHolder();
            holder.sectionTextView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MLFaqSection section = getItem(position);
        holder.sectionTextView.setText(section.getTitle());
        return convertView;
    }

    private class ViewHolder {
        public TextView sectionTextView;
    }
}

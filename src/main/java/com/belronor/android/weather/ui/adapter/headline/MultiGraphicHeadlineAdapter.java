/*
 * Backs a ListView of RSS headline rows. getView inflates a row or reuses one, caching its child
 * views in a ViewHolder kept as the row's tag. populateView then fills in the title, an optional
 * video duration, the thumbnail and the selection highlight for that position. One selected
 * position is kept; setSelectedItem changes it and invalidates the list so every visible row
 * redraws its highlight. clear swaps in a new empty list and resets the selection to 0 without
 * notifying the list.
 */
package com.belronor.android.weather.ui.adapter.headline;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.app.rss.MRSSItem;
import com.belronor.android.framework.app.rss.RSSItem;
import com.belronor.android.framework.app.rss.model.MediaThumbnail;
import com.belronor.android.framework.app.utils.WSIPicasso;
import com.belronor.android.weather.R;

import java.util.ArrayList;
import java.util.List;

public class MultiGraphicHeadlineAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Holds the list passed to the constructor, not a copy; getCount and getItem read it directly.
     */
    private List<RSSItem> mActiveHeadlineItems;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedItem is called.
     */
    private int mSelectedItemPosition;

    public MultiGraphicHeadlineAdapter(Context context, List<RSSItem> activeHeadlineItems) {
        this.mInflater = LayoutInflater.from(context);
        this.mActiveHeadlineItems = activeHeadlineItems;
    }

    @Override
    public int getCount() {
        return mActiveHeadlineItems.size();
    }

    @Override
    public RSSItem getItem(int position) {
        return mActiveHeadlineItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0L;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder headlineHolder;
        if (convertView == null) {
            headlineHolder = new ViewHolder();

            // Inflated with no parent, so the parent's layout params are not applied to the row's
            // root view.
            convertView = mInflater.inflate(R.layout.multi_graphic_headline_list_item, null);
            headlineHolder.mHeadlineTitle = (TextView) convertView.findViewById(R.id.headline_item_title);
            headlineHolder.mHeadlineDuration = (TextView) convertView.findViewById(R.id.headline_item_duration);
            headlineHolder.mHeadlineIcon = (ImageView) convertView.findViewById(R.id.headline_item_icon);
            headlineHolder.mSelectedIndicator = convertView.findViewById(R.id.headline_list_item_selector_indicator);
            headlineHolder.mBGView = convertView;

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.setTag(headlineHolder);
        } else {
            headlineHolder = (ViewHolder) convertView.getTag();
        }
        populateView(position, headlineHolder);
        return convertView;
    }

    public void setSelectedItem(int selectedItemPosition) {
        this.mSelectedItemPosition = selectedItemPosition;
        notifyDataSetInvalidated();
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    public void clear() {
        mActiveHeadlineItems =  new ArrayList<RSSItem>();
        mSelectedItemPosition = 0;
    }

    private static class ViewHolder {
        private TextView mHeadlineTitle;
        private TextView mHeadlineDuration;
        private ImageView mHeadlineIcon;
        private View mSelectedIndicator;
        private View mBGView;
    }

    private void populateView(int position, ViewHolder holder) {
        RSSItem headlineItem = getItem(position);
        holder.mHeadlineTitle.setText(headlineItem.getTitle());

        // For items that are not media items the duration view is hidden, so a recycled row does
        // not show the duration from its previous item.
        if (headlineItem.isMRSSItem()) {
            String duration = getVideoDuration(headlineItem.asMRSSItem());
            if (TextUtils.isEmpty(duration)) {
                holder.mHeadlineDuration.setVisibility(View.GONE);
            } else {
                holder.mHeadlineDuration.setText(duration);
                holder.mHeadlineDuration.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mHeadlineDuration.setVisibility(View.GONE);
        }

        MediaThumbnail thumbnail = headlineItem.getThumbnail();
        // Runs on every bind, so a recycled row always starts a load for its current item's
        // thumbnail.
        WSIPicasso.load(thumbnail, holder.mHeadlineIcon, R.drawable.missing_thumb);

        // Both branches set the indicator and the background because a recycled row may still
        // carry the previous selection's look; 0 as a color int is fully transparent.
        if (mSelectedItemPosition == position) {
            holder.mSelectedIndicator.setVisibility(View.VISIBLE);
            holder.mBGView.setBackgroundResource(R.color.wsi_multi_graphic_headline_item_bg);
        } else {
            holder.mSelectedIndicator.setVisibility(View.INVISIBLE);
            holder.mBGView.setBackgroundColor(0);
        }
    }

    /**
     * Returns an empty string when the item is null, has no video content, or has a duration that
     * compares equal to 0, and the caller then hides the view. The duration is split by floor
     * division: 3725 s gives 1 h, 2 min, 5 s and "1:02:05", 75 s gives "1:15", and 42 s gives
     * "0:42".
     */
    private String getVideoDuration(MRSSItem headlineItem) {
        String formattedDuration = "";
        if (headlineItem != null && headlineItem.getVideoContent(mInflater.getContext(), 3) != null) {
            float videoDuration  =  headlineItem.getVideoContent(mInflater.getContext(),
                    3).getDuration();
            // Check if duration is there
            if (Float.compare( videoDuration, 0) != 0) {
                int hours   = (int) Math.floor(videoDuration / 3600);
                int minutes = (int) Math.floor((videoDuration % 3600) / 60);
                int seconds = (int) Math.floor(((videoDuration % 3600) % 60));
                if (hours > 0) {
                    formattedDuration = String.format("%d:%02d:%02d", hours, minutes, seconds);
                } else if (minutes > 0) {
                    formattedDuration = String.format("%d:%02d", minutes, seconds);
                } else {
                    formattedDuration = String.format("0:%02d", seconds);
                }
            }
        }
        return formattedDuration;
    }
}

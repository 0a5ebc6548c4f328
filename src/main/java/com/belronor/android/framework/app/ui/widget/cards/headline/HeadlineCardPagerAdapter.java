/*
 * Pager adapter for a headline carousel in which each page takes 80% of the pager width, so part
 * of the next page shows. For each position it builds a fresh view from the matching headline:
 * either an autoplay layout with a title, play button and preview image, or a text layout with
 * title, details, timestamp and thumbnail. Each new page is measured at its page width, and the
 * pager's height grows to fit the tallest page built so far. The adapter holds the caller's list
 * by reference, and replacing or clearing it through updateDataset triggers a refresh.
 */
package com.belronor.android.framework.app.ui.widget.cards.headline;

import android.content.Context;
import android.content.res.Resources;
import androidx.viewpager.widget.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.app.headlines.HeadlineItem;
import com.belronor.android.framework.app.headlines.MRSSFeedHolder;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.app.ui.widget.cards.CardUtil;
import com.belronor.android.framework.app.utils.WSIPicasso;
import com.belronor.android.framework.utils.Constants;
import com.belronor.android.framework.utils.DateFormatHeadlineUtil;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.videoplayer.AutoplayView;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class HeadlineCardPagerAdapter extends PagerAdapter {

    private static final int LAYOUT_AUTOPLAY_ITEM_ID = R.layout.card_headline_carousel_item_autoplay;
	private static final int LAYOUT_ITEM_ID = R.layout.card_headline_carousel_item;

	/**
	 * Held by reference rather than copied, so clearing it in updateDataset also empties the list
	 * the caller passed in.
	 */
	private List<HeadlineItem> dataset;
    private final HeadlineItem.HeadlinesContext mHeadlinesContext;
    /**
     * Only used to format multi-hour or multi-date ranges. It defaults to GMT and is protected so
     * subclasses can assign another zone.
     */
    protected TimeZone mTimeZone = Constants.GMT;

    public HeadlineCardPagerAdapter(final List<HeadlineItem> data, HeadlineItem.HeadlinesContext wsiAppContext) {
        dataset = data;
        mHeadlinesContext = wsiAppContext;
    }

    @Override
    public int getCount() {
    	return dataset.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page key is the page view itself, as returned by instantiateItem.
      return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    /**
     * The page is measured with width AT_MOST the pager width times the page fraction and with
     * unbounded height, to find its natural height. For example, a 1000px-wide pager allows at
     * most 800px of width.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        final HeadlineItem headlineItem = dataset.get(position);
    	View itemView = getHeadlineView(headlineItem);

    	int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
    			(int) (container.getMeasuredWidth() * getPageWidth(position)), View.MeasureSpec.AT_MOST);
    	int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    	itemView.measure(widthMeasureSpec, heightMeasureSpec);
	    int aspectHeight = itemView.getMeasuredHeight();

	    ViewGroup.LayoutParams viewGroupLayoutParams = container.getLayoutParams();
	    // The pager height only grows, so after a tall page is built, shorter pages never shrink
	    // it back.
	    if (viewGroupLayoutParams.height < aspectHeight) {
			viewGroupLayoutParams.height = aspectHeight;
	    	container.setLayoutParams(viewGroupLayoutParams);
	    }
	    container.addView(itemView);
      return itemView;
    }

    @Override
    public float getPageWidth(int position) {
          // Every page is 0.8 of the pager width; instantiateItem also uses this value to size its
          // measurement.
          return 0.8f;
    }

    /**
     * Null or empty input clears the list already held, rather than storing null, so getCount
     * never reads a null list.
     */
    public void updateDataset(List<HeadlineItem> data) {
        if (data == null || data.size() == 0) {
            dataset.clear();
        } else {
            dataset = data;
        }

        notifyDataSetChanged();
    }

    /**
     * The layout is chosen by hasPlayableContent. Both branches fill their views from the item,
     * and the same click handler is attached at the end.
     */
    public View getHeadlineView(final HeadlineItem headlineItem) {

        final Context context = mHeadlinesContext.getWSIApp();

        final String title = headlineItem.getTitle();
        final String details = headlineItem.getDescription();

        View itemView = null;
        if (headlineItem.hasPlayableContent()) {
            // With a null root, the layout params declared on the layout's root are not applied;
            // instantiateItem measures the view with explicit specs instead.
            itemView = LayoutInflater.from(context).inflate(LAYOUT_AUTOPLAY_ITEM_ID, null);
            TextView tvTitle = (TextView) Ui.viewById(itemView, R.id.card_headline_title);
            final AutoplayView autoplayView = (AutoplayView) Ui.viewById(itemView,
                    R.id.autoplay_view);

            tvTitle.setVisibility(TextUtils.isEmpty(title)  ? View.GONE : View.VISIBLE);
            tvTitle.setText(title);

            // The cast requires that every item with playable content be an MRSSFeedHolder; any
            // other type throws ClassCastException here.
            if (headlineItem.hasPlayableContent()) {
                ((MRSSFeedHolder) headlineItem).getVideoUrl(context);
            }

            if (!headlineItem.hasPlayableContent()) {
                autoplayView.getPlayButtonWidget().setVisibility(View.GONE);
            } else {
                autoplayView.getPlayButtonWidget().setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(headlineItem.getThumbnailUrl())) {
                WSIPicasso.load(headlineItem.getThumbnailUrl(), autoplayView.getPreviewImage(), R.drawable.missing_thumb, R.drawable.missing_thumb, false);
            } else {
                // A thumbnail value of -1 means there is no thumbnail resource, so the item's icon
                // is used instead.
                if (headlineItem.getThumbnail(context) != -1) {
                    autoplayView.getPreviewImage().setImageResource(headlineItem.getThumbnail(context));
                } else {
                    autoplayView.getPreviewImage().setImageResource(headlineItem.getIcon(context));
                }
            }

        } else {
            itemView = LayoutInflater.from(context).inflate(LAYOUT_ITEM_ID, null);
            TextView tvTitle = (TextView) Ui.viewById(itemView, R.id.card_headline_title);
            TextView tvDetails = (TextView) Ui.viewById(itemView, R.id.card_headline_details);
            TextView tvTimestamp = (TextView) Ui.viewById(itemView, R.id.card_headline_timestamp);
            ImageView ivThumbnail = (ImageView) Ui.viewById(itemView, R.id.card_headline_thumbnail);
            Resources res = context.getResources();

            // Text width equals the screen width minus the thumbnail width and two text margins.
            // For example, 1080 - 300 - 16 - 16 = 748px for the title to wrap into.
            int availableTextWidth = CardUtil.getScreenWidthPixels()
                    - res.getDimensionPixelSize(R.dimen.card_headline_carousel_item_width)
                    - res.getDimensionPixelSize(R.dimen.card_headline_carousel_item_text_margin)
                    - res.getDimensionPixelSize(R.dimen.card_headline_carousel_item_text_margin);
            int linesM = CardUtil.getTextLinesNumber(availableTextWidth, title,
                    (int) tvTitle.getTextSize(), tvTitle.getTypeface());

            // Title and details share four lines: one title line leaves three for details, two
            // leave two, and three or more cap the title at three and leave one. An empty title
            // takes the one-line case and is then hidden.
            if (TextUtils.isEmpty(title) || linesM == 1) {
                tvTitle.setMaxLines(1);
                tvDetails.setMaxLines(3);
            } else if (linesM == 2) {
                tvTitle.setMaxLines(2);
                tvDetails.setMaxLines(2);
            } else {
                tvTitle.setMaxLines(3);
                tvDetails.setMaxLines(1);
            }

            tvTitle.setText(title);
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

            tvDetails.setText(headlineItem.getDescription());
            tvDetails.setVisibility(TextUtils.isEmpty(details) ? View.GONE : View.VISIBLE);

            // The start time is shown by default. It is replaced by a formatted range only when
            // the bound has not expired, the item is multi-hour or multi-date, and the formatted
            // text is not empty.
            tvTimestamp.setText(CardUtil.formatTime(context, headlineItem.getStartTimeMillis(), true));
            if (!DateFormatHeadlineUtil.isBoundExpired(headlineItem) && (headlineItem.isMultiHour() || headlineItem.isMultiDate())) {
                final Date bindToDateAndTimeStart = headlineItem.getBindToDateAndTimeStart();
                final Date bindToDateAndTimeEnd = headlineItem.getBindToDateAndTimeEnd();
                String formatedDateMultihourMultidate = DateFormatHeadlineUtil.getFormatedMutihourDuration(bindToDateAndTimeStart, bindToDateAndTimeEnd, mTimeZone);
                if (!TextUtils.isEmpty(formatedDateMultihourMultidate)) {
                    tvTimestamp.setText(formatedDateMultihourMultidate);
                    tvTimestamp.setVisibility(View.VISIBLE);
                }
            }

            if (!TextUtils.isEmpty(headlineItem.getThumbnailUrl())) {
                WSIPicasso.loadThumbnail(headlineItem.getThumbnailUrl(), ivThumbnail);
            } else {
                ivThumbnail.setImageResource(headlineItem.getThumbnail(context));
            }
        }

        // A tap hands the item and its context to performInteraction with the inline home headline
        // action.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headlineItem.performInteraction(mHeadlinesContext, Navigator.NavigationAction.INLINE_HOME_HEADLINE);
            }
        });

        return itemView;
    }
}

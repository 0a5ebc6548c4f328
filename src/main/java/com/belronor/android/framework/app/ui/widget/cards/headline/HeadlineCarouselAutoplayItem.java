/*
 * A carousel card for one headline that can play its video automatically. The card sizes itself
 * from the screen width, fills in the title, live marker, play button and preview image, and sends
 * taps to the headline's interaction. When autoplay is on, onStart resolves the video URL and sets
 * up the player. onStop saves the playback state and stops the player. A tap saves the state and
 * releases the player first. The AutoplayableComponent created in the constructor holds the
 * player, its saved position and the progress listener across these calls.
 */
package com.belronor.android.framework.app.ui.widget.cards.headline;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.framework.app.headlines.HeadlineItem;
import com.belronor.android.framework.app.headlines.MRSSFeedHolder;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.app.ui.widget.cards.Card;
import com.belronor.android.framework.app.ui.widget.cards.CardUtil;
import com.belronor.android.framework.app.utils.WSIPicasso;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.videoplayer.CarouselAutoplayView;
import com.belronor.android.weather.ui.videoplayer.autoplay.AutoplayableComponent;
import com.belronor.android.weather.ui.viewholder.AutoplayableCard;

/**
 * Headline card item which can be played automatically.
 */
public class HeadlineCarouselAutoplayItem extends Card implements AutoplayableCard {

    private static final int LAYOUT_AUTOPLAY_ITEM_ID = R.layout.card_headline_carousel_item_autoplay;

    private final HeadlineItem headlineItem;
    private final HeadlineItem.HeadlinesContext mHeadlinesContext;

    private AutoplayableComponent mAutoPlayComponent;

    /**
     * Fixed at construction. It decides whether onStart and onStop drive the player and whether a
     * tap saves the playback state before navigating.
     */
    private boolean mAutoplay = false;
    private boolean isLiveContent = false;

    public HeadlineCarouselAutoplayItem(final Context context,
                                        final HeadlineItem item,
                                        final boolean autoplay,
                                        final HeadlineItem.HeadlinesContext headlinesContext,
                                        final OnPlaybackProgressListener onPlaybackProgressListener,
                                        final boolean isLiveContent) {
        super(context);

        this.headlineItem = item;
        this.mHeadlinesContext = headlinesContext;
        this.mAutoplay = autoplay;
        mAutoPlayComponent = new AutoplayableComponent(false);
        mAutoPlayComponent.setOnPlaybackProgressListener(onPlaybackProgressListener);
        this.isLiveContent = isLiveContent;
    }

    @Override
    protected View createView(final ViewGroup parent, final LayoutInflater inflater) {
        return inflater.inflate(LAYOUT_AUTOPLAY_ITEM_ID, parent, false);
    }

    @Override
    protected void onViewCreated(final ViewGroup parent, final View createdView) {
        super.onViewCreated(parent, createdView);

        // The card is 80% of the screen wide, about 16:9 in height, and its font is 11.5% of that
        // height. For a 1080px screen: width 864, height 864 / 1.78 = 485, font 485 * 0.115 =
        // 55px.
        int itemWidth = (int) (CardUtil.getScreenWidthPixels() * 0.8f);
        int itemHeight = (int) (itemWidth / 1.78f);
        int fontSize = (int) (itemHeight * 0.115f);

        // The view was inflated with its parent and attachToRoot false, so the layout params exist
        // here and can be resized.
        ViewGroup.LayoutParams viewGroupLayoutParams = createdView.getLayoutParams();
        viewGroupLayoutParams.width = itemWidth;
        viewGroupLayoutParams.height = itemHeight;
        createdView.setLayoutParams(viewGroupLayoutParams);

        final Context context = mHeadlinesContext.getWSIApp();

        final String title = headlineItem.getTitle();

        final CarouselAutoplayView autoplayView = (CarouselAutoplayView) Ui.viewById(mView, R.id.autoplay_view);
        autoplayView.setTitleViewText(title);
        autoplayView.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        autoplayView.setIsLiveContent(isLiveContent);
        autoplayView.getLiveView().setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // Without playable content the play button is hidden. With content and autoplay off it is
        // shown. With content and autoplay on, the layout's own visibility is left unchanged.
        if (!headlineItem.hasPlayableContent()) {
            autoplayView.getPlayButtonWidget().setVisibility(View.GONE);
        } else if (!mAutoplay) {
            autoplayView.getPlayButtonWidget().setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(headlineItem.getThumbnailUrl())) {
            // The bluebox drawable is the placeholder while loading, and is also used when there
            // is neither a URL nor a thumbnail resource (-1).
            WSIPicasso.loadThumbnail(headlineItem.getThumbnailUrl(), autoplayView.getPreviewImage(), R.drawable.bluebox);
        } else {
            if (headlineItem.getThumbnail(context) != -1) {
                autoplayView.getPreviewImage().setImageResource(headlineItem.getThumbnail(context));
            } else {
                autoplayView.getPreviewImage().setImageResource(R.drawable.bluebox);
            }
        }

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchItemClick();
            }
        });
    }

    /**
     * Before navigating, an autoplaying video's position is kept for its screen, it is marked as
     * played and the player is released, so it does not keep playing behind the new screen.
     */
    private void dispatchItemClick() {
        if (mAutoplay && headlineItem.hasPlayableContent()){
            mAutoPlayComponent.saveState(mComponentsProvider);
            mAutoPlayComponent.getVideoViewHolder().isPlayed = true;
            mAutoPlayComponent.releasePlayer();
        }

        // The component's saved position is passed along even when autoplay is off, in which case
        // it holds whatever position the component last stored.
        headlineItem.performInteraction(mHeadlinesContext, Navigator.NavigationAction.INLINE_HOME_HEADLINE_WITHOUT_ACKNOWLEDGE,
                mAutoPlayComponent.getVideoSavedPosition());
    }

    @Override
    public AutoplayableComponent getAutoplayableComponent() {
        return mAutoPlayComponent;
    }

    @Override
    public boolean isAutoPlayOn() {
        return mAutoplay;
    }

    @Override
    public void update() {
        super.update();
    }

    /**
     * The video URL is resolved again on every start, which requires the item to be an
     * MRSSFeedHolder. The player is initialized before update is given the same URL.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mAutoplay) {
            String videoUrl = ((MRSSFeedHolder) headlineItem).getVideoUrl(getContext());
            initAutoplay(videoUrl);
            mAutoPlayComponent.update(videoUrl);
        }
    }

    /**
     * State is saved while the player still exists, then the component is stopped, and only then
     * the card's own onStop runs.
     */
    @Override
    public void onStop() {
        if (mAutoplay) {
            mAutoPlayComponent.saveState(mComponentsProvider);
            mAutoPlayComponent.onStop();
        }

        super.onStop();
    }

    /**
     * Creates the player for this URL through the shared components provider and labels it with
     * the headline title.
     */
    private void initAutoplay(String videoUrl) {
        mAutoPlayComponent.initMediaPlayer(getContext(), videoUrl, mComponentsProvider);
        mAutoPlayComponent.setVideoTitle(headlineItem.getTitle());
    }
}

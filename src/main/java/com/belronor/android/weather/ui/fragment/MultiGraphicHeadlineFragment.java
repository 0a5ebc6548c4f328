/*
 * Shows a video headline screen that plays a playlist of videos taken from an MRSS feed.
 * initializeContent reads the fragment arguments, builds one feed config, asks the shared RSS
 * provider to fetch it, and sets up the list and the video player. The provider's onUpdated
 * callback then fills mRSSitems, which the list adapter reads. The feed can arrive before or after
 * the adapter exists, so rssFeedWasUpdatedFirst records an early arrival and initialization
 * refreshes the list then. Tapping a row, or a video finishing or failing while online, moves the
 * selection and hands that item's video to the player controller, after a media permission check
 * or an ad request.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.android.framework.app.rss.GlobalRSSDataProvider;
import com.belronor.android.framework.app.rss.RSSDataType;
import com.belronor.android.framework.app.rss.RSSDataUpdatesListener;
import com.belronor.android.framework.app.rss.RSSFeed;
import com.belronor.android.framework.app.rss.RSSFeedConfigInfo;
import com.belronor.android.framework.app.rss.RSSItem;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.ui.widget.VerticalTranslateAnimationView;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.PermissionUtils;
import com.belronor.android.framework.utils.ServiceUtils;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.adapter.headline.MultiGraphicHeadlineAdapter;
import com.belronor.android.weather.ui.videoplayer.OnContentErrorListener;
import com.belronor.android.weather.ui.videoplayer.WSIVideoPlayerWithAdPlayback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MultiGraphicHeadlineFragment extends AbstractVideoHeadlineFragment implements RSSDataUpdatesListener, OnContentErrorListener {
	
	private static final String TAG = MultiGraphicHeadlineFragment.class.getName();

	/**
	 * Feed type this screen listens for; onUpdated ignores updates of any other type.
	 */
	private RSSDataType mRSSDataType = RSSDataType.MRSS_HEADLINE;
	/**
	 * The same list instance is handed to MultiGraphicHeadlineAdapter, so updates change it in
	 * place and notifyDataSetChanged makes the list show them; replacing the reference would leave
	 * the adapter on the old list.
	 */
	private List<RSSItem> mRSSitems = new ArrayList();

	private GlobalRSSDataProvider mGlobalRSSDataProvider;
	/**
	 * Key used to pick this screen's feed out of the provider's result map; built in
	 * initMultiGraphicHeadlineContent and cleared on detach.
	 */
	private RSSFeedConfigInfo mFeedConfigInfo;
	/**
	 * Set when feed data arrived while no adapter existed yet, so initialization must refresh the
	 * list and pick the first item itself.
	 */
	private boolean rssFeedWasUpdatedFirst = false;
	private MultiGraphicHeadlineAdapter mMultiGraphicHeadlineAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The provider is fetched before registering, and stale items from an earlier attachment
		// are dropped so an old playlist is not shown.
		mGlobalRSSDataProvider = mWsiApp.getGlobalRSSDataProvider();
		if (mRSSitems != null) {
			mRSSitems.clear();
		}
		if (mMultiGraphicHeadlineAdapter != null) {
			mMultiGraphicHeadlineAdapter.clear();
			mMultiGraphicHeadlineAdapter.notifyDataSetChanged();
		}
		mGlobalRSSDataProvider.registerListener(this);
	}

	@Override
	public void onDetach() {
		mGlobalRSSDataProvider.unregisterListener(this);
		mFeedConfigInfo = null;
		super.onDetach();
	}

	@Override
	protected void initializeContent(final LayoutInflater inflater, final View content) {
		super.initializeContent(inflater, content);
		initMultiGraphicHeadlineContent(content);
		initSkinSettings(content);
		initBackButton(content);
	}

	@Override
	protected DestinationEndPoint getScreenId() {
		return DestinationEndPoint.MULTI_GRAPHIC_HEADLINE;
	}
	
    @Override
    protected int getLayout() {
        return R.layout.fragment_video_headline;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops completion and error callbacks from a player whose view is gone, since they would
        // call playNextVideo.
        if (mMultiGraphicVideoPlayer != null) {
        	mMultiGraphicVideoPlayer.unRegisterOnContentCompleteListener(this);
        	mMultiGraphicVideoPlayer.unRegisterOnContentErrorListener(this);
        }
        if (mMultiGraphicHeadlineAdapter != null) {
        	mMultiGraphicHeadlineAdapter = null;
        }
    }

	
	@Override
	protected void toggleDescription(final View rootView, final TextView expandCollapse, final VerticalTranslateAnimationView scrollView, final TextView multiGraphicHeadlineDescriptionView, final ListView listView) {
		super.toggleDescription(rootView, expandCollapse, scrollView, multiGraphicHeadlineDescriptionView, listView);
		// Collapsing may bring back the top and bottom margin views, but only when the list is too
		// short; expanding always hides them.
		if (isCollapsed(expandCollapse)) {
			checkAndSetDescriptionSeeMoreVisibility(rootView, listView, View.GONE);
		} else {
			checkAndSetDescriptionSeeMoreVisibility(rootView, listView, View.VISIBLE);
		}
	}

	@Override
	protected void initVideoPlayerView(final View rootView) {
		mMultiGraphicVideoPlayer = (WSIVideoPlayerWithAdPlayback) Ui.viewById(rootView, R.id.multi_graphic_video_player);
		mMultiGraphicVideoPlayer.getVideoPlayerView();
        
		mComponentsProvider.getAutoPlayVideoPlayer();
		isSmoothTransition = false;

		// The controller starts on the video passed in the arguments, at position zero.
		mVPController = new VideoPlayerController(mMultiGraphicVideoPlayer, mAdURL, mVideoUrl, mVideoTitle, mVideoGuid, 0L, false);
		mVPController.setConentHeadlineInfo(mTitle, mGuid, mVideoGuid);

		// These registrations route completion and errors to onContentComplete and onContentError;
		// onDestroyView removes them.
		mMultiGraphicVideoPlayer.registerOnContentCompleteListener(this);
		mMultiGraphicVideoPlayer.registerOnContentErrorListener(this);
	}
	
    @Override
    public void onPreUpdate(final RSSDataType type) {
        if (AppConfigInfo.DEBUG) {
            Log.d(TAG, "onPreUpdate :: type = " + type);
        }

    }

    @Override
    public void onUpdated(final RSSDataType type, final Map<RSSFeedConfigInfo, RSSFeed> rssData) {
        if (AppConfigInfo.DEBUG) {
            Log.d(TAG, "onUpdated :: type = " + type);
        }

        // rssData.get can return null when this screen's feed is not in the map;
        // updateMultiGraphicHeadlines ignores a null feed.
        if (mRSSDataType == type && (rssData != null && !rssData.isEmpty())) {
        	updateMultiGraphicHeadlines(rssData.get(mFeedConfigInfo));
		}
    }

    @Override
    public void onUpdateFailed(final RSSDataType type) {
        if (AppConfigInfo.DEBUG) {
            Log.d(TAG, "onUpdateFailed :: type = " + type);
        }

    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is checked, and ads are requested only when no ad is already
		// playing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !mVPController.isAdPlaying()) {
			mVPController.requestAds();
		}
	}
	
	@Override
	public void onContentComplete() {
		super.onContentComplete();
		// When offline, playback stays on the current item instead of moving on.
		if (ServiceUtils.isNetworkAvailable(mWsiApp)) {
			playNextVideo();
		}
	}
	@Override
	public void onContentError() {
		super.onContentError();
		if (ServiceUtils.isNetworkAvailable(mWsiApp)) {
			playNextVideo();
		}
	}
	
	private void initMultiGraphicHeadlineContent(final View view) {
		// Without arguments there is no feed or video to show, so the screen leaves through the
		// back stack.
		if (getArguments() == null) {
			mComponentsProvider.getNavigator().popBackStack();
			return;
		}

		// Empty-string defaults keep mVideoUrl and the guids non-null, so the later Uri.parse of
		// mVideoUrl always gets a string.
		mVideoUrl = getArguments().getString("param_video_url", "");
		final String url = getArguments().getString("param_multi_graphic_headline_mrss_url");
		mTitle = getArguments().getString("param_multi_graphic_headline_title");
		mDescription = getArguments().getString("param_multi_graphic_headline_description");
		mAdURL = getArguments().getString("param_ads_video_url");
		mVideoGuid = getArguments().getString("param_video_guid", "");
		mGuid = getArguments().getString("param_headline_guid", "");
		
		final RSSFeedConfigInfo.Builder builder = new RSSFeedConfigInfo.Builder().url(url)
				.contentType("").addRSSFeedName(Locale.ENGLISH.getLanguage(), mTitle);
		// The ad tag is attached whenever an ad URL was passed, so the feed config is the same on
		// every view.
		if (mAdURL != null) {
			builder.addRSSFeedPlayerParameters("AdTag", mAdURL);
		}

		mFeedConfigInfo = builder.build();

		// The provider takes a set of configs; this screen only ever asks for its one feed.
		final Set<RSSFeedConfigInfo> feedsConfig = new HashSet();
		feedsConfig.add(mFeedConfigInfo);
		mGlobalRSSDataProvider.updateRssData(mRSSDataType, feedsConfig);

		initMultiGraphicHeadlinesDescription(view, mTitle, mDescription);
		
		final ListView headlineListView = (ListView) view.findViewById(R.id.multi_graphic_headline_view);
		headlineListView.setVisibility(View.GONE);
		headlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            	if (isNeedUpdateCurrentPosition(position)) {
            		mIsConnectionInterrupted = false;
            		setHeadlineSelectionPosition(position);
            	}
            }
        });
		mMultiGraphicHeadlineAdapter = new MultiGraphicHeadlineAdapter(mWsiApp, mRSSitems);
		headlineListView.setAdapter(mMultiGraphicHeadlineAdapter);
		// The list appears only for two or more items; it is usually empty here unless the feed
		// already arrived.
		headlineListView.setVisibility(mRSSitems.size() >= 2 ? View.VISIBLE : View.GONE);
		headlineListView.setSelection(0);
        mMultiGraphicHeadlineAdapter.setSelectedItem(0);
		
		initVideoPlayerView(view);
		
		// Feed arrived before the adapter: refresh now, and start the first item unless a smooth
		// transition is in progress.
		if (rssFeedWasUpdatedFirst) {
        	rssFeedWasUpdatedFirst = false;
        	mMultiGraphicHeadlineAdapter.notifyDataSetChanged();
        	if (!isSmoothTransition) {
        		setHeadlineSelectionPosition(0);
        	}
        }
	}
	
	private void updateMultiGraphicHeadlines(RSSFeed rssFeed) {
		if (rssFeed != null) {
			// Contents are replaced in place because the adapter holds this same list.
			mRSSitems.clear();
			mRSSitems.addAll(rssFeed.getRssItems());
			if (mMultiGraphicHeadlineAdapter != null) {
				mMultiGraphicHeadlineAdapter.notifyDataSetChanged();
				if (!isSmoothTransition) {
					setHeadlineSelectionPosition(0);
				}
			} else {
				// No adapter yet, so initialization will do the refresh and first selection.
				rssFeedWasUpdatedFirst = true;
			}
			checkAndSetHeadlineViewVisibility();
		}
	}
	

	private void playNextVideo() {
		// no next video before the playlist has loaded
		if (mMultiGraphicHeadlineAdapter == null) {
			return;
		}
		// Example: 5 items with row 2 selected gives 4 > 2, so row 3 plays. On row 4, 4 > 4 is
		// false, so playback wraps to row 0 and the controller is told a new ad request is needed.
		if (mMultiGraphicHeadlineAdapter.getCount() - 1 > mMultiGraphicHeadlineAdapter.getSelectedItemPosition()) {
			int newSelectedPosition = mMultiGraphicHeadlineAdapter.getSelectedItemPosition();
			scrollMRSSListToPosition(++newSelectedPosition);
			setHeadlineSelectionPosition(newSelectedPosition);
		} else {
			scrollMRSSListToPosition(0);
			mMultiGraphicHeadlineAdapter.setSelectedItem(0);
			mVPController.setAdRequestNeeded(true);
			if (mRSSitems.size() > 1) {
				setHeadlineSelectionPosition(0);
			} else {
				// With one item the loop stops; this flag lets a tap on the already selected row
				// restart it through isNeedUpdateCurrentPosition.
				mIsConnectionInterrupted = true;
			}
		}
	}
	
	private void scrollMRSSListToPosition(final int position) {
		if (getView() != null) {
			final ListView headlineListView = (ListView) getView().findViewById(R.id.multi_graphic_headline_view);
			// Posted so the scroll runs after pending layout work, such as a refresh from
			// notifyDataSetChanged.
			headlineListView.post(new Runnable() {
			    @Override
			    public void run() {
			    	headlineListView.setSelection(position);
			    }
			});
		}
	}
	
	private void setHeadlineSelectionPosition(int position) {
		mMultiGraphicHeadlineAdapter.setSelectedItem(position);
		// Out-of-range positions only move the highlight and keep the previously chosen video.
		if (position < mRSSitems.size()) {
			final RSSItem rssItem = mRSSitems.get(position);
			if (rssItem.isMRSSItem() && rssItem.asMRSSItem().getVideoContent(getContext(), 3) != null) {
				mVideoUrl = rssItem.asMRSSItem().getVideoContent(getContext(), 3).getUrl();
				mVideoTitle = rssItem.getTitle();
				mVideoGuid = rssItem.asMRSSItem().getUniqueId();
				mVPController.setConentHeadlineInfo(mTitle, mGuid, mVideoGuid);
				// While an ad plays only the content path is swapped, so the new video follows the
				// ad; otherwise title and guid are set too.
				if (mVPController.isAdPlaying()) {
					mVPController.setVideoPath(mVideoUrl);
				} else {
					mVPController.setContentVideoTitleGuid(mVideoUrl, mVideoTitle, mVideoGuid);
				}
			}
		}
		
		// The media permission check comes before ads; once permission is granted,
		// onRequestPermissionsResult requests them.
		if (PermissionUtils.isUriRequiresMediaPermission(Uri.parse(mVideoUrl), mWsiApp)) {
			// 42 is the request code answered in onRequestPermissionsResult
			PermissionUtils.checkMediaPermissions(MultiGraphicHeadlineFragment.this, 42);
		} else if (!mVPController.isAdPlaying()) {
			mVPController.requestAds();
		}
	}
	
	private boolean isNeedUpdateCurrentPosition(int position) {
		// True for a different row, or for the same row after a one-item playlist stopped at its
		// end.
		return mMultiGraphicHeadlineAdapter.getSelectedItemPosition() != position || mIsConnectionInterrupted;
	}
	
	private boolean shouldListBeHidden(final ListView listView) {
		final int minimalListHeight = getResources().getDimensionPixelSize(R.dimen.headline_row_height);
		final int listViewHeight = listView.getHeight();
		// A height of zero means the list has not been laid out and never counts as short;
		// otherwise, with a 100 px row, anything under 90 px counts.
		return (listViewHeight > 0) && (listViewHeight < (minimalListHeight * 0.9));
	}

	private void checkAndSetDescriptionSeeMoreVisibility(final View content, final ListView listView, final int visibility) {
		// Posted so the list height is read after layout.
		content.post(new Runnable() {
			@Override
			public void run() {
				if (visibility == View.VISIBLE || (visibility == View.GONE && shouldListBeHidden(listView))) {
					final int otherViewsVisibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
					content.findViewById(R.id.multi_graphic_headline_margin_view_top).setVisibility(otherViewsVisibility);
					content.findViewById(R.id.multi_graphic_headline_margin_view_bottom).setVisibility(otherViewsVisibility);
					content.requestLayout();
				}
			}
		});
	}
	
	private void checkAndSetHeadlineViewVisibility() {
		final View rootView = getView();
		if (rootView != null) {
			final ListView headlineListView = (ListView)rootView.findViewById(R.id.multi_graphic_headline_view);
			// Same two-item threshold as during initialization; skipped once the view is gone.
			headlineListView.setVisibility(mRSSitems.size() < 2 ? View.GONE : View.VISIBLE);
		}
	}
	
}

/*
 * Plays a headline video. After the base fragment has set up its content, it reads the video and
 * ad URLs, the identifiers, the title and the description from the fragment arguments, and shows
 * the description. It then builds the player either at once or after media permission is granted.
 * Missing arguments or an empty video URL close the screen instead.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.PermissionUtils;
import com.belronor.android.weather.R;

public class VideoHeadlineFragment extends AbstractVideoHeadlineFragment {
	/**
	 * Kept so the permission callback can build the player on the same root view that was passed
	 * to initializeContent.
	 */
	private View mRootView;

	@Override
	protected DestinationEndPoint getScreenId() {
		return DestinationEndPoint.VIDEO_HEADLINE;
	}

    @Override
    protected int getLayout() {
        return R.layout.fragment_video_headline;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);

        initHeadlineContent(content);
        initSkinSettings(content);
        initBackButton(content);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, and a denial or an empty result leaves the
		// player unbuilt.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			initVideoPlayerView(mRootView);
		}
	}

	private void initHeadlineContent (View view) {

		if (getArguments() == null) {
			mComponentsProvider.getNavigator().popBackStack();
			return;
		}
		mRootView = view;
		mVideoUrl = getArguments().getString("param_video_url");
		if (TextUtils.isEmpty(mVideoUrl)) {
			mComponentsProvider.getNavigator().popBackStack();
			return;
		}

		mVideoGuid = getArguments().getString("param_video_guid");
		mGuid = getArguments().getString("param_headline_guid");
		mAdURL = getArguments().getString("param_ads_video_url");

		mTitle = getArguments().getString("param_headline_details_title");
		// The headline title is reused as the video title.
		mVideoTitle = mTitle;
		mDescription = getArguments().getString("param_headline_details_description");

		initMultiGraphicHeadlinesDescription(view, mTitle, mDescription);

		// When the video URI needs media access, building the player waits for
		// onRequestPermissionsResult.
		if (PermissionUtils.isUriRequiresMediaPermission(Uri.parse(mVideoUrl), mWsiApp)) {
			PermissionUtils.checkMediaPermissions(this, 42);
		} else {
			initVideoPlayerView(mRootView);
		}
	}
}

/*
 * Wraps an ad creative in a WebView and ties it to up to three viewability trackers (AVID/IAS,
 * Moat and DV), plus a red "TEST KEYWORD" border overlay. The tracker flags come from the SDK
 * configuration while the view is built, and splash ads skip every tracker. For banners, Moat and
 * the IAS session start when content loads. For interstitials and splash ads, they start when
 * setActivityContext supplies the hosting activity. Pause, resume and destroy calls from the
 * hosting activity go to the video handler and the WebView lifecycle, and destroy ends every
 * tracker before releasing the view.
 */
package com.garrotor.advert.internal.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valsalor.dvsdk.DVSDK;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.LoggerMode;
import com.integralads.avid.library.verve.session.AvidAdSessionManager;
import com.integralads.avid.library.verve.session.AvidDisplayAdSession;
import com.integralads.avid.library.verve.session.ExternalAvidAdSessionContext;
import com.moat.analytics.mobile.vrv.MoatFactory;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ViewabilityConfig;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("unused")
public class VideoWebView extends WebView {

	private static final String testKeyword = "TEST KEYWORD";

	/**
	 * Weak so the view does not keep a fullscreen activity alive; it is read only to supply the
	 * window service while the chrome client is in fullscreen video mode.
	 */
	private WeakReference<Context> fullscreenContext;
	/**
	 * interstitial and splashAd are kept mutually exclusive by their setters, and both false means
	 * a banner.
	 */
	private boolean paused, destroyed, interstitial, splashAd, sampleKeyword;
	private VideoWebChromeClient chromeClient;

	private FrameLayout borderFrame;
	private TextView labelView;
	private VideoHandler videoHandler;

	private ExternalAvidAdSessionContext avidContext;
	private AvidDisplayAdSession avidSession;
	private VideoWebViewAvidListener avidListener;

	/**
	 * Cleared by destroy, so methods that read it, such as getAppContext and the no-argument
	 * onActivityPause, must not be called after destroy.
	 */
	protected Activity activity;

	private boolean iasEnabled, moatEnabled, dvEnabled;
	private String dvApiKey;

	public VideoWebView(Activity activity) {
		// The WebView runs on a context built from the application context rather than the
		// activity, and init links that context back to this view when it is a VideoContext.
		super(VideoFactory.createContext(activity.getApplicationContext()));
		fullscreenContext = new WeakReference<Context>(null);
		paused = false;
		destroyed = false;
		interstitial = false;
		splashAd = false;
		sampleKeyword = false;

		iasEnabled = false;
		moatEnabled = false;
		dvEnabled = false;
		dvApiKey = "";

		this.activity = activity;

		// The flags are reset first because init reads them. The DV callback field is already set
		// at this point, since field initializers run before the constructor body.
		init();
		configureWebSettings();
	}

	protected VideoWebView(Context context, AttributeSet set) {
		super(context, set);
		// Inflating from XML is rejected because the view needs an Activity, which the public
		// constructor receives.
		throw new IllegalStateException("VideoWebView - Don't use this constructor!");
	}

	protected VideoWebView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		throw new IllegalStateException("VideoWebView - Don't use this constructor!");
	}

	public void setAvidListener(VideoWebViewAvidListener listener) {
		this.avidListener = listener;
	}

	/**
	 * Moves the IAS ad view registration to the expanded activity; onCollapse moves it back to the
	 * stored activity.
	 */
	public void onExpand(Activity a) {
		if (iasEnabled && !splashAd) {

			if (avidSession != null) {
				avidSession.registerAdView(this, a);
			} else {
				AdSdkLogger.logDebug("onExpand: Ias session null!");
			}
		}
	}

	public void onCollapse() {
		if (iasEnabled && !splashAd) {

			if (avidSession != null) {
				avidSession.registerAdView(this, activity);
			} else {
				AdSdkLogger.logDebug("onCollapse: Ias session null!");
			}
		}
	}

	/**
	 * Loads the tracker flags before anything reads them, then creates the video handler and
	 * starts or stops DV depending on dvEnabled.
	 */
	private void init() {
		Context context = getContext();
		if (context instanceof VideoContext) {
			((VideoContext) context).setVideoWebView(this);
		}

		loadViewabilityConfig();

		videoHandler = VideoFactory.createVideoHandler(getAppContext(), this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Lets video in the creative autoplay without a user tap on API 17 and newer.
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		if (dvEnabled) {
			// On a first init, measuring starts from the callback once the SDK finishes. An SDK
			// that is already initialized is resumed if needed and measured at once.
			if (!DVSDK.isInitialized()) {
				DVSDK.init(activity, dvApiKey, dvInitCallback);
			} else {
				initDv(false);
			}
		} else {
			// When DV is disabled in the configuration, tracking is stopped process-wide, not only
			// for this view.
			DVSDK.stopTracking();
			AdSdkLogger.logDebug("DV - Stopped DV SDK!");
		}

		avidContext = new ExternalAvidAdSessionContext("3.3.4", false);

		showSampleBorder();
	}

	// held here: the measurement SDK keeps its init callback only weakly until init finishes
	private final DvInitCallback dvInitCallback = new DvInitCallback();

	/**
	 * Turns on SDK debug logging to match AdSdkLogger, then starts measuring this ad.
	 */
	@SuppressWarnings("unused")
	private class DvInitCallback implements DVSDKInitCallback {
		@Override
		public void initFinished() {
			DVSDK.setLoggerMode(AdSdkLogger.isDebugMode() ? LoggerMode.DEBUG : LoggerMode.DEFAULT);
			AdSdkLogger.logDebug("DV - Init DV SDK :" + DVSDK.getVersion(getContext()));
			initDv(true);
		}
	}

	/**
	 * justInitialized is true only from the init callback, where the SDK is already running, so
	 * the resume step is skipped then.
	 */
	private void initDv(boolean justInitialized) {
		if (!justInitialized) {
			if (!DVSDK.isRunning()) {
				DVSDK.resumeTracking(getAppContext(), dvApiKey, dvInitCallback);
				AdSdkLogger.logDebug("DV - Resumed DV SDK!");
			} else {
				AdSdkLogger.logDebug("DV - Already initialized and running!");
			}
		}
		startDVMeasuring(activity);
	}

	private void loadViewabilityConfig() {
		try {
			Configuration config = loadConfiguration(getContext());

			ViewabilityConfig vc = config.getViewabilityConfig();
			iasEnabled = vc.isIas();
			moatEnabled = vc.isMoat();
			dvEnabled = vc.isDV();
			dvApiKey = vc.getDVApiKey();
		} catch (NullPointerException e) {
			// ignored intentionally
		}
	}

	/**
	 * Replaces any existing session, so calling it again re-binds to the given activity and
	 * registers the friendly obstructions again.
	 */
	public void initIas(Activity a) {
		if (iasEnabled && !splashAd) {
			AdSdkLogger.logDebug("Ias binding to activity: " + a.getClass().getName());
			// ending old session
			if (avidSession != null) {
				avidSession.endSession();
			}
			avidSession = AvidAdSessionManager.startAvidDisplayAdSession(getContext(), avidContext);
			avidSession.registerAdView(this, a);
			AdSdkLogger.logDebug("avid session id: " + avidSession.getAvidAdSessionId());

			if (avidListener != null) {
				List<WeakReference<View>> list = avidListener.onRequireFriendlyViews();
				// Listener references may be null or already cleared, and both cases are skipped.
				for (WeakReference<View> v : list) {
					if (v != null && v.get() != null) {
						avidSession.registerFriendlyObstruction(v.get());
					}
				}
			}

			if (borderFrame != null) {
				avidSession.registerFriendlyObstruction(borderFrame);
			}
			if (labelView != null) {
				avidSession.registerFriendlyObstruction(labelView);
			}
		}
	}

	public void initMoat(Activity a) {
		// Logged even when Moat is disabled; a tracker is only created and started when
		// moatEnabled holds and the ad is not a splash.
		AdSdkLogger.logDebug("MOAT binding to activity: "+a.getClass().getName());
		if (moatEnabled && !splashAd) {
			AdSdkLogger.logDebug("MOAT tracking: "+MoatFactory.create(a).createWebAdTracker(this).track());
		}
	}

	public void startDVMeasuring(Activity a) {
		// Also requires the SDK to be running, so a call made before the init callback does
		// nothing; the callback calls this again.
		if (dvEnabled && DVSDK.isRunning() && !splashAd) {
			DVSDK.startMeasuringAd(a, this);
			AdSdkLogger.logDebug("DV - starMeasuring ad.");
		}
	}

	/**
	 * Banners have already started Moat in loadDataWithBaseURL, so only interstitials and splash
	 * ads start Moat and DV here. The IAS session is refreshed for every type.
	 */
	public void setActivityContext(Activity a) {
		this.activity = a;
		syncIasSession();
		if (interstitial || splashAd) {
			initMoat(a);
			startDVMeasuring(a);
		}
	}

	/**
	 * Must be called before content loads so loadDataWithBaseURL does not treat the ad as a
	 * banner.
	 */
	public void setIsInterstitial() {
		interstitial = true;
		splashAd = false;
	}

	public void setIsSplashAd() {
		splashAd = true;
		interstitial = false;
	}

	public void setIsSampleKeyword(boolean isSampleKeyword) {
		this.sampleKeyword = isSampleKeyword;
		if (sampleKeyword) {
			showSampleBorder();
		}
	}

	/**
	 * Does nothing until an IAS session exists, so obstructions added earlier are registered only
	 * when initIas runs.
	 */
	public void registerFriendlyView(View v) {
		if (iasEnabled && !splashAd) {

			if (avidSession != null) {
				avidSession.registerFriendlyObstruction(v);
			} else {
				AdSdkLogger.logDebug("Cannot register friendly obstruction - avidSession is null!");
			}

		}
	}

	public boolean isIasInitialized() {
		return avidSession != null;
	}

	public Context getActivityContext() {
		return activity;
	}

	public Context getOriginalContext() {
		return activity;
	}

	public Context getAppContext() {
		return activity.getApplicationContext();
	}

	public void setFullscreenActivityContext(Context c) {
		fullscreenContext = new WeakReference<Context>(c);
	}

	public void onActivityResume() {
		videoHandler.onResume();
	}

	public void onActivityPause() {
		// The short overloads take the finishing flag and configuration changes from the stored
		// activity; callTimer defaults to false.
		onActivityPause(false, activity.isFinishing(), activity.getChangingConfigurations());
	}

	public void onActivityPause(boolean callTimer) {
		onActivityPause(callTimer, activity.isFinishing(), activity.getChangingConfigurations());
	}

	public void onActivityPause(boolean finishing, int configChanges) {
		onActivityPause(false, finishing, configChanges);
	}

	public void onActivityPause(boolean callTimer, boolean finishing, int configChanges) {
		videoHandler.onPause(callTimer, finishing, configChanges);
	}
	
	public void onActivityDestroy() {
		videoHandler.onDestroy();
	}

	/**
	 * The audio service always comes from the application context. The window service comes from
	 * the fullscreen context only during fullscreen video, and every other case returns null.
	 */
	public Object onActivityGetSystemService(String name) {
		Object result = null;
		if (name.equals(Context.AUDIO_SERVICE) && activity != null) {
			result = activity.getApplicationContext().getSystemService(name);
		} else if (chromeClient != null && chromeClient.isInFullscreenVideoMode()) {
			Context c = fullscreenContext.get();
			if (c != null) {
				if (name.equals(Context.WINDOW_SERVICE)) {
					result = c.getSystemService(name);
				}
			}
		}
		return result;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		// Accepts Moat's wrapping client, found by its package name, or a VideoWebViewClient; only
		// the latter triggers the subclass hook.
		if (client.getClass().getPackage().getName().contains("moat") || client instanceof VideoWebViewClient) {
			if (client instanceof VideoWebViewClient) {
				onWebViewClientSet(client);
			}
			super.setWebViewClient(client);
		} else {
			throw new IllegalStateException("client is not instance of VideoWebViewClient");
		}
	}

	/**
	 * Empty hook that subclasses override to see the VideoWebViewClient being installed.
	 */
	protected void onWebViewClientSet(WebViewClient client) {
		;
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		if (client instanceof VideoWebChromeClient) {
			// Kept so pause, destroy and system-service lookup can check fullscreen video mode.
			chromeClient = (VideoWebChromeClient) client;
			super.setWebChromeClient(client);
		} else {
			throw new IllegalStateException("client is not instance of VideoWebChromeClient");
		}
	}

	@SuppressLint("NewApi")
	public void resume() {
		// Only resumes a view paused through pauseNow; below API 11 the method is reached by
		// reflection, and a failure is only logged.
		if (paused) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				onResume();
			} else {
				try {
					Method onResumeInternal = WebView.class.getMethod("onResume");
					onResumeInternal.invoke(this);
				} catch (Exception e) {
					AdSdkLogger.logDebug("Could not call onResumeInternal from VideoWebView!");
				}
			}
			paused = false;
		}
	}

	public void pause() {
		// Pausing is skipped during fullscreen video so playback continues while another window
		// covers this view.
		if (chromeClient == null || !chromeClient.isInFullscreenVideoMode()) {
			pauseNow();
		} else {
			AdSdkLogger.logDebug("Pausing video web view " + hashCode() + " - CANCELED!!!");
		}
	}

	@SuppressLint("NewApi")
	public void pauseNow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			onPause();
		} else {
			try {
				Method onPauseInternal = WebView.class.getMethod("onPause");
				onPauseInternal.invoke(this);
			} catch (Exception e) {
				AdSdkLogger.logDebug("Could not call onPauseInternal from VideoWebView!");
			}
		}
		paused = true;
	}

	@Override
	public void destroy() {

		// Tracker sessions and the chrome client are released before super.destroy, while this
		// view is still usable for stopMeasuringAd.
		if (avidSession != null) {
			avidSession.endSession();
			avidSession = null;
		}

		if (chromeClient != null) {
			chromeClient.destroy();
			chromeClient = null;
		}

		if (dvEnabled) {
			if (DVSDK.isRunning()) {
				DVSDK.stopMeasuringAd(this);
				AdSdkLogger.logDebug("DVLOG-VRV - StopMeasuring ad.");
			}
		}

		super.destroy();
		destroyed = true;
		activity = null;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void configureWebSettings() {
		// On API 21 and newer, enables whole-document drawing, allows mixed HTTP/HTTPS content and
		// accepts third-party cookies for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.enableSlowWholeDocumentDraw();
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		}
	}

	/**
	 * Supplies extra views that cover the ad on purpose, so IAS does not count them as blocking
	 * it.
	 */
	public interface VideoWebViewAvidListener {
		List<WeakReference<View>> onRequireFriendlyViews();
	}

	@Override
	public void loadDataWithBaseURL(String p_url, String data, String mimeType, String encoding, String historyUrl) {
		
		// Banners start Moat here because they never go through setActivityContext's interstitial
		// or splash branch.
		if (!interstitial && !splashAd) {
			initMoat(activity);
		}
		
		syncIasSession();

		super.loadDataWithBaseURL(p_url, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Re-registers the view with the current activity when a session exists, and otherwise creates
	 * one.
	 */
	private void syncIasSession() {
		if (iasEnabled && !splashAd) {
			if (avidSession != null) {
				avidSession.registerAdView(this, activity);
			} else {
				initIas(activity);
			}
		}
	}

	private void showSampleBorder() {
		// Only acts when sampleKeyword is set, and registers the border and label with IAS when a
		// session exists.
		if (sampleKeyword) {
			if (borderFrame == null) {
				GradientDrawable bg = new GradientDrawable();
				bg.setColor(Color.TRANSPARENT);
				bg.setCornerRadius(0F);
				bg.setStroke(Utils.pixFromDip(getContext(), 2F), Color.RED);

				borderFrame = new FrameLayout(getContext());
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				flp.gravity = Gravity.CENTER;
				borderFrame.setLayoutParams(flp);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					borderFrame.setBackground(bg);
				} else {
					borderFrame.setBackgroundDrawable(bg);
				}

				labelView = new TextView(getContext());
				FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				llp.gravity = Gravity.CENTER;
				labelView.setLayoutParams(llp);
				labelView.setText(testKeyword);
				labelView.setTextColor(Color.RED);
				borderFrame.addView(labelView);

				FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				blp.gravity = Gravity.TOP;
				this.addView(borderFrame, blp);

				registerFriendlyView(borderFrame);
				invalidate();
			} else {
				borderFrame.setVisibility(View.GONE);
			}

			registerFriendlyView(borderFrame);
			registerFriendlyView(labelView);
		}
	}

	@Nullable
	private Configuration loadConfiguration(Context context) {
		Configuration config = null;
		try {
			@SuppressWarnings("all")
			Method m = VerveAdSDK.class.getDeclaredMethod("gopzzs", Context.class);
			m.setAccessible(true);
			config = (Configuration)m.invoke(null, context);
		} catch (Exception e) {
			AdSdkLogger.logDebug("error: "+e.getMessage());
		}

		return config;
	}

}

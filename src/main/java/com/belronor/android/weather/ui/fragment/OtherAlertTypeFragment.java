/*
 * Shows a settings screen with switches for the station (ad-hoc), lightning and precipitation push
 * alert types. Each switch is hidden when the push-alert settings report its type as unsupported.
 * initializeContent copies the stored enabled flags into three fields, builds each switch's
 * two-line label and sets its state. onCheckedChanged only updates those fields, and onDestroyView
 * writes back any that changed and sends one change notification. Turning lightning on is refused,
 * with a dialog, when the home location lies outside the configured lightning clip region.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.res.Resources;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.app.notification.PushNotificationType;
import com.belronor.android.framework.app.settings.WSIAppWeatherSettings;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.notification.WSIAppNotificationSettings;
import com.belronor.android.framework.app.settings.notification.WSIAppPushAlertsSettings;
import com.belronor.android.framework.app.ui.WSIAppFragmentActivity;
import com.belronor.android.framework.app.ui.dialogs.AlertDialogFragmentBuilder;
import com.belronor.android.framework.app.ui.dialogs.DialogBuildersFactory;
import com.belronor.android.framework.app.ui.dialogs.DialogFragmentBuilder;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.weather.LightningStrike;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WSIMasterActivityDialogProvider;

import java.util.Locale;

/**
 * One instance listens to every alert switch, and all of them funnel their changes into the
 * pending flags below.
 */
public class OtherAlertTypeFragment extends WSIAppFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	
	private View mContent;
	private WSIAppLocationsSettings mLocationsSettings;
		
	/**
	 * Colour of the smaller second line in each switch label. It is read in getTwoRowText, so it
	 * must be set before any switch label is built.
	 */
	private int mSecondColor;
	
	private WSIAppNotificationSettings mSettings = null;
	private WSIAppPushAlertsSettings mPushAlertSettings = null;
	/**
	 * These are the pending choices for each alert type. They are seeded from the stored settings
	 * and changed by the switches, but they are persisted only in onDestroyView.
	 */
	private boolean mLightningEnabled = false;
	private boolean mPrecipEnabled = false;
	private boolean mAdHocEnabled = false;
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_other_alert_types;
	}
		
	@Override
	protected DestinationEndPoint getScreenId() {	
		return DestinationEndPoint.OTHER_ALERT_TYPES_SETTINGS;
	}
	
	@Override
	protected void initializeContent(LayoutInflater inflater, View content) {
		super.initializeContent(inflater, content);
		mContent = content;
		// Both settings objects and the flags are loaded before the init calls below, because
		// those calls read mPushAlertSettings and the enabled fields.
		mLocationsSettings =  mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);
		mSettings = mWsiApp.getSettingsManager().getSettings(WSIAppNotificationSettings.class);

		mPushAlertSettings = mSettings.getPushAlerstSettings();

		mLightningEnabled = mPushAlertSettings.isPushAlertsTypeEnabled(PushNotificationType.LIGHTNING);
		mPrecipEnabled = mPushAlertSettings.isPushAlertsTypeEnabled(PushNotificationType.PRECIPITATION);
		mAdHocEnabled = mPushAlertSettings.isPushAlertsTypeEnabled(PushNotificationType.ADHOC);
		mSecondColor = ContextCompat.getColor(getContext(), R.color.settings_secondary_text_color);
		
		initSettingsTitleBar();
		initStationAlertsSettings();
		initLightningAlertSettings();
		initPrecipitationAlertsSettings();
		initLightningAlertSettings();
	}
	@Override
	public int getEnterAnimation() {
		return R.anim.slide_in_from_right;
	}

	@Override
	public int getExitAnimation() {
		return R.anim.slide_out_to_right;
	}
	
	@Override
	protected void initDialogBuilders(){
		WSIMasterActivityDialogProvider.getInstance(mWsiApp, mComponentsProvider,getActivity()).initDialogFragmentBuilders(getScreenId());

		// Registers the lightning-unavailable dialog under id 10043. onCheckedChanged passes the
		// same id to showDialog, so the two must stay equal.
		mComponentsProvider.getNavigator().addDialogBuilder(
				createLightningAlertsNotAvailableDialogBuilder(),
				10043,
				getScreenId());
	}
	
	@Override
	public void onDestroyView() {
		// mSettings is still null if the view is destroyed before initializeContent ran, and then
		// nothing is written.
		if (mSettings != null) {
			
			// Each type is written only when its pending flag differs from the stored one, and
			// listeners get at most one notification. For example, switching lightning on and then
			// off again writes nothing and notifies nobody.
			boolean notify = false;
			if (mLightningEnabled != mPushAlertSettings.isPushAlertsTypeEnabled(PushNotificationType.LIGHTNING)) {
				notify = true;
				mPushAlertSettings.setPushAlertsTypeEnable(PushNotificationType.LIGHTNING, mLightningEnabled);
			}
			if (mPrecipEnabled != mPushAlertSettings.isPushAlertsTypeEnabled(PushNotificationType.PRECIPITATION)) {
				notify = true;
				mPushAlertSettings.setPushAlertsTypeEnable(PushNotificationType.PRECIPITATION, mPrecipEnabled);
			}
			if (mAdHocEnabled != mPushAlertSettings.isPushAlertsTypeEnabled(PushNotificationType.ADHOC)) {
				notify = true;
				mPushAlertSettings.setPushAlertsTypeEnable(PushNotificationType.ADHOC, mAdHocEnabled);
			}
			
			if (notify) {
				mPushAlertSettings.notifyPushAlertsChanged();
			}
		}
	
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		// Closes the screen through the navigator's back stack, the same action the header close
		// button takes.
		mComponentsProvider.getNavigator().popBackStack();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch(id) {
		case R.id.settings_station_alerts:
			mAdHocEnabled = isChecked;
			break;
		case R.id.settings_lightning_alerts:
			// When the home location is not allowed, the request is forced back to off, the stored
			// flag becomes false, and dialog 10043 is shown.
			if (!allowLightningPushForHomeLocation()) {
				isChecked = false;
				mComponentsProvider.getNavigator().showDialog(10043);
			}
			mLightningEnabled = isChecked;
			// The state is pushed back onto the widget so the switch matches mLightningEnabled
			// after a refused request.
			buttonView.setChecked(isChecked);
			break;
		case R.id.settings_precipitation_alerts:
			mPrecipEnabled = isChecked;
			break;
		}
	}
	
	private void initLightningAlertSettings() {
		Resources r = getContext().getResources();
		// The %@ placeholder becomes the push radius in whole miles, formatted with the default
		// locale. For example, 8047 m gives about 5.0, shown as "5 miles".
		String secondLine = (r.getString(R.string.settings_lightning_description).replace("%@",String.format("%.0f miles", getLightningPushRadiusMiles())));
		secondLine += " " + r.getString(R.string.settings_available_broadcast_area_text);
		CompoundButton lightningSw = setSwitchTextSpan(R.id.settings_lightning_alerts, R.string.settings_lightning_alerts, secondLine);
		// An unsupported type leaves its switch unchecked and gone, so the user cannot change that
		// flag.
		if (mPushAlertSettings.isPushAlertsTypeSupported(PushNotificationType.LIGHTNING)) {
			lightningSw.setChecked(mLightningEnabled);
		}
		else {
			lightningSw.setVisibility(View.GONE);
		}
	}
	
	private void initStationAlertsSettings () {
		CompoundButton headlineSw = setSwitchTextSpan(R.id.settings_station_alerts, R.string.settings_station_alerts,R.string.settings_station_alert_description);
		if (mPushAlertSettings.isPushAlertsTypeSupported(PushNotificationType.ADHOC)) {
			headlineSw.setChecked(mAdHocEnabled);
		}
		else {
			headlineSw.setVisibility(View.GONE);
		}
	}
	
	private void initPrecipitationAlertsSettings() {
		// The %@ placeholder becomes the push radius, written in the user's distance units and
		// lower-cased with the default locale.
		String secondLineStr = getString(R.string.settings_precipitation_description).replaceAll("%@",getPushAlertSettingsDistanceString());
		CompoundButton precipSw =  setSwitchTextSpan(R.id.settings_precipitation_alerts, R.string.settings_precipitation_alerts,secondLineStr);
		if (mPushAlertSettings.isPushAlertsTypeSupported(PushNotificationType.PRECIPITATION)) {
			precipSw.setChecked(mPrecipEnabled);
		}
		else {
			precipSw.setVisibility(View.GONE);
		}
	}
	
	
	private void initSettingsTitleBar() {
		ImageView closeBtn = (ImageView) mContent.findViewById(R.id.configuration_screen_header_close_button);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mComponentsProvider.getNavigator().popBackStack();
			}
		});
		TextView headerText = (TextView) mContent.findViewById(R.id.configuration_screen_header_title);
		headerText.setText(getContext().getResources().getString(R.string.settings_other_alert_types));
		 
	}
	
	private DialogFragmentBuilder createLightningAlertsNotAvailableDialogBuilder() {
		AlertDialogFragmentBuilder builder = DialogBuildersFactory.createAlertDialogFragmentBuilder(
				getActivity(),
				mComponentsProvider.getNavigator(),
				10043);
		Resources r = getContext().getResources();
		builder.setTitle(r.getString(R.string.settings_dialog_title_lightning_alerts_unavailable));
		builder.setMessage(r.getString(R.string.settings_dialog_message_lightning_alerts_unavailable));
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.button_ok, null);
		
		return builder;
	}
	
	/**
	 * For example, 16093 m × 0.0006213712 ≈ 10.0 miles.
	 */
	private double getLightningPushRadiusMiles() {
		// meters to miles
		return mPushAlertSettings.getRadiusMeters() * 0.0006213712F;
	}
	
	/**
	 * Returns false when the clip region radius is zero, and true when there is no home location
	 * or the home location follows GPS. Otherwise it returns whether the home point lies inside
	 * the clip circle.
	 */
	private boolean allowLightningPushForHomeLocation () {
		boolean result;
		WSIAppWeatherSettings weatherSettings = mWsiApp.getSettingsManager().getSettings(WSIAppWeatherSettings.class);

		double radiusMiles = weatherSettings.getLightningClipRegionRadius();
		if ( radiusMiles == 0) {
			result = false;
		}
		else {
			// miles to meters, then to degrees on the Earth's equatorial radius
			double lightningStrikeClipRadiusDegrees = Math.toDegrees(radiusMiles / 0.000621371204033494 / 6.378137E06);
			LatLng lightningStrikeClipPoint  = new LatLng( weatherSettings.getLightningClipRegionCenterLatitude(),  weatherSettings.getLightningClipRegionCenterLongitude());
			WSILocation homeLocation = mLocationsSettings.getHomeLocation();
			if (homeLocation == null || homeLocation.isGPSLocation()) {
				result = true;
			}
			else {
				double alertLocationLat =  mLocationsSettings.getHomeLocation().getGeoPoint().latitude;
				double alertLocationLng =  mLocationsSettings.getHomeLocation().getGeoPoint().longitude;
				result = LightningStrike.isInRange(alertLocationLat,  alertLocationLng, lightningStrikeClipPoint, lightningStrikeClipRadiusDegrees);
			}
		}
		return result;
	}
	
	/**
	 * Reads the radius through the settings manager, then formats it with StringsHelper using the
	 * map measurement-unit settings.
	 */
	private String getPushAlertSettingsDistanceString() {
		int radiusMeters = mWsiApp.getSettingsManager().getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings().getRadiusMeters();
		return StringsHelper.applyDistanceUnitsForValue(getResources(), radiusMeters, true, 
				mWsiApp.getSettingsManager().getSettings(WSIMapMeasurementUnitsSettings.class)).toLowerCase(Locale.getDefault());
				
	}
	
	/**
	 * Same as the string overload, but it takes the second line as a string resource id.
	 */
	private CompoundButton setSwitchTextSpan(int toggleResId, int resId1, int resId2) {
		return setSwitchTextSpan(toggleResId, resId1, getContext().getResources().getString(resId2));
	}
	
	/**
	 * Builds the two-line label and resets the switch to unchecked. The listener is removed first
	 * so this reset does not overwrite the pending flags. It is attached again afterwards, so a
	 * caller's later setChecked goes through onCheckedChanged, which for lightning runs the
	 * home-location check.
	 */
	private CompoundButton setSwitchTextSpan(int toggleResId, int resId1, String secondLine) {
		
		Resources r = getContext().getResources();
		String firstLine = r.getString(resId1) + "\n";

		SwitchCompat view = (SwitchCompat) Ui.viewById(mContent, toggleResId);
		view.setOnCheckedChangeListener(null);
		setChecked(view, false);
		view.setText(getTwoRowText(firstLine, secondLine));
		view.setOnCheckedChangeListener(this);
		return view;
	}
	
	private SpannableString getTwoRowText(final String firstLineStr, final String secondLineStr) {
		String tmpLine = secondLineStr;
		// A null or empty second line becomes "", so the concatenation does not produce the text
		// "null" and the lengths below stay right.
		if (TextUtils.isEmpty(tmpLine)) {
			tmpLine = "";
		}
		SpannableString textSpan = new SpannableString(firstLineStr + tmpLine);
		int firstLen = firstLineStr.length();
		int totalLen = firstLen + tmpLine.length();
		// The app font covers the first line, including its trailing newline, and the rest is
		// smaller and in the secondary colour. For example, "Title\n" plus "Desc" puts the font
		// span on 0–6 and the other two spans on 6–10.
		textSpan.setSpan(WSIAppFragmentActivity.getAppFont(null), 0, firstLen, 0);
		textSpan.setSpan(new RelativeSizeSpan(0.75f), firstLen, totalLen, 0);
		textSpan.setSpan(new ForegroundColorSpan(mSecondColor), firstLen, totalLen, 0);

		return textSpan;
	}
	
	/**
	 * Besides setting the state, this applies the custom thumb and track drawables each time a
	 * switch is reset.
	 */
	private void setChecked(SwitchCompat switchBtn, boolean state) {             

		  switchBtn.setChecked(state);                          
		  switchBtn.setThumbDrawable(getResources().getDrawable(R.drawable.thumb));        
		  switchBtn.setTrackDrawable(getResources().getDrawable(R.drawable.track));        

		  switchBtn.setClickable(true);
	}
}

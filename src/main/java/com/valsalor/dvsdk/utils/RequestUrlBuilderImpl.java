/*
 * Builds the request URLs the SDK sends: one bootstrap request and, once bootstrap data is set,
 * visit, event and error requests to the host that data names. The constructor reads the stored
 * bootstrap URL once to fix the scheme for the later requests, while buildBootstrapUrl rereads the
 * stored URL on each call. The advertising ID arrives asynchronously: fetchAdvertising starts a
 * lookup unless limit-ad-tracking is on, and onFetchAdInfoCompleted stores the result, which most
 * builders add as idfa only when it is non-empty. Each builder appends its keys in a fixed order,
 * adds a random cache buster, and ends by stripping every space from the finished string.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.valsalor.dvsdk.R;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.gps.ClientMetadata;
import com.valsalor.dvsdk.utils.gps.GpsHelper;
import com.valsalor.dvsdk.utils.gps.SharedPreferencesHelper;

import java.net.URLEncoder;
import java.util.Random;

/**
 * Implements RequestUrlBuilder for URL assembly and GpsHelper.GpsHelperListener so the
 * asynchronous advertising-info lookup can report back to it. One instance holds the context, the
 * protocol fixed at construction, the latest bootstrap data and the advertising ID. The builders
 * only read that state, and after construction only setBootstrapData and onFetchAdInfoCompleted
 * write to it.
 */
public class RequestUrlBuilderImpl implements RequestUrlBuilder, GpsHelper.GpsHelperListener {

    /**
     * The settings key (in SharedPreferencesHelper's store) of the bootstrap URL; the later requests
     * use its protocol.
     */
    public static final String BOOTSTRAP_URL_KEY = "bootstrapUrl";
    /**
     * Fallback that getBootstrapUrl returns when the preferences store has no value under
     * BOOTSTRAP_URL_KEY; its scheme then becomes the protocol for the later requests.
     */
    private static final String BOOTSTRAP_URL = "https://tps.measure.example/mobinit.json";
    /**
     * Scheme prefix, including "://", cut from the bootstrap URL in the constructor and put in
     * front of the tps DNS name by every builder except buildBootstrapUrl. It is read only once,
     * so a URL stored later under BOOTSTRAP_URL_KEY changes the bootstrap request but not the
     * scheme of the others.
     */
    private final String PROTOCOL_TO_USE;
    /**
     * Query keys with their leading separator, so each builder only has to append a key and then
     * its value. Only URL_IMPID and URL_ApiKey start with "?", because each is the first key after
     * a path; all the others start with "&".
     */
    private static final String URL_NAID = "&naid=";
    private static final String URL_NAN = "&nan=";
    private static final String URL_AWVU = "&awvu=";
    private static final String URL_DWVS = "&dwvs=";
    private static final String URL_NAPT = "&napt=";
    private static final String URL_NAPR = "&napr=";
    private static final String URL_ABC = "&abc=";
    private static final String URL_WINDOW_NAME = "&winname=";
    private static final String URL_IMPRESSION_ORIGIN = "&origin=";
    private static final String URL_DVTAGVER = "&dvtagver=";
    private static final String URL_PLC = "&plc=";
    private static final String URL_CMP = "&cmp=";
    private static final String URL_CTX = "&ctx=";
    private static final String URL_TAGTYPE = "&tagtype=";
    private static final String URL_COMPIMPID = "&compImpId=";
    private static final String URL_JSE = "&jse=";
    private static final String URL_ADSRV = "&adsrv=";
    private static final String URL_ISDVVID = "&isdvvid=";
    private static final String URL_AVMIN = "&avmin=";
    private static final String URL_AVMAX = "&avmax=";
    private static final String URL_UID = "&uid=";
    private static final String URL_SESSID = "&sessid=";
    private static final String URL_IDFA = "&idfa=";
    private static final String URL_CACHEBUSTER = "&cbust=";
    private static final String URL_GEO_LONGITUDE = "&lo=";
    private static final String URL_GEO_LATITUDE = "&la=";
    private static final String URL_SID = "&sid=";
    private static final String URL_DSV = "&dsv=";
    private static final String URL_VPWDTH = "&vpwdth=";
    private static final String URL_VPHGT = "&vphgt=";
    private static final String URL_ADWDTH = "&adwdth=";
    private static final String URL_ADHGT = "&adhgt=";
    private static final String URL_IMPID = "?impid=";
    private static final String URL_ISMMS = "&ismms=";
    private static final String URL_ISAVMMS = "&isavmms=";
    private static final String URL_ISIABVMS = "&isiabvms=";
    private static final String URL_ISHEMS = "&ishems=";
    private static final String URL_ISNFIABVMS = "&isnsiabvms=";
    private static final String URL_ApiKey = "?apikey=";
    private static final String URL_VIT = "&vit=";
    private static final String URL_ISPNVMS = "&ispvms=";
    private static final String URL_ADID = "&adid=";
    private static final String URL_ISBXDMS = "&isbxdms=";
    private static final String URL_TOTAL_PORTRAIT_ACCUMULATION = "&tmsp=";
    private static final String URL_TOTAL_LANDSCAPE_ACCUMULATION = "&tmsl=";
    private static final String URL_VIEWABLE_PORTRAIT_ACCUMULATION = "&vmsp=";
    private static final String URL_VIEWABLE_LANDSCAPE_ACCUMULATION = "&vmsl=";

    /**
     * Set by onFetchAdInfoCompleted. It stays null until the lookup started by fetchAdvertising
     * finishes, and also when limit-ad-tracking kept that lookup from starting, so URLs built
     * before then carry no idfa.
     */
    private String advertisingId;
    /**
     * Supplies the tps DNS name and the session ID to every builder except buildBootstrapUrl.
     * Those builders dereference it, so setBootstrapData must be called with a non-null value
     * before any of them runs, or they throw NullPointerException.
     */
    private BootstrapData bootstrapData;
    private Context context;

    public RequestUrlBuilderImpl(Context context) {
        this.context = context;
        String bootstrapUrl = getBootstrapUrl();
        PROTOCOL_TO_USE = bootstrapUrl.substring(0, bootstrapUrl.indexOf("://") + 3);
    }

    private String getBootstrapUrl() {
        // Reads the stored bootstrap URL afresh on each call and falls back to BOOTSTRAP_URL when
        // no value is stored.
        return SharedPreferencesHelper.getSharedPreferences(context).getString(BOOTSTRAP_URL_KEY, BOOTSTRAP_URL);
    }

    @Override
    public void fetchAdvertising() {
        // With limit-ad-tracking enabled no lookup starts from here, and advertisingId keeps
        // whatever value it already holds.
        if (!GpsHelper.isLimitAdTrackingEnabled(context)) {
            // Returns before the ID is known. The result reaches this object through
            // onFetchAdInfoCompleted, so any URL built in between leaves out idfa.
            GpsHelper.fetchAdvertisingInfoAsync(context, this);
        }
    }

    @Override
    public void setBootstrapData(BootstrapData data) {
        // Replaces any earlier data, so from then on every builder uses the new DNS name and
        // session ID.
        bootstrapData = data;
    }

    /** The app's label, from its label resource or, without one, from the application info. */
    private String appName() {
        // labelRes is 0 when the app label is not a string resource; in that case loadLabel reads
        // the label through the package manager instead.
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @Override
    public String buildBootstrapUrl(String apiKey) {
        // The app name is appended without encoding, so the final replace removes its spaces; for
        // example, "My App" goes out as "MyApp".
        String appName = appName();
        String packageName = context.getPackageName();
        String dsv = context.getString(R.string.dv_sdk_version);
        String cacheBuster = Integer.toString(getRandomNumber());
        // Starts from the stored bootstrap URL and adds "?apikey=" directly after it. Then come
        // the package name under both naid and abc, the app name as nan, and the SDK version as
        // dsv.
        StringBuilder builder = new StringBuilder(getBootstrapUrl())
                .append(URL_ApiKey).append(apiKey)
                .append(URL_NAID).append(packageName)
                .append(URL_NAN).append(appName)
                .append(URL_ABC).append(packageName)
                .append(URL_DSV).append(dsv);

        // idfa is added only after onFetchAdInfoCompleted has stored a non-empty ID.
        if (this.advertisingId != null) {
            if (!this.advertisingId.isEmpty()) {
                builder.append(URL_IDFA).append(this.advertisingId);
            }
        }

        // cbust is a new random int on each call and can be negative, for example
        // "&cbust=-123456789".
        builder.append(URL_CACHEBUSTER).append(cacheBuster);

        // Removes every space in the whole URL, including spaces inside appended values. Encoded
        // parts such as %20 contain no space and pass through unchanged.
        return builder.toString().replace(" ", "");
    }

    /**
     * Builds the mobVisit.json request on the bootstrap host. The fixed keys come first, followed
     * by the optional ones: winname, jse, idfa, location, cbust, the raw windowsSearch text, and
     * resourceUrl after an "&", with origin=2 last. windowsSearch is appended with no separator,
     * so it has to begin with its own "&" if it is to form a separate parameter.
     */
    @Override
    public String buildVisitUrl(String apiKey, String mainWindowUrl, String mainWindowName, int dwv, boolean jse, double longitude, double latitude, String windowsSearch, String resourceUrl) {
        String appName = appName();
        String packageName = context.getPackageName();
        String dsv = context.getString(R.string.dv_sdk_version);
        String cacheBuster = Integer.toString(getRandomNumber());

        // mainWindowUrl is the only value passed through Uri.encode, which escapes spaces and
        // reserved characters such as "&" and "?", so it stays a single parameter. dwv is appended
        // as dwvs, and vit is always 4.
        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
            .append("/mobVisit.json")
            .append(URL_ApiKey).append(apiKey)
            .append(URL_NAN).append(appName)
            .append(URL_NAID).append(packageName)
            .append(URL_ABC).append(packageName)
            .append(URL_DSV).append(dsv)
            .append(URL_SESSID).append(bootstrapData.getSessionId())
            .append(URL_AWVU).append(Uri.encode(mainWindowUrl))
            .append(URL_DWVS).append(dwv)
            .append(URL_VIT).append("4");

        // An empty name still adds "&winname=" with no value; only null skips the key.
        if (mainWindowName != null) {
            url.append(URL_WINDOW_NAME).append(mainWindowName);
        }

        // When jse is true the key is left out entirely, so only false is ever sent.
        if (!jse) {
            url.append(URL_JSE).append("false");
        }

        if (this.advertisingId != null) {
            if (!this.advertisingId.isEmpty()) {
                url.append(URL_IDFA).append(this.advertisingId);
            }
        }

        addLocationData(longitude, latitude, url);

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        // Appended as it is, without an "&" and without encoding, unlike resourceUrl below.
        if (windowsSearch != null && !windowsSearch.isEmpty()) {
            url.append(windowsSearch);
        }

        if (resourceUrl != null && !resourceUrl.isEmpty()) {
            url.append("&").append(resourceUrl);
        }

        // origin=2 is always the last key of a visit URL.
        url.append(URL_IMPRESSION_ORIGIN).append("2");

        return url.toString().replace(" ", "");
    }

    /**
     * Builds the measurement event.gif request. It sends the screen size in dp from the display
     * metrics, the ad's width and height as given, and initTimeMilliseconds as ismms. These are
     * followed by idfa, location, cbust, the four accumulation counters, vit=4, and finally the
     * raw viewabilityIntegration text after an "&".
     */
    @Override
    public String buildMeasuredUrl(String impressionId, float width, float height, String viewabilityIntegration, long initTimeMilliseconds, double longitude, double latitude, long portraitAccumulation, long landscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        String dsv = context.getString(R.string.dv_sdk_version);
        String cacheBuster = Integer.toString(getRandomNumber());

        // screen size in dp
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density; at 1080 px and density 2.75 this is about 392.7 dp. Floats
        // use Java's float text, so whole values end in ".0"; a width of 300, for example, gives
        // "&adwdth=300.0".
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")

                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv)
                .append(URL_VPWDTH).append(dpWidth)
                .append(URL_VPHGT).append(dpHeight)
                .append(URL_ADWDTH).append(width)
                .append(URL_ADHGT).append(height)
                .append(URL_ISMMS).append(initTimeMilliseconds);


        if (this.advertisingId != null) {
            if (!this.advertisingId.isEmpty()) {
                url.append(URL_IDFA).append(this.advertisingId);
            }
        }

        addLocationData(longitude, latitude, url);

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        // vmsp and vmsl take the viewable portrait and landscape counts, and tmsp and tmsl the
        // totals. Every builder that sends these counters sends them in this same order.
        url.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(portraitAccumulation);
        url.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(landscapeAccumulation);
        url.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(totalPortraitAccumulation);
        url.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(totalLandscapeAccumulation);
        url.append(URL_VIT).append("4");

        // Appended as raw query text after an "&", so it can carry several parameters; null or
        // empty adds nothing.
        if (viewabilityIntegration != null && !viewabilityIntegration.isEmpty()) {
            url.append("&").append(viewabilityIntegration);
        }

        return url.toString().replace(" ", "");
    }

    /**
     * Builds the mute event: impid, sessid, dsv and location, then the optional
     * viewabilityIntegration text, cbust, the four counters, and vit=4 last. It adds no idfa.
     */
    @Override
    public String buildMuteUrl(String impressionId, String viewabilityIntegration, double longitude, double latitude, long portraitAccumulation, long landscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        String dsv = context.getString(R.string.dv_sdk_version);
        String cacheBuster = Integer.toString(getRandomNumber());

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")
                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv);

        addLocationData(longitude, latitude, url);

        if (viewabilityIntegration != null && !viewabilityIntegration.isEmpty()) {
            url.append("&").append(viewabilityIntegration);
        }

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        url.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(portraitAccumulation);
        url.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(landscapeAccumulation);
        url.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(totalPortraitAccumulation);
        url.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(totalLandscapeAccumulation);
        url.append(URL_VIT).append("4");

        return url.toString().replace(" ", "");
    }

    /**
     * Uses the same keys as buildMuteUrl, but vit=4 comes right after location and before
     * viewabilityIntegration, and the four counters close the URL. No idfa is added.
     */
    @Override
    public String buildStartUrl(String impressionId, String viewabilityIntegration, double longitude, double latitude, long portraitAccumulation, long landscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {

        String dsv = context.getString(R.string.dv_sdk_version);
        String cacheBuster = Integer.toString(getRandomNumber());

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")
                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv);

        addLocationData(longitude, latitude, url);

        url.append(URL_VIT).append("4");

        if (viewabilityIntegration != null && !viewabilityIntegration.isEmpty()) {
            url.append("&").append(viewabilityIntegration);
        }

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        url.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(portraitAccumulation);
        url.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(landscapeAccumulation);
        url.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(totalPortraitAccumulation);
        url.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(totalLandscapeAccumulation);

        return url.toString().replace(" ", "");
    }

    /**
     * Appends the same keys, in the same order, as buildStartUrl; none of the keys added here
     * differs between the two.
     */
    @Override
    public String buildPauseUrl(String impressionId, String viewabilityIntegration, double longitude, double latitude, long portraitAccumulation, long landscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {

        String dsv = context.getString(R.string.dv_sdk_version);
        String cacheBuster = Integer.toString(getRandomNumber());

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")
                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv);

        addLocationData(longitude, latitude, url);

        url.append(URL_VIT).append("4");

        if (viewabilityIntegration != null && !viewabilityIntegration.isEmpty()) {
            url.append("&").append(viewabilityIntegration);
        }

        url.append(URL_CACHEBUSTER).append(cacheBuster);
        url.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(portraitAccumulation);
        url.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(landscapeAccumulation);
        url.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(totalPortraitAccumulation);
        url.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(totalLandscapeAccumulation);

        return url.toString().replace(" ", "");
    }

    /**
     * Builds the viewed event. isNative goes out as ispvms ("true" or "false"), isiabvms is the
     * time elapsed since viewProgressTimeInMilliseconds, and measuredTimeInMilliseconds goes out
     * as ismms. These are followed by idfa, location, cbust and the counters.
     */
    @Override
    public String buildViewedUrl(String impressionId, long viewProgressTimeInMilliseconds,
                                 long measuredTimeInMilliseconds, double longitude,
                                 double latitude, long portraitAccumulation, long landscapeAccumulation,
                                 long totalPortraitAccumulation, long totalLandscapeAccumulation,
                                 boolean isNative) {

        String dsv = context.getString(R.string.dv_sdk_version);
        // Reading the field only once means the null check and the append use the same value, even
        // if onFetchAdInfoCompleted runs in between.
        String adId = this.advertisingId;

        String cacheBuster = Integer.toString(getRandomNumber());

        long currentViewProgressTime = System.currentTimeMillis();
        // Wall-clock time since the given start timestamp; a start of 1,000,000 with now at
        // 1,004,500 gives 4500. Math.abs turns a start that lies after now into a positive span.
        long measuredViewTimeInMillis = Math.abs(currentViewProgressTime - viewProgressTimeInMilliseconds);

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")

                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv)
                .append(URL_ISPNVMS).append(isNative)
                .append(URL_VIT).append("4")
                .append(URL_ISIABVMS).append(measuredViewTimeInMillis)
                .append(URL_ISMMS).append(measuredTimeInMilliseconds);

        if (adId != null) {
            if (!adId.isEmpty()) {
                url.append(URL_IDFA).append(adId);
            }
        }

        addLocationData(longitude, latitude, url);

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        url.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(portraitAccumulation);
        url.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(landscapeAccumulation);
        url.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(totalPortraitAccumulation);
        url.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(totalLandscapeAccumulation);

        return url.toString().replace(" ", "");
    }

    /**
     * Builds the buckets event from initTimeMilliseconds and the bucket array. buckets must hold
     * at least one element, because the last one is always read: an empty array reaches
     * buckets[-1] and throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public String buildBucketsUrl(String impressionId, long initTimeMilliseconds, long[] buckets,
                                  double longitude, double latitude, long portraitAccumulation,
                                  long landscapeAccumulation, long totalPortraitAccumulation,
                                  long totalLandscapeAccumulation) {

        long isbxdms = 0;
        String dsv = context.getString(R.string.dv_sdk_version);
        String adId = this.advertisingId;
        String cacheBuster = Integer.toString(getRandomNumber());

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")

                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv)
                .append(URL_ISMMS).append(initTimeMilliseconds)
                .append(URL_VIT).append("4");

        // all but the last bucket are sent as b0, b1, ...; the last one goes out as napt
        for (int i = 0; i < buckets.length - 1; i++) {
            url.append("&").append("b")
                    .append(i)
                    .append("=")
                    .append(buckets[i]);
            // isbxdms sums only the b entries, not the last element; for {100, 200, 50} the result
            // is b0=100, b1=200, isbxdms=300 and napt=50.
            isbxdms += buckets[i];
        }

        url
                .append(URL_ISBXDMS).append(isbxdms)
                .append(URL_NAPT).append(buckets[buckets.length - 1]);

        if (adId != null) {
            if (!adId.isEmpty()) {
                url.append(URL_IDFA).append(adId);
            }
        }

        addLocationData(longitude, latitude, url);

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        url.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(portraitAccumulation);
        url.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(landscapeAccumulation);
        url.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(totalPortraitAccumulation);
        url.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(totalLandscapeAccumulation);

        return url.toString().replace(" ", "");
    }

    /**
     * Builds the video buckets event for one quartile. totalVideoLength fills both ismms and
     * isavmms, the raw windows text follows an "&", and each bucket key carries the quartile
     * prefix, such as q2b1. videoBuckets must not be empty, because its last element is always
     * read as napt.
     */
    @Override
    public String buildVideoBucketsUrl(String impressionId, int quartileIndex, long totalVideoLength, long[] videoBuckets, long audioBucket, String windows, double longitude, double latitude, long portraitAccumulation, long landscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {

        long isbxdms = 0;
        String dsv = context.getString(R.string.dv_sdk_version);
        String adId = this.advertisingId;
        String cacheBuster = Integer.toString(getRandomNumber());

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")

                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv)
                .append(URL_ISMMS).append(totalVideoLength)
                .append(URL_ISAVMMS).append(totalVideoLength)
                .append(URL_VIT).append("4");

        if (windows != null && !windows.isEmpty()) {
            url.append("&").append(windows);
        }

        String quartileString = "q" + quartileIndex;

        // non-empty buckets only; the last one goes out as napt
        for (int i = 0; i < videoBuckets.length -1; i++) {
            // Zero buckets are dropped, but the others keep their array index. With quartile 2,
            // {0, 150, 40, 10} gives q2b1=150, q2b2=40, isbxdms=190 and napt=10.
            if (videoBuckets[i] != 0) {
                url.append("&").append(quartileString)
                        .append("b").append(i)
                        .append("=")
                        .append(videoBuckets[i]);
                isbxdms += videoBuckets[i];
            }
        }

        // The audio bucket is always sent, even when it is 0, and is not counted in isbxdms; with
        // quartile 2 and a value of 70 it reads "&q2ad=70".
        url.append("&").append(quartileString)
                .append("ad").append("=").append(audioBucket);

        url
                .append(URL_ISBXDMS).append(isbxdms)
                .append(URL_NAPT).append(videoBuckets[videoBuckets.length -1]);

        if (adId != null) {
            if (!adId.isEmpty()) {
                url.append(URL_IDFA).append(adId);
            }
        }

        addLocationData(longitude, latitude, url);

        url.append(URL_CACHEBUSTER).append(cacheBuster);
        url.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(portraitAccumulation);
        url.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(landscapeAccumulation);
        url.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(totalPortraitAccumulation);
        url.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(totalLandscapeAccumulation);

        return url.toString().replace(" ", "");
    }

    /**
     * Builds the sync event for impressionId. compImpId is added only when jsImpressionId is
     * non-empty, and no counters or bucket values are sent.
     */
    @Override
    public String buildSyncUrl(String impressionId, String jsImpressionId, double longitude, double latitude) {

        String dsv = context.getString(R.string.dv_sdk_version);
        String adId = this.advertisingId;
        String cacheBuster = Integer.toString(getRandomNumber());

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif")

                .append(URL_IMPID).append(impressionId)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append(dsv)
                .append(URL_VIT).append("4");

        if (adId != null) {
            if (!adId.isEmpty()) {
                url.append(URL_IDFA).append(adId);
            }
        }

        if (jsImpressionId != null && !jsImpressionId.isEmpty()) {
            url.append(URL_COMPIMPID).append(jsImpressionId);
        }

        addLocationData(longitude, latitude, url);

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        return url.toString().replace(" ", "");
    }

    /**
     * Builds the error event. ishems carries measuredMilliseconds and napr carries the raw napr
     * text. Unlike the other builders, this one puts cbust before location.
     */
    @Override
    public String buildErrorUrl(String impressionId, long measuredMilliseconds, String napr, double longitude, double latitude) {
        String dsv = context.getString(R.string.dv_sdk_version);
        String adId = this.advertisingId;
        String cacheBuster = Integer.toString(getRandomNumber());

        StringBuilder url = new StringBuilder(PROTOCOL_TO_USE).append(bootstrapData.getTpsDnsName())
                .append("/event.gif");

        // impid is the first query parameter and carries the "?". When impressionId is null it is
        // left out, and a bare "?" still opens the query before "&sessid".
        if (impressionId != null)
        {
            url.append(URL_IMPID).append(impressionId);
        }
        else
        {
            url.append("?");
        }
        url.append(URL_SESSID).append(bootstrapData.getSessionId());
        url.append(URL_DSV).append(dsv)
                .append(URL_ISHEMS).append(measuredMilliseconds)
                .append(URL_NAPR).append(napr);

        if (adId != null) {
            if (!adId.isEmpty()) {
                url.append(URL_IDFA).append(adId);
            }
        }

        url.append(URL_CACHEBUSTER).append(cacheBuster);

        addLocationData(longitude, latitude, url);

        return url.toString().replace(" ", "");
    }

    /**
     * Called back once the lookup started by fetchAdvertising is done. Whatever ClientMetadata
     * returns as the device ID replaces the field, and a null or empty value keeps idfa out of
     * later URLs.
     */
    @Override
    public void onFetchAdInfoCompleted() {
        this.advertisingId = ClientMetadata.getInstance(context).getDeviceId();
    }

    /**
     * Creates a new Random on each call and returns any int, negative values included; the result
     * is used only as cbust.
     */
    private int getRandomNumber() {
        Random rand = new Random();
        return rand.nextInt();
    }

    /**
     * Adds lo and la only when both coordinates are non-zero. A value of exactly 0 for either one
     * counts as no location, so a point on the equator or the prime meridian is not sent.
     */
    private void addLocationData(double longitude, double latitude, StringBuilder builder) {
        if (longitude != 0d && latitude != 0d) {
            try {
                // String.valueOf gives Java's double text, such as "-0.1278" or "1.0E-5", and
                // URLEncoder leaves digits, "-", "." and "E" unchanged.
                String encodedLongitude = URLEncoder.encode(String.valueOf(longitude), "utf-8");
                String encodedLatitude = URLEncoder.encode(String.valueOf(latitude), "utf-8");

                // Both keys are appended only after both encodings have succeeded, so a failure
                // leaves the builder unchanged. The exception is swallowed, and the URL goes out
                // without location.
                builder.append(URL_GEO_LONGITUDE).append(encodedLongitude);
                builder.append(URL_GEO_LATITUDE).append(encodedLatitude);
            } catch (Exception ignored) {
            }
        }

    }
}

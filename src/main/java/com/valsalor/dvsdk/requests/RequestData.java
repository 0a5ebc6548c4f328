/*
 * Carries every field any request type may send, as one Serializable bean; each request subtype
 * fills only the fields it uses and leaves the rest at Java defaults (0, false or null). Besides
 * plain getters and setters, it tracks a send status through RequestStatus and derives a quarter
 * number from a BucketsManager bucket type. Because the class is Serializable, every field type
 * here must stay serializable; the ones shown are primitives, String, enums and a long array.
 */
package com.valsalor.dvsdk.requests;

import com.valsalor.dvsdk.managers.BucketsManager;

import java.io.Serializable;

public class RequestData implements Serializable {
    /**
     * Three send states; the request subtypes here create payloads as NotSent.
     */
    public enum RequestStatus {
        NotSent,
        Sending,
        Sent;
    }

    private String impressionId;
    private String apiKey;
    private String additionalParams;

    /**
     * Written through setRequestType and read by getRequestType; request subtypes store the same
     * value their own getRequestType returns.
     */
    private RequestType type;
    /**
     * A plain int with no range check, so whatever setOrientation receives is stored as is.
     */
    private int orientation;

    /**
     * Both are 0.0 when addLocationData had no location to copy.
     */
    private double latitude;
    private double longitude;

    private long measuredMilliseconds;
    private long initTimeMilliseconds;

    private float adWidth;
    private float adHeight;

    /**
     * A plain int, so it cannot hold null; request subtypes unbox their Integer ids into it.
     */
    private int requestId;
    private int viewId;
    private int viewsFoundCount;
    private String tagInfo;

    private String webViewUrl;
    private String requestUrl;
    private String mainWindowName;
    private String jsImpressionId;

    /**
     * Null until set; the request subtypes here set it to NotSent in prepareRequestData.
     */
    private RequestStatus requestStatus;
    private String errorMessage;
    private boolean isNative;
    /**
     * Stored and returned by reference, since neither setBuckets nor getBuckets copies the array,
     * so a caller changing it changes this payload.
     */
    private long[] buckets;
    private long viewablePortraitAccumulation;
    private long viewableLandscapeAccumulation;
    /**
     * The total fields are exposed as getPortraitAccumulation and getLandscapeAccumulation and
     * their setters, without the "total" prefix.
     */
    private long totalPortraitAccumulation;
    private long totalLandscapeAccumulation;
    private long audioBucket;
    /**
     * Holds 1 to 4 and is written only by setQuarterNumber; it is 0 until that runs.
     */
    private int quarterNumber;

    private boolean javaScriptEnabled;


    public long getViewablePortraitAccumulation() {
        return this.viewablePortraitAccumulation;
    }

    public void setViewablePortraitAccumulation(long accumulation) {
        this.viewablePortraitAccumulation = accumulation;
    }

    public long getViewableLandscapeAccumulation() {
        return this.viewableLandscapeAccumulation;
    }

    public void setViewableLandscapeAccumulation(long accumulation) {
        this.viewableLandscapeAccumulation = accumulation;
    }

    public long getPortraitAccumulation() {
        return this.totalPortraitAccumulation;
    }

    public void setPortraitAccumulation(long accumulation) {
        this.totalPortraitAccumulation = accumulation;
    }

    public long getLandscapeAccumulation() {
        return this.totalLandscapeAccumulation;
    }

    public void setLandscapeAccumulation(long accumulation) {
        this.totalLandscapeAccumulation = accumulation;
    }

    public int getQuarterNumber() {
        return this.quarterNumber;
    }

    /**
     * Maps quartile bucket types to 1 through 4: for example, MidQuartileVideoBuckets gives 2 and
     * CompleteVideoBuckets gives 4. Any other type falls to 1, the same as the first quartile. A
     * null type throws NullPointerException, as any switch on a null enum does.
     */
    public void setQuarterNumber(BucketsManager.BucketsType type) {
        switch (type) {
            case FirstQuartileVideoBuckets:
                this.quarterNumber = 1;
                break;
            case MidQuartileVideoBuckets:
                this.quarterNumber = 2;
                break;
            case ThirdQuartileVideoBuckets:
                this.quarterNumber = 3;
                break;
            case CompleteVideoBuckets:
                this.quarterNumber = 4;
                break;
            default:
                this.quarterNumber = 1;
        }
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    /**
     * Overwrites any earlier value; BaseRequest.addAddtionalParams and the mute, pause and measure
     * requests all write here.
     */
    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }

    public long getAudioBucket() {
        return audioBucket;
    }

    public void setAudioBucket(long audioBucket) {
        this.audioBucket = audioBucket;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTagInfo(String tagInfo) {
        this.tagInfo = tagInfo;
    }

    public String getTagInfo() {
        return this.tagInfo;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public String getJsImpressionId() {
        return jsImpressionId;
    }

    public void setJsImpressionId(String jsImpressionId) {
        this.jsImpressionId = jsImpressionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getWebViewUrl() {
        return this.webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public String getMainWindowName() {
        return this.mainWindowName;
    }

    public void setMainWindowName(String mainWindowName) {
        this.mainWindowName = mainWindowName;
    }

    public int getViewsFoundCount() {
        return this.viewsFoundCount;
    }

    public void setViewsFoundCount(int viewsFoundCount) {
        this.viewsFoundCount = viewsFoundCount;
    }

    public boolean isJavaScriptEnabled() {
        return this.javaScriptEnabled;
    }

    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    /**
     * Returned as an int; a request built with a null id fails while unboxing in
     * prepareRequestData and never gets here.
     */
    public int getRequestId(){
        return this.requestId;
    }

    public void setRequestId(int id){
        this.requestId = id;
    }

    public float getAdWidth(){
        return this.adWidth;
    }

    public void setAdWidth(float width){
        this.adWidth = width;
    }

    public float getAdHeight(){
        return this.adHeight;
    }

    public void setAdHeight(float height){
        this.adHeight = height;
    }

    public long getMeasuredMilliseconds(){
        return this.measuredMilliseconds;
    }

    public void setMeasuredMilliseconds(long milliseconds){
        this.measuredMilliseconds = milliseconds;
    }

    public long getInitTimeMilliseconds(){return this.initTimeMilliseconds;}

    public void setInitTimeMilliseconds(long milliseconds){ this.initTimeMilliseconds = milliseconds; }

    /**
     * Named getRequestType but backed by the field named type.
     */
    public RequestType getRequestType() {return this.type; }

    public void setRequestType(RequestType requestType) {this.type = requestType; }

    /**
     * ErrorRequest fills this with its message, and the other request subtypes here leave it null.
     */
    public String getErrorMessage() { return this.errorMessage; }

    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public long[] getBuckets() { return this.buckets;}

    public void setBuckets(long[] buckets) { this.buckets = buckets; }

    /**
     * impressionId and jsImpressionId are separate fields with separate accessors, so setting one
     * leaves the other untouched.
     */
    public String getImpressionId() { return this.impressionId; }

    public void setImpressionId(String id) { this.impressionId = id; }

    public boolean isNative() {
        return this.isNative;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }
}

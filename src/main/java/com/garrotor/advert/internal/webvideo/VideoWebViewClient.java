package com.garrotor.advert.internal.webvideo;

import android.webkit.WebViewClient;

/**
 * The web view client type that a VideoWebView accepts.
 */
public class VideoWebViewClient extends WebViewClient {
}

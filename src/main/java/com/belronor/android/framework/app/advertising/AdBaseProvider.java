package com.belronor.android.framework.app.advertising;

/**
 * What serves an ad on a screen; targeting sources add their values for it.
 */
public abstract class AdBaseProvider {
}

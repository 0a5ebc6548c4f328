/*
 * Row callbacks, keyed by adapter position, for drag moves, drops, taps, delete taps and footer
 * taps.
 */
package com.belronor.android.weather.ui.adapter.locationsettings;

public interface ItemActionHelper {

    void onLocationMove(int from, int to);

    void onLocationMoved(int position);

    void onLocationClicked(int position);

    void onDeleteLocationClicked(int position);

    void onFooterClick();

}

package com.belronor.android.weather.ui.viewholder;

import com.belronor.android.weather.ui.videoplayer.autoplay.AutoplayableComponent;

/**
 * A card that can play its video inline; its host hands the component the card's view holder.
 */
public interface AutoplayableCard {
    AutoplayableComponent getAutoplayableComponent();

    boolean isAutoPlayOn();
}

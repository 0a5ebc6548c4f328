/*
 * Callback whose one method receives the collection of other alert locations after they change.
 */
package com.belronor.android.framework.app.settings.location;

import java.util.Collection;

/**
 * Other alerts locations change listener
 */
public interface OtherAlertLocationsChangeListener {
    void onOtherAlertLocationsChanged(Collection<WSILocation> otherAlertLocations);
}

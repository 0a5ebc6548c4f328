package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.FlowStateDefinition;

/**
 * The interface of the application flow.
 *This interface basically contains all sdk public methods, therefore all sub flow (video/display) implementations
 *will implement this interface methods.
 */
interface FlowManager {

    /**
     * this method responsible to coordinate between all sdk components managers
     * post {@link FlowStateDefinition} state updates.
     */
    void load(String adId);
    /**
     * The second argument is passed on as the state string of the measured request.
     */
    void start(View v, String state);
    void stop();
    void paused(String state);
    void resumed();
    void setViewabilityThread(ViewabilityThread viewabilityThread);
    void setBucketsManager(BucketsManager bucketsManager);
    BucketsManager getBucketsManager();

    void firstQuartile(String videoState);

    void midpoint(String videoState);

    void thirdQuartile(String videoState);

    void complete(String videoState);

    void volumeChange();

    void durationChange();

    void linearChange();

    void adImpression();

    FlowStateDefinition getStatus();

    void mute(String videoState);
}

// Stand-in for the IMA SDK's content progress interface: where the content video stands.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}

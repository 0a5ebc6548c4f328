package com.garrotor.advert.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Reads a stream's volume as a fraction of its maximum, and watches it for changes.
 */
public class AudioVolumeObserverHelper {

    public interface onAudioVolumeChanged {
        void onVolumeChanged(int streamType, float volume);
    }

    public static class AudioVolumeException extends Exception {
        private final String errorString;

        AudioVolumeException(String errorString) {
            this.errorString = errorString;
        }

        public String getErrorString() {
            return errorString;
        }
    }

    private ContentObserver observer;

    public static float getMediaVolume(Context context, int streamType) throws AudioVolumeException {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            throw new AudioVolumeException("No audio service");
        }
        int max = audio.getStreamMaxVolume(streamType);
        if (max <= 0) {
            throw new AudioVolumeException("No volume for stream " + streamType);
        }
        return audio.getStreamVolume(streamType) / (float) max;
    }

    public void start(final Context context, final int streamType, final onAudioVolumeChanged listener) {
        stop(context);
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    listener.onVolumeChanged(streamType, getMediaVolume(context, streamType));
                } catch (AudioVolumeException ignored) {
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void stop(Context context) {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}

/*
 * Checks required dependencies as a chain. Each subclass supplies a name, an expected version and
 * an actual version. verify compares them and then passes on to the next checker set with setNext.
 * A mismatch posts a user notification to the main thread and throws IllegalArgumentException
 * right away, so later checkers in the chain are not run.
 */
package com.garrotor.advert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;

import com.garrotor.advert.internal.Utils;

abstract class SdkVersionChecker {
    private static final String VERSION_MISMATCH_MESSAGE = "An unexpected version of the %1$s SDK has been detected. Please ensure that the expected %1$s SDK version, v%2$s, is included. When updating your integration, all files and folders in the verve_import folder must be updated.";

    private SdkVersionChecker next;

    void setNext(SdkVersionChecker next) {
        this.next = next;
    }

    abstract String getSdkName();

    abstract String getExpectedVersion();

    abstract String getActualVersion();

    void verify(final Context context) throws Exception {
        // Exact string comparison; a null actual version also counts as a mismatch. For example,
        // expected "3.5.0" and actual "3.5.1" fail.
        if (!getExpectedVersion().equals(getActualVersion())) {
            // Both placeholders are positional, so the name fills every %1$s and the expected
            // version fills %2$s.
            final String notificationMessage = String.format(VERSION_MISMATCH_MESSAGE, getSdkName(), getExpectedVersion());

            // The notification is posted to the main looper and shown later, while the exception
            // is thrown immediately on the calling thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNotification(context, notificationMessage);
                }
            });

            throw new IllegalArgumentException(notificationMessage);
        }

        if (next != null) {
            next.verify(context);
        }
    }

    void showNotification(Context context, String notificationMessage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle("Verve Ad SDK Integration")
                .setContentText(notificationMessage)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationMessage));

        // The app icon is used only when the application declares one; a resource id of 0 means
        // none.
        if (context.getApplicationInfo().icon > 0) {
            builder.setSmallIcon(context.getApplicationInfo().icon);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means a new notification from this method replaces the previous one instead
        // of stacking.
        int id = 866998;
        // Tapping the notification opens a documentation page through a view intent.
        // FLAG_IMMUTABLE stops other apps from changing the intent, and FLAG_UPDATE_CURRENT
        // refreshes an existing matching one.
        PendingIntent result = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://docs.example/android-adsdk/wiki/Getting-Started")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(result);

        Notification notification = builder.build();

        Utils.setupNotificationFlags(context, notification);

        notificationManager.notify(id, notification);
    }
}

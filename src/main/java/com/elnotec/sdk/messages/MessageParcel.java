/*
 * Carries a single message UUID through an Android Parcel as its string form. CREATOR rebuilds an
 * instance through the private constructor, which parses that string back.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.system.logging.Logger2;

import java.util.UUID;

public class MessageParcel implements Parcelable {
    @Nullable
    private UUID messageId = null;

    /**
     * UUID.fromString throws on text that is not a UUID, so the parcel must hold a string written
     * by writeToParcel.
     */
    private MessageParcel(@NonNull Parcel in) {
        messageId = UUID.fromString(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        Logger2.debug("Writing Action Parcel");

        // With a null messageId nothing is written to the parcel.
        if (messageId != null) {
            dest.writeString(messageId.toString());
        }
    }

    /**
     * Android looks up this static field by name to rebuild MessageParcel objects from a Parcel.
     */
    public static final Creator<MessageParcel> CREATOR = new Creator() {
        @Override
        @NonNull
        public MessageParcel createFromParcel(@NonNull Parcel in) {
            return new MessageParcel(in);
        }

        @Override
        @NonNull
        public MessageParcel[] newArray(int size) {
            return new MessageParcel[size];
        }
    };

}

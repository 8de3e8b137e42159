package com.lanrilor.sdk.mtd;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum ContentSecurityStatus implements Parcelable {
    OK,
    NOT_ENTITLED,
    NOT_CONFIGURED_FOR_SECURE_DNS,
    SETUP_NOT_COMPLETE,
    UNEXPECTED_ERROR;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written by constant name, not ordinal, so reordering the constants keeps parcels
        // readable, but renaming one makes older parcels unreadable.
        parcel.writeString(name());
    }

    /**
     * Parcel looks up a public static field with exactly this name, so it must not be renamed.
     */
    public static final ContentSecurityStatusCreator CREATOR = new ContentSecurityStatusCreator(null);

    /**
     * Parcelable compatible implementation of {@link android.os.Parcelable.Creator}
     */
    public static final class ContentSecurityStatusCreator implements Parcelable.Creator<ContentSecurityStatus> {

        private ContentSecurityStatusCreator() {
        }

        public ContentSecurityStatusCreator(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Create a ContentSecurityStatus from a {@link Parcel}
         *
         * @param parcel parcel to read a ContentSecurityStatus from
         * @return ContentSecurityStatus object
         */
        @Override
        public ContentSecurityStatus createFromParcel(Parcel parcel) {
            String readString = parcel.readString();
            Intrinsics.checkNotNull(readString);
            // The string must be an exact constant name; valueOf throws for any other value.
            return ContentSecurityStatus.valueOf(readString);
        }

        /**
         * Used to create an array of ContentSecurityStatus objects
         *
         * @param size the max length of the ContentSecurityStatus array being created to accept the list of
         *             ContentSecurityStatus being unmarshalled
         * @return ContentSecurityStatus[]
         */
        @Override
        public ContentSecurityStatus[] newArray(int size) {
            return new ContentSecurityStatus[size];
        }
    }
}

/*
 * Holds the fields of one saved server and carries them across Parcels, so a BrokerInfo can travel
 * in an Intent or Bundle; writeToParcel and the private Parcel constructor must stay in step.
 */
package com.solbevo.horizon.client.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved server: a row of the connection servers table (see DatabaseAdapter).
 */
public class BrokerInfo implements Parcelable {
    public String nickname;
    public String serverUrl;
    public String trusted;
    public String brokerUrl;
    public String windowsUsername;
    public String securidUsername;
    public String domain;
    public String credentialType;
    public String ws1Hostname;
    public String ws1SpId;
    public String anonymousAccount;
    public String refreshTokenKey;
    public String refreshToken;
    public long clientCredentialTimestamp;
    public boolean anonymousDialogSuppress;
    public boolean privateMode;

    public BrokerInfo() {
    }

    private BrokerInfo(Parcel in) {
        // Reads the 13 strings as one array, index 0 to 12, in the order writeToParcel lists them;
        // a new String field must take the next index in both places.
        String[] s = in.createStringArray();
        nickname = s[0]; serverUrl = s[1]; trusted = s[2]; brokerUrl = s[3]; windowsUsername = s[4];
        securidUsername = s[5]; domain = s[6]; credentialType = s[7]; ws1Hostname = s[8]; ws1SpId = s[9];
        anonymousAccount = s[10]; refreshTokenKey = s[11]; refreshToken = s[12];
        clientCredentialTimestamp = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false, and any non-zero value reads back
        // as true.
        anonymousDialogSuppress = in.readInt() != 0;
        privateMode = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeStringArray(new String[] {nickname, serverUrl, trusted, brokerUrl, windowsUsername,
                securidUsername, domain, credentialType, ws1Hostname, ws1SpId, anonymousAccount,
                refreshTokenKey, refreshToken});
        dest.writeLong(clientCredentialTimestamp);
        dest.writeInt(anonymousDialogSuppress ? 1 : 0);
        dest.writeInt(privateMode ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written holds a file descriptor.
        return 0;
    }

    /**
     * Android finds this static CREATOR by name to rebuild BrokerInfo objects and arrays of them
     * from a Parcel.
     */
    public static final Parcelable.Creator<BrokerInfo> CREATOR = new Parcelable.Creator<BrokerInfo>() {
        public BrokerInfo createFromParcel(Parcel source) {
            return new BrokerInfo(source);
        }

        public BrokerInfo[] newArray(int size) {
            return new BrokerInfo[size];
        }
    };
}

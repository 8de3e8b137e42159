/*
 * Holds one launch item's fields as public values and copies them through an Android Parcel.
 * writeToParcel packs the fields into four typed arrays (18 strings, the protocol list, 4 ints, 10
 * booleans) and then the serialized authInfo. readFromParcel unpacks them by position in the same
 * order, and both CREATOR and the copy constructor depend on that pair. The type string tells a
 * desktop, an application and an app session apart, while source and appMultiSessionMode hold the
 * ints of the two nested enums.
 */
package com.solbevo.horizon.client.android.cdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One desktop or application that the broker entitles the user to, and, once launched, its
 * connection to the remote session. The native library fills the fields.
 */
public class LaunchItemConnection implements Parcelable {
    /**
     * Where the launch item comes from; compared with {@link #source}.
     */
    public enum LaunchItemSource {
        /**
         * Each constant's value() is the int that source holds for it, here 0 and then 1.
         */
        LaunchItemSourceBroker(0),
        LaunchItemSourceW365(1);

        private final int value;

        LaunchItemSource(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Whether an application may run in several sessions; compared with {@link #appMultiSessionMode}.
     */
    public enum AppMultiSessionMode {
        /**
         * value() runs 0 to 3 in declaration order; appMultiSessionMode holds one of these ints.
         */
        Disabled(0),
        EnabledDefaultOff(1),
        EnabledDefaultOn(2),
        EnabledEnforced(3);

        private final int value;

        AppMultiSessionMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Values of {@link #type}.
     */
    public static final String TYPE_DESKTOP = "desktop";
    public static final String TYPE_APPLICATION = "application";
    public static final String TYPE_APP_SESSION = "app-session";

    public String id;
    public String name;
    public String type;
    public String address;
    public String token;
    public String preferredProtocol;
    public String sessionId;
    public String originID;
    public String iconPath;
    public String appCommandLine;
    public String redirServerUrl;
    public String redirectURI;
    public String licenseData;
    public String vdpserviceChannel;
    public String frameworkChannel;
    public String channelTicket;
    public String thumbprint;
    public String thumbprintAlg;
    /**
     * Starts as an empty array, not null. A null set later comes back as null after a parcel round
     * trip, because Parcel writes a null array as length -1 and reads that back as null.
     */
    public String[] protocols = new String[0];
    public int port;
    public int udpPort;
    public int source;
    public int appMultiSessionMode;
    public boolean canLogoff;
    public boolean canReset;
    public boolean canRestart;
    public boolean canRollback;
    public boolean newConnNeeded;
    public boolean isProtocolRedirectionNeeded;
    public boolean maximized;
    public boolean usbEnabled;
    public boolean usbVirtualChannelEnabled;
    public boolean hasRemotableAssets;
    /**
     * Written with writeSerializable, so its class must be Serializable. A copy gets a newly
     * deserialized AuthInfo, not the same reference.
     */
    public AuthInfo authInfo;

    /**
     * Leaves every field at its default; CREATOR then fills the fields from a Parcel.
     */
    public LaunchItemConnection() {
        /* Filled by the native library. */
    }

    /**
     * Copies every field by writing other into a pooled Parcel and reading it back, so the copy
     * has its own arrays.
     */
    public LaunchItemConnection(LaunchItemConnection other) {
        Parcel parcel = Parcel.obtain();
        other.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without this rewind, readFromParcel
        // would read past it.
        parcel.setDataPosition(0);
        readFromParcel(parcel);
        // Returns the Parcel to the pool, so it must not be used after this.
        parcel.recycle();
    }

    /**
     * A null type makes this check and the two below false, since equals is called on the
     * constant.
     */
    public boolean isDesktop() {
        return TYPE_DESKTOP.equals(type);
    }

    public boolean isApp() {
        return TYPE_APPLICATION.equals(type);
    }

    public boolean isAppSession() {
        return TYPE_APP_SESSION.equals(type);
    }

    private void readFromParcel(Parcel in) {
        // The first array holds the 18 strings in writeToParcel's order, e.g. s[2] is type and
        // s[17] is thumbprintAlg. A new field must take the same index in both methods, as must
        // the ints and booleans below.
        String[] s = in.createStringArray();
        id = s[0]; name = s[1]; type = s[2]; address = s[3]; token = s[4]; preferredProtocol = s[5];
        sessionId = s[6]; originID = s[7]; iconPath = s[8]; appCommandLine = s[9]; redirServerUrl = s[10];
        redirectURI = s[11]; licenseData = s[12]; vdpserviceChannel = s[13]; frameworkChannel = s[14];
        channelTicket = s[15]; thumbprint = s[16]; thumbprintAlg = s[17];
        protocols = in.createStringArray();
        int[] n = in.createIntArray();
        port = n[0]; udpPort = n[1]; source = n[2]; appMultiSessionMode = n[3];
        boolean[] b = in.createBooleanArray();
        canLogoff = b[0]; canReset = b[1]; canRestart = b[2]; canRollback = b[3]; newConnNeeded = b[4];
        isProtocolRedirectionNeeded = b[5]; maximized = b[6]; usbEnabled = b[7];
        usbVirtualChannelEnabled = b[8]; hasRemotableAssets = b[9];
        authInfo = (AuthInfo) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel.
        dest.writeStringArray(new String[] {id, name, type, address, token, preferredProtocol, sessionId,
                originID, iconPath, appCommandLine, redirServerUrl, redirectURI, licenseData, vdpserviceChannel,
                frameworkChannel, channelTicket, thumbprint, thumbprintAlg});
        dest.writeStringArray(protocols);
        dest.writeIntArray(new int[] {port, udpPort, source, appMultiSessionMode});
        dest.writeBooleanArray(new boolean[] {canLogoff, canReset, canRestart, canRollback, newConnNeeded,
                isProtocolRedirectionNeeded, maximized, usbEnabled, usbVirtualChannelEnabled, hasRemotableAssets});
        dest.writeSerializable(authInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel and Intent extras rebuild the object through this, using the no-argument constructor
     * and then readFromParcel.
     */
    public static final Parcelable.Creator<LaunchItemConnection> CREATOR = new Parcelable.Creator<LaunchItemConnection>() {
        public LaunchItemConnection createFromParcel(Parcel source) {
            LaunchItemConnection conn = new LaunchItemConnection();
            conn.readFromParcel(source);
            return conn;
        }

        public LaunchItemConnection[] newArray(int size) {
            return new LaunchItemConnection[size];
        }
    };
}

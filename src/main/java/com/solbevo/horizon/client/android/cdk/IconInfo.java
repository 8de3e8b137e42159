package com.solbevo.horizon.client.android.cdk;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents icon information.
 */
public class IconInfo implements Parcelable {
    /**
     * Prefix of Extra Name.
     */
    protected static final String EXTRA_PREFIX = "com.solbevo.horizon.client.android.cdk.iconInfo.";
    
    /**
     * The name of the iconInfo id extra.
     */
    public static final String EXTRA_ICON_ID = EXTRA_PREFIX + "IconId";
    
    /**
     * The name of the iconInfo url extra.
     */
    public static final String EXTRA_ICON_URL = EXTRA_PREFIX + "IconUrl";
    
    /**
     * The name of the iconInfo path extra.
     */
    public static final String EXTRA_ICON_PATH = EXTRA_PREFIX + "IconPath";
    
    /**
     * The name of the iconInfo width extra.
     */
    public static final String EXTRA_ICON_WIDTH = EXTRA_PREFIX + "IconWidth";
    
    /**
     * The name of the iconInfo height extra.
     */
    public static final String EXTRA_ICON_HEIGHT = EXTRA_PREFIX + "IconHeight";

    /**
     * The id of the icon.
     */
    public String iconId;

    /**
     * The url of the icon.
     */
    public String url;

    /**
     * The path of the icon.
     */
    public String path;

    /**
     * The width of the icon.
     */
    public int width;

    /**
     * The height of the icon.
     */
    public int height;

    /**
     * Constructor.
     */
    public IconInfo() {
        /*
         * Used for initialization.
         */
    }
    
    /**
     * Constructor.
     *
     * @param intent An intent to initialize the iconInfo. All instance members of the class are
     *            distributed among extras of an Intent, with a prefix that gives it its own name
     *            space.
     */
    public IconInfo(Intent intent) {
        // Missing string extras become null, and a missing width or height becomes 0.
        iconId = intent.getStringExtra(EXTRA_ICON_ID);
        url = intent.getStringExtra(EXTRA_ICON_URL);
        path = intent.getStringExtra(EXTRA_ICON_PATH);
        width = intent.getIntExtra(EXTRA_ICON_WIDTH, 0);
        height = intent.getIntExtra(EXTRA_ICON_HEIGHT, 0);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other mixes up the fields.
     */
    private IconInfo(Parcel source) {
        iconId = source.readString();
        url = source.readString();
        path = source.readString();
        width = source.readInt();
        height = source.readInt();
    }

    /**
     * Initialization function for this class.
     */
    public static void init() {
        // Only forwards to the native initFields.
        initFields();
    }

    protected static native void initFields();

    /**
     * The parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * @return An <code>Intent</code> which represents this object.
     * @see IconInfo(Intent)
     */
    public Intent getIntent() {
        // Uses the same extra keys the Intent constructor reads, so getIntent and IconInfo(Intent)
        // round-trip every field.
        return new Intent()
            .putExtra(EXTRA_ICON_ID, iconId)
            .putExtra(EXTRA_ICON_URL, url)
            .putExtra(EXTRA_ICON_PATH, path)
            .putExtra(EXTRA_ICON_WIDTH, width)
            .putExtra(EXTRA_ICON_HEIGHT, height);
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: three strings, then width and height.
        dest.writeString(iconId);
        dest.writeString(url);
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances, so it
     * must not be renamed.
     */
    public static final Parcelable.Creator<IconInfo> CREATOR = new Parcelable.Creator<IconInfo>() {
        public IconInfo createFromParcel(Parcel source) {
            return new IconInfo(source);
        }

        public IconInfo[] newArray(int size) {
            return new IconInfo[size];
        }
    };
}

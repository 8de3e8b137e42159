/*
 * Checks two SDK contracts under Robolectric, which supplies working Parcel and Bundle classes on
 * the JVM. ContentSecurityStatus crosses a Parcel as its constant's name and comes back as the
 * same constant, and an unknown name is refused with IllegalArgumentException.
 * SharedDeviceResultReceiver routes each sent result to its callback by result code.
 */
package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;

import com.lanrilor.sdk.mtd.ContentSecurityStatus;
import com.lanrilor.sdk.shareddevice.SharedDeviceResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkParcelTest {

    @Test
    public void contentSecurityStatusTravelsThroughAParcelByName() {
        Parcel parcel = Parcel.obtain();
        ContentSecurityStatus.SETUP_NOT_COMPLETE.writeToParcel(parcel, 0);
        // writeToParcel leaves the position after the string, so the parcel is rewound before each
        // read: here, and again before createFromParcel.
        parcel.setDataPosition(0);
        assertEquals("SETUP_NOT_COMPLETE", parcel.readString());
        parcel.setDataPosition(0);
        // assertSame proves the reader hands back the existing constant, not an equal copy.
        assertSame(ContentSecurityStatus.SETUP_NOT_COMPLETE, ContentSecurityStatus.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStatusNameIsRefused() {
        Parcel parcel = Parcel.obtain();
        // Only a name is written, in the same form writeToParcel uses, so the reader gets past the
        // read and fails on the lookup.
        parcel.writeString("NOT_A_STATUS");
        parcel.setDataPosition(0);
        ContentSecurityStatus.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void sharedDeviceResultsReachTheCallbackBySuccessOrError() {
        List<String> seen = new ArrayList<>();
        SharedDeviceResultReceiver receiver = new SharedDeviceResultReceiver(new SharedDeviceResultReceiver.ResultCallback() {
            @Override public void onSuccess(Bundle data) { seen.add("ok:" + data.getString("k")); }
            @Override public void onError(Bundle data) { seen.add("error:" + data.getString("k")); }
        });
        Bundle data = new Bundle();
        data.putString("k", "v");
        receiver.send(200, data);
        receiver.send(400, data);
        receiver.send(500, data);
        // Three codes are sent but two entries are expected: 200 reaches onSuccess, 400 reaches
        // onError, and 500 reaches neither callback.
        assertEquals(List.of("ok:v", "error:v"), seen);
    }
}

/*
 * Declares callbacks to refresh or clear recent items and handle results.
 */
package com.solbevo.horizon.client.android;

import android.os.Bundle;

public interface RecentItemsListener {

    void refreshItems();

    void clearItems();

    void handleResult(int resultCode, Bundle data);
}

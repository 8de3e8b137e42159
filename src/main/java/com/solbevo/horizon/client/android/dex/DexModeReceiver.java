/*
 * Reacts to the system's desktop-mode enter and exit actions by relaying them as the app's
 * internal DeX broadcasts. On enter, and only when the auto-launch preference is on and DeX is
 * actually active, it schedules the client to open. The saved auto-launch URI, or the bare client
 * scheme when none is saved, is wrapped in a PendingIntent that AlarmManager fires two seconds
 * later. In dual mode the launch is aimed at the DeX display.
 */
package com.solbevo.horizon.client.android.dex;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solbevo.horizon.client.android.dex.DexManager.DexMode;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

public class DexModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The relay calls run before init below, so in a fresh process with no prior init they
        // have no context and are dropped.
        DexManager dexManager = DexManager.getInstance();
        String action = intent.getAction();

        if ("android.app.action.ENTER_KNOX_DESKTOP_MODE".equals(action)) {
            dexManager.sendEnterDexBroadcast();
        } else if ("android.app.action.EXIT_KNOX_DESKTOP_MODE".equals(action)) {
            dexManager.sendExitDexBroadcast();
        }

        if (!"android.app.action.ENTER_KNOX_DESKTOP_MODE".equals(action)) {
            return;
        }

        if (!SharedPreferencesUtil.isDexAutoLaunchEnabled(context)) {
            return;
        }

        // init supplies the context that getDexMode needs; the mode check then drops devices where
        // DeX is not really active.
        dexManager.init(context);
        DexMode mode = dexManager.getDexMode();

        if (mode == DexMode.NonDex) {
            return;
        }

        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        String item = SharedPreferencesUtil.getDexAutoLaunchItem(context);
        if (item != null) {
            launchIntent.setData(Uri.parse(item));
        } else {
            launchIntent.setData(Uri.parse("horizon-client://"));
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent;
        if (mode == DexMode.DexDual) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(dexManager.getDexDisplayId());

            // A fixed request code with FLAG_CANCEL_CURRENT replaces a launch still pending from
            // an earlier enter event instead of scheduling a second one.
            pendingIntent = PendingIntent.getActivity(context, 1000, launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, options.toBundle());
        } else {
            pendingIntent = PendingIntent.getActivity(context, 1000, launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm uses wall-clock time, now plus 2000 ms, and does not wake a sleeping
        // device; it is delivered when the device next wakes.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
    }
}

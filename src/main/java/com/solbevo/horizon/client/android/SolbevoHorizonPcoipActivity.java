/*
 * Runs the client's main screen: it swaps between a welcome, a main, a waiting and a session view,
 * drives the side panel with its searchable app list, and answers launch callbacks from the
 * broker, backend and titan clients. A launch answer passes through handleLaunchItem, and
 * probeAgentAddress resolves the agent host on a worker thread and posts the result to uiHandler.
 * uiHandler's launchSession then either queues an intent for a separate session window (tray mode,
 * drained by startPendingIntents) or shows the session here through DesktopHelper. Flags such as
 * launchingConnection, desktopShowing, appSession, isFirstConnect and lockPending carry a launch
 * between these callbacks. An idle alarm pings the broker, warns 30 seconds ahead, then locks or
 * quits.
 */
package com.solbevo.horizon.client.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import accessibility.AccessibilityGuard;
import keepalive.KeepAliveService;
import app.media.PermissionHelper;

import com.solbevo.horizon.client.android.appshift.AppShiftEnabledCheck;
import com.solbevo.horizon.client.android.appshift.AppShiftHelper;
import com.solbevo.horizon.client.android.appshift.AppShiftListAdapter;
import com.solbevo.horizon.client.android.appshift.AppShiftListManager;
import com.solbevo.horizon.client.android.appshift.AppShiftMenuViews;
import com.solbevo.horizon.client.android.appshift.AppShiftSearchText;
import com.solbevo.horizon.client.android.appshift.AppShortcutInfo;
import com.solbevo.horizon.client.android.appshift.DragSortListView;
import com.solbevo.horizon.client.android.appshift.FileItem;
import com.solbevo.horizon.client.android.appshift.Layer;
import com.solbevo.horizon.client.android.appshift.SideBarScrollView;
import com.solbevo.horizon.client.android.appshift.SidebarHandler;
import com.solbevo.horizon.client.android.appshift.WindowInfo;
import com.solbevo.horizon.client.android.appshift.WindowInfoGroup;
import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.cdk.ClientInfo;
import com.solbevo.horizon.client.android.cdk.Connection;
import com.solbevo.horizon.client.android.cdk.ErrorInfo;
import com.solbevo.horizon.client.android.cdk.I18n;
import com.solbevo.horizon.client.android.cdk.IconInfo;
import com.solbevo.horizon.client.android.cdk.KillSwitch;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnectionInfo;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.cdk.Task;
import com.solbevo.horizon.client.android.cdk.UrlLabel;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.dex.DexManager;
import com.solbevo.horizon.client.android.h5mmr.H5MMRManager;
import com.solbevo.horizon.client.android.mks.MainLoop;
import com.solbevo.horizon.client.android.screen.DesktopHelper;
import com.solbevo.horizon.client.android.screen.DesktopView;
import com.solbevo.horizon.client.android.screen.DragController;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.settings.PcoipConfiguration;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;
import com.solbevo.horizon.client.android.settings.SettingsActivity;
import com.solbevo.horizon.client.android.settings.SettingsManager;
import com.solbevo.horizon.client.android.usb.UsbHelper;
import com.solbevo.horizon.client.android.usb.UsbRedirectionManager;
import com.solbevo.horizon.client.android.usb.ViewUsbConnectionInfo;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.derivedcredentials.SmartcardManager;
import com.solbevo.horizon.client.android.util.Utility;
import com.solbevo.horizon.client.android.watermark.WatermarkManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SolbevoHorizonPcoipActivity extends AbstractHorizonActivity
        implements SidebarDelegate.Callback,
        Client.OnLaunchItemListener,
        Client.OnBackendLaunchItemListener,
        Client.OnBackendAuthInfoPromptListener,
        Client.OnBackendErrorListener,
        Client.OnTitanServiceLaunchItemListener,
        Client.OnTitanServiceErrorListener,
        Client.OnTitanReverseConnServiceTokenListener,
        SidebarHandler.SidebarListener,
        AppShiftEnabledCheck,
        SideBarScrollView.ScrollListener {
    private static final String TAG = "SolbevoHorizonPcoipActivity";
    /**
     * Kept from onCreateOptionsMenu so that showDesktop, returnToMain and updateOptionsMenu can
     * swap its items later. It is null until the first menu is created, and it is reset to null
     * after a density rebuild.
     */
    private Menu optionsMenu = null;
    /**
     * Null means no views exist yet. Callers inflate on demand when they see null, and
     * resetDesktopState nulls it to force a full rebuild.
     */
    private FrameLayout rootFrame = null;
    private View rootView = null;
    private View welcomeView = null;
    private View mainView = null;
    private View waitingView = null;
    private View desktopScreenView = null;
    private View sideBarView = null;
    private View contentView = null;
    /**
     * The one child of the root frame that showView left visible, or null right after
     * inflateViews.
     */
    private View currentView = null;

    private DesktopHelper screenController = null;
    private SidebarHandler sideBarController = null;
    private AccessPolicyController accessPolicyController;
    private OpswatController opswatController;

    /**
     * Read elsewhere as a static. It is updated by showDesktop on API 24 and above and by
     * onMultiWindowModeChanged.
     */
    public static boolean sMultiWindowMode = false;

    private SessionManager sessionManager;

    private static final String ACTION_UPDATE_LAST_USER_ACTIVITY = "com.solbevo.horizon.client.android.ACTION_UPDATE_LAST_USER_ACTIVITY";
    private static final String ACTION_DISMISS_TIMEOUT_WARNING = "ACTION_DISMISS_TIMEOUT_WARNING";

    /**
     * Filled once in onCreate and returned by getAllowedProtocols; it is null before onCreate
     * runs.
     */
    private static List<String> sDesktopProtocols;

    private SideBarScrollView sideBarScrollView = null;

    private AppShiftHelper appShiftHelper;
    private AppShiftListManager appShiftManager;

    /**
     * A link to follow once the current session has ended. handleMultiSiteRedirect and onNewIntent
     * change it, and returnToMain consumes it and clears it.
     */
    public Intent pendingIntent;

    private View appShiftHeader = null;
    private View appShiftSearchBar = null;
    private DragSortListView appShiftList = null;
    private TextView appShiftTitle = null;
    private AppShiftMenuViews appShiftSideBar = null;
    private AppShiftSearchText appShiftSearchText;

    private AppShiftListAdapter appShiftAdapter;

    private InputMethodManager inputMethodManager;

    /**
     * Set when the native library fails to load; onDestroy then skips the screen and native loop
     * teardown.
     */
    private boolean isInitFailed = false;
    /**
     * If this activity is pending the result of another activity.
     */
    private boolean isActivityResultPending = false;
    /**
     * True while a favorites view is listed. The header's exit button then resets the search
     * instead of toggling a section.
     */
    private boolean isAppShiftListFocused = false;
    public boolean isFirstLaunch = false;
    /**
     * Link intent held while an SSO login is pending. onGetAuthStatusTaskDone replays it to the
     * session screen and then clears it.
     */
    private Intent savedIntent;
    /**
     * True while no embedded session is connected. handleLaunchItem probes a new agent only then;
     * otherwise it ends the running session first.
     */
    public boolean isFirstConnect = true;
    public boolean isSsoPending = false;

    /**
     * The broker's idle limit, read in onLaunchItemPrompt. Zero or less turns the idle timer off
     * in onUserActivity.
     */
    private int userIdleTimeoutSeconds;
    /**
     * Second-stage flag of IdleTimerListener: once it is set, the next firing locks or quits.
     * resetIdleTimer clears it.
     */
    private boolean timeoutWarningShown;
    private IdleTimerListener idleAlarmListener = null;

    private String currentLocale = null;
    private ResolutionUpdater layoutListener;
    /**
     * The configuration seen last, diffed in onConfigurationChanged to spot density changes;
     * onCreate seeds it.
     */
    private Configuration lastConfiguration;

    private Handler mainHandler = new Handler();
    /**
     * Set lazily on the first isRunningTests call, then reused.
     */
    private AtomicBoolean isTestMode;
    private AccessibilityGuard accessibilityGuard;

    /**
     * When the timeout warning was posted; TimeoutWarningDialog ignores generic motion events for
     * 500 ms after it.
     */
    private long lastDismissTimestamp;

    /**
     * A list of pending intents to start sessions.
     */
    private List<Intent> pendingLaunchIntents = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Item picked through a link, connected after the auth status check or a reauthentication;
     * clearIntent drops it.
     */
    private LaunchItemConnection pendingConnection;

    private class IdleTimerListener implements DelayedAlarm.AlarmListener {

        /**
         * Works in up to three stages per firing. With nothing to guard (session hidden, no
         * selector on top, no tray sessions) the alarm is cancelled. Otherwise the seconds left
         * before the idle limit decide the stage. More than 30 left reschedules the alarm 30
         * seconds before the limit and pings the broker. Thirty or fewer shows the warning and
         * rearms for 30 seconds. A firing after the warning locks or quits. Example: limit 600,
         * idle 100 leaves 500, so the next firing comes 470 seconds later.
         */
        @Override
        public void onAlarm(DelayedAlarm alarm) {
            Activity curActivity = ((ActivityProvider) getApplication()).getActivity();
            if (!desktopShowing && !(curActivity instanceof LaunchItemSelectorPrompt)
                    && !sessionManager.hasSessions()) {
                if (idleAlarm != null && idleAlarm.isArmed()) {
                    idleAlarm.cancel();
                }
                return;
            }

            long currTS = System.currentTimeMillis() / 1000;
            // Although the name reads as a timestamp, the value is subtracted from the idle limit
            // below, so it is used as seconds already spent idle.
            long lastUserActivityTS = Util.getIdleTimeInSeconds();

            long timeInterval = userIdleTimeoutSeconds - lastUserActivityTS;

            AppLog.debug(TAG, "timeInterval: " + timeInterval);

            // The 30-second margin makes the next firing land exactly when the warning is due.
            // timeoutWarningShown is cleared because activity since the last firing may have
            // pushed the limit back.
            if (timeInterval > 30) {
                timeInterval -= 30;
                if (brokerClient != null) {
                    brokerClient.keepSessionAlive();
                }
                idleAlarm.schedule(timeInterval * 1000);
                timeoutWarningShown = false;
                return;
            }

            // This is the first firing inside the last 30 seconds. It sets timeoutWarningShown and
            // rearms for 30 seconds, so if nothing resets the timer, the next firing takes the
            // lock-or-quit branch.
            if (!timeoutWarningShown) {
                screenController.cancelNotification(0);
                timeoutWarningShown = true;
                if (curActivity == null) {
                    /** Show the horizon app when entering idle state.*/
                    screenController.showNotification(1);
                }
                idleAlarm.schedule(30000);

                // With tray sessions running, the session windows are told by broadcast to show
                // their own warning. In service-launch mode this activity also closes the
                // selector, turns on the accessibility guard and shows dialog 11 itself, then
                // returns before the lock broadcasts below.
                if (sessionManager.hasSessions()) {
                    Intent intent = new Intent("ACTION_SHOW_TIMEOUT_WARNING");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                    if (SharedPreferencesUtil.isServiceLaunchEnabled(SolbevoHorizonPcoipActivity.this)
                            && sessionManager.hasSessions()) {
                        if (promptPage instanceof LaunchItemSelectorPrompt) {
                            // Closed for the warning, not backed out of: no branch of the launcher acts on this.
                            promptPage.setResult(LaunchItemSelectorPrompt.RESULT_SESSION_LOCKED);
                            promptPage.finish();
                        }
                        if (accessibilityGuard != null) {
                            accessibilityGuard.activate();
                        }
                        // The dialog appears one second later. lastDismissTimestamp is stamped at
                        // that moment, so TimeoutWarningDialog ignores generic motion events for
                        // its first 500 ms.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastDismissTimestamp = System.currentTimeMillis();
                                showDialog(11);
                            }
                        }, 1000);
                        return;
                    }

                    // When the settings screen or the selector is on top, it is told to lock by an
                    // internal broadcast that carries whether this is an app session.
                    if (curActivity instanceof SettingsActivity
                            || curActivity instanceof LaunchItemSelectorPrompt) {
                        Intent lockIntent = new Intent(
                                "com.solbevo.horizon.client.android.ACTION_LOCK_SESSION");

                        lockIntent.setPackage(getPackageName());
                        lockIntent.putExtra("IS_APP_SESSION", appSession);
                        sendBroadcast(
                                lockIntent,
                                "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                    }
                } else if (curActivity instanceof SettingsActivity
                        || curActivity instanceof LaunchItemSelectorPrompt) {
                    // Without tray sessions, the same lock broadcast goes to a settings screen or
                    // selector on top. Otherwise, an app session shown here gets dialog 11
                    // directly, and a desktop session gets no dialog from this stage.
                    Intent intent = new Intent(
                            "com.solbevo.horizon.client.android.ACTION_LOCK_SESSION");

                    intent.setPackage(getPackageName());
                    intent.putExtra("IS_APP_SESSION", appSession);
                    sendBroadcast(
                            intent,
                            "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                } else if (appSession) {
                    showDialog(11);
                }
            } else {
                // This is the firing after the warning with no activity in between. If the broker
                // supports reauthentication, the SSO session is locked and quitReason records a
                // lock, which resetToStart and resetDesktopState read later. Otherwise the user is
                // told and quitOnError tears everything down.
                if (brokerClient.isReauthAvailable()) {
                    quitReason = QuitReason.QuitForLockSession;
                    timeoutWarningShown = false;
                    brokerClient.lockSSO();
                } else {
                    Toast.makeText(
                            SolbevoHorizonPcoipActivity.this,
                            R.string.horizon_session_idle_msg,
                            Toast.LENGTH_LONG).show();
                    quitOnError();
                }
            }
        }
    }

    /**
     * Receives expand, collapse, sidebar and search-reset requests from both AppShiftHelper and
     * AppShiftListManager; onCreate registers it with both. Expanding shows the full panel content
     * and frees dragging in every direction, while collapsing closes the panel and limits dragging
     * to vertical.
     */
    private AppShiftHelper.AppShiftCallback appShiftListener = new AppShiftHelper.AppShiftCallback() {
        @Override
        public void onExpand() {
            if (screenController.getAppShiftController() != null) {
                screenController.getAppShiftController().setDragDirection(DragController.DragDirection.OMNIDIRECTIONAL);
            }
            showAppShiftMenu(true);
            // The screen's onGlobalLayout is called directly instead of waiting for the next
            // layout pass.
            screenController.onGlobalLayout();
        }

        @Override
        public void onSidebarRequested(boolean show) {
            // Showing opens the left panel only if it is not open already, hiding the keyboard
            // first. Hiding always scrolls back to the session panel.
            if (show) {
                showAppShiftMenu(true);
                setSidebarScrollEnabled(true);
                if (!sideBarScrollView.isLeftVisible()) {
                    hideSoftKeyboard();
                    sideBarScrollView.showLeft();
                }
            } else {
                sideBarScrollView.showRight();
            }
        }

        @Override
        public void onCollapse() {
            sideBarScrollView.showRight();
            if (screenController.getAppShiftController() != null) {
                screenController.getAppShiftController().setDragDirection(DragController.DragDirection.VERTICAL);
            }
            showAppShiftMenu(false);
        }

        // Puts the search bar back in place of the header and empties the search text. The panel
        // reopens on its own only when the app list is shown, the settings overlay is closed and
        // the auto-open setting is on.
        @Override
        public void onSearchReset() {
            showAppShiftMenu(true);
            appShiftHeader.setVisibility(View.GONE);
            appShiftSearchBar.setVisibility(View.VISIBLE);
            appShiftSearchText.setEnabled(true);
            appShiftSearchText.setText("");
            if (appShiftHelper.isShown() && !screenController.isSettingsOpen()) {
                setSidebarScrollEnabled(true);
                if (SettingsManager.getInstance().isSidebarAutoOpen()) {
                    sideBarScrollView.showLeft();
                }
            }
        }
    };

    /**
     * Receives item events from the list adapter; onCreate sets it as the adapter's listener.
     * Picks that open something in the session close the panel and the keyboard. Expanding an item
     * or showing favorites swaps the search bar for a titled header. Both favorites views mark the
     * list as focused, so the exit button then resets the search.
     */
    private AppShiftListAdapter.AppShiftItemListener appShiftItemListener = new AppShiftListAdapter.AppShiftItemListener() {
        @Override
        public void onSearchExit() {
            resetSearch(true);
        }

        @Override
        public void onWindowMenu(int index, View view, WindowInfo item) {
            showPopupMenu(view, item);
        }

        @Override
        public void onFileOpened(FileItem item) {
            if (sideBarScrollView.isLeftVisible()) {
                sideBarScrollView.showRight();
                hideSoftKeyboard();
            }
        }

        @Override
        public void onGroupMenu(int index, View view, WindowInfoGroup group) {
            showPopupMenu(view, group);
        }

        @Override
        public void onItemExpanded(Layer item, int size, int flag) {
            // Only shortcut and file items supply a name here; any other Layer keeps the previous
            // title.
            if (item instanceof AppShortcutInfo) {
                appShiftTitle.setText(((AppShortcutInfo) item).name);
            } else if (item instanceof FileItem) {
                appShiftTitle.setText(((FileItem) item).name);
            }
            appShiftHeader.setVisibility(View.VISIBLE);
            appShiftSearchBar.setVisibility(View.GONE);
            appShiftSearchText.setEnabled(false);
            hideSoftKeyboard();
        }

        @Override
        public void onFavoriteFilesShown() {
            appShiftTitle.setText(getString(R.string.appshift_fav_files));
            appShiftHeader.setVisibility(View.VISIBLE);
            appShiftSearchBar.setVisibility(View.GONE);
            appShiftSearchText.setEnabled(false);

            // Setting isAppShiftListFocused makes the header's exit button call resetSearch
            // instead of toggleSection (see inflateViews).
            scrollListToTop(appShiftList);
            isAppShiftListFocused = true;
        }

        @Override
        public void onWindowSelected(WindowInfo info) {
            if (sideBarScrollView.isLeftVisible()) {
                sideBarScrollView.showRight();
                hideSoftKeyboard();
            }
        }

        @Override
        public void onFavoriteAppsShown() {
            appShiftTitle.setText(getString(R.string.appshift_fav_apps));
            appShiftHeader.setVisibility(View.VISIBLE);
            appShiftSearchBar.setVisibility(View.GONE);
            appShiftSearchText.setEnabled(false);

            scrollListToTop(appShiftList);
            isAppShiftListFocused = true;
        }

        @Override
        public void onCloseRequested() {
            sideBarScrollView.showRight();
        }

        @Override
        public void onAppLaunched() {
            if (sideBarScrollView.isLeftVisible()) {
                sideBarScrollView.showRight();
                hideSoftKeyboard();
            }
            // A broker item picked here is launched once the running session is gone (returnToMain).
            if (appShiftAdapter.pending != null) {
                screenController.quit();
            }
        }

        @Override
        public void onDismiss() {
            sideBarScrollView.showRight();
        }
    };

    /**
     * Posting defers the selection until the current UI work is done, so it applies to the list
     * after the adapter change that preceded the call.
     */
    private void scrollListToTop(final ListView list) {
        // Reset the list to the top:
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(0);
            }
        });
    }

    /**
     * The drag state lives in the adapter: it is enabled while an item is dragged, then the move
     * is applied at the drop and the list redrawn. from and to are positions as DragSortListView
     * reports them.
     */
    private DragSortListView.DragListener dragSortListener = new DragSortListView.DragListener() {

        @Override
        public void onDragStart(int from, int to) {
            appShiftAdapter.setDragEnabled(true);
        }

        @Override
        public void onDrop(int from, int to) {
            appShiftAdapter.setDragEnabled(false);
            appShiftAdapter.moveItem(from, to);
            appShiftAdapter.notifyDataSetChanged();
        }
    };

    /**
     * On a display change, the app list popup is hidden and the session screen refreshes with no
     * delay.
     */
    private DesktopHelper.DisplayChangeListener screenListener = new DesktopHelper.DisplayChangeListener() {
        @Override
        public void onDisplayChanged() {
            if (appShiftHelper != null) {
                appShiftHelper.hide();
            }
            if (screenController != null) {
                screenController.scheduleRefresh(0);
            }
        }
    };

    /**
     * Runs on the thread that created the activity and receives the results of probeAgentAddress.
     * Message 1 carries the original and resolved agent address and the client peer. Message 2
     * means no usable address was found.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1:
                    String originalAddr = msg.getData().getString("original_agent_addr", null);
                    String resolvedAddr = msg.getData().getString("resolved_agent_addr", null);
                    long clientPeer = msg.getData().getLong("client_peer", 0);
                    Client client = clientManager.findClientByPeer(clientPeer);

                    // The probe finishes later on another thread. The launch goes ahead only if
                    // launchingConnection still targets the same host, compared
                    // case-insensitively. Example: a probe for host A returns after the user
                    // cancelled, launchingConnection is null, and nothing happens.
                    LaunchItemConnection conn = launchingConnection;

                    if (conn != null && conn.address.equalsIgnoreCase(originalAddr)) {
                        launchSession(client, resolvedAddr);
                    }
                    break;
                case 2:
                    // After a failed resolution, the next launch goes through the first-connect
                    // path again, and dialog 18 is shown.
                    isFirstConnect = true;
                    showDialog(18);
                    break;
                default:
                    AppLog.error(TAG, "unknow message id " + msg.what);
                    break;
            }
        }
    };

    /**
     * Handles the internal broadcasts registered in onCreate with the package's send permission.
     * The show-notification action only acts while the session is on screen; in any other state it
     * matches none of the branches below and is ignored.
     */
    private BroadcastReceiver internalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solbevo.horizon.client.android.screen.shownotification".equals(action) && desktopShowing) {
                screenController.showBackgroundNotification();
                return;
            }
            if ("com.solbevo.horizon.client.android.screen.dismissnotification".equals(action)) {
                screenController.cancelNotification(0);
            } else if ("com.solbevo.horizon.client.android.ACTION_RESET_TIMER".equals(action)) {
                onUserActivity();
            } else if (ACTION_UPDATE_LAST_USER_ACTIVITY.equals(action)) {
                // The sender's timestamp replaces the local one only when it is present and
                // positive; the default of -1 leaves it alone. The idle timer is reset either way.
                long lastActivityTs = intent.getLongExtra("EXTRA_LAST_USER_ACTIVITY_TS", -1L);
                if (lastActivityTs > 0L) {
                    Util.setLastUserActivityTimestamp(lastActivityTs);
                }
                onUserActivity();
            } else if ("ACTION_HANDLE_URI".equals(action)) {
                // Sent by a second instance from onCreate after it stored the link in the
                // application object. The link is replayed through the base class's onNewIntent,
                // bypassing this class's override and its session checks.
                SolbevoHorizonApplication app = (SolbevoHorizonApplication) getApplication();
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(app.launchUri);
                SolbevoHorizonPcoipActivity.super.onNewIntent(viewIntent);
            } else if (ACTION_DISMISS_TIMEOUT_WARNING.equals(action)) {
                // Another window dismissed its timeout warning, so this one resets the timer and
                // closes its own dialog 11. dismissDialog throws for a dialog that was never
                // created, hence the empty catch. In service-launch mode, the launch is finished
                // and the item list comes back.
                Util.updateLastUserActivityTimestampInSeconds();
                onUserActivity();
                try {
                    dismissDialog(11);
                } catch (Exception e) {
                    // do nothing here
                }
                if (SharedPreferencesUtil.isServiceLaunchEnabled(SolbevoHorizonPcoipActivity.this)) {
                    completeLaunch();
                    backToLaunchItems();
                }
            }
        }
    };

    /**
     * Keeps one backend client per URL in clientManager. A reused client with no session attached
     * restarts its empty-session timer; a new client is registered under the URL. Listeners are
     * set on every call, so a reused client always reports to this activity.
     */
    private Client getOrCreateBackendClient(String url) {
        Client backendClient;
        if (clientManager.containsBackendClient(url)) {
            backendClient = clientManager.getBackendClient(url);
            if (!(clientManager.hasSessionClient(backendClient))) {
                backendClient.startEmptyBackendSessionTimer();
            }
        } else {
            backendClient = new Client(Client.Type.BackendClient, null);
            clientManager.addBackendClient(url, backendClient);
        }
        backendClient.setOnBackendLaunchItemListener(this);
        backendClient.setOnBackendAuthInfoPromptListener(this);
        backendClient.setOnBackendErrorListener(this);
        backendClient.setOnTitanReverseConnServiceTokenListener(this);
        return backendClient;
    }

    /**
     * Builds the key string for AesCipher in onAuthInfoCacheLoad and onAuthInfoCacheSave. Both
     * calls must produce the same value on one device, or cached passwords no longer decrypt. The
     * high 64 bits come from the hash of the Android ID string, and the low bits from a fixed
     * constant. String concatenation turns a null ID into the text "null", so a hash is always
     * computed.
     */
    private String getDeviceUuid() {
        String androidID = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uid = new UUID(androidID.hashCode(), (long) -1580078552 << 32);
        return uid.toString();
    }

    /**
     * Keeps one titan client per server address. Listeners and the recent-items cache file are
     * attached only when the client is created, unlike getOrCreateBackendClient, which rebinds on
     * every call.
     */
    private Client getOrCreateTitanClient(String serverAddress) {
        Client titanClient;
        if (clientManager.containsTitanClient(serverAddress)) {
            titanClient = clientManager.getTitanClient(serverAddress);
        } else {
            titanClient = new Client(Client.Type.TitanServiceClient, serverAddress);
            clientManager.addTitanClient(serverAddress, titanClient);
            titanClient.setOnTitanServiceLaunchItemListener(this);
            titanClient.setOnTitanServiceErrorListener(this);
            titanClient.getRecentLaunchItemsListener().setCacheFile(new File(getFilesDir(), "recent-desktops.xml"));
        }
        return titanClient;
    }

    public static List<String> getAllowedProtocols() {
        return sDesktopProtocols;
    }

    /**
     * Names the views only for the transition log in showView. The desktop screen and sidebar
     * panels are not among them, and null logs as NULL.
     */
    private String getViewName(View v) {
        if (v == null) {
            return " NULL ";
        } else if (v == welcomeView) {
            return " WelcomeView ";
        } else if (v == mainView) {
            return " MainView ";
        } else if (v == waitingView) {
            return " WaitingView ";
        } else if (v == contentView) {
            return " DesktopView ";
        }
        return " Unknown ";
    }

    /**
     * Returns true only when the item asks for protocol redirection, connection info is present
     * and the backend client's redirect call returns non-null. Callers then skip handleLaunchItem,
     * and the backend's answer later arrives through onBackendLaunchItem.
     */
    private boolean redirectToBackend(LaunchItemConnection conn, LaunchItemConnectionInfo connInfo) {
        // redirect with the URL to backend client to create tunnel connection
        return connInfo != null && conn.isProtocolRedirectionNeeded
                && getOrCreateBackendClient(conn.redirServerUrl).redirectToBackendLaunchItem(conn, connInfo) != null;
    }

    /**
     * Fills the inherited static security levels from the native layer, so it must run after
     * Native.create, as it does in onCreate.
     */
    protected static void loadSecurityLevels() {
        securityLevelFull = Native.getInstance().nativeGetSecurityFull();

        securityLevelConfirm = Native.getInstance().nativeGetSecurityWarn();

        securityLevelInsecure = Native.getInstance().nativeGetSecurityNone();
    }

    /**
     * Exactly one child of the root frame is visible at a time: the previous one is hidden, with
     * any open options menu closed, before the new one shows. desktopShowing is true only while
     * contentView is current, and most handlers in this class check it to route events to the
     * session screen.
     */
    private synchronized void showView(View view) {
        AppLog.debug(TAG,
                getViewName(currentView) + "->" + getViewName(view));
        if (currentView != null) {
            closeOptionsMenu();
            currentView.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
        currentView = view;
        if (view == contentView) {
            desktopShowing = true;
            setUrlHandlingStage(UrlHandlingStage.DesktopIsShowing);
        } else {
            desktopShowing = false;
        }
    }

    /**
     * Drains pendingLaunchIntents on a worker thread, starting roughly one intent every 400 ms.
     * The empty check and the removal hold the list's own lock, so an add or a second drain thread
     * in between cannot make remove(0) fail or hand the same intent out twice.
     */
    private void startPendingIntents() {

        Thread intentThread = new Thread() {

            @Override
            public void run() {
               while (true) {
                   Intent intent;
                   synchronized (pendingLaunchIntents) {
                       if (pendingLaunchIntents.isEmpty()) {
                           break;
                       }
                       intent = pendingLaunchIntents.remove(0);
                   }
                   // An app session's remote tray icons show in the tray window, opened before the session starts.
                   if (intent.getBooleanExtra("IS_APP_SESSION", false) &&
                           SharedPreferencesUtil.isServiceLaunchEnabled(SolbevoHorizonPcoipActivity.this)) {
                       sendBroadcast(new Intent("ACTION_TRAY_ICON_STOP").setPackage(getPackageName()).putExtra(
                               "EXTRA_SESSION_ID", intent.getStringExtra("LAUNCH_ITEM_ID")),
                               "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                       TrayIconActivity.launch(SolbevoHorizonPcoipActivity.this);
                       AppLog.debug(TAG, "stop session service");
                       SolbevoHorizonPcoipActivity.this.stopService(intent);

                       AppLog.debug(TAG, "start session service");
                       startService(intent);
                   } else {
                       startActivity(intent);
                   }

                   try {
                       // Give some interval to launch the sessions.
                       Thread.sleep(400);
                   } catch (Exception e) {
                       // ignore
                   }
               }
            }

        };

        intentThread.start();

    }

    /**
     * Searches the application's launch items first, then the satellite connections from the last
     * launch prompt. An empty or null id, or no match, gives null, which onTitanCreateSpecTaskDone
     * treats as nothing to do.
     */
    private LaunchItemConnection findConnectionById(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) {
            return null;
        }

        SolbevoHorizonApplication application = (SolbevoHorizonApplication) getApplication();
        for (LaunchItemConnection c : application.launchItemConnections) {
            if (connectionId.equals(c.id)) {
                return c;
            }
        }

        for (LaunchItemConnection satelliteConn : appSessionConnections) {
            if (connectionId.equals(satelliteConn.id)) {
                return satelliteConn;
            }
        }

        return null;
    }

    /**
     * Runs from onPrepareDialog each time one of the three backend dialogs is shown.
     * onCreateDialog gives their buttons null listeners, and here they are rebound to listeners
     * that capture this showing's args. Each press therefore acts on the client peer and auth info
     * of the current prompt, not the one the dialog was first built for.
     */
    private void prepareDialogButtons(int id, Dialog dialog, final Bundle args) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        DialogInterface.OnClickListener listener = null;
        switch (id) {
            case 20:
                final AuthInfo authInfo = (AuthInfo) args.getSerializable("AUTH_INFO_BUNDLE");
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // The client is looked up by peer when the button is pressed. If it is
                        // gone, Continue still shows the waiting view but submits nothing.
                        long clientPeer = args.getLong("client_peer", 0);
                        Client client = clientManager.findClientByPeer(clientPeer);
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                showWaitingView();
                                if (client != null) {
                                    client.submitAuthInfo(authInfo);
                                    client.startEmptyBackendSessionTimer();
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                appShiftAdapter.clearPending();
                                cancelBackendLaunch(clientPeer, false);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                // The dialog's own id goes into the args under PENDING_DIALOG_ID
                                // before the certificate details open.
                                args.putInt("PENDING_DIALOG_ID", 20);
                                showCertificateDetails(args);
                                break;
                            default:
                                AppLog.error(TAG, "Unknown button");
                                break;
                        }
                    }
                };

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.action_continue),
                        listener);

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.action_cancel),
                        listener);

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        getString(R.string.action_show_cert),
                        listener);
                break;
            case 19:

                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any press on the certificate error dialog drops the adapter's pending
                        // pick. Only Cancel ends the backend launch, and the dialog is then
                        // removed so that the next showing is built fresh.
                        appShiftAdapter.clearPending();
                        long clientPeer = args.getLong("client_peer", 0);
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                cancelBackendLaunch(clientPeer, false);
                                removeDialog(19);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                args.putInt("PENDING_DIALOG_ID", 19);
                                showCertificateDetails(args);
                                break;
                            default:
                                AppLog.error(TAG, "Unknown button " + which);
                                break;
                        }

                    }
                };

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.action_cancel),
                        listener);

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        getString(R.string.action_show_cert),
                        listener);

                break;
            case 21:
                // The message is set here rather than in onCreateDialog, which uses an empty one,
                // because the same dialog object is reused for different errors.
                alertDialog.setMessage(args.getString("EXTRA_ERROR_MESSAGE"));
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appShiftAdapter.clearPending();
                        long clientPeer = args.getLong("client_peer", 0);
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // onBackendError sets this flag for a tunnel error outside tray
                                // mode. cancelBackendLaunch then also quits the session and drops
                                // the backend client.
                                boolean needCleanBackendSession = args.getBoolean("need_clean_backend_session", false);
                                cancelBackendLaunch(clientPeer, needCleanBackendSession);
                                removeDialog(21);
                                break;
                            default:
                                AppLog.error(TAG, "Unknown button");
                                break;
                        }
                    }
                };

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.action_ok),
                        listener);
                break;
            default:
                break;
        }
    }

    /**
     * Tears down after an unrecoverable error or an idle expiry. quitReason is set first so that
     * the teardown callbacks that follow can read it. Prompts, dialogs and the idle alarm go
     * before the session. A showing session is disconnected and quit; without one, returnToMain
     * runs directly. Backend and titan clients are disconnected in both cases.
     */
    private void quitOnError() {
        quitReason = QuitReason.QuitForSomeErrors;
        if (promptPage != null) {
            promptPage.finish();
            promptPage = null;
        }
        clearPendingDialogs();
        cancelIdleTimer();
        if (desktopShowing) {
            screenController.requestDisconnect();
            screenController.quitSession();
        } else {
            returnToMain();
        }
        clientManager.disconnectAllBackend();
        clientManager.disconnectAllTitan();
    }

    /**
     * A non-empty redirect URI becomes pendingIntent, and returnToMain follows it. It reconnects
     * through a new broker when the link matches the current broker and the broker is recent
     * enough; otherwise it hands the URI to the base onNewIntent. Without a redirect, this returns
     * false and the launch goes on.
     */
    private boolean handleMultiSiteRedirect(LaunchItemConnection conn) {
        if (!TextUtils.isEmpty(conn.redirectURI)) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(conn.redirectURI));
            // Set the pending intent to the new URI and quit the current session.
            pendingIntent = intent;
            setUrlHandlingStage(UrlHandlingStage.LaunchItemDaaSMultiSiteRedirection);
            returnToMain();
            return true;
        }
        return false;
    }

    /**
     * Shared by the OK button, any key press and a cancel of dialog 11. In service-launch mode the
     * dismissal is broadcast so other windows close their warnings; this activity's own receiver
     * also gets it and resets the timer once more.
     */
    private void dismissTimeoutDialog(DialogInterface dialog) {
        onUserActivity();
        dialog.dismiss();
        if (SharedPreferencesUtil.isServiceLaunchEnabled(SolbevoHorizonPcoipActivity.this)) {
            sendDismissTimeoutWarning();
        }
    }

    /**
     * Returns the side panel to its search state. The search bar stays hidden for an app session
     * whose broker has a Ws1 hostname. setFocus enables the search field and is passed on to the
     * refresh. App sessions rebuild through AppShiftListManager; other sessions rebuild through
     * AppShiftHelper after its search is cleared.
     */
    private void resetSearch(boolean setFocus) {
        if (!TextUtils.isEmpty(appShiftSearchText.getText().toString())) {
            appShiftSearchText.setText("");
        }
        appShiftHeader.setVisibility(View.GONE);
        if (appSession && accessPolicyController.hasWs1Hostname(brokerUrl)) {
            appShiftSearchBar.setVisibility(View.GONE);
        } else {
            appShiftSearchBar.setVisibility(View.VISIBLE);
        }
        if (setFocus) {
            appShiftSearchText.setEnabled(true);
        } else {
            appShiftSearchText.setEnabled(false);
        }
        if (sideBarScrollView.isLeftVisible()) {
            hideSoftKeyboard();
        }
        appShiftAdapter.resetSelection();
        isAppShiftListFocused = false;

        if (appSession) {
            appShiftManager.sendRefresh(setFocus);
        } else {
            appShiftHelper.clearSearch();
            appShiftHelper.refresh(setFocus);
        }

        scrollListToTop(appShiftList);
    }

    private void sendDismissTimeoutWarning() {
        Intent intent = new Intent(ACTION_DISMISS_TIMEOUT_WARNING);
        intent.setPackage(getPackageName());
        sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
    }

    /**
     * Works out the screen size used for resolution settings and the side panel width. A positive
     * maximum from Utility.getMaxResolution replaces the display size. The panel width is a fixed
     * sample string measured at the list text size, plus header icons and paddings, capped at 75%
     * of the shorter side. Example: a 1080x2400 screen caps at 810 px, so a 420 px estimate wins;
     * on 480x800 the cap is 360 px and wins instead.
     */
    private void updateDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        Point cdkWH = Utility.getMaxResolution();
        if (cdkWH.x > 0 && cdkWH.y > 0) {
            AppLog.debug(TAG, "update max resolution from " +
                    width + "x" + height + " to " +
                    cdkWH.x + "x" + cdkWH.y);

            width = cdkWH.x;
            height = cdkWH.y;
        }

        float headerWidthPadding = getResources().getDimension(R.dimen.appshift_header_iconwidth) +
                getResources().getDimension(R.dimen.appshift_tail_iconwidth) +
                getResources().getDimension(R.dimen.appshift_header_padding_left) +
                getResources().getDimension(R.dimen.appshift_header_padding_right) +
                getResources().getDimension(R.dimen.appshift_padding) +
                getResources().getDimension(R.dimen.appshift_list_textpadding_right);
        float appShiftTextWidth = getResources().getDimension(R.dimen.appshift_list_textsize);

        Paint appShiftTextPaint = new Paint();
        appShiftTextPaint.setTextSize(appShiftTextWidth);
        // Doesn't matter what string is used, since we just need an estimate
        // if it is not too close to getting cut off.
        String textString = "Microsoft PowerPoint 2010";
        // Adding 1 before the int cast keeps the truncated result at or above the measured width.
        int widthEstimate = (int) (appShiftTextPaint.measureText(textString) + headerWidthPadding + 1);

        // 75% of total screen or enough width for appshift text.
        sidebarWidth = Math.min((int) (Math.min(height, width) * 0.75f), widthEstimate);

        ResolutionSettings.getInstance().setSidebarWidth(sidebarWidth);
        ResolutionSettings.getInstance().setScale(metrics.density);
        ResolutionSettings.getInstance().initialize(this,
                new ResolutionSettings.Resolution(width, height));
    }

    /**
     * Switches to the session view. Views are inflated on first use, multi-window state is sampled
     * on API 24 and above, and the screen prepares its session before the panel and menus are set
     * for the current mode. isActivityResultPending is set here and cleared when onActivityResult
     * begins.
     */
    private void showDesktop() {
        if (rootFrame == null) {
            inflateViews();
        }

        if (Utility.isApi24OrAbove()) {
            sMultiWindowMode = isInMultiWindowMode();
        }
        showView(contentView);
        screenController.prepareSession();

        // In arc mode the full menu lives in the side panel and the action bar is hidden; in other
        // modes the panel's menu is hidden.
        if (SharedPreferencesUtil.isArcMode(this)) {
            sideBarScrollView.setShowAll(true);
            appShiftSideBar.setMenuVisibility(View.VISIBLE);

            if (SharedPreferencesUtil.isArcMode(this)) {
                getSupportActionBar().hide();
            }
        } else {
            appShiftSideBar.setMenuVisibility(View.GONE);
        }

        isActivityResultPending = true;
        updateProgressState();
        if (optionsMenu != null) {
            closeOptionsMenu();
            optionsMenu.clear();
            getMenuInflater().inflate(R.menu.desktop, optionsMenu);
        }

        // A desktop session, or the first app connection, starts with the minimal panel content
        // and the session panel in front. A later app connection leaves the panel as it was.
        if (!appSession || isFirstConnect) {
            showAppShiftMenu(false);
            if (sideBarScrollView.isLeftVisible()) {
                sideBarScrollView.showRight();
            }
        }
    }

    /**
     * The button listeners are bound on every call because onConfigurationChanged can replace
     * welcomeView with a fresh inflation.
     */
    private void showMainView() {
        if (rootFrame == null) {
            inflateViews();
        }
        addServerButton = (Button) welcomeView.findViewById(R.id.button_add_server);
        addServerButton.setOnClickListener(this);
        helpButton = (ImageButton) welcomeView.findViewById(R.id.help_url);
        helpButton.setOnClickListener(this);
        showView(mainView);
        onMainViewShown();
    }

    /**
     * Reuses the caller's intent to open ImportTokenPrompt. The two action extras are the
     * notification broadcast actions that internalReceiver handles. Marking the external intent as
     * pending informs the session screen that another activity is covering it.
     */
    private void startImportToken(Intent intent) {
        intent.setClass(this, ImportTokenPrompt.class);
        intent.putExtra("com.solbevo.horizon.client.android.IsStartingImportToken", true);
        intent.putExtra("com.solbevo.horizon.client.android.DesktopShowing", true);
        intent.putExtra("com.solbevo.horizon.client.android.ActionShow",
                "com.solbevo.horizon.client.android.screen.shownotification");
        intent.putExtra("com.solbevo.horizon.client.android.ActionDismiss",
                "com.solbevo.horizon.client.android.screen.dismissnotification");
        startActivityForResult(intent, REQUEST_IMPORT_TOKEN);
        screenController.setExternalIntentPending(true);
    }

    /**
     * Clears the warning stage, stamps the current time as the last activity and rearms the alarm
     * to fire 30 seconds before the limit. Example: a 600-second limit schedules 570000 ms. Its
     * callers check that the limit is positive first.
     */
    private void resetIdleTimer() {
        timeoutWarningShown = false;
        Util.updateLastUserActivityTimestampInSeconds();
        if (idleAlarm.isArmed()) {
            idleAlarm.cancel();
        }
        idleAlarm.schedule((userIdleTimeoutSeconds - 30) * 1000);
    }


    /**
     * Fills the side panel list. For app sessions, the broker's launch items are added unless the
     * broker of the launching item (or the current broker if none) has a Ws1 hostname; sections
     * are then rebuilt. Other sessions refresh through AppShiftHelper without focus.
     */
    private void refreshAppShiftItems() {
        if (appSession) {
            LaunchItemConnection conn = launchingConnection;
            if (!accessPolicyController.hasWs1Hostname(conn != null ? conn.authInfo.brokerUrl : brokerUrl)) {
                appShiftManager.addConnections(launchItems);
            }

            appShiftAdapter.setItems(appShiftManager.buildSections(false));
            appShiftAdapter.notifyDataSetChanged();
        } else {
            appShiftHelper.refresh(false);
        }
    }

    /**
     * Rebuilds every view from scratch, as a density change requires. Metrics are recomputed first
     * so the new views use the new size. Nulling rootFrame and sideBarController makes
     * inflateViews create a new root and a new SidebarHandler. The session screen releases its old
     * views, and all dialogs go before the rebuild.
     */
    private void resetDesktopState() {
        updateProgressState();

        updateDisplayMetrics();
        rootFrame = null;
        sideBarController = null;

        screenController.releaseViews();
        removeAllDialogs();
        screenController.dismissAllDialogs();

        inflateViews();

        // A session left through an idle lock shows the idle dialog on the rebuilt screen.
        if (quitReason == QuitReason.QuitForLockSession) {
            showSessionIdleDialog();
        }
    }

    /**
     * Starts the session for launchingConnection once its agent address is known. The extended
     * transport settings are read from a Connection built on the client. In tray mode, an intent
     * carrying every connection detail is queued for startPendingIntents. Otherwise the native
     * layer and the session screen get the parameters and the session view is shown here. Either
     * way, the item's connection is removed from the client at the end.
     */
    private void launchSession(Client client, String agentAddr) {

        LaunchItemConnection conn = launchingConnection;

        Connection blastExtremeConn = new Connection(client);
        boolean isBlastExtreme = blastExtremeConn.isBrokerUDPEnabled();
        boolean virtualSmartcardEnabled = SharedPreferencesUtil.isDerivedCredentialsEnabled();
        int remotePort = blastExtremeConn.getRemotePort();
        int userMode = blastExtremeConn.getUserMode();
        String userModeStr = blastExtremeConn.getUserModeStr();
        int websocketMode = blastExtremeConn.getWebsocketMode();

        String id = SessionManager.getSessionKey(conn);

        if (Utility.isTrayModeEnabled(this)) {
            // An app session whose broker has a Ws1 hostname records the item's origin id with the
            // access policy controller before the duplicate check.
            if (appSession) {
                if (accessPolicyController.hasWs1Hostname(brokerUrl)) {
                    accessPolicyController.addUrl(conn.originID);
                }

                if (sessionManager.isActive(id)) {
                    // We return if the session is already launched to guarantee that intent is only
                    // available for the first launch.
                    AppLog.debug(TAG, "session " + id + " is already launched");
                    launchingConnection = null;
                    completeLaunch();
                    return;
                }
            }

            Intent intent;
            // App sessions in service-launch mode go through launchApp; everything else goes
            // through launchSession, excluded from recents when the legacy flag checked here is
            // on. Either call may return null, which is handled below.
            if (appSession && SharedPreferencesUtil.isServiceLaunchEnabled(this)) {
                intent = sessionManager.launchApp(this, id, conn);
            } else {
                intent = sessionManager.launchSession(id, conn);
                if (intent != null && DexManager.getInstance().isDexEnabledLegacy()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }
            }


            // The session started from this intent gets its connection details only through these
            // extras. They carry the agent address and ports, the token and protocol, the broker
            // TLS settings from buildVdpArgs, and the channel and USB settings. They also carry
            // the client peer, the key that findClientByPeer looks up.
            if (intent != null) {
                intent.putExtra("AGENT_ADDRESS", agentAddr);
                intent.putExtra("AGENT_PORT", conn.port);
                intent.putExtra("AGENT_UDP_PORT", conn.udpPort);
                intent.putExtra("AGENT_TOKEN", conn.token);
                intent.putExtra("AGENT_PROTOCOL", conn.preferredProtocol);
                intent.putExtra("IS_APP_SESSION", appSession);
                intent.putExtra("IS_FROM_WS1", accessPolicyController.hasWs1Hostname(conn.authInfo.brokerUrl));
                intent.putExtra("LAUNCH_ITEM_ID", id);
                intent.putExtra("LAUNCH_ITEM_NAME", conn.name);
                // True only when the item's source equals the value of LaunchItemSourceW365.
                intent.putExtra("IS_FROM_W365", conn.source != LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value() ? false : true);


                VdpArgInfo vdpArgInfo = buildVdpArgs(client);
                intent.putExtra("EXTRA_SERVER_THUMBPRINT", vdpArgInfo.serverThumbprint);
                intent.putExtra("EXTRA_BROKER_ADDRESS", vdpArgInfo.brokerAddress);
                intent.putExtra("EXTRA_BROKER_PORT", vdpArgInfo.brokerPort);
                intent.putExtra("EXTRA_BROKER_FQDN", vdpArgInfo.brokerFQDN);

                intent.putExtra("EXTRA_SECURITY_LEVEL", vdpArgInfo.securityLevel);

                intent.putExtra("EXTRA_SSL_DISABLED_PROTOCOLS", vdpArgInfo.sslDisabledProtocols);
                intent.putExtra("EXTRA_SSL_CIPHER_STRING", vdpArgInfo.sslCipherString);
                intent.putExtra("EXTRA_SSL_CIPHER_SUITES", vdpArgInfo.sslCipherSuites);
                intent.putExtra("EXTRA_SSL_SIGNATURE_ALGORITHMS", vdpArgInfo.sslSignatureAlgorithms);
                intent.putExtra("EXTRA_SSL_SUPPORTED_GROUPS", vdpArgInfo.sslSupportedGroups);

                // The same channel argument string that probeAgentAddress passes to the native
                // layer: the listener name, a comma, then the item's channel.
                String args = "VChan.VDPService.listener" + ","
                        + conn.vdpserviceChannel;
                intent.putExtra("EXTRA_CHANNEL_ARGS", args);

                intent.putExtra("org.chromium.arc.shelf_group_id", id);
                intent.putExtra("EXTRA_USB_ENABLED", conn.usbEnabled);
                intent.putExtra("EXTRA_USB_VIRTUAL_CHANNEL_ENABLED", conn.usbVirtualChannelEnabled);

                intent.putExtra("EXTRA_FRAMEWORK_CHANNEL", conn.frameworkChannel);
                intent.putExtra("EXTRA_CHANNEL_TICKET", conn.channelTicket);
                intent.putExtra("EXTRA_THUMB_PRINT", conn.thumbprint);
                intent.putExtra("EXTRA_THUMB_PRINT_ALG", conn.thumbprintAlg);
                intent.putExtra("EXTRA_VIRTUAL_SMARTCARD_ENABLED", virtualSmartcardEnabled);
                intent.putExtra("EXTRA_LOG_ENABLED", isLoggingEnabled());
                intent.putExtra("client_peer", client.getClientPeer());
                intent.putExtra("EXTRA_BROKER_UDP_ENABLED", isBlastExtreme);
                intent.putExtra("EXTRA_BROKER_USER_MODE", userMode);
                intent.putExtra("EXTRA_BROKER_USER_MODE_STRING", userModeStr);
                intent.putExtra("EXTRA_BROKER_WEBSOCKET_MODE", websocketMode);
                intent.putExtra("EXTRA_BROKER_REMOTE_PORT", remotePort);

                // The intent is queued, not started: startPendingIntents, called from
                // onLaunchItemPrompt, drains the list. The session is also registered with
                // clientManager under its key.
                pendingLaunchIntents.add(intent);
                clientManager.addSession(id, client);
            } else {
                // No session could be made, so the key leaves launchItemIds. handleLaunchItem will
                // then probe for this item again on the next attempt.
                sessionManager.launchItemIds.remove(id);
                Toast.makeText(this, R.string.no_available_session, Toast.LENGTH_LONG).show();
            }

            launchingConnection = null;
            // pendingCleanupItems holds further items to connect. While any remain, the next one
            // is connected instead of returning to the list.
            if (pendingCleanupItems.size() == 0) {
                completeLaunch();
                backToLaunchItems();
            } else {
                connectNextDesktop();
            }
        } else {
            // An empty framework channel marks a composite session; no USB redirection is set up
            // for it here.
            boolean isComposite = TextUtils.isEmpty(conn.frameworkChannel);
            final UsbHelper usbHelper = UsbHelper.getInstance(this);
            // USB redirection is set up only for the protocol compared here, a non-composite
            // session and enabled redirection. The manager receives the agent's address, port,
            // ticket and thumbprint, plus startup args built from the item.
            if (conn.preferredProtocol.equals("BLAST") && !isComposite
                    && usbHelper.isRedirectionEnabled()) {
                UsbRedirectionManager usbRedirectionManager = UsbRedirectionManager.getInstance(this);
                usbRedirectionManager.setConnectionInfo(new ViewUsbConnectionInfo(conn.address, conn.port, conn.channelTicket
                        , conn.thumbprint, conn.thumbprintAlg));
                usbRedirectionManager.setUsbRedirectionStartupArgs(UsbRedirectionManager.buildStartupArgs(conn.usbEnabled,
                        conn.usbVirtualChannelEnabled, conn.id));
            }

            // For an embedded session, the native transport, smart card and screen parameters are
            // set before the waiting view gives way and showDesktop runs. sessionRunning then
            // marks the session live.
            Native.getInstance().nativeSetBlastExtraParameter(isBlastExtreme, userMode,
                    userModeStr, websocketMode);
            SmartcardManager.getInstance(this).setEnabled(virtualSmartcardEnabled);
            screenController.setConnectionParams(agentAddr, conn.port, conn.udpPort, conn.token, conn.preferredProtocol, remotePort);
            hideWaitingView();
            refreshAppShiftItems();

            showDesktop();

            clientManager.addSession(id, client);
            sessionRunning = true;
        }

        // In both modes, the consumed connection is taken off the client.
        client.removeLaunchItemConnection(conn);
    }

    /**
     * Acts only for app sessions. It shows the given connection, or the launching one when null,
     * among freshly built sections.
     */
    private void updateAppShiftConnections(LaunchItemConnection currentConn) {
        if (appSession) {
            if (currentConn != null) {
                appShiftAdapter.setConnectionItems(true, currentConn, appShiftManager.buildSections(true));
            } else {
                appShiftAdapter.setConnectionItems(true, launchingConnection, appShiftManager.buildSections(true));
            }
            appShiftAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the root frame and all child views; on later calls the existing frame is emptied and
     * refilled. The welcome, waiting, main and content views fill the frame, and the sidebar and
     * desktop screen become the two panels of the side-bar scroll view. It ends with every child
     * hidden and currentView null, so a showView call must follow before anything appears.
     */
    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        if (rootFrame == null) {
            rootView = inflater.inflate(R.layout.content_root, null);
            rootFrame = (FrameLayout) rootView.findViewById(R.id.frame);
        } else {
            rootFrame.removeAllViews();
        }

        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        welcomeView = viewFactory.inflate(R.layout.welcome);
        waitingView = viewFactory.inflate(R.layout.waiting_indicator);
        mainView = viewFactory.inflate(R.layout.main);
        desktopScreenView = (View) inflater.inflate(R.layout.desktop_screen, null);
        sideBarView = (View) inflater.inflate(R.layout.side_bar, null);
        contentView = (View) inflater.inflate(R.layout.content_view, null);

        rootFrame.addView(welcomeView, layoutParams);
        rootFrame.addView(waitingView, layoutParams);
        rootFrame.addView(mainView, layoutParams);
        rootFrame.addView(contentView, layoutParams);

        setContentView(rootView);
        rootFrame.setFocusable(true);
        rootFrame.setFocusableInTouchMode(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);
        toolbar.setTitle(R.string.activity_title);
        setSupportActionBar(toolbar);

        sideBarScrollView = (SideBarScrollView) contentView
                .findViewById(R.id.side_bar_scroll_view);
        sideBarScrollView.setPanels(new View[]{sideBarView, desktopScreenView}, 1);
        sideBarScrollView.setScrollListener(this);

        // An existing SidebarHandler is kept; resetDesktopState nulls it to force a new one for
        // the new views.
        if (sideBarController == null) {
            sideBarController = new SidebarHandler(this, sideBarScrollView, desktopScreenView);
            sideBarController.setListener(this);
        }

        // Menu items in the side panel close the panel and pass the item's view id to the session
        // screen.
        appShiftSideBar = new AppShiftMenuViews(sideBarView, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sideBarScrollView.showRight();
                screenController.onMenuItemSelected(v.getId());
            }
        }, null);

        appShiftHeader = sideBarView.findViewById(R.id.header);
        appShiftSearchBar = sideBarView.findViewById(R.id.search);
        appShiftList = (DragSortListView) sideBarView.findViewById(android.R.id.list);
        appShiftTitle = (TextView) sideBarView.findViewById(android.R.id.text1);
        View appShiftSearchExit = (ImageButton) sideBarView.findViewById(android.R.id.button1);
        appShiftSearchText = (AppShiftSearchText) sideBarScrollView
                .findViewById(android.R.id.edit);

        appShiftSearchText.setSearchListener(this);

        appShiftHeader.setVisibility(View.GONE);
        appShiftSearchBar.setVisibility(View.VISIBLE);

        appShiftList.setDragListener(dragSortListener);
        appShiftList.setAdapter(appShiftAdapter);

        appShiftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                appShiftAdapter.onItemSelected(pos);
            }
        });

        // While a popup is open, the exit button does nothing. With the list focused (favorites
        // shown) it resets the search; otherwise it toggles the section.
        appShiftSearchExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appShiftAdapter.isPopupVisible()) {
                    return;
                }
                if (isAppShiftListFocused) {
                    resetSearch(true);
                } else {
                    appShiftAdapter.toggleSection();
                }
            }
        });


        screenController.onCreate();

        currentView = null;
        desktopShowing = false;
        welcomeView.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
        waitingView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);

        // The sidebar tab is enabled only in desktop mode.
        if (Utility.isDesktopMode()) {
            sideBarController.enable();
        }
    }

    /**
     * Central handler for a launch answer from the broker, backend or titan client. It resets
     * per-launch state, follows a multi-site redirect if one is given, and records the item. An
     * app that can reuse the running app session (newConnNeeded false) finishes or switches in
     * place without a probe. Otherwise, with a token present, a first connection probes the agent
     * address, while a launch during a running session tears that session down first.
     */
    private void handleLaunchItem(Client client, Task task, LaunchItemConnection conn, LaunchItemConnectionInfo connInfo) {
        screenController.client = client;
        appShiftAdapter.clearPending();
        onUserActivity();
        isSsoPending = false;
        // quitReason defaults to an error here, so a lock reason from an earlier idle lock does
        // not carry over into the new launch.
        quitReason = QuitReason.QuitForSomeErrors;
        resetAlarmState();
        if (handleMultiSiteRedirect(conn)) {
            return;
        }

        appSession = false;

        AppLog.debug(TAG, "newConnNeeded: " + conn.newConnNeeded + ", type: " + conn.type + " isFirstConnect: " + isFirstConnect);
        // A new connection starts with empty side panel lists and the waiting view.
        if (conn.newConnNeeded) {
            appShiftHelper.reset();
            appShiftManager.reset();

            showWaitingView();
        }

        boolean hasToken = true;

        if (android.text.TextUtils.isEmpty(conn.token)) {
            AppLog.error(TAG, "Token is not present for " + conn.id);
            hasToken = false;
        }

        // A copy is kept for isSameLaunchLink and for onActivityResult to remove.
        // launchingConnection is the live item that probeAgentAddress and launchSession read.
        this.lastLaunchConnection = new LaunchItemConnection(conn);
        launchingConnection = conn;
        SettingsActivity.protocolName = conn.preferredProtocol;
        ScreenState.getInstance().blastSession = "BLAST".equalsIgnoreCase(conn.preferredProtocol);

        showAppShiftMenu(false);

        if (conn.isApp() || conn.isAppSession()) {
            showAppShiftMenu(true);
            retryConnection = conn;
            appSession = true;
            // The app runs in an already-connected session, so no address probe happens.
            if (!conn.newConnNeeded) {
                if (Utility.isTrayModeEnabled(this)) {
                    client.removeLaunchItemConnection(conn);
                    launchingConnection = null;
                    // Each answer for the head of pendingCleanupItems removes that head and
                    // connects the next item through the active client. Example: the list [A, B]
                    // and an answer for A leave [B] and connect B; the answer for B then empties
                    // the list and completes the launch. Without a token, the chain stops and the
                    // launch completes.
                    if (pendingCleanupItems.size() > 0) {
                        if (conn.id.equals(pendingCleanupItems.get(0).id)) {
                            pendingCleanupItems.remove(0);
                        }

                        if (pendingCleanupItems.size() > 0 && hasToken) {
                            LaunchItemConnection itemToRemove = pendingCleanupItems.get(0);
                            clientManager.getActiveClient().connectToLaunchItem(itemToRemove);
                        } else {
                            completeLaunch();
                        }
                    } else {
                        completeLaunch();
                    }
                } else {
                    // With no session connected yet, an app cannot reuse one, so this is reported
                    // through onErrorInfo as a broker error.
                    if (isFirstConnect) {
                        onErrorInfo(
                                client,
                                task,
                                new ErrorInfo(ErrorInfo.BROKER_ERROR,
                                        ErrorInfo.BROKER_ERROR_UNKNOWN_ERROR,
                                        getString(R.string.dialog_app_perparing_error_message)),
                                null);
                    } else if (isFirstLaunch == false) {
                        // Inside a running app session, the item is switched to in place. The
                        // screen is asked to disconnect, the panel closes as it does after any
                        // launched app, and the list is rebuilt.
                        lockPending = false;
                        client.removeLaunchItemConnection(conn);
                        refreshConnectionItems();
                        screenController.requestDisconnect();
                        appShiftItemListener.onAppLaunched();
                        appShiftAdapter
                                .setItems(appShiftManager.buildSections(true));
                        setUrlHandlingStage(UrlHandlingStage.DesktopIsShowing);
                    }
                }
                return;
            }
        }

        // Without a token nothing can connect, so the launch ends with only the error logged.
        if (!hasToken) {
            AppLog.error(TAG, "Cannot connect to the launch item due to the token is empty.");

            launchingConnection = null;
            completeLaunch();
            return;
        }

        isFirstLaunch = false;
        appShiftHelper.setAppSession(appSession);
        if (isFirstConnect) {
            // Tray mode keeps isFirstConnect true because its sessions run in other windows, so
            // every launch takes this probe path.
            if (!Utility.isTrayModeEnabled(this)) {
                isFirstConnect = false;
            }

            screenController.requestDisconnect();
            pendingSelection = null;

            if (Utility.isTrayModeEnabled(this)) {
                String id = SessionManager.getSessionKey(conn);
                if (appSession) {
                    // launchItemIds prevents a second probe for an app session that is already
                    // launching or running; a repeated answer only drops its connection.
                    if (!sessionManager.launchItemIds.contains(id)) {
                        sessionManager.launchItemIds.add(id);
                        probeAgentAddress(client);

                        client.removeLaunchItemConnection(conn);
                    }
                } else {
                    probeAgentAddress(client);

                    client.removeLaunchItemConnection(conn);
                }

                if (conn.isApp()) {
                    // onLaunchItemPrompt reads sessionLimitHit to decide whether queued intents
                    // start.
                    sessionLimitHit = hasReachedSessionLimit();

                    completeLaunch();
                    if (sessionManager.isActive(id)) {
                        backToLaunchItems();
                    }
                }
            } else {
                probeAgentAddress(client);
            }

            // SAML arguments from a link are used for one launch only.
            if (parsedUrlLink != null && parsedUrlLink.samlArgs != null) {
                parsedUrlLink.samlArgs = null;
            }

            onLaunchStarted();
        } else {
            // The item is launched anew once the running session has ended; this answer's connection is dropped.
            client.removeLaunchItemConnection(conn);
            screenController.requestDisconnect();
            screenController.quitSession();
            // In embedded mode, the client's session records are reset as well.
            if (!Utility.isTrayModeEnabled(this)) {
                clientManager.resetSessions();
            }
        }
    }

    /**
     *
     * @param showAll true if full AppShift menu content
     *                should be shown in sidebar, false if
     *                minimal content should be shown
     */
    public void showAppShiftMenu(boolean showAll) {
        // Arc mode toggles the content of the side panel's own menu views; other modes switch the
        // scroll view's show-all state.
        if (SharedPreferencesUtil.isArcMode(this)) {
            if (showAll) {
                appShiftSideBar.showContent();
            } else {
                appShiftSideBar.hideContent();
            }
        } else {
            sideBarScrollView.setShowAll(showAll);
        }
    }

    /**
     * The progressShowing guard makes repeat calls do nothing. The layout listener is removed
     * before it is added, so the waiting view never holds it twice; its layout passes feed
     * ResolutionUpdater, which publishes the client size before a connection.
     */
    @Override
    public void showWaitingView() {
        if (sideBarController != null) {
            sideBarController.hideTab();
        }
        if (!progressShowing) {
            progressShowing = true;
            updateProgressState();
            if (rootFrame == null) {
                inflateViews();
            }
            showView(waitingView);
            if (layoutListener == null) {
                layoutListener = new ResolutionUpdater();
            }
            waitingView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            waitingView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            setProgressBarVisibility(true);
        }
    }

    /**
     * Looks up an icon path in the inherited map, returning null if the map is not loaded.
     */
    public String getRemoteValue(String path) {
        HashMap<String, String> iconPaths = appShiftIconPaths;
        return iconPaths != null ? iconPaths.get(path) : null;
    }

    public QuitReason getQuitReason() {
        return quitReason;
    }

    public SidebarHandler getSideBarController() {
        return sideBarController;
    }

    /**
     * Collects the broker TLS settings handed to a separately launched session. Host and port come
     * from brokerUrl, and URI.getPort gives -1 when the URL names no port. The cipher strings use
     * the saved preferences or these defaults. Returns null without a broker URL or client.
     */
    public VdpArgInfo buildVdpArgs(Client c) {
        if (brokerUrl == null || c == null) {
            return null;
        }


        int securityLevel = getSecurityLevel();
        URI uri = URI.create(brokerUrl);
        String brokerAddr = uri.getHost();
        int brokerPort = uri.getPort();

        String serverThumbprint = c.getSHA256Fingerprint();

        SharedPreferences prefs = Utility.getMigratedPreferences(this);
        String sslCipherString = prefs.getString("Ssl.CipherOption",
                "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
        String sslCipherSuites = prefs.getString("Ssl.CipherSuitesOption",
                "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
        String sslSignatureAlgorithms = SharedPreferencesUtil.getSignatureAlgorithms();
        String sslSupportedGroups = SharedPreferencesUtil.getSupportedGroups();

        // The disabled-protocol mask always includes TLS 1.0, includes 1.1 unless it is enabled
        // (off by default), and includes 1.2 and 1.3 only when they are turned off (on by
        // default). Example: with no saved preferences the mask is DISABLE_TLSv10 |
        // DISABLE_TLSv11.
        long disabledProtocols = 0 | Ssl.DISABLE_TLSv10;

        if (!prefs.getBoolean("Ssl.EnableTLSv11", false)) {
            disabledProtocols |= Ssl.DISABLE_TLSv11;
        }

        if (!prefs.getBoolean("Ssl.EnableTLSv12", true)) {
            disabledProtocols |= Ssl.DISABLE_TLSv12;
        }

        if (!prefs.getBoolean("Ssl.EnableTLSv13", true)) {
            disabledProtocols |= Ssl.DISABLE_TLSv13;
        }

        VdpArgInfo info = new VdpArgInfo();
        info.serverThumbprint = serverThumbprint;
        info.brokerAddress = brokerAddr;
        info.brokerPort = brokerPort;
        // The launching item's agent host goes in as the FQDN, so launchingConnection must be set
        // when this runs.
        info.brokerFQDN = launchingConnection.address;
        info.securityLevel = securityLevel;
        info.sslDisabledProtocols = disabledProtocols;
        info.sslCipherString = sslCipherString;
        info.sslCipherSuites = sslCipherSuites;
        info.sslSignatureAlgorithms = sslSignatureAlgorithms;
        info.sslSupportedGroups = sslSupportedGroups;
        return info;
    }

    /**
     * Leaves the waiting view for the main view, not the session; showDesktop switches on from
     * there. It does nothing unless the waiting view is marked as showing.
     */
    @Override
    protected void hideWaitingView() {
        if (progressShowing) {
            progressShowing = false;
            if (rootFrame == null) {
                inflateViews();
            }
            showView(mainView);
            setProgressBarVisibility(false);
        }
    }

    /**
     * When setAuxImVisible(false) returns false, the system keyboard is hidden through the search
     * field's window token. The screen refreshes at once either way.
     */
    public void hideSoftKeyboard() {
        if (!screenController.setAuxImVisible(false)) {
            inputMethodManager.hideSoftInputFromWindow(appShiftSearchText.getWindowToken(), 0);
        }

        screenController.scheduleRefresh(0);
    }

    public boolean isAppSession() {
        return appSession;
    }

    /**
     * Reports the flag that showDesktop sets and onActivityResult clears, and reports false
     * whenever the session is not showing.
     */
    public boolean isResultPending() {
        if (desktopShowing) {
            return isActivityResultPending;
        }
        return false;
    }

    /**
     * Looks once for a test framework class on the classpath and caches the answer; onDestroy
     * skips System.exit when the class is present.
     */
    public synchronized boolean isRunningTests() {
        if (isTestMode == null) {
            try {
                Class.forName("android.support.test.espresso.Espresso");
                isTestMode = new AtomicBoolean(true);
            } catch (ClassNotFoundException e) {
                isTestMode = new AtomicBoolean(false);
            }
        }
        return isTestMode.get();
    }

    /**
     * Matches a parsed link against the parsed link, broker URL and saved credentials held here.
     * isSameLaunchLink adds a match against the last launched item.
     */
    public boolean isSameBrokerLink(ConnectionParams connectionParams) {
        return LaunchUriUtils.isSessionMatch(parsedUrlLink, connectionParams, brokerUrl, savedAuthInfo);
    }

    public boolean isSameLaunchLink(ConnectionParams connectionParams) {
        return isSameBrokerLink(connectionParams) && LaunchUriUtils.matchesConnection(connectionParams, lastLaunchConnection);
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Leaves the session view for the start state. The screen disconnects, resolution, screen and
     * watermark state are reset, the idle timer stops and isFirstConnect is set again. A pending
     * link is then followed: to a new broker when it matches the current one, the broker is recent
     * enough and the URL yields a broker address, and otherwise through the base onNewIntent.
     * Without a link, a pick that waited for the session to end is connected; otherwise
     * resetToStart runs.
     */
    public void returnToMain() {
        sessionRunning = false;
        screenController.requestDisconnect();
        screenController.onCreate();
        desktopShowing = false;
        welcomeView.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        appShiftHelper.hide();
        if (optionsMenu != null) {
            closeOptionsMenu();
            optionsMenu.clear();
            // During a multi-site redirect no menu is inflated, because a new connection follows.
            if (urlHandlingStage != UrlHandlingStage.LaunchItemDaaSMultiSiteRedirection) {
                getMenuInflater().inflate(R.menu.view_menu, optionsMenu);
            }
        }
        ResolutionSettings.getInstance().setImmersiveMode(false);
        ResolutionSettings.getInstance().setLocked(false);
        ResolutionSettings.getInstance().setSidebarShown(false);
        ScreenState.getInstance().reset();
        WatermarkManager.getInstance().reset();
        cancelIdleTimer();
        isFirstConnect = true;
        if (pendingIntent != null) {
            setIntent(pendingIntent);
            Uri data = pendingIntent.getData();
            ConnectionParams params = null;
            try {
                params = LaunchUriUtils.parseLaunchItem(data);
            } catch (LaunchException ex) {
                // ignore
            }
            if (isSameBrokerLink(params) && brokerClient.getBrokerVersion() >= Client.CASCADIA_MIN_BROKER_VERSION) {
                parsedUrlLink = params;
                if (params != null) {
                    String serverUrl = params.getServerUrl();
                    String newBrokerUrl = new UrlLabel(serverUrl).getBrokerUrl();
                    if (newBrokerUrl != null) {
                        saveBroker(this, newBrokerUrl, serverUrl);
                        showWaitingView();
                        connectToBroker(newBrokerUrl);
                        pendingIntent = null;
                        return;
                    }
                }
            }
            pendingIntent = null;
        } else {
            setIntent(new Intent());
        }
        // A link or a sidebar pick that waited for the session's end is followed as a new link or a pick in the
        // selector is, as is the item of the launcher's own switch (connectLaunchItem); else back to the start.
        if (getIntent().getData() != null) {
            super.onNewIntent(getIntent());
        } else if (appShiftAdapter.pending != null || lockPending && launchingConnection != null) {
            lockPending = false;
            launchingConnection = appShiftAdapter.pending != null ? appShiftAdapter.pending : launchingConnection;
            showWaitingView();
            connectItem(launchingConnection);
        } else {
            resetToStart();
        }
    }

    /**
     * Abandons a backend launch. The client's auth types are cleared and its empty-session timer
     * restarts, and all launch state is dropped. Over a running session only the panel closes;
     * otherwise the item list returns. cleanBackendSession also quits the session and removes the
     * backend client.
     */
    public void cancelBackendLaunch(long clientPeer, boolean cleanBackendSession) {
        Client client = clientManager.findClientByPeer(clientPeer);
        if (client != null) {
            client.setHaveAuthTypes(0);
            client.startEmptyBackendSessionTimer();
        }
        clearPendingLaunch();
        pendingSelection = null;
        launchingConnection = null;
        pendingRequestId = -1L;
        if (desktopShowing) {
            closeSideBar();
        } else {
            completeLaunch();
            backToLaunchItems();
        }
        if (cleanBackendSession) {
            screenController.quitSession();
            clientManager.removeBackendClient(client);
        }
    }

    /**
     * A zero or negative idle limit disables the timer; otherwise each activity rearms the alarm
     * and pings the broker.
     */
    public void onUserActivity() {
        if (userIdleTimeoutSeconds > 0) {
            resetIdleTimer();
            brokerClient.keepSessionAlive();
        }
    }

    /**
     * Counts as active while the sidebar is enabled and either open or in the middle of a scroll.
     */
    @Override
    public boolean isSidebarActive() {
        return sideBarScrollView != null
                && sideBarScrollView.isSidebarEnabled()
                && (sideBarScrollView.isLeftVisible() || sideBarScrollView.isScrolling());
    }

    /**
     * Scroll reports only matter while the session shows. Swiping is re-enabled, a positive x
     * tells the screen that the panel moved, and the sidebar tab follows only while the panel is
     * open.
     */
    @Override
    public void onScrollChanged(int xPx, int yPx) {
        if (desktopShowing) {
            setSidebarScrollEnabled(true);
            if (xPx > 0) {
                screenController.onSidebarScrolled();
            }
            if (!sideBarScrollView.isLeftVisible()) {
                return;
            }
            if (sideBarController != null) {
                sideBarController.updateTabPosition(xPx, yPx);
            }
        }
    }

    @Override
    public void onRefreshRequested() {
        screenController.scheduleRefresh(0);
    }

    public void setQuitReason(QuitReason newQuitReason) {
        this.quitReason = newQuitReason;
    }

    public void setSidebarScrollEnabled(boolean enabled) {
        if (sideBarScrollView != null) {
            sideBarScrollView.setSwipeEnabled(enabled);
        }
    }

    public boolean isOverlayShowing() {
        return screenController.isSettingsOpen();
    }

    /**
     * During a drag the scroll view's own swipe is off and the negated offset is applied by hand;
     * onDragEnd turns swipe back on.
     */
    @Override
    public void onDrag(int xPx, int yPx) {
        setSidebarScrollEnabled(false);
        screenController.onSidebarDrag(xPx, yPx);
        if (sideBarScrollView != null && sideBarScrollView.isSidebarEnabled()) {
            sideBarScrollView.scrollByOffset(-xPx, 0);
        }
        hideSoftKeyboard();
    }

    /**
     * Returns to the start screen with tray sessions and the idle alarm stopped and the current
     * task cancelled. The base reset and isFirstConnect run only while lockPending is clear. After
     * an idle-lock quit, lockPending is then set, so the first reset after a lock runs in full and
     * later ones keep the broker state.
     */
    @Override
    protected void resetToStart() {
        showWaitingView();
        stopTraySessions();
        cancelIdleTimer();
        if (currentTask != null) {
            currentTask.cancel();
        }
        if (!lockPending) {
            isFirstConnect = true;
            super.resetToStart();
        }
        if (quitReason == QuitReason.QuitForLockSession) {
            lockPending = true;
        }
    }

    /**
     * Places the popup in the area to the right of the side panel: left at the panel's width, top
     * at its window y, right at the desktop screen's width, and bottom one panel height below the
     * top. Example: a panel 400 px wide at y 80 and 900 px tall, with a 1920 px screen, gives
     * (400, 80, 1920, 980).
     */
    public void showPopupMenu(View view, Object item) {
        int[] location = new int[2];
        sideBarView.getLocationInWindow(location);
        int left = sideBarView.getMeasuredWidth();
        int top = location[1];
        int right = desktopScreenView.getMeasuredWidth();
        int bottom = sideBarView.getMeasuredHeight() + top;
        Rect rect = new Rect(left, top, right, bottom);
        appShiftHelper.showPopupMenu(this, rect, view, item);
    }

    @Override
    public void onDragEnd() {
        setSidebarScrollEnabled(true);
    }

    /**
     * Marks a connection or action in progress, so onNewIntent ignores links; it also drops
     * pending dialogs and removes the launching item's session record.
     */
    public void cancelConnecting() {
        setUrlHandlingStage(UrlHandlingStage.ConnectingOrTakingAction);
        clearPendingDialogs();

        LaunchItemConnection item = launchingConnection;
        if (item != null) {
            clientManager.removeSession(SessionManager.getSessionKey(item));
            launchingConnection = null;
        }
    }

    @Override
    protected void clearIntent() {
        pendingConnection = null;
        super.clearIntent();
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
    }

    /**
     * While the session shows, most results go to the session screen; a few codes also drop the
     * last launch, lock the session or show dialog 14, and return early. Without a session, a
     * selector pick is checked for an already running desktop before the base class handles it.
     * isActivityResultPending is cleared on entry and set again on the paths where the session
     * keeps waiting.
     */
    @Override
    protected void onActivityResult(int reqCode, int result, Intent data) {
        AppLog.debug(TAG, "Request: " + reqCode + " result: " + result + " data: " + data);
        isActivityResultPending = false;
        if (desktopShowing) {
            // A cancelled authentication or result 4001 drops the last launched item from the
            // active client and refreshes the panel. The result then goes only to the session
            // screen, skipping the base handler.
            if (result == 4001
                    || (reqCode == REQUEST_AUTH && result == RESULT_CANCELED)) {
                clearHeldIntent();
                Client itemClient = clientManager.getActiveClient();
                if (lastLaunchConnection != null) {
                    itemClient.removeLaunchItemConnection(lastLaunchConnection);
                    lockPending = false;

                    updateAppShiftConnections(lastLaunchConnection);
                }

                clearPendingLaunch();
                isActivityResultPending = true;

                screenController.onActivityResult(reqCode, result, data);
                return;
            }

            if (result == 4002) {
                clearHeldIntent();
                isActivityResultPending = true;
            }

            if (reqCode == REQUEST_SETTINGS) {
                clearHeldIntent();
                if (result == 4000) {
                    isActivityResultPending = true;
                } else if (result == 5000) {
                    // From settings, result 5000 with reauthentication available locks an app
                    // session and returns. Without reauthentication, it falls through to the
                    // session screen.
                    if (brokerClient.isReauthAvailable()) {
                        if (appSession) {
                            screenController.lockSession();
                        }
                        return;
                    }
                } else if (result == 5001) {
                    showDialog(14);

                    return;
                }
            }

            screenController.onActivityResult(reqCode, result, data);
            if (result == 6
                    || (reqCode == REQUEST_TOKENS && data != null)) {
                screenController.setExternalIntentPending(true);
            }

        } else {
            // Result 2 from adding a server recomputes the display metrics.
            if (reqCode == REQUEST_ADD_SERVER && result == 2) {
                updateDisplayMetrics();
            } else if (reqCode == REQUEST_LAUNCH_ITEMS
                    && (result == RESULT_OK
                    || (result == LaunchItemSelectorPrompt.RESULT_SESSION_LOCKED && data != null))) {
                // A pick from the selector, including one closed for the lock warning that carries
                // data, is checked here. A desktop that is already running is not launched twice:
                // the user is told and the list returns. Other picks go on to the base handler.
                LaunchItemConnection item = (LaunchItemConnection) data.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
                boolean isApp = item.isApp() || item.isAppSession();
                if (!isApp && sessionManager.isActive(SessionManager.getSessionKey(item))) {
                    Toast.makeText(this,
                            getString(R.string.already_launched, item.name), Toast.LENGTH_SHORT).show();
                    completeLaunch();
                    backToLaunchItems();
                    return;
                }
            } else {
                // Outside a session, result 6 stops the tray sessions.
                if (result == 6) {
                    stopTraySessions();
                }
            }
        }
        super.onActivityResult(reqCode, result, data);
    }

    /**
     * For TYPE_WINDOWS_PASSWORD entries, the cached secret is used only if it is present and the
     * link's user and domain, when given, match. It is decrypted with the device key, the
     * encrypted bytes are wiped and the plain secret goes into PinCache slot 0. A credential type
     * of "BIO" then drops the secret and returns false. Otherwise a copy goes to savedAuthInfo for
     * link matching.
     */
    @Override
    public boolean onAuthInfoCacheLoad(Client client, Task task, AuthInfo authInfo) {
        boolean retval = super.onAuthInfoCacheLoad(client, task, authInfo);
        if (authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            String supplicantUsername = null;
            String supplicantDomain = null;
            if (parsedUrlLink != null) {
                supplicantUsername = Utility.splitUserDomain(parsedUrlLink.userInfo)[0];
                supplicantDomain = parsedUrlLink.domainName;
            }

            if ((authInfo.secret == null) ||
                    (supplicantUsername != null && !supplicantUsername.equals(authInfo.username)) ||
                    (supplicantDomain != null && !supplicantDomain.equals(authInfo.domain))) {
                authInfo.secret = null;
                return false;
            }
            try {
                AesCipher cipher = new AesCipher(getDeviceUuid());
                byte[] secret = authInfo.secret;
                authInfo.secret = cipher.decrypt(secret);
                PinCache.clear(secret);
                cipher.wipe();
            } catch (GeneralSecurityException ex) {
                AppLog.error(TAG, "Failed to decrpt password.");
            }
            PinCache.getInstance().setPinBytes(0, authInfo.secret);

            String credentialType = authInfo.credentialType;
            if (credentialType != null && credentialType.equals("BIO")) {
                authInfo.secret = null;
                return false;
            }
            savedAuthInfo = new AuthInfo(authInfo);
        }
        return retval;
    }

    /**
     * Encrypts a TYPE_WINDOWS_PASSWORD secret with the device key before the base class saves it,
     * wiping the plain bytes. appSession is also reset here from the launching item's type.
     */
    @Override
    public void onAuthInfoCacheSave(Client client, Task task, AuthInfo authInfo) {
        if (authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            if (authInfo.secret != null) {
                try {
                    AesCipher cipher = new AesCipher(getDeviceUuid());
                    byte[] secret = authInfo.secret;
                    authInfo.secret = cipher.encrypt(secret);
                    PinCache.clear(secret);
                    cipher.wipe();
                } catch (GeneralSecurityException ex) {
                    AppLog.error(TAG, "Failed to encrpt password.");
                }
            }
        }
        // Here we update appSession value when saving auth info.
        if (launchingConnection != null && (launchingConnection.isApp() || launchingConnection.isAppSession())) {
            appSession = true;
        } else {
            appSession = false;
        }
        super.onAuthInfoCacheSave(client, task, authInfo);
    }

    /**
     * Back first closes an open side panel. During a session it hides keyboards instead of
     * leaving.
     */
    @Override
    public void onBackPressed() {
        if (sideBarScrollView != null && sideBarScrollView.isLeftVisible()) {
            sideBarScrollView.showRight();
        } else if (desktopShowing) {
            screenController.hideKeyboards();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The backend only asks to confirm peer certificates. Its empty-session timer stops because a
     * launch is in progress, and the auth info and client peer go into the dialog args for
     * prepareDialogButtons. Confirmable errors get warning dialog 20 with a Continue button; any
     * other certificate error gets dialog 19, which can only cancel or show the certificate.
     */
    @Override
    public void onBackendAuthInfoPrompt(Client client, Task task, AuthInfo authInfo) {
        dismissQuitDialog();
        setUrlHandlingStage(UrlHandlingStage.DesktopListIsNotShowing);

        if (task != null && !task.equals(pendingTask)) {
            pendingTask = task;
            AppLog.debug(TAG, "pending task is changed");
        }

        if (authInfo == null) {
            AppLog.error(TAG, "null authInfo for onBackendAuthInfoPrompt");
            return;
        }

        if (authInfo.authInfoType != AuthInfo.TYPE_PEER_CERTIFICATE) {
            AppLog.error(TAG, "The backend client doesn't handle this auth type: " + authInfo.authInfoType);
            return;
        }

        // this is launch item connection request, cancel the empty backend session timer
        client.cancelEmptyBackendClientSessionTimer();
        Bundle args = new Bundle();
        args.putSerializable("AUTH_INFO_BUNDLE", authInfo);
        args.putLong("client_peer", client.getClientPeer());
        int peerCertificatesErrorCode = authInfo.peerCertificatesErrorCode;
        if ((peerCertificatesErrorCode == Ssl.ERROR_CONFIRM)
                || (peerCertificatesErrorCode == Ssl.ERROR_CONFIRM_TUNNEL_CERT)) {
            showDialog(20, args);
        } else {
            showDialog(19, args);
        }
    }

    /**
     * An SSL error that carries certificates removes the backend client and shows dialog 19 with
     * those certificates. A tunnel error in tray mode only shows a toast, disconnects that
     * client's sessions and restarts its timer. Anything else, including an SSL error without
     * certificates, shows dialog 21 with the message; a tunnel error outside tray mode also
     * requests cleanup.
     */
    @Override
    public void onBackendError(Client client, Task task, ErrorInfo errInfo, X509Certificate[] certs) {
        if (task != null && !task.equals(pendingTask)) {
            pendingTask = task;
        }

        Bundle args = new Bundle();
        args.putLong("client_peer", client.getClientPeer());

        client.cancelEmptyBackendClientSessionTimer();
        if (errInfo.domain == ErrorInfo.SSL_ERROR) {
            clientManager.removeBackendClient(client);
            if (certs != null && certs.length > 0) {
                // Create a new AuthInfo and pass to the dialog
                AuthInfo authInfo = new AuthInfo();
                authInfo.peerCertificates = new X509Certificate[certs.length];
                for (int ii = 0; ii < certs.length; ++ii) {
                    authInfo.peerCertificates[ii] = certs[ii];
                }
                args.putSerializable("AUTH_INFO_BUNDLE", authInfo);
                args.putString("SECURITY_ERROR_MESSAGE", errInfo.message);
                args.putLong("client_peer", client.getClientPeer());

                showDialog(19, args);
                return;
            }
        } else if (errInfo.domain == ErrorInfo.TUNNEL_CLIENT_ERROR) {
            if (Utility.isTrayModeEnabled(this)) {
                Toast.makeText(this, errInfo.message, Toast.LENGTH_LONG).show();
                sessionManager.disconnectClient(client);
                client.startEmptyBackendSessionTimer();
                return;
            } else {
                args.putBoolean("need_clean_backend_session", true);
            }
        }

        args.putString("EXTRA_ERROR_MESSAGE", errInfo.message);
        showDialog(21, args);
    }

    @Override
    public void onBackendLaunchItem(Client client, Task task, LaunchItemConnection conn, LaunchItemConnectionInfo connInfo) {
        dismissQuitDialog();
        // A cancel requested while the backend worked cancels the task and drops this answer.
        if (cancelRequested) {
            task.cancel();
            clearPendingLaunch();
            cancelRequested = false;
            return;
        }
        handleLaunchItem(client, task, conn, connInfo);
    }

    /**
     * A density change rebuilds the whole view tree. With a session showing, the last frame and
     * cursor state are captured, the views rebuilt and the session screen reattached, then the
     * cursor and frame are restored. Other changes go to the view factory and the screen, the
     * welcome view is re-inflated if it is current, and a locale change releases the screen's
     * views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Utility.isDesktopMode() && Utility.isDisplayChanged(lastConfiguration, newConfig)) {
            screenController.onDisplayChanged();
        }

        // The diff is taken against the stored configuration before it is replaced.
        int changes = newConfig.diff(lastConfiguration);
        lastConfiguration = new Configuration(newConfig);

        if ((changes & ActivityInfo.CONFIG_DENSITY) != 0) {
            if (desktopShowing) {
                boolean sideBarVisible = sideBarScrollView != null ? sideBarScrollView
                        .isSidebarEnabled()
                        : false;
                ScreenState state = ScreenState.getInstance();
                // The first region's view is captured as a bitmap, which is later set as the
                // background of the new desktop view.
                Bitmap bm =
                        state.regions.isEmpty() ? null : state.regions.get(0).view.toBitmap();
                int x = state.hotspotX;
                int y = state.hotspotY;
                int width = state.cursorWidth;
                int height = state.cursorHeight;
                int mouseX = (int) state.cursorX;
                int mouseY = (int) state.cursorY;
                boolean cursorVisible = state.cursorVisible;
                int[] cursorBuffer = state.cursorPixels;

                NativeCallback.setNotificationHandler(mainHandler);
                resetDesktopState();
                refreshAppShiftItems();
                appShiftAdapter.reloadResources(this);
                optionsMenu = null;

                showDesktop();
                screenController.recreateToolbar();
                // The session goes on: the rebuilt desktop takes the engine's notices, and starts no new connection.
                screenController.markInitialized();

                // The saved cursor position, shape and visibility are restored, and a redraw is
                // flagged.
                state.cursorX = mouseX;
                state.cursorY = mouseY;
                state.redrawPending = true;
                Native.getInstance().nativeVDPPluginHostRequestStandby(0);
                NativeCallback.nativeCallback_DefineCursor(width, height, x, y,
                        cursorVisible, cursorBuffer);

                screenController.onConfigurationChanged(newConfig);
                if (sideBarScrollView != null && sideBarVisible) {
                    showAppShiftMenu(sideBarVisible);
                    appShiftHelper.onConfigurationChanged(newConfig);
                }

                if (bm != null) {
                    DesktopView dv = (DesktopView) findViewById(R.id.desktop_view);
                    dv.setBackgroundBitmap(bm);
                }
            } else {
                resetDesktopState();
                appShiftAdapter.reloadResources(this);
            }
            return;
        }

        viewFactory.onConfigurationChanged(newConfig);
        if (desktopShowing) {
            screenController.onConfigurationChanged(newConfig);
            if (sideBarScrollView != null && sideBarScrollView.isSidebarEnabled()) {
                appShiftHelper.onConfigurationChanged(newConfig);
            }
        }

        // For config changes other than a density change, the welcome view is recreated.
        if (welcomeView != null && rootFrame != null && currentView == welcomeView) {
            rootFrame.removeView(welcomeView);
            welcomeView = viewFactory.inflate(R.layout.welcome);
            rootFrame.addView(welcomeView);
            showMainView();
        }

        String newLocale;
        if (Utility.isApi24OrAbove()) {
            newLocale = newConfig.getLocales().toLanguageTags();
        } else {
            newLocale = newConfig.locale.toString();
        }

        // A new locale releases the session screen's views. currentLocale is seeded in onCreate.
        if (!newLocale.equals(currentLocale)) {

            if (screenController != null) {
                screenController.releaseViews();
            }
            currentLocale = newLocale;
        }
    }

    /**
     * When the application already reports a host, this is a second instance: a link in its intent
     * is handed to the running instance by broadcast, and this one finishes. Otherwise the
     * helpers, the adapter and preferences are set up before super.onCreate. The native library is
     * loaded next; a failure shows a quit dialog and stops here. Then the native main loop starts,
     * and the protocols, the receiver, logging and the idle alarm are prepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SolbevoHorizonApplication app = (SolbevoHorizonApplication) getApplication();

        SessionManager.reset();
        sessionManager = SessionManager.getInstance();

        AccessPolicyController.resetInstance();
        accessPolicyController = AccessPolicyController.getInstance(this);

        opswatController = OpswatController.createInstance(this);

        if (app.getHost() != null) {
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    if ("vmware-view".equalsIgnoreCase(uri.getScheme()) ||
                            "horizon-client".equalsIgnoreCase(uri.getScheme())) {
                        Intent action = new Intent("ACTION_HANDLE_URI");
                        action.setPackage(getPackageName());
                        app.launchUri = uri;
                        // The link travels through the application object, and the running
                        // instance's internalReceiver reads it from there.
                        app.sendBroadcast(action,
                                "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                    }
                }
            }

            // alreadyInitialized makes onDestroy skip this instance's teardown.
            alreadyInitialized = true;
            super.onCreate(savedInstanceState);
            sessionManager.init(this);
            finishApp();
            return;
        }

        Utility.initContext(this);
        Utility.initDialogSize(this);
        updateDisplayMetrics();
        screenController = new DesktopHelper(this);
        appShiftHelper = AppShiftHelper.getInstance(this);
        appShiftManager = AppShiftListManager.getInstance(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (Utility.isApi24OrAbove()) {
            currentLocale = getResources().getConfiguration().getLocales().toLanguageTags();
        } else {
            currentLocale = getResources().getConfiguration().locale.toString();
        }

        appShiftAdapter = new AppShiftListAdapter(this);
        appShiftAdapter.setItemListener(appShiftItemListener);

        SharedPreferencesUtil.setAppContext(this);

        super.onCreate(savedInstanceState);

        sessionManager.init(this);

        // Running sessions are told by broadcast to disconnect.
        Intent disconnectSessionIntent = new Intent("ACTION_DISCONNECT_ALL_SESSION");
        disconnectSessionIntent.setPackage(getPackageName());
        sendBroadcast(disconnectSessionIntent,
                "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");

        NativeCallback.setContext(this);
        if (!MainLoop.loadLibrary()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_load_library_error_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_quit_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishApp();
                                }
                            })
                    .create().show();
            isInitFailed = true;
            return;
        }

        Native.create();
        Native.getInstance().nativeInitVthread();
        // start throws IllegalThreadStateException if the shared loop has already been started;
        // that exception is ignored.
        try {
            MainLoop.getSharedMainLoop().start();
        } catch (IllegalThreadStateException ignored) {
        }
        Utility.initialize();
        KillSwitch.setBENITServerConnectionCounts(Utility.getTcpConnectionCount(), Utility.getUdpConnectionCount());
        KillSwitch.setBENITServerConnectionMode(Utility.getServerConnectionMode());
        I18n.getInstance().setAssetManager(getAssets());
        onLocaleChanged();
        appShiftHelper.init();
        NativeCallback.setAppShiftHandler(appShiftHelper.handler);
        appShiftHelper.setCallback(appShiftListener);
        appShiftManager.setCallback(appShiftListener);
        appShiftHelper.setAdapter(appShiftAdapter);
        appShiftManager.setAdapter(appShiftAdapter);

        // The EULA dialog 17 comes first when it is required; otherwise the startup checks run at
        // once.
        if (Utility.isEulaRequired() && SharedPreferencesUtil.isEulaPending(this)) {
            showDialog(17);
        } else {
            startupCheck();
        }

        if (Utility.isUsbSupported()) {
            UsbHelper usbHelper = UsbHelper.getInstance(this);
            usbHelper.start();
        }

        // start enabling protocols
        sDesktopProtocols = new ArrayList<String>();
        // The first protocol is always offered; the second is offered unless a preference disables
        // it. The static list is what getAllowedProtocols returns.
        sDesktopProtocols.add("BLAST");
        brokerClient.addSupportedProtocol("BLAST");
        if (!SharedPreferencesUtil.isPcoipDisabled()) {
            sDesktopProtocols.add("PCOIP");
            brokerClient.addSupportedProtocol("PCOIP");
        }
        brokerClient.setOnLaunchItemListener(this);
        // end enabling protocols

        IntentFilter filter = new IntentFilter("com.solbevo.horizon.client.android.screen.shownotification");
        filter.addAction("com.solbevo.horizon.client.android.screen.dismissnotification");
        filter.addAction("com.solbevo.horizon.client.android.ACTION_RESET_TIMER");
        filter.addAction(ACTION_UPDATE_LAST_USER_ACTIVITY);
        filter.addAction("ACTION_HANDLE_URI");
        filter.addAction(ACTION_DISMISS_TIMEOUT_WARNING);

        // onDestroy unregisters this receiver, and tolerates the case where it was never
        // registered.
        registerReceiver(internalReceiver, filter, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);

        loadSecurityLevels();

        new Thread() {
            @Override
            public void run() {

                LogFileNames.prepareLogs(SolbevoHorizonPcoipActivity.this);
            }
        }.start();

        // Logging starts disabled and is enabled below only if the setting is on. Log preparation
        // runs on its own thread.
        LogFileNames.setLoggingEnabled(this, false);

        String logArgs = PcoipConfiguration.getFilesDirPath(this);
        String certArgs = PcoipConfiguration.getConfigFilePath(this);
        Native.getInstance().nativeSetVdpPluginParameter(logArgs, certArgs);
        Native.getInstance().nativeSetBlastInitParameter(getPackageName());

        if (isLoggingEnabled()) {
            LogFileNames.enableLogging(this);
        }

        // The alarm exists from this point, but its listener is attached in onLaunchItemPrompt,
        // once the broker's idle limit is known.
        idleAlarmListener = new IdleTimerListener();
        idleAlarm = new DelayedAlarm();

        if (layoutListener == null) {
            layoutListener = new ResolutionUpdater();
        }

        screenController.setDisplayChangeListener(screenListener);

        lastConfiguration = new Configuration(getResources().getConfiguration());

        if (Utility.isAccessibilityEnabled(this)) {
            accessibilityGuard = new AccessibilityGuard(this);
        }

        // init the watermark status(default as false)
        WatermarkManager.init(false);
    }

    /**
     * Ids of 3000 and up belong to AppShiftHelper. Dialogs 19, 20 and 21 are built with null
     * listeners and wired in prepareDialogButtons. Unknown ids go to the session screen, then to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog dialog = null;
        if (id >= 3000) {
            dialog = appShiftHelper.createDialog(id, args);
        } else {
            switch (id) {
                case 19:
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.security_error_title);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.security_error_message));

                    builder.setNegativeButton(R.string.action_cancel, null);
                    builder.setNeutralButton(R.string.action_show_cert, null);
                    dialog = builder.create();
                    break;

                case 20:
                    AlertDialog.Builder warningDlgBuilder = new AlertDialog.Builder(this);
                    warningDlgBuilder.setTitle(R.string.security_warning_title);
                    warningDlgBuilder.setCancelable(false);
                    warningDlgBuilder.setMessage(getString(R.string.security_warning_message));

                    warningDlgBuilder.setPositiveButton(R.string.action_continue,
                            null);
                    warningDlgBuilder.setNegativeButton(R.string.action_cancel, null);
                    warningDlgBuilder.setNeutralButton(R.string.action_show_cert, null);

                    dialog = warningDlgBuilder.create();
                    break;

                case 21:
                    AlertDialog.Builder errorOrWarningDlgBuilder = new AlertDialog.Builder(this);
                    errorOrWarningDlgBuilder.setTitle(R.string.warning_title);
                    errorOrWarningDlgBuilder.setMessage("");

                    errorOrWarningDlgBuilder.setCancelable(false);
                    errorOrWarningDlgBuilder.setPositiveButton(R.string.action_ok,
                            null);

                    dialog = errorOrWarningDlgBuilder.create();
                    break;

                case 10:
                    AlertDialog.Builder agentProtocolDismatchBuilder = new AlertDialog.Builder(this);
                    agentProtocolDismatchBuilder.setTitle(R.string.warning_title);
                    agentProtocolDismatchBuilder
                            .setMessage(R.string.agent_protocol_dismatch_error_msg);
                    agentProtocolDismatchBuilder.setCancelable(false);

                    // Positive reconnects: within a session the screen reconnects with a
                    // reconnection reason, and outside a session the user is logged off and
                    // reconnected. Negative returns to the item list or just redraws the panel.
                    DialogInterface.OnClickListener protocolMismatchListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appShiftAdapter.clearPending();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (desktopShowing) {
                                        quitReason = QuitReason.QuitForReconnection;
                                        screenController.reconnect();
                                    } else {
                                        logoffAndReconnect();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    if (!desktopShowing) {
                                        backToLaunchItems();
                                    } else {
                                        appShiftAdapter.notifyDataSetChanged();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    agentProtocolDismatchBuilder.setPositiveButton(
                            R.string.action_logoff_and_reconnect,
                            protocolMismatchListener);
                    agentProtocolDismatchBuilder.setNegativeButton(
                            R.string.action_cancel,
                            protocolMismatchListener);
                    dialog = agentProtocolDismatchBuilder.create();
                    break;
                case 23:
                    AlertDialog.Builder sessionlockBuilder = new AlertDialog.Builder(this);
                    sessionlockBuilder.setTitle(R.string.warning_title);
                    sessionlockBuilder.setMessage(R.string.error_prompt_session_timed_out);

                    sessionlockBuilder.setCancelable(false);
                    // OK leaves the lock state. lockPending is cleared first, so resetToStart runs
                    // its full reset.
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    quitReason = QuitReason.QuitForSomeErrors;
                                    lockPending = false;
                                    resetToStart();
                                    break;
                                default:
                                    AppLog.error(TAG, "Unknown button");
                            }
                        }
                    };

                    sessionlockBuilder.setPositiveButton(R.string.action_ok,
                            buttonListener);

                    dialog = sessionlockBuilder.create();
                    break;

                case 11:
                    // Every way out of the timeout warning resets the idle timer through
                    // dismissTimeoutDialog: OK, any key press, a cancel, and an outside touch
                    // (which cancels). A generic motion event does the same inside
                    // TimeoutWarningDialog.
                    TimeoutWarningDialog warningDialog = new TimeoutWarningDialog(this, 0);
                    warningDialog.setTitle(R.string.warning_title);
                    warningDialog.setMessage(getString(R.string.session_time_out_msg));
                    warningDialog.setCancelable(false);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            appShiftAdapter.clearPending();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dismissTimeoutDialog(dialog);
                            }
                        }
                    };

                    warningDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.dialog_quit_ok), listener);

                    warningDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            dismissTimeoutDialog(dialog);
                            return true;
                        }
                    });

                    warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            appShiftAdapter.clearPending();
                            dismissTimeoutDialog(dialog);
                        }
                    });

                    warningDialog.setCanceledOnTouchOutside(true);
                    dialog = warningDialog;
                    break;
                default:
                    dialog = screenController.onCreateDialog(id, args);
                    if (dialog == null) {
                        dialog = super.onCreateDialog(id, args);
                    }
                    break;
            }
        }
        return dialog;
    }

    /**
     * While the session shows, this inflates the desktop menu in its arc, presentation or normal
     * form. optionsMenu is kept so that later code can swap its contents.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        if (desktopShowing) {
            ScreenState state = ScreenState.getInstance();
            super.onCreateOptionsMenu(menu);
            menu.clear();
            MenuInflater inflater = getMenuInflater();
            if (SharedPreferencesUtil.isArcMode(this)) {
                inflater.inflate(R.menu.desktop_arc, menu);
            } else if (state.presentationMode) {
                inflater.inflate(R.menu.desktop_presentation, menu);
            } else {
                inflater.inflate(R.menu.desktop, menu);
            }
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * A second instance only calls the base class. Otherwise tray sessions, logging, the screen,
     * the native loop (skipped after a failed library load), keep-alive and the receiver are shut
     * down. The process then exits unless it is kept alive or running under test.
     */
    @Override
    protected void onDestroy() {
        if (alreadyInitialized) {
            super.onDestroy();
            return;
        }

        stopTraySessions();
        if (isLoggingEnabled()) {
            LogFileNames.disableLogging(this);
        }

        if (isInitFailed == false) {
            screenController.onDestroy();
            MainLoop.getSharedMainLoop().quit();
        }
        KeepAliveService.getInstance(this).stop();
        try {
            unregisterReceiver(internalReceiver);
        } catch (IllegalArgumentException e) {
            AppLog.errorWithThrowable(TAG, "Receiver not registered", e);
        }
        sessionManager.close();
        Utility.cleanUp(getApplicationContext());
        super.onDestroy();
        if (!keepProcessAlive && !isRunningTests()) {
            System.exit(0);
        }
    }

    /**
     * Launch errors over a running embedded session show the session's error dialog without
     * leaving the session, and the launching item and its task are dropped. Authentication
     * failures count here only for app sessions. In tray mode, or without a session, the base
     * class handles them.
     */
    @Override
    public void onErrorInfo(Client client, Task task, ErrorInfo errorInfo, X509Certificate[] certs) {
        AppLog.debug(TAG, "onErrorInfo error code: " + errorInfo.code + "error domain " + errorInfo.domain);
        if (((errorInfo.code == ErrorInfo.BROKER_ERROR_AUTHENTICATION_FAILED && appSession) ||
                (errorInfo.code == ErrorInfo.BROKER_ERROR_DESKTOP_LAUNCH_ERROR) ||
                (errorInfo.code == ErrorInfo.BROKER_ERROR_APPLICATION_LAUNCH_ERROR))
                && desktopShowing && !Utility.isTrayModeEnabled(this)) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_ERROR_MESSAGE", errorInfo.message);
            bundle.putString("EXTRA_ERROR_SOURCE", "ERROR_SOURCE_LIBCDK");
            bundle.putInt("EXTRA_ERROR_CODE", errorInfo.code);

            clearHeldIntent();

            LaunchItemConnection item = launchingConnection;
            if (item != null) {
                client.removeLaunchItemConnection(item);
                lockPending = false;
                launchingConnection = null;
            }

            if (task != null) {
                task.cancel();
            }

            clearPendingLaunch();
            showDialog(DesktopHelper.DIALOG_ERROR, bundle);
        } else {
            super.onErrorInfo(client, task, errorInfo, certs);
        }
    }

    /**
     * Only the broker session timeout is handled here. Without a session, tray mode shows a toast
     * and tears down. Otherwise dialogs and the idle alarm stop, then an open prompt page is
     * closed to reconnect on resume, a selector shows the error, or dialog 23 appears. With a
     * session, the screen reports the error.
     */
    @Override
    public void onGeneralErrorInfo(Client client, ErrorInfo errorInfo) {
        if (errorInfo.domain == ErrorInfo.GENERAL_ERROR &&
                errorInfo.code == ErrorInfo.GENERAL_ERROR_BROKER_SESSION_TIMEOUT) {
            if (!desktopShowing) {
                if (Utility.isTrayModeEnabled(this)) {
                    Toast.makeText(this, R.string.error_prompt_session_timed_out, Toast.LENGTH_LONG).show();
                    stopTraySessions();
                    quitOnError();
                    sessionManager.setDisconnectOnClose(false);
                } else {
                    sessionManager.setDisconnectOnClose(false);
                    clearPendingDialogs();

                    if (idleAlarm != null && idleAlarm.isArmed()) {
                        idleAlarm.cancel();
                    }

                    if (promptPage != null &&
                            promptPage instanceof BasePromptActivity) {

                        promptActive = false;
                        brokerUrlCache = null;
                        reconnectOnResume = true;
                        promptPage.finish();
                    } else if (promptPage != null && promptPage instanceof LaunchItemSelectorPrompt) {
                        showPromptError(getString(R.string.error_prompt_session_timed_out));
                    } else {
                        showDialog(23);
                    }
                }

                setUrlHandlingStage(UrlHandlingStage.DesktopListIsNotShowing);
            } else {
                appShiftAdapter.clearPending();
                appShiftAdapter.notifyDataSetChanged();
                screenController.onError(errorInfo);
            }
        }
    }

    /**
     * Dialog 12 is dismissed if it is shown. A pending SSO login replays the saved link when not
     * authenticated, or unlocks a locked SSO, adding SAML when the link carries it. A link-picked
     * item unlocks first when SSO is locked, and otherwise connects right away; onReAuthTaskDone
     * also connects it.
     */
    @Override
    public void onGetAuthStatusTaskDone(Client client) {
        try {
            dismissDialog(12);
        } catch (Exception ex) {
            // do nothing here
        }

        if (ssoLoginPending) {
            if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED) {
                isSsoPending = true;
                screenController.onNewIntent(savedIntent);
                savedIntent = null;
            } else if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_LOCKED) {
                if (parsedUrlLink != null && !TextUtils.isEmpty(parsedUrlLink.samlArgs)) {
                    client.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                }
                client.unLockSSO();
            }
            ssoLoginPending = false;
        } else if (pendingConnection != null) {
            if (!pendingConnection.isApp()) {
                showWaitingView();
            }

            if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_LOCKED) {
                if (parsedUrlLink != null && !TextUtils.isEmpty(parsedUrlLink.samlArgs)) {
                    client.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                }
                client.unLockSSO();
            } else {
                connectLaunchItem(pendingConnection);
            }
        } else {
            super.onGetAuthStatusTaskDone(client);
        }
    }

    /**
     * Handles an idle lock reported by the broker. In tray mode, session windows are disconnected.
     * When sessions run or no prompt is open, the link handler, dialog 12 (in service-launch mode)
     * or the selector's timeout is triggered; otherwise the prompt is told to unlock. Outside tray
     * mode, a visible session locks an app session in place; otherwise the unlock broadcast goes
     * out.
     */
    @Override
    public void onIdleSessionLocked() {
        idleLocked = true;

        Activity curActivity = ((ActivityProvider) getApplication()).getActivity();
        if (Utility.isTrayModeEnabled(this)) {
            Intent intent = new Intent("ACTION_DISCONNECT_APP_SESSIONS");
            intent.setPackage(getPackageName());
            sendBroadcast(intent,
                    "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");

            sessionManager.setDisconnectOnClose(false);

            Intent intent2 = null;
            if (sessionManager.hasSessions() || promptPage == null) {
                if (accessPolicyController.hasWs1Hostname(brokerUrl)) {
                    intent2 = new Intent("ACTION_HANDLE_URI");
                } else {
                    if (SharedPreferencesUtil.isServiceLaunchEnabled(SolbevoHorizonPcoipActivity.this)) {
                        try {
                            dismissDialog(11);
                        } catch (Exception e) {
                            // do nothing here
                        }
                        showDialog(12);
                        return;
                    }
                    intent2 = new Intent("com.solbevo.horizon.client.android.launchItemsPrompt.sessionTimeout");
                }
            } else {
                intent2 = new Intent("com.solbevo.horizon.client.android.ACTION_UNLOCK_SESSION");
            }
            intent2.setPackage(getPackageName());
            sendBroadcast(intent2,
                    "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");

        } else if (!screenController.isPaused() &&
                !(curActivity instanceof LaunchItemSelectorPrompt)) {
            try {
                dismissDialog(11);
            } catch (Exception e) {
                // do nothing here
            }

            if (appSession) {
                screenController.lockSession();
            }
            return;
        } else {
            Intent intent2 = new Intent("com.solbevo.horizon.client.android.ACTION_UNLOCK_SESSION");
            intent2.setPackage(getPackageName());
            intent2.putExtra("IS_APP_SESSION", appSession);
            sendBroadcast(intent2, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        }
    }

    /**
     * Every key press stamps user activity. Keys go to the session only when the panel is closed;
     * otherwise they are reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Util.updateLastUserActivityTimestampInSeconds();
        if (desktopShowing) {
            if (sideBarScrollView != null && !sideBarScrollView.isLeftVisible()) {
                return screenController.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean retVal = super.onKeyMultiple(keyCode, repeatCount, event);
        return desktopShowing ? screenController.onKeyMultiple(keyCode, repeatCount,
                event, retVal) : retVal;
    }

    /**
     * Back is handled on key up when the key was not given to the session.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Util.updateLastUserActivityTimestampInSeconds();
        if (desktopShowing) {
            if (sideBarScrollView != null && !sideBarScrollView.isLeftVisible()) {
                return screenController.onKeyUp(keyCode, event);
            }
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * A cancel requested during the broker call drops this answer. Items that need protocol
     * redirection go to a backend client instead of handleLaunchItem.
     */
    @Override
    public void onLaunchItem(Client client, Task task, LaunchItemConnection conn, LaunchItemConnectionInfo connInfo) {
        dismissQuitDialog();
        if (cancelRequested) {
            task.cancel();
            clearPendingLaunch();
            cancelRequested = false;
            return;
        }
        if (redirectToBackend(conn, connInfo)) {
            // do redirect to backend Server
            AppLog.debug(TAG, "Redirect to backend server");
        } else {
            handleLaunchItem(client, task, conn, connInfo);
        }
    }

    /**
     * Within an app session, a new icon only redraws the panel list.
     */
    @Override
    public void onLaunchItemIconReady(Client client, IconInfo iconInfo) {
        if (appSession && desktopShowing) {
            appShiftAdapter.notifyDataSetChanged();
        } else {
            super.onLaunchItemIconReady(client, iconInfo);
        }
    }

    /**
     * With the selector open, only the logoff, reset, restart and rollback flags of items matched
     * by id are refreshed, and queued intents start. Otherwise this is a fresh list: the lists
     * reset on the first launch, the idle alarm is armed with the broker's limit and the base
     * prompt is shown. Queued intents then start unless the session limit was hit.
     */
    @Override
    public void onLaunchItemPrompt(Client client, Task task,
                                   LaunchItemConnection[] desktopConns, LaunchItemConnection[] appConns,
                                   LaunchItemConnection[] satelliteConns) {
        sessionManager.updateConnections(satelliteConns);
        appSessionConnections = satelliteConns;
        boolean isLaunching = false;

        if (promptPage != null && promptPage instanceof LaunchItemSelectorPrompt) {
            SolbevoHorizonApplication app = (SolbevoHorizonApplication) getApplication();
            for (LaunchItemConnection conn : desktopConns) {
                for (LaunchItemConnection entry : app.launchItemConnections) {
                    if (conn.id.equals(entry.id)) {
                        entry.canLogoff = conn.canLogoff;
                        entry.canReset = conn.canReset;
                        entry.canRestart = conn.canRestart;
                        entry.canRollback = conn.canRollback;
                        break;
                    }
                }
            }

            for (LaunchItemConnection conn : appConns) {
                for (LaunchItemConnection entry : app.launchItemConnections) {
                    if (conn.id.equals(entry.id)) {
                        entry.canLogoff = conn.canLogoff;
                        entry.canReset = conn.canReset;
                        entry.canRestart = conn.canRestart;
                        entry.canRollback = conn.canRollback;
                        break;
                    }
                }
            }
            startPendingIntents();
        } else {

            if (isFirstLaunch) {
                appShiftHelper.reset();
                appShiftManager.clearAll();
            }

            userIdleTimeoutSeconds = client.getUserIdleTimeOutInSeconds();
            idleAlarm.setListener(idleAlarmListener);
            if (userIdleTimeoutSeconds > 0) {
                resetIdleTimer();
            }

            isLaunching = !sessionLimitHit;
            super.onLaunchItemPrompt(client, task, desktopConns, appConns,
                    satelliteConns);

            sessionManager.setDisconnectOnClose(true);

            if (isLaunching) {
                startPendingIntents();
            }
        }
    }

    /**
     * Dialog 14 is shown over a visible session; otherwise the lock is sent by broadcast.
     */
    @Override
    public void onLockSSOUnAuth() {
        idleLocked = true;
        Activity curActivity = ((ActivityProvider) getApplication()).getActivity();
        if (!screenController.isPaused() &&
                !(curActivity instanceof LaunchItemSelectorPrompt)) {
            showDialog(14);
        } else {
            Intent intent = new Intent("com.solbevo.horizon.client.android.ACTION_LOCK_SESSION_UNAUTH");
            intent.setPackage(getPackageName());
            sendBroadcast(intent,
                    "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        }
    }

    @Override
    public void onLoginTaskDone(Client client) {

        super.onLoginTaskDone(client);
    }

    /**
     * Leaving multi-window mode refreshes the session screen after 600 ms.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        sMultiWindowMode = isInMultiWindowMode;
        if (desktopShowing && !isInMultiWindowMode) {
            screenController.scheduleRefresh(600);
        }
    }

    /**
     * Without a session, the base class handles every intent. With one, links are ignored while a
     * connection is in progress, a token import link opens ImportTokenPrompt, and launcher and
     * history intents are ignored. A launch link is parsed and routed: after a lock it
     * reauthenticates, a link to the same broker with an item launches it in place or waits for
     * SSO, and a broker-only link or anything else goes to the session screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        isSsoPending = false;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri == null) {

                // An intent without data lets opswatController check for a return from its own
                // flow.
                if (opswatController.onReturnFromOpswat()) {
                    AppLog.debug(TAG, "Shared the device ID with OPSWAT successfully.");
                }
            } else if ("vmware-view".equalsIgnoreCase(uri.getScheme())
                    || "horizon-client".equalsIgnoreCase(uri.getScheme())) {
                // A defaultlaunchview query parameter is saved as the launch view preference.
                String label = LaunchUriUtils.getQueryParam(uri, "defaultlaunchview");
                if (label != null) {
                    SharedPreferencesUtil.setDefaultLaunchView(this, label);
                }
                AppLog.debug(
                        TAG,
                        "The URI data: " + uri.getScheme() + "://" + uri.getHost());
            }
        }

        if (desktopShowing) {
            // Do not do anything while a connection or action is in progress.
            if (urlHandlingStage.equals(UrlHandlingStage.ConnectingOrTakingAction)) {
                return;
            }

            if (intent != null) {
                int val = LaunchUriUtils.getSecureIdType(intent.getData());
                if (val != -1) {
                    saveTokenType(val);
                    Intent newIntent = new Intent().setData(intent.getData());
                    newIntent.putExtra(
                            "com.solbevo.horizon.client.android.NeedCheckLogOption", true);
                    startImportToken(newIntent);
                    return;
                }
            } else if (importTokenIntent != null &&
                    importTokenIntent.getBooleanExtra(
                            "com.solbevo.horizon.client.android.IsStartingImportToken", false)) {
                screenController.setExternalIntentPending(true);
                importTokenIntent.putExtra(
                        "com.solbevo.horizon.client.android.NeedCheckLogOption", true);

                startActivityForResult(importTokenIntent, pendingRequestCode);
                return;
            }

            // Intents from history (unless they come from a launcher shortcut) and plain main
            // intents leave the session alone.
            if (((getIntent().getFlags() &
                    Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 && !fromLauncherShortcut) ||
                    Intent.ACTION_MAIN.equals(intent.getAction())) {
                return;
            }

            Uri uri = intent.getData();
            ConnectionParams newConnectionParams = null;

            try {
                newConnectionParams = LaunchUriUtils.parseLaunchItem(uri);
            } catch (LaunchException ex) {
                LaunchUriUtils.showLaunchError(this, ex);
            }

            if (newConnectionParams == null) {
                return;
            }

            String url = newConnectionParams.getServerUrl();
            UrlLabel urlLabel = new UrlLabel(url);
            String brokerUrl = urlLabel.getBrokerUrl();
            accessPolicyController.saveServerValue(brokerUrl, newConnectionParams.spid);

            if (accessPolicyController.startWs1Redirect(brokerUrl, newConnectionParams)) {
                return;
            }

            // useSameBrokerAddress requires both the broker and the last launched item to match
            // the link.
            boolean useSameBrokerAddress = isSameLaunchLink(newConnectionParams);
            if (QuitReason.QuitForLockSession == quitReason && newConnectionParams.samlArgs == null) {
                isSsoPending = true;
                screenController.onNewIntent(intent);
            } else if (useSameBrokerAddress && newConnectionParams.hasLaunchItem()) {
                savedIntent = intent;
                String tenantCode = brokerClient.getWS1ServerHostname();
                accessPolicyController.saveBrokerInfo(brokerUrl, tenantCode, newConnectionParams.spid);

                String action = intent.getAction();
                // An app link for the last launched app relaunches it with the link's arguments
                // and SAML data.
                if (Intent.ACTION_VIEW.equals(action) && lastLaunchConnection.isApp()) {
                    lastLaunchConnection.appCommandLine = newConnectionParams.args;
                    if (newConnectionParams.samlArgs != null) {
                        brokerClient.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                    }
                    applyWs1Saml(lastLaunchConnection,
                            newConnectionParams.samlArgs);
                    parsedUrlLink = newConnectionParams;
                    newConnectionParams.farmName = null;
                    connectLaunchItem(lastLaunchConnection);
                } else if (!newConnectionParams.isConnectOnly()) {
                    ssoLoginPending = true;
                    pendingIntent = null;
                }
            } else if (useSameBrokerAddress && newConnectionParams.isBrokerOnly()) {
                isSsoPending = false;
                screenController.onNewIntent(intent);
            } else if (isSameBrokerLink(newConnectionParams)) {

                if (savedAuthInfo != null
                        && !TextUtils.isEmpty(newConnectionParams.domainName)
                        && !savedAuthInfo.isValidDomain(newConnectionParams.domainName)) {

                    Toast.makeText(this,
                            R.string.connection_url_error_bad_domain_name,
                            Toast.LENGTH_SHORT).show();

                    pendingIntent = null;
                } else if (launchItems != null) {
                    // The named item is looked up by id or name among the broker's launch items.
                    // When it is found and the link asks for a launch, the protocol, arguments and
                    // SAML data come from the link and the previous launch is dropped.
                    // checkAuthStatus then leads to onGetAuthStatusTaskDone, which connects it.
                    String application = newConnectionParams.farmName;
                    if (application != null &&
                            application.length() > 0) {
                        String tenantCode = brokerClient.getWS1ServerHostname();
                        accessPolicyController.saveBrokerInfo(brokerUrl, tenantCode, newConnectionParams.spid);
                        LaunchItemConnection appOrDesktopToLaunch =
                                findConnectionByIdOrName(launchItems, application);
                        if (appOrDesktopToLaunch != null &&
                                newConnectionParams.hasLaunchItem()) {

                            String defaultProtocol = brokerClient.getGlobalPreferredProtocol();
                            String scheme = newConnectionParams.protocol;
                            if (!TextUtils.isEmpty(scheme) && !scheme.equalsIgnoreCase(defaultProtocol)) {
                                brokerClient.setGlobalPreferredProtocol(scheme);
                            }

                            appOrDesktopToLaunch
                                    .appCommandLine = newConnectionParams.args;
                            if (newConnectionParams.samlArgs != null) {
                                brokerClient.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                            }
                            applyWs1Saml(appOrDesktopToLaunch,
                                    newConnectionParams.samlArgs);
                            parsedUrlLink = newConnectionParams;
                            newConnectionParams.farmName = null;
                            if (lastLaunchConnection != null) {
                                clientManager.getActiveClient().removeLaunchItemConnection(
                                        lastLaunchConnection);
                                lockPending = false;
                                clearPendingLaunch();
                            }

                            pendingConnection =
                                    appOrDesktopToLaunch;
                            checkAuthStatus();
                        } else if (appOrDesktopToLaunch == null) {
                            Toast.makeText(
                                    this,
                                    getString(
                                            R.string.connection_url_error_cannot_find_specificed_launch_item,
                                            application),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            pendingIntent = null;
                        } else {
                            isSsoPending = true;
                            screenController.onNewIntent(intent);
                        }
                    } else {
                        if (newConnectionParams.isBrokerOnly()) {
                            // A broker-only link on a recent enough broker ends the session; for
                            // older brokers, the link goes to the screen.
                            if (brokerClient.getBrokerVersion() >= Client.CASCADIA_MIN_BROKER_VERSION) {
                                pendingIntent = null;
                                screenController.quitSession();
                            } else {
                                isSsoPending = true;
                                screenController.onNewIntent(intent);
                            }
                        } else {
                            isSsoPending = true;
                            screenController.onNewIntent(intent);
                        }
                    }
                } else {
                    isSsoPending = true;
                    screenController.onNewIntent(intent);
                }
            } else {
                isSsoPending = true;
                screenController.onNewIntent(intent);
            }
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return desktopShowing ? screenController.onOptionsItemSelected(item)
                : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (desktopShowing) {
            screenController.onPause();
        }
    }

    /**
     * The order is base preparation, then the session screen, then the button rebinding for
     * dialogs 19, 20 and 21.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        screenController.onPrepareDialog(id, dialog, args);

        prepareDialogButtons(id, dialog, args);
    }

    @Override
    public void onReAuthTaskDone(Client client) {
        if (pendingConnection != null) {
            connectLaunchItem(pendingConnection);
        } else {
            super.onReAuthTaskDone(client);
        }
    }

    /**
     * permissions and grantResults are parallel arrays. Each granted permission restarts the
     * feature it gates: the camera, audio, or location for the H5MMR controller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper pm = PermissionHelper.getInstance();
        pm.setPending(false);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                AppLog.debug(TAG, " permission " + permissions[i] + " granted");
                if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    screenController.restartRtavIfNeeded();
                }

                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                    screenController.restartOverlayIfNeeded();
                }
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                        || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                    H5MMRManager.getInstance().h5mmrController.onPermissionGranted();
                }
            } else {
                AppLog.debug(TAG, " permission " + permissions[i] + " denied");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (desktopShowing) {
            screenController.onResume();
        }
    }

    /**
     * A Java thread cannot be started again after it has run, so start() on a finished loop throws
     * IllegalThreadStateException, which is logged here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!MainLoop.getSharedMainLoop().isAlive()) {
            try {
                MainLoop.getSharedMainLoop().start();
            } catch (IllegalThreadStateException ex) {
                AppLog.errorWithThrowable(TAG, "can not start MKS Mainloop", ex);
            }
        }
        screenController.startFlexMode();
    }

    @Override
    protected void onStop() {
        super.onStop();
        screenController.stopFlexMode();
    }

    /**
     * With no reverse URL, the titan client connects directly using the broker client's license
     * data. With one, a backend client fetches a reverse-connection token, which comes back
     * through onTitanReverseConnServiceToken and re-enters here with no reverse URL. Unknown items
     * or an empty server address are ignored.
     */
    @Override
    public void onTitanCreateSpecTaskDone(Client client, String launchItemId, String serverAddr,
                                          String titanPort, String maybeReverseUrl, String maybeReverseTicket) {

        LaunchItemConnection connection =
                findConnectionById(launchItemId);
        if (connection != null && !TextUtils.isEmpty(serverAddr)) {
            if (TextUtils.isEmpty(maybeReverseUrl)) {
                String licenseData = client.getLicenseData();
                Client titanClient = getOrCreateTitanClient(
                        serverAddr);
                titanClient.titanConnectToLaunchItem(connection,
                        titanPort, licenseData, maybeReverseTicket);
            } else {
                Client backendClient = getOrCreateBackendClient(
                        maybeReverseUrl);
                backendClient.getTitanReverseConnectionToken(
                        serverAddr, maybeReverseUrl, launchItemId, titanPort);
            }
        }
    }

    @Override
    public void onTitanReverseConnServiceToken(Client client, String launchItemId,
                                               String serverAddr,
                                               String token, String reverseTicket) {
        // The token is passed in the port position and the reverse URL as null. The second pass
        // therefore takes the direct branch, where titanConnectToLaunchItem receives the token as
        // its port argument along with the reverse ticket.
        onTitanCreateSpecTaskDone(client, launchItemId, serverAddr,
                token, null /* maybeReverseUrl */, reverseTicket);
    }

    @Override
    public void onTitanServiceError(Client client, Task task,
                                    ErrorInfo errorInfo, X509Certificate[] certs) {
        // Titan errors are reported against the active broker client through the base class,
        // bypassing this class's onErrorInfo.
        super.onErrorInfo(clientManager.getActiveClient(), task, errorInfo, certs);
    }

    @Override
    public void onTitanServiceLaunchItem(Client client, Task task,
                                         LaunchItemConnection conn, LaunchItemConnectionInfo connInfo) {
        dismissQuitDialog();
        if (cancelRequested) {
            task.cancel();
            clearPendingLaunch();
            cancelRequested = false;
            return;
        }

        // New connections and desktops copy the license data to the active client and may redirect
        // to a backend. An app that reuses its session goes straight to handleLaunchItem.
        if (conn.newConnNeeded ||
                (!conn.isApp() && !conn.isAppSession())) {
            clientManager.getActiveClient().setLicenseData(conn.licenseData);
            if (!redirectToBackend(conn, connInfo)) {
                handleLaunchItem(client, task, conn, connInfo);
            }
        } else {
            handleLaunchItem(client, task, conn, connInfo);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (desktopShowing) {
            screenController.onWindowFocusChanged(hasFocus);
        }
        // USB redirection follows window focus whether or not the session shows.
        UsbRedirectionManager usbRedirectionManager = UsbRedirectionManager.getInstance(SolbevoHorizonPcoipActivity.this);
        usbRedirectionManager.setFocused(hasFocus);
    }

    // The sidebar's scroll view reports through the sidebar host's callbacks.

    @Override
    public void onScrolled(int scrollOffset) {
        // Scroll offsets map to onScrollChanged with a y of 0, while overlay positions pass both
        // values.
        onScrollChanged(scrollOffset, 0);
    }

    @Override
    public void onOverlayPositioned(int pos, int top) {
        onScrollChanged(pos, top);
    }

    @Override
    public void onTouchReleased() {
        // Releasing a touch passes the scroll view's vertical position to onScrollEnd.
        onScrollEnd(sideBarScrollView.getScrollY());
    }

    @Override
    public void onShownLeft() {
        onSidebarToggled(true);
    }

    @Override
    public void onShownRight() {
        onSidebarToggled(false);
    }

    @Override
    public void onScrollEnd(int yPx) {
        // When a scroll ends during a session, swiping is disabled until the next scroll report,
        // and the screen learns the panel's final y.
        if (desktopShowing) {
            setSidebarScrollEnabled(false);
            screenController.onSidebarScrolled();
            screenController.onSidebarMoved(yPx);
        }
        hideSoftKeyboard();
    }

    public boolean isEnabled() {
        // Reports false before the views exist.
        if (sideBarScrollView == null) {
            return false;
        }
        return sideBarScrollView.isSidebarEnabled();
    }

    // The session screen's reports (DesktopHelper).

    public boolean isAppShiftShown() {
        return appShiftHelper.isShown();
    }

    public void hideAppShift() {
        appShiftHelper.hide();
    }

    public void closeAppShiftMenu() {
        closeSideBar();
    }

    public void setAppShiftEnabled(boolean enabled) {
        setSidebarScrollEnabled(enabled);
    }

    public void refreshAppShift() {
        refreshAppShiftItems();
    }

    /** The toolbar is hidden (full screen) or shown: the options menu follows. */
    public void setActionBarHidden(boolean hidden) {
        updateOptionsMenu(hidden);
    }

    /** The session connected: the launch is complete. */
    public void enableLaunchUi() {
        launchingConnection = null;
        completeLaunch();
    }

    public void onSessionLoaded() {
        hideWaitingView();
    }

    /** The user ended a session: no idle warning comes for it any more. */
    public void onUserInitDisconnect() {
        cancelIdleTimer();
    }

    /** An app session ended on its own: the launch items are fetched again. */
    public void onAppSessionEnded(Client client) {
        backToLaunchItems();
    }

    /** The session failed: the launch and its dialogs are dropped. */
    public void finishSession() {
        clearPendingDialogs();
        launchingConnection = null;
        completeLaunch();
    }

    public void onSessionCleanup() {
        sessionRunning = false;
        closeSideBar();
    }

    /** After a session's cleanup, or a local quit while a disconnect hangs: back to the main view. */
    public void resetSession() {
        returnToMain();
    }

    public void quitLocalSession() {
        returnToMain();
    }

    /** A secondary display now shows the session: the menu fits the device's remaining role. */
    public void onSecondaryDisplayStarted() {
        invalidateOptionsMenu();
    }

    public boolean isScreenLocked() {
        return ((android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public boolean isSessionInForeground() {
        // The session counts as in the foreground only while it shows and the activity is at least
        // resumed.
        return desktopShowing && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
    }

    public void updateOptionsMenu(boolean fullscreen) {
        // Rebuilds the session menu: empty in presentation mode, the fullscreen menu when the
        // toolbar is hidden, otherwise the arc or the normal menu. It needs the session showing
        // and a known menu.
        if (desktopShowing && optionsMenu != null) {
            closeOptionsMenu();
            optionsMenu.clear();
            MenuInflater inflater = getMenuInflater();
            if (!ScreenState.getInstance().presentationMode) {
                if (fullscreen) {
                    inflater.inflate(R.menu.desktop_fullscreen, optionsMenu);
                } else if (SharedPreferencesUtil.isArcMode(this)) {
                    inflater.inflate(R.menu.desktop_arc, optionsMenu);
                } else {
                    inflater.inflate(R.menu.desktop, optionsMenu);
                }
            }
        }
    }

    @Override
    public void onSearchClosed() {
        // clear search text and focus
        if (appShiftSearchText != null) {
            appShiftSearchText.clearFocus();
            appShiftSearchText.setEnabled(false);
        }

        resetSearch(false);

        if (desktopShowing) {
            screenController.onSearchClosed();
        }
    }

    public void cancelIdleTimer() {
        // Stops the idle alarm and closes the timeout warning. dismissDialog throws for a dialog
        // that was never created, so that failure is swallowed.
        if (idleAlarm.isArmed()) {
            idleAlarm.cancel();
        }

        try {
            dismissDialog(11);
        } catch (Exception e) {
            // do nothing here
        }
    }

    @Override
    protected void onRecentItemsLoaded(LaunchItemConnection[] conns) {
        super.onRecentItemsLoaded(conns);

        // Recent items saved without a protocol get the default set below before they are used.
        for (int i = 0; i < conns.length; i++) {
            LaunchItemConnection item = conns[i];
            if (item.preferredProtocol == null) {
                item.preferredProtocol = "BLAST";
            }
        }
    }

    public void closeSideBar() {
        if (sideBarScrollView != null && sideBarScrollView.isLeftVisible()) {
            sideBarScrollView.showRight();
        }
    }

    public void refreshConnectionItems() {
        updateAppShiftConnections(null);
    }

    @Override
    public void onSearchTextChanged() {
        // Typing is ignored while a header replaces the search bar. App sessions search through
        // AppShiftListManager. Other sessions search through AppShiftHelper in search mode, and an
        // empty field leaves search mode and refreshes with focus.
        if (appShiftSearchBar.getVisibility() != View.VISIBLE) {
            return;
        }

        String search = appShiftSearchText.getText().toString();
        if (appSession) {
            appShiftAdapter.setItems(appShiftManager.searchSections(search));
            appShiftAdapter.notifyDataSetChanged();
            return;
        }

        if (search.length() > 0) {
            appShiftAdapter.setSearchMode(true);
            appShiftAdapter.setItems(appShiftHelper.search(search));
            appShiftAdapter.notifyDataSetChanged();
        } else {
            appShiftAdapter.setSearchMode(false);
            appShiftHelper.clearSearch();
            appShiftHelper.refresh(true);
        }
    }

    /** The connection library's own strings follow the device's language (see cdk.I18n). */
    public void onLocaleChanged() {
        I18n.getInstance().setLocale(getResources().getConfiguration().getLocales().get(0));
    }

    /** The identity portal's web page for this broker, with the service provider and the item to open. */
    public String getWs1WebUrl(AccessPolicyController.Ws1Info info) {
        return buildWs1Url("https", info);
    }

    /** The same request for the portal's own app, used when it is installed and no browser is. */
    public String getWs1AppUrl(AccessPolicyController.Ws1Info info) {
        return buildWs1Url("ws1", info);
    }

    private String buildWs1Url(String scheme, AccessPolicyController.Ws1Info info) {
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(info.ws1Hostname).path("/");
        String[][] params = {{"spId", info.spId}, {"spUrl", info.spUrl},
                {"resourceName", info.resourceName}, {"relayInfo", info.relayInfo}};
        for (String[] param : params) {
            if (!TextUtils.isEmpty(param[1])) {
                builder.appendQueryParameter(param[0], param[1]);
            }
        }
        return builder.build().toString();
    }

    /**
     * Resolves the launching item's agent host on a worker thread and posts the result to
     * uiHandler. Channel and unity settings go to the native layer and the keep-alive service
     * stops before the thread starts. A null launchingConnection means no launch is running, so
     * nothing happens.
     */
    public synchronized void probeAgentAddress(final Client client) {
        final LaunchItemConnection conn = launchingConnection;
        if (conn == null) {
            return;
        }
        lastAgentAddress = null;
        String channelArgs = "VChan.VDPService.listener" + ","
                + conn.vdpserviceChannel;
        Native.getInstance().nativeSetChannelArgs(channelArgs);
        Native.getInstance().nativeSetIsUnityEnabled(conn.isApp() || conn.isAppSession());
        KeepAliveService.getInstance(this).stop();
        new Thread() {
            @Override
            public void run() {
                try {
                    String serverAddr = null;
                    int addrType = client.getServerIpProtocolUsage();
                    InetAddress[] serverAddrs = InetAddress.getAllByName(conn.address);
                    // A single address is used as it is, with IPv6 in brackets. With several, the
                    // first address of the family picked by getServerIpProtocolUsage is taken: 2
                    // picks IPv4, 4 picks IPv6, and any other value picks none. Example: [v6, v4]
                    // with usage 2 gives the v4 text.
                    if (serverAddrs.length == 1) {
                        InetAddress server = serverAddrs[0];
                        if (server instanceof Inet4Address) {
                            serverAddr = server.getHostAddress();
                        } else {
                            serverAddr = String.format("[%s]", server.getHostAddress());
                        }
                    } else {
                        for (int ii = 0; ii < serverAddrs.length; ++ii) {
                            if (addrType == 2 && serverAddrs[ii] instanceof Inet4Address) {
                                serverAddr = serverAddrs[ii].getHostAddress();
                                break;
                            } else if (addrType == 4 && serverAddrs[ii] instanceof Inet6Address) {
                                serverAddr = String.format("[%s]", serverAddrs[ii].getHostAddress());
                                break;
                            }
                        }
                    }

                    // When no address fits, the protocol compared here still connects by host
                    // name; otherwise message 2 reports the failure, as it does for an unknown
                    // host.
                    if (serverAddr == null) {
                        if (conn.preferredProtocol.equals("BLAST")) {
                            serverAddr = conn.address;
                            AppLog.debug(TAG, String.format("Connecting to Blast session using FQDN [%s]", serverAddr));
                        } else {
                            AppLog.error(TAG, String.format(
                                    "Can not resolve agent address [%s]",
                                    conn.address));

                            uiHandler.sendEmptyMessage(2);
                            return;
                        }
                    }

                    Message msg = uiHandler.obtainMessage(1);
                    Bundle b = new Bundle();
                    b.putString("original_agent_addr", conn.address);
                    b.putString("resolved_agent_addr", serverAddr);
                    b.putLong("client_peer", client.getClientPeer());

                    msg.setData(b);
                    uiHandler.sendMessage(msg);
                } catch (UnknownHostException ex) {
                    uiHandler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    /**
     * Sends a chosen item to the broker. lockPending marks a switch in progress and the screen
     * suspends, and the broker URL follows the item's own. A new app replaces retryConnection in
     * the app list and opens maximized unless arc mode is on. A null item returns to the start
     * screen.
     */
    public void connectLaunchItem(LaunchItemConnection conn) {
        pendingConnection = null;

        lockPending = true;
        screenController.suspendForSwitch();

        if (conn != null) {
            this.activeConnection = conn;
            brokerUrl = brokerUrlCache = conn.authInfo.brokerUrl;

            lastLaunchConnection = new LaunchItemConnection(conn);
            if (conn.iconPath == null) {
                conn.iconPath = launchItemIconPaths.get(conn.id);
            }

            if (conn.isApp()) {
                if (retryConnection == null || !retryConnection.id.equals(conn.id)) {
                    appShiftManager.removeItem(retryConnection);
                    retryConnection = conn;
                }
                if (!SharedPreferencesUtil.isArcMode(this)) {
                    conn.maximized = true;
                }
            }
            applyPreferredProtocol(conn, brokerClient.getGlobalPreferredProtocol());
            brokerClient.connectToLaunchItem(conn);
            setUrlHandlingStage(UrlHandlingStage.ConnectingOrTakingAction);
        } else {
            hideWaitingView();
            lockPending = false;
            resetToStart();
        }
    }

    @Override
    public void onSidebarToggled(boolean show) {
        // Swiping is re-enabled, the screen and the scroll view learn the new state, and the
        // keyboard hides.
        setSidebarScrollEnabled(true);
        screenController.onSidebarShown(show);
        if (sideBarScrollView != null) {
            sideBarScrollView.setSidebarShown(show);
            hideSoftKeyboard();
        }
    }

    @Override
    protected void resetAppShift() {
        appShiftHelper.reset();
        appShiftManager.clearAll();
    }

    public void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onSearchFocused() {
        // A connected hardware keyboard gets focus at once. The field is enabled only while the
        // search bar shows, and in arc mode a setting can suppress the soft keyboard.
        if (getResources().getConfiguration().hardKeyboardHidden ==
                Configuration.HARDKEYBOARDHIDDEN_NO) {
            appShiftSearchText.requestFocus();
        }

        if (appShiftSearchBar.getVisibility() == View.VISIBLE) {
            appShiftSearchText.setEnabled(true);
        }

        if (SettingsManager.getInstance().isSoftKeyboardSuppressed() && SharedPreferencesUtil.isArcMode(this)) {
            appShiftSearchText.setShowSoftInputOnFocus(false);
        }
        screenController.onSearchFocused();
    }

    @Override
    protected void showDesktopList() {
        // Configured brokers are written to the servers table first: inserted or updated by URL
        // and marked not trusted. The nickname defaults to the URL's label, and the username and
        // domain are stored only when set. Each broker opens and closes the database on its own,
        // and errors are logged per broker. Then the main view shows if the table exists;
        // otherwise desktops reload.
        if (brokerInfos != null && brokerInfos.size() > 0) {
            for (int cnt = 0; cnt < brokerInfos.size(); cnt++) {
                BrokerInfo brokerInfo = brokerInfos.get(cnt);
                UrlLabel urlLabel = new UrlLabel(brokerInfo.serverUrl);
                String fullUrl = urlLabel.getBrokerUrl();

                if (TextUtils.isEmpty(brokerInfo.nickname)) {
                    brokerInfo.nickname = urlLabel.getLabel();
                }

                DatabaseAdapter db = DatabaseAdapter.getInstance(this);
                BrokerInfo info = DatabaseAdapter.getBroker(this,
                        "com_solbevo_horizon_client_android_db_server_url",
                        fullUrl);

                try {
                    db.open();
                    ContentValues values = new ContentValues();
                    values.put("com_solbevo_horizon_client_android_db_server_url", fullUrl);
                    values.put("com_solbevo_horizon_client_android_db_server_nickname",
                            brokerInfo.nickname);
                    values.put("com_solbevo_horizon_client_android_db_server_trusted",
                            "com_solbevo_horizon_client_android_not_trusted");
                    if (!TextUtils.isEmpty(brokerInfo.windowsUsername)) {
                        values.put("com_solbevo_horizon_client_android_db_server_windows_username",
                                brokerInfo.windowsUsername);
                    }
                    if (!TextUtils.isEmpty(brokerInfo.domain)) {
                        values.put("com_solbevo_horizon_client_android_db_server_domain",
                                brokerInfo.domain);
                    }

                    if (info == null) {
                        db.insert(
                                "com_solbevo_horizon_client_android_connection_servers_table",
                                null, values);
                    } else {
                        String whereClause = "com_solbevo_horizon_client_android_db_server_url"
                                + "=?";
                        String[] whereArgs = new String[] {fullUrl};

                        db.update(
                                "com_solbevo_horizon_client_android_connection_servers_table",
                                values, whereClause, whereArgs);
                    }
                } catch (Exception e) {
                    AppLog.errorWithThrowable(TAG, "Error when processing LanriLor configured broker", e);
                } finally {
                    db.close();
                }
            }
        }

        if (hasConnectionServersTable(this)) {
            showMainView();
        } else {
            dismissQuitDialog();

            if (rootFrame == null) {
                inflateViews();
            }

            reloadDesktops(true);
            updateProgressState();
        }
    }

    protected void stopTraySessions() {
        // In tray mode, disconnect-on-close is turned off, all sessions disconnect and the tray
        // window finishes.
        if (Utility.isTrayModeEnabled(this)) {
            sessionManager.setDisconnectOnClose(false);
            sessionManager.disconnectAllSessions();
            TrayIconActivity.finishActive();
        }
    }

    @Override
    protected void connectItem(LaunchItemConnection conn) {
        // Apps open maximized, except in tray mode for brokers without a Ws1 hostname, where the
        // item keeps its own setting.
        if (Utility.isTrayModeEnabled(this) && conn.isApp() && !accessPolicyController.hasWs1Hostname(brokerUrl)) {
            super.connectItem(conn);
        } else {
            if (conn.isApp()) {
                conn.maximized = true;
            }
            super.connectItem(conn);
        }
    }

    /**
     * Also closes on generic motion events, such as mouse movement, resetting the idle timer.
     * Events within 500 ms of the dialog being posted are ignored. Example: posted at t, a motion
     * at t+300 ms is dropped and one at t+600 ms dismisses it.
     */
    private class TimeoutWarningDialog extends AlertDialog {

        public TimeoutWarningDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent ev) {
            /** If the motion event comes in quick succession, ignore the following ones. */
            if (lastDismissTimestamp + 500l > System.currentTimeMillis()) {
                return false;
            }

            onUserActivity();
            dismiss();
            if (SharedPreferencesUtil.isServiceLaunchEnabled(SolbevoHorizonPcoipActivity.this)) {
                sendDismissTimeoutWarning();
            }
            return true;
        }
    }

    /**
     * Runs on each layout pass while the waiting view is visible. It computes the session
     * resolution from the view's size, prefers a positive auto-fit resolution, and publishes the
     * result with the agent DPI and display count as the static ClientInfo.
     */
    private class ResolutionUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            if (screenController == null ||
                    waitingView == null ||
                    waitingView.getVisibility() != View.VISIBLE) {
                return;
            }

            screenController.computeResolution(waitingView);
            int resolutionW = screenController.getResolutionWidth();
            int resolutionH = screenController.getResolutionHeight();
            Point resolutions = screenController.computeAutoFitResolution();
            // Use the configured resolution when one is set.
            if (resolutions.x > 0 && resolutions.y > 0) {
                // For example, a computed 1280x720 becomes 1920x1080 when auto-fit returns that
                // size, while an auto-fit of 0x0 keeps 1280x720.
                resolutionW = resolutions.x;
                resolutionH = resolutions.y;
            }

            int agentDpi = Utility.getAgentDpi(SolbevoHorizonPcoipActivity.this);

            int displayNumber = Utility.getDisplayNumber(SolbevoHorizonPcoipActivity.this);

            AppLog.debug(TAG, "resolutionW: " + resolutionW + ", resolutionH: " + resolutionH +
                    " agentDpi: " + agentDpi + " displayNumber: " + displayNumber);

            Client.setClientInfo(new ClientInfo(resolutionW, resolutionH, agentDpi, displayNumber));
        }
    }
}

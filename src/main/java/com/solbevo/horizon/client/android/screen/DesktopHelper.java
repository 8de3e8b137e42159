/*
 * Runs one remote desktop session inside SolbevoHorizonPcoipActivity. It sizes the requested
 * desktop from the screen, the bars and the keyboard, starts and ends the native connection, and
 * drives the dialogs, key panels, toolbar overlay, secondary displays and notifications. Native
 * callbacks, listeners and delayed steps post integer messages to mainHandler, whose switch
 * applies the state changes on one looper. computeResolution writes tempResolutionWidth/Height,
 * and scheduleResize hands that size to MSG_UPDATE_VIEW_RESOLUTION, which pushes it into the
 * ScreenState singleton and the native display topology. The activity calls onCreate before
 * prepareSession, and the first onGlobalLayout after prepareSession opens the connection; quit,
 * requestDisconnect, disconnectSession and cleanupSession tear it down.
 */
package com.solbevo.horizon.client.android.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.solbevo.horizon.client.android.AbstractHorizonActivity;
import com.solbevo.horizon.client.android.DelayedAlarm;
import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.ConnectionParams;
import com.solbevo.horizon.client.android.LaunchException;
import com.solbevo.horizon.client.android.LaunchUriUtils;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.NativeCallback;
import com.solbevo.horizon.client.android.SolbevoHorizonPcoipActivity;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.SessionActivity;
import com.solbevo.horizon.client.android.VdpArgInfo;
import com.solbevo.horizon.client.android.appshift.AppShiftListManager;
import com.solbevo.horizon.client.android.appshift.SidebarHandler;
import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.cdk.ErrorInfo;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.dex.DexManager;
import com.solbevo.horizon.client.android.h5mmr.H5MMRManager;
import com.solbevo.horizon.client.android.keyboard.KeyEventListener;
import com.solbevo.horizon.client.android.keyboard.KeyboardManager;
import com.solbevo.horizon.client.android.keyboard.ToggleStateListener;
import com.solbevo.horizon.client.android.print.PrintActivity;
import com.solbevo.horizon.client.android.print.PrintManager;
import com.solbevo.horizon.client.android.rtav.RtavManager;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;
import com.solbevo.horizon.client.android.settings.SettingsActivity;
import com.solbevo.horizon.client.android.settings.SettingsManager;
import com.solbevo.horizon.client.android.settings.SettingsPreferenceListener;
import com.solbevo.horizon.client.android.usb.UsbRedirectionManager;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import clipboard.ClipboardUtil;
import common.ErrorCodes;
import common.H264Support;
import session.NetworkStats;
import app.media.AudioRecorder;
import app.media.PermissionHelper;
import keepalive.KeepAliveService;
import presentation.PresentationController;
import presentation.PresentationListener;
import scaling.ScaleCalculator;
import status.StatusManager;

import java.net.URI;
import java.util.Locale;

/**
 * prepareSession registers this class as the global layout listener of desktopView's tree, so
 * onGlobalLayout runs after each layout pass. As the pie menu callback it receives toolbar overlay
 * picks in onMenuItemSelected.
 */
public class DesktopHelper implements ViewTreeObserver.OnGlobalLayoutListener, PieMenuHandler.PieMenuCallback {
    private final static String TAG = "DesktopHelper";
    /**
     * Extra name and value that openSettings puts on the SettingsActivity intent.
     */
    private final static String SETTINGS_REFERER_PARAM = "RETURN_FROM";
    private final static int SETTINGS_REFERER_VALUE = 23;

    /** Dialog box ID constants. */
    // The dialog with 2000 id can be canceled by user and connection should be terminated at that time.
    public final static int DIALOG_DISCONNECTING = 2000;
    // Inform the user of an exception.
    public final static int DIALOG_ERROR = 2001;
    // Display the gesture map.
    public final static int DIALOG_GESTURE_MAP = 2002;
    // Confirm that the user wants to disconnect.
    public final static int DIALOG_QUIT_CONFIRM = 2003;
    /**
     * Asks whether to keep waiting. progressHandler shows it when the loading bar reaches 100
     * before any status 1 has marked ScreenState connected. Its negative button disconnects and
     * cleans up, and its positive button opens DIALOG_CONTINUE_WAIT.
     */
    public final static int DIALOG_WAIT_CONFIRM = 2004;
    /**
     * Progress dialog kept in continueWaitDialog so that MSG_VIEW_SESSION_CONNECTED can dismiss it
     * once the session connects. Its cancel button and the back key end the session.
     */
    public final static int DIALOG_CONTINUE_WAIT = 2005;
    /**
     * Shown by DisconnectingTimeoutListener after the disconnecting dialog has waited
     * DISCONNECT_WAIT_TIME. Its negative button restarts that wait, and its positive button quits
     * the local session.
     */
    public final static int DIALOG_KEEP_ALIVE_DISCONNECT = 2006;

    /**
     * Milliseconds that disconnectTimer waits after DIALOG_DISCONNECTING is shown, before
     * DisconnectingTimeoutListener replaces it with DIALOG_KEEP_ALIVE_DISCONNECT.
     */
    private final static int DISCONNECT_WAIT_TIME = 30000;

    /** Message IDs handled by the main handler. */
    private final static int MSG_CONNECTION_STATUS = 1001;
    private final static int MSG_CHECK_ABORT_DISCONNECT = 1002;
    /**
     * Also used as the cancel message of a cancellable DIALOG_DISCONNECTING, so cancelling that
     * dialog takes the same path as this message. ClipboardUtil is handed mainHandler in
     * prepareSession.
     */
    private final static int MSG_CLIPBOARD_WANTS_DISCONNECT = 1003;
    private final static int MSG_VIEW_SESSION_CONNECTED = 1004;
    private final static int MSG_REFRESH_KEYBOARD_LAYOUT = 1005;
    private final static int MSG_SWITCH_KEYBOARD_VIEW = 1006;
    private final static int MSG_UPDATE_VIEW_RESOLUTION = 1007;
    private final static int MSG_DESKTOP_VIEW_REFRESHED = 1008;
    private final static int MSG_KEYBOARD_LAYOUT_CHANGE = 1009;
    private final static int MSG_KEYBOARD_REGION_CHANGE = 1010;
    private final static int MSG_VIEWPORT_SCROLL = 1011;
    private final static int MSG_INIT_VIEWPORT = 1012;
    private final static int MSG_CURSOR_MOVED = 1013;
    private final static int MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY = 1014;
    private final static int MSG_SHOW_AUX_KEYBOARD = 1015;
    private final static int MSG_SCHEDULED_REFRESH = 1016;
    private final static int MSG_REFRESH_VIEW_VISIBLE = 1017;
    private final static int MSG_HIDE_APP_SHIFT = 1018;
    private final static int MSG_MOVE_APP_SHIFT = 1019;
    private final static int MSG_APP_SESSION_ENDED = 1020;
    private final static int MSG_UPDATE_DESKTOP_VIEWS = 1021;
    private final static int MSG_RTAV_CHANGED = 1023;
    private final static int MSG_RTAV_STOP = 1024;
    private final static int MSG_AUDIO_CAPTURE_START = 1025;
    private final static int MSG_AUDIO_CAPTURE_STOP = 1026;
    private final static int MSG_REFRESH_SYSTEMUI = 1027;
    private final static int MSG_CLEAR_SYSTEM_UI_FLAGS = 1028;
    private final static int MSG_UPDATE_TOOLBAR = 1029;
    private final static int MSG_HIDE_KEYBOARD_VIEW = 1030;
    private final static int MSG_RESHOW_KEYBOARD_VIEW = 1031;
    private final static int MSG_CLOSE_SECONDARY_DISPLAY = 1032;
    private final static int MSG_REMOTE_DPI = 1033;
    private final static int MSG_KB_PASTE_DONE = 1034;
    private final static int MSG_CHECK_SECONDARY_DISPLAY = 1035;
    private final static int MSG_NETWORK_STATISTIC = 1037;

    /**
     * Bundle keys for DIALOG_ERROR. handleConnectionStatus fills them. onCreateDialog reads the
     * code and source once, when the dialog is built, and onPrepareDialog reads the message each
     * time the dialog is shown.
     */
    private final static String EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE";
    private final static String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";
    private final static String EXTRA_ERROR_SOURCE = "EXTRA_ERROR_SOURCE";
    /**
     * The source decides which branch of the error dialog's OK button runs. A bundle without a
     * source is read as ERROR_SOURCE_PCOIP.
     */
    private final static String ERROR_SOURCE_PCOIP = "ERROR_SOURCE_PCOIP";
    private final static String ERROR_SOURCE_LIBCDK = "ERROR_SOURCE_LIBCDK";

    /**
     * Saved full-screen choice, true when the action bar was hidden. It is read at session start,
     * in the layout pass, in the resolution code and in checkSecondaryDisplay; exitFullScreen
     * writes it back to false.
     */
    private final static String PREFERENCE_KEY_ACTION_BAR_HIDDEN =
            "com.solbevo.horizon.client.android.hide_action_bar";
    /**
     * Preference that enables the secondary display. This class only ever writes false to it: when
     * a pointing device appears, when the user backs out of a presentation mode, or when the
     * display is blocked.
     */
    private final static String PREF_KEY_ENABLE_SECONDARY_DISPLAY = "ENABLE_SECONDARY_DISPLAY";
    /**
     * Channel id shared by createNotificationChannel and showNotification; the builder is given
     * the same id so its notifications post to that channel.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "horizon_channel_id";

    /** Immersive full screen system UI flags. */
    private final static int IMMERSIVE_UI_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Static, so the latest remote DPI comparison is shared by every DesktopHelper instance.
     * MSG_REMOTE_DPI sets it, disconnectSession resets it to NOCHANGE, and computeResolution reads
     * it to choose the DPI-sync path.
     */
    private static DpiChange dpiChangeState = DpiChange.NOCHANGE;
    /**
     * Candidate densities in descending order. fitToScreenDensity starts at the first one below
     * the device density and moves to smaller ones until the desktop is big enough.
     */
    private static final float[] scaleSteps = {3f, 2f, 1.5f, 1f};

    /**
     * Bottom inset from the first computeVerticalOffsets measurement. After a rotation it is
     * reused to fill in the offset of the other orientation.
     */
    private int bottomInset;
    /**
     * Per-orientation height reductions used by computeTargetSize. Zero means not measured yet,
     * and MSG_SCHEDULED_REFRESH zeroes both to force a new measurement.
     */
    private int portraitOffset;
    private int landscapeOffset;
    /**
     * Last seen action bar height. It is kept while the bar is hidden so that full-screen sizing
     * can add it back to the available height.
     */
    private int actionBarHeight;
    /**
     * systemBarOffset, sideInset, dockHeight and barOffset feed only the fixed-offset sizing path
     * (SettingsManager.usesFixedOffsets). initDeviceOffsets resets all four, and computeBarOffsets
     * measures the last three.
     */
    private int systemBarOffset;
    private int sideInset;
    private int dockHeight;
    private int barOffset;

    private TouchPadController touchPad;
    private DesktopView desktopView;
    private View activeView;
    private View desktopContainer;
    private ProgressDialog continueWaitDialog;
    private ViewGroup auxImFrame;
    private ResolutionSettings.Resolution resolutionOption;
    /**
     * Desktop size chosen by the latest computeResolution. Callers snapshot it, recompute, and
     * schedule a resize only when a side changed; scheduleResize sends these values.
     */
    private int tempResolutionWidth;
    private int tempResolutionHeight;
    /**
     * lastOrientation stays 0 until the first onConfigurationChanged. previousOrientation is the
     * orientation the desktop scale was last applied for, so a difference between the two marks a
     * rotation that still has to be handled.
     */
    private int lastOrientation;
    private int previousOrientation;
    /**
     * Thresholds for fitToScreenDensity. Screens estimated under 13 inches diagonal get density
     * scaling, and the scaling continues while the shorter desktop side is 480 or less.
     */
    private double maxDiagonalInches = 13;
    private int minDimension = 480;
    /**
     * Index that applyResolutionSettings falls back to when the favorite resolution exceeds the
     * H.264 limit; nothing in this class changes it from 0.
     */
    private int favoriteResolutionIndex = 0;

    private String serverHost;
    private int viewPort;
    private int sessionPort;
    private String sessionToken;
    private String protocol;
    private int udpProxyRemotePort;

    private ActionBar actionBar;
    private LinearLayout gestureContainer = null;
    /**
     * False until a connection has been started. onGlobalLayout starts the connection on the first
     * pass where this is false and ScreenState is not connected. markInitialized sets it without
     * connecting.
     */
    private boolean initialized;
    /**
     * Full-screen touchpad state. prepareSession restores it from preferences, toggleTouchpad
     * flips it, and onResume clears it when the full-screen setting is off.
     */
    private boolean touchpadEnabled = false;
    private boolean quitting;
    /**
     * Whether the app shift sidebar was showing before secondary display mode 1 hid it.
     * enterSecondaryDisplayMode uses it to re-enable the sidebar on the way back.
     */
    private boolean appShiftWasShown = false;
    /**
     * Set once the session is torn down or an error dialog has been chosen. It stops the loading
     * progress ticks, makes onError only log later errors, and keeps handleConnectionStatus from
     * showing a second error.
     */
    protected boolean disconnected;
    /**
     * Set by onPause in touchpad mode, so that the next mode-1 updateDesktopViews keeps the
     * earlier appShiftWasShown value instead of overwriting it with the sidebar state at the
     * pause.
     */
    private boolean pausedInTouchpadMode = false;
    /**
     * True when the protocol passed to setConnectionParams equals "BLAST", ignoring case. The
     * disconnect, USB and resolution-limit paths branch on it.
     */
    private boolean usingBlast;
    /**
     * Set by onPause and cleared by onResume. While it is true, network statistics and the enter
     * broadcast from DexManager are ignored.
     */
    private boolean paused = false;

    private Configuration lastConfiguration;
    private Locale locale;
    private ConnectivityManager connectivityManager;
    private ClipboardUtil dragDropHandler;

    /**
     * disconnectTimer turns a long disconnecting dialog into the keep-alive question. quitTimer
     * forces disconnectSession when a BLAST user disconnect gets no status 0 within 5 seconds. The
     * constructor sets both listeners.
     */
    private DelayedAlarm disconnectTimer = null;
    private DisconnectingTimeoutListener disconnectingTimeoutListener = null;
    private DelayedAlarm quitTimer = null;
    private UserDisconnectTimeoutListener userDisconnectTimeoutListener = null;

    /** Currently displayed toast */
    private Toast currentToast;
    private StatusManager statusManager;
    private ScreenStateReceiver screenStateReceiver = null;
    /**
     * Last Configuration.hardKeyboardHidden value. HARDKEYBOARDHIDDEN_NO switches the sizing,
     * scaling and aux keyboard logic into their hardware-keyboard variants.
     */
    private int keyboardHiddenState;
    private KeyboardManager auxImKeyboard;
    public Client client;
    private SessionLoadingFragment loadingDialog;
    /**
     * Step added to the loading bar on each 500 ms tick: 1 until the session connects, then a
     * quarter of what remains.
     */
    private int progressIncrement;
    private Rect flexBounds;
    private int progressValue;
    private boolean flexModeActive;
    /**
     * Kept from onError until the next status 0 from the native layer. That status uses it to show
     * the session timeout message, then clears it.
     */
    private ErrorInfo lastError = null;
    private DisplayChangeListener displayChangeListener;
    /**
     * Last Auximkeyboard region is stored to prevent overlap between session toolbar and aux im
     * keyboard
     */
    private AuxImRegion keyboardRegion;
    /**
     * Latest height of the touchpad as determined by OS
     */
    private int lastMaxHeight;
    /**
     * The height of the DesktopView, measured when it is dirty
     */
    private int lastDesktopHeight;
    /**
     * rotationPending is raised by an orientation change and cleared after the next layout pass or
     * desktop refresh; layoutRefreshPending is raised only during MSG_SCHEDULED_REFRESH. While
     * either is set, the offset code fills in the orientation it has not measured yet.
     */
    private boolean rotationPending;
    private boolean layoutRefreshPending;
    /**
     * Flag to determine if the desktop touch region width and height should be calculated using
     * DesktopView's reported width and height or the adjusted width and height based on scaling
     * factor.
     */
    private boolean useLiveSize;
    private PieMenuHandler toolbarOverlay;
    private SidebarHandler appShiftController;
    private PresentationController presentationController;
    private PresentationListener presentationListener;
    private View presentationBarView;
    /**
     * Either flag keeps onPause from treating the pause as going to the background, so no
     * notification or standby request is sent; onActivityResult clears both.
     */
    private boolean settingsOpen = false;
    private boolean externalIntentPending = false;
    /** Special actions that depend on the session still being live. */
    private boolean sessionDismissed = true;
    /**
     * Starts true. Once DisconnectingTimeoutListener fires it stays false for the life of this
     * helper, so a disconnecting dialog built afterwards cannot be cancelled and cancels
     * disconnectTimer instead.
     */
    private boolean cancelDisconnectEnabled = true;
    /**
     * True during the hide-then-reshow cycle started by auxImKeyListener.onShown, so that the
     * panel events produced by the cycle do not start it again.
     */
    private boolean keyboardTogglePending = false;
    /** Flag to determine if we are using h264 decoder in this session. */
    private boolean usingH264 = false;
    /**
     * Created on MSG_AUDIO_CAPTURE_START and kept after it stops, so that pause, resume, cleanup
     * and onDestroy can reach it.
     */
    private AudioRecorder audioRecorder;
    private RtavManager rtavManager;

    private SolbevoHorizonPcoipActivity activity;
    private SharedPreferences preferences;
    private DexManager dexManager;
    private FlexModeHelper flexModeHelper;
    /**
     * Set only when the constructor registers a pointer listener; onDestroy unregisters it and
     * clears the field.
     */
    private InputManager.InputDeviceListener inputDeviceListener;

    /**
     * Acts only in touchpad mode. A key press forwards its key code to the presentation controller
     * as a mouse button, and a release sends button 0.
     */
    private KeyboardManager.KeyActionListener mouseButtonKeyListener = new KeyboardManager.KeyActionListener() {
        @Override
        public void onRelease() {
            if (ScreenState.getInstance().touchpadMode) {
                presentationController.sendMouseButton(0);
            }
        }

        @Override
        public void onKeyPressed(int keyCode) {
            if (ScreenState.getInstance().touchpadMode) {
                presentationController.sendMouseButton(keyCode);
            }
        }
    };

    /**
     * A back key from the key panels closes an open overlay touchpad and, in touchpad mode, also
     * forwards back to the presentation controller.
     */
    private KeyEventListener keyListener = new KeyEventListener() {
        @Override
        public void onKeyEvent(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (touchPad.isTouchpadShowing()) {
                    touchPad.toggleTouchpad();
                }

                if (ScreenState.getInstance().touchpadMode) {
                    presentationController.onBack();
                }
            }
        }
    };

    /** Listener for aux im toggled, with this, the auximkeyboard can be re-layouted. */
    private ToggleStateListener auxImKeyListener = new ToggleStateListener() {
        // In full screen (action bar hidden) and outside a pending toggle, hiding the aux keyboard
        // hides the toolbar image and queues MSG_REFRESH_SYSTEMUI, which re-applies the immersive
        // flags 300 ms later.
        @Override
        public void onHidden() {
            if (!actionBar.isShowing() && !keyboardTogglePending) {
                toolbarOverlay.hideAll();
                hideToolbar();
                Message msg = mainHandler.obtainMessage(MSG_REFRESH_SYSTEMUI);
                mainHandler.sendMessageDelayed(msg, 300);
            }
        }

        @Override
        public void onShown() {
            // Showing the aux keyboard in full screen switches to low-profile bars and shows the
            // pie wheel. With a hardware keyboard exposed it also cancels any queued immersive
            // refresh and starts a hide, wait 300 ms, reshow cycle through MSG_HIDE_KEYBOARD_VIEW
            // and MSG_RESHOW_KEYBOARD_VIEW; keyboardTogglePending blocks re-entry until the
            // reshow.
            if (!actionBar.isShowing() && !keyboardTogglePending) {
                desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                toolbarOverlay.showWheel();
                hideToolbar();
                if (keyboardHiddenState == Configuration.HARDKEYBOARDHIDDEN_NO) {
                    keyboardTogglePending = true;
                    mainHandler.removeMessages(MSG_REFRESH_SYSTEMUI);
                    Message msg = mainHandler.obtainMessage(MSG_HIDE_KEYBOARD_VIEW);
                    mainHandler.sendMessageDelayed(msg, 300);
                }
            }
        }
    };

    /**
     * Reacts to the DexManager enter and exit broadcasts. It does nothing until onCreate has built
     * a presentation controller, which happens only when Utility.isSettingDisabled() is true.
     */
    private BroadcastReceiver dexBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (presentationController == null) {
                return;
            }
            final String action = intent.getAction();
            if ("com.solbevo.horizon.client.android.DexManager.ACTION_ENTER_DEX_MODE".equals(action)) {
                // Entering launches the secondary display only when one is not already open, a
                // display is connected and the activity is not paused. Exiting closes it only when
                // the secondary activity is open and no display remains.
                if (!ScreenState.getInstance().secondaryActivityMode
                        && presentationController.isDisplayConnected() && !paused) {
                    launchSecondaryDisplay();
                }
            } else if ("com.solbevo.horizon.client.android.DexManager.ACTION_EXIT_DEX_MODE".equals(action)
                    && ScreenState.getInstance().secondaryActivityMode
                    && !presentationController.isDisplayConnected()) {
                closeSecondaryDisplay();
            }
        }
    };

    /**
     * Both callbacks wait 500 ms, then force the aux keyboard on (entering) or off (exiting). A
     * layout refresh 500 ms later is scheduled only when setAuxImVisible reports that the panel
     * actually changed. flexBounds keeps the fold rectangle for onGlobalLayout.
     */
    private FlexModeHelper.FlexModeListener flexModeListener = new FlexModeHelper.FlexModeListener() {
        @Override
        public void onExitFlexMode() {
            AppLog.debug(TAG, "exitFlexMode");
            flexModeActive = false;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (setAuxImVisible(false)) {
                        scheduleRefresh(500);
                    }
                }
            }, 500);
        }

        @Override
        public void onEnterFlexMode(Rect bounds) {
            AppLog.debug(TAG, "enterFlexMode, " + bounds.toString());
            flexBounds = bounds;
            flexModeActive = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (setAuxImVisible(true)) {
                        scheduleRefresh(500);
                    }
                }
            }, 500);
        }
    };

    /**
     * Handler used to handle messages that the native services need to pass to the UI thread.
     */
    private Handler mainHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs this helper,
        // so each case below runs there, in posting order. Native callbacks and the delayed steps
        // of this class all go through this switch.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTION_STATUS:
                    handleConnectionStatus(msg.arg1, msg.arg2);
                    break;
                // Posted 1 s after quit or quitSession. It shows the disconnecting dialog and
                // starts the 30 s timer; cancelling first means a repeated message restarts the
                // full wait.
                case MSG_CHECK_ABORT_DISCONNECT:
                    activity.showDialog(DIALOG_DISCONNECTING);
                    if (disconnectTimer.isArmed()) {
                        disconnectTimer.cancel();
                    }
                    disconnectTimer.schedule(DISCONNECT_WAIT_TIME);
                    break;
                // Ends the disconnect wait. Both dismissals are wrapped because
                // Activity.dismissDialog throws when that dialog id was never shown.
                case MSG_CLIPBOARD_WANTS_DISCONNECT: {
                    AppLog.debug(TAG, "CopyPaste Finish");
                    if (disconnectTimer.isArmed()) {
                        disconnectTimer.cancel();
                    }
                    try {
                        activity.dismissDialog(DIALOG_DISCONNECTING);
                    } catch (Exception e) {}
                    try {
                        activity.dismissDialog(DIALOG_KEEP_ALIVE_DISCONNECT);
                    } catch (Exception e) {}
                    // With sessionDismissed true the session really ends. BLAST asks the native
                    // layer to disconnect and arms the 5 s quitTimer, which calls
                    // disconnectSession if no status 0 arrives first; other protocols disconnect
                    // at once. When the flag was false the session is kept and only the flag is
                    // restored.
                    if (sessionDismissed) {
                        if (usingBlast) {
                            Native.getInstance().nativeUserInitDisconnect();
                            activity.onUserInitDisconnect();
                            startQuitTimer();
                            break;
                        }
                        disconnectSession();
                        break;
                    }
                    // Clear this flag when pending to start session again.
                    sessionDismissed = true;
                    break;
                }
                // The native layer reports the session as up. This dismisses a continue-wait
                // dialog, speeds up the loading bar, reads whether H.264 is in use and applies the
                // resolution limit. It resizes when the size the server has differs from the size
                // requested or the limit is on.
                case MSG_VIEW_SESSION_CONNECTED: {
                    if (continueWaitDialog != null && continueWaitDialog.isShowing()) {
                        activity.dismissDialog(DIALOG_CONTINUE_WAIT);
                    }
                    // A quarter of what is left, at least 1. Progress 60 gives 10, so four 500 ms
                    // ticks reach 100; progress 98 gives 0, which is clamped to 1.
                    progressIncrement = (100 - loadingDialog.getProgress()) / 4;
                    if (progressIncrement <= 0) {
                        progressIncrement = 1;
                    }

                    usingH264 = Native.getInstance().nativeGetUsingH264State();
                    applyResolutionSettings();

                    ScreenState state = ScreenState.getInstance();
                    if (state.expectedWidth != state.currentWidth
                            || state.expectedHeight != state.currentHeight
                            || ResolutionSettings.getInstance().isResolutionLimited()) {
                        updateResolution();
                        scheduleResize();
                        updateDesktopScale();
                    }
                    activity.onSessionLoaded();
                    break;
                }
                case MSG_REFRESH_KEYBOARD_LAYOUT:
                    auxImKeyboard.syncLockState((KeyboardManager.KeyEventParams) msg.obj, msg.arg1);
                    break;
                case MSG_SWITCH_KEYBOARD_VIEW:
                    auxImKeyboard.togglePanel(KeyboardManager.ViewType.AuxIm);
                    if (presentationListener != null) {
                        presentationListener.onKeyboardStateChanged(isAuxKeyboardShown());
                    }
                    break;
                // Applies a size chosen by scheduleResize: the requested size becomes the expected
                // size, setDesktopRegion may adjust it, and the applied size then replaces the
                // expected one. The display offset has to be applied before the topology goes to
                // the native layer, because it moves the secondary region and rebuilds
                // ScreenState's topology. Each region's view is then told about the new topology.
                case MSG_UPDATE_VIEW_RESOLUTION: {
                    ScreenState state = ScreenState.getInstance();
                    int width = state.expectedWidth = msg.arg1;
                    int height = state.expectedHeight = msg.arg2;
                    state.setDesktopRegion((DesktopView) msg.obj, width, height, 0);
                    state.expectedWidth = state.appliedWidth;
                    state.expectedHeight = state.appliedHeight;
                    AppLog.debug(TAG, "CHANGE: mExpectedW: " + msg.arg1 + " mExpectedH: " + msg.arg2);
                    state.resizePending = false;
                    applyDisplayOffset();
                    Native.getInstance().nativeSetDisplayTopology(state.displayTopology);
                    for (ScreenState.DesktopRegion region : state.regions) {
                        region.view.onTopologyUpdated();
                    }
                    touchPad.updateWindowPosition();
                    if (auxImKeyboard != null) {
                        auxImKeyboard.refreshPanels();
                    }
                    desktopView.resetViewport();
                    break;
                }
                // Ends a pending rotation and records the desktop height that onGlobalLayout
                // compares against. With a hardware keyboard exposed, the vertical scale follows
                // the view height: a 900 px view over an 1800 px desktop gives 0.5.
                case MSG_DESKTOP_VIEW_REFRESHED: {
                    ScreenState state = ScreenState.getInstance();
                    desktopView.refreshLayout();
                    rotationPending = false;
                    lastDesktopHeight = desktopView.getHeight();
                    lastMaxHeight = lastDesktopHeight;
                    if (keyboardRegion != null) {
                        Message viewport = mainHandler.obtainMessage(MSG_VIEWPORT_SCROLL);
                        mainHandler.sendMessageDelayed(viewport, 100);
                    }
                    if (keyboardHiddenState == Configuration.HARDKEYBOARDHIDDEN_NO) {
                        state.baseScaleY = (float) desktopView.getHeight() / state.currentHeight;
                    }
                    desktopView.postInvalidate();
                    break;
                }
                // Layout value 92 turns on both the setFlexMode and setJapaneseLayout flags of
                // ResolutionSettings, and any other value turns both off. The raw value is then
                // passed to the keyboard manager.
                case MSG_KEYBOARD_LAYOUT_CHANGE: {
                    int layout = msg.arg1;
                    if (92 == layout) {
                        ResolutionSettings.getInstance().setFlexMode(true);
                    } else {
                        ResolutionSettings.getInstance().setFlexMode(false);
                    }
                    ResolutionSettings.getInstance().setJapaneseLayout(92 == layout);
                    auxImKeyboard.setLayout(layout);
                    break;
                }
                // Three outcomes for a new region. An empty region with dismiss enabled hides a
                // showing aux keyboard and forgets the region. A non-empty region with the
                // keyboard up and popup enabled is stored, makes the panel sticky when the region
                // is not visible, and scrolls the viewport to it. Anything else is only stored,
                // and an empty one cancels a pending show.
                case MSG_KEYBOARD_REGION_CHANGE: {
                    AuxImRegion newRegion = (AuxImRegion) msg.obj;
                    if (newRegion.isEmpty() && ResolutionSettings.getInstance().isKeyboardDismissEnabled()) {
                        if (auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm)) {
                            // Hide the aux keyboard when the editing region is gone.
                            mainHandler.removeMessages(MSG_SHOW_AUX_KEYBOARD);
                            auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, false);
                            keyboardRegion = null;
                            break;
                        }
                    }
                    if (!newRegion.isEmpty()) {
                        if (auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm)
                                && ResolutionSettings.getInstance().isKeyboardPopupEnabled()) {
                            keyboardRegion = newRegion;
                            auxImKeyboard.setPanelSticky(KeyboardManager.ViewType.AuxIm, !newRegion.visible);
                            updateViewportForKeyboard(newRegion);
                            break;
                        }
                    }
                    if (newRegion.isEmpty()) {
                        mainHandler.removeMessages(MSG_SHOW_AUX_KEYBOARD);
                    }
                    keyboardRegion = newRegion;
                    break;
                }
                case MSG_VIEWPORT_SCROLL:
                    if (keyboardRegion != null) {
                        updateViewportForKeyboard(keyboardRegion);
                    }
                    break;
                // Recomputes the desktop size, and resizes and rescales only when the width or
                // height actually changed, so repeated keyboard layout passes do not resend the
                // same size.
                case MSG_INIT_VIEWPORT: {
                    int oldWidth = tempResolutionWidth;
                    int oldHeight = tempResolutionHeight;
                    updateResolution();
                    if (oldWidth == tempResolutionWidth && oldHeight == tempResolutionHeight) {
                        break;
                    }
                    scheduleResize();
                    updateDesktopScale();
                    break;
                }
                // A cursor move releases held keys. Unless DexManager's mode is active, a cursor
                // inside the keyboard rectangle schedules the aux keyboard to show in 500 ms. A
                // cursor above the edit rectangle first moves that rectangle so its middle sits on
                // the cursor.
                case MSG_CURSOR_MOVED:
                    auxImKeyboard.releaseHeldKeys();
                    if (dexManager.isDexSchiActive()) {
                        return;
                    }
                    if (keyboardRegion != null && !keyboardRegion.isEmpty()
                            && ResolutionSettings.getInstance().isKeyboardPopupEnabled()) {
                        ScreenState state = ScreenState.getInstance();
                        int x = (int) state.cursorX;
                        int y = (int) state.cursorY;
                        if (keyboardRegion.keyboardRect.contains(x, y)) {
                            if (y < keyboardRegion.viewRect.top) {
                                // For example, an edit rectangle from 400 to 440 and cursor y 300
                                // give a bias of 420 - 300 = 120. The rectangle becomes 280 to
                                // 320, centred on the cursor.
                                int bias = (keyboardRegion.viewRect.top + keyboardRegion.viewRect.bottom) / 2 - y;
                                keyboardRegion.viewRect.top -= bias;
                                keyboardRegion.viewRect.bottom -= bias;
                            }
                            Message show = mainHandler.obtainMessage(MSG_SHOW_AUX_KEYBOARD);
                            mainHandler.sendMessageDelayed(show, 500);
                        }
                    }
                    break;
                // arg1 carries the standby timeout: 65535 from onPause and screen off, 0 from
                // onResume and user present. The request is sent once state.standbyReady is set,
                // and readiness is then cleared. Until then the message re-posts itself every 100
                // ms with the same arg1; the senders remove queued copies, so only the newest
                // request retries.
                case MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY: {
                    ScreenState state = ScreenState.getInstance();
                    if (state.standbyReady) {
                        state.standbyReady = false;
                        Native.getInstance().nativeVDPPluginHostRequestStandby(msg.arg1);
                        break;
                    }
                    // Not ready yet, try again later.
                    Message retry = mainHandler.obtainMessage(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
                    retry.arg1 = msg.arg1;
                    mainHandler.sendMessageDelayed(retry, 100);
                    break;
                }
                case MSG_SHOW_AUX_KEYBOARD:
                    auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, true);
                    break;
                // Forces a fresh offset measurement by zeroing both orientation offsets and
                // setting layoutRefreshPending around updateResolution. A resize is sent only when
                // the size changed, but the scale, panels and viewport are always refreshed. In
                // normal full screen the toolbar handle is redrawn at its hidden position and the
                // full-screen choice is saved.
                case MSG_SCHEDULED_REFRESH: {
                    layoutRefreshPending = true;
                    portraitOffset = 0;
                    landscapeOffset = 0;
                    int prevWidth = tempResolutionWidth;
                    int prevHeight = tempResolutionHeight;
                    updateResolution();
                    layoutRefreshPending = false;
                    if (prevWidth != tempResolutionWidth || prevHeight != tempResolutionHeight) {
                        scheduleResize();
                    }
                    updateDesktopScale();
                    auxImKeyboard.refreshPanels();
                    desktopView.resetViewport();
                    desktopView.invalidate();
                    if (!actionBar.isShowing() && isNormalMode()) {
                        int xOffset = toolbarOverlay.getHiddenOffsetX();
                        int yOffset = toolbarOverlay.getScaledHeight();
                        toolbarOverlay.showAtPosition(xOffset, yOffset);
                        activity.setActionBarHidden(true);
                        preferences.edit().putBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, true).apply();
                    }
                    break;
                }
                // Both cases place the app shift tab over activeView. x is the view's left edge in
                // the window, and y adds (anchor height - tab height) times the scroll ratio:
                // anchor 800, tab 100 and ratio 0.5 put the tab 350 px below the view top. The
                // refresh case drags the tab, passing the view height, and the move case only
                // moves it. Nothing happens in touchpad mode or when the session is not in the
                // foreground.
                case MSG_REFRESH_VIEW_VISIBLE:
                case MSG_MOVE_APP_SHIFT: {
                    ScreenState state = ScreenState.getInstance();
                    if (activity.isAppShiftShown() && !state.touchpadMode && activity.isSessionInForeground()) {
                        int[] viewLocation = new int[2];
                        activeView.getLocationInWindow(viewLocation);
                        int xOffset = viewLocation[0];
                        int yOffset = viewLocation[1] + (int) ((appShiftController.getAnchorHeight()
                                - appShiftController.getTabHeight()) * appShiftController.getScrollRatio());
                        if (MSG_REFRESH_VIEW_VISIBLE == msg.what) {
                            appShiftController.dragTabTo(xOffset, yOffset, activeView.getHeight());
                            break;
                        }
                        appShiftController.moveTo(xOffset, yOffset);
                    }
                    break;
                }
                // Only phones hide the tab here.
                case MSG_HIDE_APP_SHIFT:
                    if (activity.isAppShiftShown()) {
                        if (AbstractHorizonActivity.isPhone()) {
                            appShiftController.hideTab();
                        }
                    }
                    break;
                case MSG_APP_SESSION_ENDED:
                    activity.onAppSessionEnded(client);
                    break;
                case MSG_UPDATE_DESKTOP_VIEWS:
                    updateDesktopViews();
                    break;
                // The capture parameters arrive as arg1, arg2 and the RtavFrameRate and
                // RtavPixelFormat bundle entries, and are passed on unchanged. Without RTAV
                // support rtavManager stays null and the request is dropped.
                case MSG_RTAV_CHANGED: {
                    int frameRate = msg.getData().getInt("RtavFrameRate");
                    String format = msg.getData().getString("RtavPixelFormat");
                    if (rtavManager != null) {
                        rtavManager.startCapture(msg.arg1, msg.arg2, frameRate, format);
                    }
                    break;
                }
                case MSG_RTAV_STOP:
                    if (rtavManager != null) {
                        rtavManager.stopCapture();
                    }
                    break;
                case MSG_AUDIO_CAPTURE_START:
                    // Only one recorder runs at a time; a running one is stopped before its
                    // replacement is created.
                    if (audioRecorder != null) {
                        audioRecorder.stop();
                    }
                    audioRecorder = AudioRecorder.create(activity, msg.arg1, msg.arg2);
                    audioRecorder.start();
                    break;
                case MSG_AUDIO_CAPTURE_STOP:
                    if (audioRecorder != null) {
                        audioRecorder.stop();
                    }
                    break;
                // Re-applies the immersive flags to the active view and hides the overlay and the
                // tab. In normal mode without the secondary display preference, the toolbar image
                // is hidden 500 ms later; any queued update is removed first, so a burst of
                // refreshes ends in a single update.
                case MSG_REFRESH_SYSTEMUI:
                    activeView.setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
                    toolbarOverlay.hideAll();
                    appShiftController.hideTab();
                    if (isNormalMode() && !Utility.isSecondaryDisplayEnabled(preferences)) {
                        Message update = mainHandler.obtainMessage(MSG_UPDATE_TOOLBAR);
                        mainHandler.removeMessages(MSG_UPDATE_TOOLBAR);
                        mainHandler.sendMessageDelayed(update, 500);
                    }
                    break;
                case MSG_CLEAR_SYSTEM_UI_FLAGS:
                    activeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    break;
                case MSG_UPDATE_TOOLBAR:
                    hideToolbar();
                    break;
                // Hides the panel now and reshows it after 300 ms. MSG_RESHOW_KEYBOARD_VIEW clears
                // keyboardTogglePending so that auxImKeyListener reacts again.
                case MSG_HIDE_KEYBOARD_VIEW: {
                    auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, false);
                    Message reshow = mainHandler.obtainMessage(MSG_RESHOW_KEYBOARD_VIEW);
                    mainHandler.sendMessageDelayed(reshow, 300);
                    break;
                }
                case MSG_RESHOW_KEYBOARD_VIEW:
                    auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, true);
                    keyboardTogglePending = false;
                    break;
                // Closing the secondary display returns the session to the primary view, which
                // enterSecondaryDisplayMode performs.
                case MSG_CLOSE_SECONDARY_DISPLAY:
                    enterSecondaryDisplayMode();
                    break;
                case MSG_REMOTE_DPI:
                    updateDpiChangeState(msg.arg1);
                    break;
                case MSG_KB_PASTE_DONE:
                    KeyboardManager.sendCtrlV();
                    break;
                // Sent by scheduleSecondaryDisplayCheck 1.5 s after the last request.
                case MSG_CHECK_SECONDARY_DISPLAY:
                    checkSecondaryDisplay();
                    break;
                // Statistics are dropped while paused.
                case MSG_NETWORK_STATISTIC:
                    if (!paused) {
                        Utility.getInstance().handleNetworkStats(activity, (NetworkStats) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * While the screen is locked every touch is swallowed. Otherwise an open function-key panel is
     * closed and false is returned, so the desktop view still handles the touch.
     */
    private View.OnTouchListener desktopTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (activity.isScreenLocked()) {
                return true;
            }

            if (auxImKeyboard != null
                    && auxImKeyboard.isPanelOn(KeyboardManager.ViewType.FunctionKey)) {
                auxImKeyboard.setPanelOn(KeyboardManager.ViewType.FunctionKey, false);
            }

            return false;
        }
    };

    /**
     * Handler used for progress dialog
     */
    private Handler progressHandler = new Handler() {
        // Drives the loading bar. Each tick adds progressIncrement and re-posts itself 500 ms
        // later until the value reaches 100 or the session is torn down. With the starting
        // increment of 1, an unconnected session takes 100 ticks, about 50 s, to reach 100. At 100
        // the fragment is dismissed, with the catch covering one that was never added, and the
        // gesture help, a secondary display or the wait question follows.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressValue >= 100) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    AppLog.debug(TAG, "no session loading dialog was ever shown");
                }
                activity.launchingAppSession = false;
                if (ScreenState.getInstance().connected) {
                    // Tool tips take precedence. Otherwise the secondary display is launched when
                    // no mouse is attached, when the secondary mode is one or three, or when the
                    // multi-monitor option is on.
                    if (ResolutionSettings.getInstance().isToolTipsEnabled()) {
                        activity.showDialog(DIALOG_GESTURE_MAP, null);
                    } else if (!Utility.hasMouseDevice(activity)
                            || Utility.isSecondaryModeOne(preferences)
                            || Utility.isSecondaryModeThree(preferences)
                            || SharedPreferencesUtil.isDexMultiMonitorEnabled(activity)) {
                        launchSecondaryDisplay();
                    }
                } else {
                    activity.showDialog(DIALOG_WAIT_CONFIRM, null);
                }
            } else {
                progressValue += progressIncrement;
                loadingDialog.incrementProgress(progressIncrement);
                if (!disconnected) {
                    progressHandler.sendEmptyMessageDelayed(0, 500);
                }
            }
        }
    };

    private SettingsPreferenceListener.PreferenceChangeObserver preferenceChangeListener
            = new SettingsPreferenceListener.PreferenceChangeObserver() {
        @Override
        public void onSettingChanged(SharedPreferences sharedPreferences,
                                     String sharedPreferenceKey,
                                     Object newValue) {
            // A new favorite resolution is applied at once. The resize and rescale happen only if
            // the size changed, and previousOrientation is synced so the next layout pass does not
            // also treat the change as a rotation.
            if (sharedPreferenceKey.equals("option_resolution_key")) {
                ResolutionSettings.Resolution newResolution =
                        ResolutionSettings.getInstance().getFavoriteResolution();
                if (!resolutionOption.equals(newResolution)) {
                    resolutionOption = newResolution;
                    int curWidth = tempResolutionWidth;
                    int curHeight = tempResolutionHeight;
                    updateResolution();
                    if (curWidth != tempResolutionWidth || curHeight != tempResolutionHeight) {
                        scheduleResize();
                        updateDesktopScale();
                    }
                    previousOrientation = lastConfiguration.orientation;
                }
            }

            if (sharedPreferenceKey.equals("option_enable_geolocation")) {
                if ((Boolean) newValue) {
                    H5MMRManager.getInstance().h5mmrController.enable();
                } else {
                    H5MMRManager.getInstance().h5mmrController.disable();
                }
            }

            // Recomputed after every preference change: touch redirection needs both the
            // redirection and the gesture settings, and it is off in locked mode.
            ScreenState.getInstance().touchRedirection = ResolutionSettings.getInstance().isTouchRedirectionEnabled()
                    && ResolutionSettings.getInstance().isGesturesEnabled() && isNormalMode();
        }
    };

    public DesktopHelper(SolbevoHorizonPcoipActivity activity) {
        // The alarms get their listeners before anything can arm them, and preferences are loaded
        // before the input listener below writes to them. Views are not looked up here; onCreate
        // does that.
        this.activity = activity;

        disconnectingTimeoutListener = new DisconnectingTimeoutListener();
        disconnectTimer = new DelayedAlarm();
        disconnectTimer.setListener(disconnectingTimeoutListener);
        userDisconnectTimeoutListener = new UserDisconnectTimeoutListener();
        quitTimer = new DelayedAlarm();
        quitTimer.setListener(userDisconnectTimeoutListener);

        preferences = Utility.getMigratedPreferences(this.activity);

        registerScreenReceiver();

        // When Utility.isSettingDisabled() is true and Utility.isChromeOs() is false, the
        // resolution becomes editable and an attached mouse turns the secondary display preference
        // off. A listener then watches for pointing devices: the first one to appear while none
        // was known turns the preference off and, in touchpad mode, closes the secondary display.
        if (Utility.isSettingDisabled() && !Utility.isChromeOs()) {
            final Context ctx = this.activity;
            ResolutionSettings.getInstance().setResolutionEditable(true);
            final InputManager inputManager = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
            final boolean hasMouse = Utility.hasMouseDevice(ctx);
            if (hasMouse) {
                preferences.edit().putBoolean(PREF_KEY_ENABLE_SECONDARY_DISPLAY, false).apply();
            }

            inputDeviceListener = new InputManager.InputDeviceListener() {
                // Tracks whether a pointing device is known, so only the first arrival acts; a
                // removal re-checks the remaining devices.
                private boolean enabled = hasMouse;

                @Override
                public void onInputDeviceAdded(int deviceId) {
                    InputDevice inputDevice = inputManager.getInputDevice(deviceId);
                    if (!enabled && Utility.isPointerDevice(inputDevice)) {
                        enabled = true;
                        if (ScreenState.getInstance().touchpadMode) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(PREF_KEY_ENABLE_SECONDARY_DISPLAY, false);
                            editor.apply();
                            closeSecondaryDisplay();
                        }
                    }
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    if (enabled) {
                        enabled = Utility.hasMouseDevice(ctx);
                    }
                }
            };
            // With a null handler, the input manager delivers callbacks on the calling thread's
            // looper.
            inputManager.registerInputDeviceListener(inputDeviceListener, null);
        }

        dexManager = DexManager.getInstance();
        dexManager.init(this.activity);
        dexManager.registerDexReceiver(this.activity, dexBroadcastReceiver);

        flexModeHelper = new FlexModeHelper(this.activity, flexModeListener);
    }

    /**
     * Shows the image for the state being left: off set to true uses the exit image. The toast is
     * centred, and in multi-window mode it is shifted so it sits over the desktop view's centre
     * rather than the screen's.
     */
    private Toast createTouchModeToast(Context context, boolean off) {
        Toast toast = new Toast(context);

        ImageView image = new ImageView(context);

        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setBackgroundResource(R.drawable.touchmode_bg);
        if (off) {
            image.setImageResource(R.drawable.touchmode_out);
        } else {
            image.setImageResource(R.drawable.touchmode_enter);
        }
        toast.setView(image);

        int[] position = new int[2];
        if (SolbevoHorizonPcoipActivity.sMultiWindowMode) {
            computeToastOffset(position);
        }
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, position[0],
                position[1]);

        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }

    /**
     * Common logic of updating desktop screen specific information.
     */
    private void updateResolution() {
        // Measures against desktopContainer; computeResolution can also be called with another
        // content view.
        computeResolution(desktopContainer);
    }

    /**
     * Compute offset of toast from center, for multi-window mode
     *
     * @param position position x/y
     */
    private void computeToastOffset(int[] position) {
        // The offset is the desktop view centre minus the screen centre. An 800x600 view at (100,
        // 0) on a 1080x1920 portrait screen has centre (500, 300) against (540, 960), which gives
        // (-40, -660). At 90 and 270 degree rotations the halves are taken from the swapped
        // metrics, and any other rotation value uses 0.
        int horizontalPosition;
        int verticalPosition;
        int desktopViewPosition[] = new int[2];

        // Calc current desktop view center, the absolute position on screen.
        desktopView.getLocationOnScreen(desktopViewPosition);
        int centerX = desktopViewPosition[0] + desktopView.getWidth() / 2;
        int centerY = desktopViewPosition[1] + desktopView.getHeight() / 2;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            horizontalPosition = getResources().getDisplayMetrics().widthPixels / 2;
            verticalPosition = getResources().getDisplayMetrics().heightPixels / 2;
        } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            horizontalPosition = getResources().getDisplayMetrics().heightPixels / 2;
            verticalPosition = getResources().getDisplayMetrics().widthPixels / 2;
        } else {
            horizontalPosition = 0;
            verticalPosition = 0;
        }

        // Calc the diff between desktop view center and full-screen center.
        position[0] = centerX - horizontalPosition;
        position[1] = centerY - verticalPosition;
    }

    private void applyResolutionSettings() {
        // Only when the session uses BLAST and H.264 and the favorite resolution exceeds
        // H264Support's limit is the favorite reset to favoriteResolutionIndex and marked limited.
        // In every other case the limit flag is cleared. MSG_VIEW_SESSION_CONNECTED reads that
        // flag to force a resize.
        if (usingBlast
                && H264Support.exceedsLimit(ResolutionSettings.getInstance().getFavoriteResolution().width,
                ResolutionSettings.getInstance().getFavoriteResolution().height) && usingH264) {
            ResolutionSettings.getInstance().setFavoriteResolutionIndex(favoriteResolutionIndex);
            resolutionOption = ResolutionSettings.getInstance().getFavoriteResolution();
            ResolutionSettings.getInstance().setResolutionLimited(true);
        } else {
            ResolutionSettings.getInstance().setResolutionLimited(false);
        }
    }

    /**
     * Start the connection to the server
     */
    private void startConnection() {
        // Installs the callbacks with a keyboard layout reset and shows the loading bar. It then
        // hands the protocol, proxy port and VDP arguments to the native layer before connecting.
        // expectedWidth/Height must already be set; onGlobalLayout sets them just before calling
        // this.
        final ScreenState state = ScreenState.getInstance();

        setupNativeCallbacks(true);
        showProgressDialog();

        if (SharedPreferencesUtil.isHighQualityMode()) {
            ResolutionSettings.getInstance().setDpiSyncActive(true);
        }

        Utility.getInstance().resetLastNotified();
        Native.getInstance().nativeSetProtocol(protocol);
        Native.getInstance().nativeSetUdpProxyRemotePort(udpProxyRemotePort);
        VdpArgInfo vdpArgInfo = activity.buildVdpArgs(client);
        if (vdpArgInfo != null) {
            Native.getInstance().nativeSetVdpArgs(
                    vdpArgInfo.serverThumbprint,
                    vdpArgInfo.brokerAddress, vdpArgInfo.brokerPort, vdpArgInfo.brokerFQDN,
                    vdpArgInfo.securityLevel,
                    vdpArgInfo.sslDisabledProtocols,
                    vdpArgInfo.sslCipherString,
                    vdpArgInfo.sslCipherSuites,
                    vdpArgInfo.sslSignatureAlgorithms,
                    vdpArgInfo.sslSupportedGroups);
        }

        // open the connection
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The region setup and the native connect run on a new thread, off the handler's
                // looper. The dimensions are read from ScreenState when that thread runs.
                state.setDesktopRegion(desktopView, state.expectedWidth, state.expectedHeight, 0);
                Native.getInstance().nativeVdpPluginHostConnect(serverHost, sessionToken,
                        viewPort, sessionPort, state.expectedWidth, state.expectedHeight);
            }
        }).start();
    }

    /**
     * Disconnect the active session
     */
    private void disconnectSession() {
        // Tears down the remote side. It forces portrait on portrait-only builds, closes the
        // overlay touchpad, tells the native layer to disconnect, marks ScreenState disconnected
        // and resets the DPI comparison, then clears the surface. It does not run cleanupSession;
        // the dialog buttons call both.
        AppShiftListManager.getInstance(activity).showCurrentConnection = false;

        // change back to portrait
        if (getResources().getBoolean(R.bool.portrait_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (touchPad.isTouchpadShowing()) {
            touchPad.toggleTouchpad();
        }

        Native.getInstance().nativeVdpPluginHostDisconnect();
        ScreenState.getInstance().connected = false;
        dpiChangeState = DpiChange.NOCHANGE;

        desktopView.clearSurface();
        ScreenState state = ScreenState.getInstance();
        // Presentation and secondary modes close through the queued MSG_CLOSE_SECONDARY_DISPLAY,
        // so they close after this method returns.
        if (state.touchpadMode || state.mirrorMode || state.extendedMode || state.secondaryActivityMode) {
            closeSecondaryDisplay();
        }

        // If it's not by user click disconnect, tell others that the app session has been deleted.
        if (!sessionDismissed) {
            // Removing any queued notice first leaves a single one, which is sent 1.4 s later.
            mainHandler.removeMessages(MSG_APP_SESSION_ENDED);
            Message msg = mainHandler.obtainMessage(MSG_APP_SESSION_ENDED);
            mainHandler.sendMessageDelayed(msg, 1400);
        }
    }

    /**
     * Returns the session from a secondary or presentation display to the device screen. The
     * sidebar is restored through setAppShiftVisible, where false posts MSG_REFRESH_VIEW_VISIBLE
     * and true posts MSG_HIDE_APP_SHIFT. When the presentation controller is active, desktopView
     * is rebound to its primary view, the regions are rebuilt with that view alone, the size and
     * topology are resent, and the saved full-screen choice is re-applied.
     */
    private void enterSecondaryDisplayMode() {
        if (appShiftWasShown) {
            activity.setAppShiftEnabled(true);
            setAppShiftVisible(false);
        } else {
            setAppShiftVisible(true);
        }
        activity.refreshAppShift();
        if (Utility.isSettingDisabled() && presentationController.isActive()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_SHOW_CUSTOM);
            touchPad.dismissIfShown();
            desktopContainer.invalidate();
            desktopView = presentationController.getPrimaryView();
            activeView = desktopView;
            // The regions are cleared before the primary region is set, so the topology sent to
            // the native layer holds only the device screen.
            ScreenState.getInstance().regions.clear();
            desktopView.setVisibility(View.VISIBLE);
            auxImKeyboard.releaseAllPanels();
            NativeCallback.setScreenView(desktopView);
            desktopView.setNotificationHandler(mainHandler);
            touchPad.setDesktopView(desktopView);
            touchPad.setAnchorView(activeView);
            touchPad.setHandler(mainHandler);
            ScreenState state = ScreenState.getInstance();
            applyResolutionSettings();
            updateResolution();
            state.setDesktopRegion(desktopView, tempResolutionWidth, tempResolutionHeight, 0);
            Native.getInstance().nativeSetDisplayTopology(state.displayTopology);
            scheduleResize();
            updateDesktopScale();
            if (preferences.getBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, false)) {
                activity.setActionBarHidden(true);
                actionBar.hide();
                scheduleHideSystemUi();
                scheduleRefresh(400);
            } else {
                activity.setActionBarHidden(false);
            }
            toolbarOverlay.setAnchorView(activeView);
            auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, false);
        }
    }

    /**
     * Clean up resources when the session ends.
     */
    private void cleanupSession() {
        // disconnected is set first, so progress ticks stop and onError no longer dismisses
        // dialogs. Then capture stops, secondary activity mode returns to the primary view,
        // presentation modes close and the pending abort check is dropped. The system UI and
        // action bar come back, and both listeners registered in prepareSession are removed before
        // the activity and ScreenState are reset.
        disconnected = true;
        if (audioRecorder != null) {
            audioRecorder.stop();
        }
        if (rtavManager != null) {
            rtavManager.stopCapture();
        }

        ScreenState state = ScreenState.getInstance();
        if (state.secondaryActivityMode) {
            enterSecondaryDisplayMode();
        }

        // In secondary activity mode the call above has already queued a close, so a presentation
        // mode here queues another one behind it.
        if (state.touchpadMode || state.mirrorMode || state.extendedMode) {
            closeSecondaryDisplay();
        }

        if (mainHandler.hasMessages(MSG_CHECK_ABORT_DISCONNECT)) {
            mainHandler.removeMessages(MSG_CHECK_ABORT_DISCONNECT);
        }

        if (toolbarOverlay != null) {
            toolbarOverlay.hideAll();
        }
        desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        actionBar.show();
        SettingsPreferenceListener.removeListener(preferenceChangeListener);

        if (null != appShiftController) {
            appShiftController.hideTab();
        }
        mainHandler.removeMessages(MSG_REFRESH_VIEW_VISIBLE);
        mainHandler.removeMessages(MSG_REFRESH_SYSTEMUI);

        desktopView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        activity.onSessionCleanup();
        ScreenState.getInstance().connected = false;
        ScreenState.getInstance().sessionActive = false;
        ScreenState.getInstance().fullRedraw = true;
        activity.resetSession();
        sessionDismissed = true;
        ScreenState.getInstance().regions.clear();

        dexManager.setPcoipKeyBypass(false);

        H5MMRManager.getInstance().h5mmrController.setActive(false);
    }

    /**
     * Update desktop views
     */
    private void updateDesktopViews() {
        // Lays out the presentation views from the current display sizes. Every view is shown at
        // the zoom scale (1.0 in secondary activity mode). Region 0 stays the primary desktop at
        // its current size, and view i becomes region i + 1 at its display size divided by the
        // scale. Modes 1 and 3 then move the session onto the first presentation view; mode 2 and
        // secondary activity mode only resize.
        ScreenState state = ScreenState.getInstance();
        Point[] displayTopology = presentationController.getDisplaySizes();
        if (displayTopology == null) {
            return;
        }
        // For example, a 1920x1080 display at scale 1.5 becomes a 1280x720 region, with both sides
        // rounded by alignToEven.
        float scaleFactor = ScaleCalculator.getScale(Utility.getSecondaryDisplayZoomLevel(preferences));
        if (state.secondaryActivityMode) {
            scaleFactor = 1.0f;
        }
        DesktopView[] desktopViews = presentationController.getDesktopViews();
        for (DesktopView view : desktopViews) {
            view.setVisibility(View.VISIBLE);
            view.densityScale = scaleFactor;
        }

        state.regions.clear();
        state.setDesktopRegion(desktopView, state.currentWidth, state.currentHeight, 0);
        for (int i = 0; i < desktopViews.length; i++) {
            int w = Utility.alignToEven((int) (displayTopology[i].x / scaleFactor));
            int h = Utility.alignToEven((int) (displayTopology[i].y / scaleFactor));
            state.setDesktopRegion(desktopViews[i], w, h, i + 1);
        }
        if (displayChangeListener != null) {
            displayChangeListener.onDisplayChanged();
        }

        if (Utility.isSecondaryModeTwo(preferences) || state.secondaryActivityMode) {
            activity.onSecondaryDisplayStarted();
        }

        int mode = Utility.getSecondaryDisplayMode(preferences);
        if (state.secondaryActivityMode) {
            scheduleResize();
        } else if (mode != 1 && mode != 3) {
            if (mode == 2) {
                scheduleResize();
                // Two toggles leave the aux panel in the state it started in, after passing it
                // through a close and a reopen.
                auxImKeyboard.togglePanel(KeyboardManager.ViewType.AuxIm);
                auxImKeyboard.togglePanel(KeyboardManager.ViewType.AuxIm);
            }
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_SHOW_CUSTOM);
            desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            presentationController.setPrimaryOnly(false);
            // The request size is the first display in desktop pixels. The available and view
            // sizes multiply back by the scale (1280 x 1.5 = 1920), so the base scale equals the
            // zoom scale.
            tempResolutionWidth = Utility.alignToEven((int) (displayTopology[0].x / scaleFactor));
            tempResolutionHeight = Utility.alignToEven((int) (displayTopology[0].y / scaleFactor));

            desktopView = desktopViews[0];
            desktopContainer.invalidate();
            desktopView.setVisibility(View.VISIBLE);
            NativeCallback.setScreenView(desktopView);
            desktopView.setNotificationHandler(mainHandler);
            touchPad.setDesktopView(desktopView);
            touchPad.setHandler(mainHandler);
            state.regions.clear();
            state.availableWidth = (int) (tempResolutionWidth * scaleFactor);
            state.availableHeight = (int) (tempResolutionHeight * scaleFactor);
            state.viewWidth = (int) (tempResolutionWidth * scaleFactor);
            state.viewHeight = (int) (tempResolutionHeight * scaleFactor);
            scheduleResizeFor(desktopView);
            state.baseScaleX = scaleFactor;
            state.baseScaleY = scaleFactor;
            desktopView.updateScale();
            // Mode 1 turns the device into a touchpad. The sidebar is hidden and disabled; whether
            // it was shown is remembered unless a pause already did so. Phones lock to portrait,
            // the presentation bar gives way to the touchpad, and the system UI flags are cleared
            // 300 ms after the action bar returns. Other modes show the secondary view and
            // re-anchor the toolbar on it.
            if (mode == 1) {
                appShiftController.hideTab();
                if (!pausedInTouchpadMode) {
                    appShiftWasShown = activity.isAppShiftShown();
                } else {
                    pausedInTouchpadMode = false;
                }
                activity.hideAppShift();

                activity.setAppShiftEnabled(false);
                if (AbstractHorizonActivity.isPhone()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                presentationController.hideBar();
                presentationController.showTouchpad();

                actionBar.show();
                toolbarOverlay.hideAll();

                Message msg = mainHandler.obtainMessage(MSG_CLEAR_SYSTEM_UI_FLAGS);
                mainHandler.sendMessageDelayed(msg, 300);

                activeView = presentationController.getTouchpadView();
                auxImKeyboard.togglePanel(KeyboardManager.ViewType.AuxIm);
                auxImKeyboard.togglePanel(KeyboardManager.ViewType.AuxIm);
            } else {
                activeView = presentationController.secondaryView;
                presentationController.showSecondaryView();
                if (!actionBar.isShowing()) {
                    scheduleHideSystemUi();
                }
                toolbarOverlay.setAnchorView(activeView);
            }
            touchPad.setAnchorView(activeView);
        }
    }

    /**
     * Register screen locker/unlocker to monitor the screen state.
     */
    private void registerScreenReceiver() {
        // Registers only when Utility.supportsReceiverExportFlags() is true. Otherwise
        // screenStateReceiver stays null and onDestroy skips unregistering it.
        if (activity != null && Utility.supportsReceiverExportFlags()) {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            activity.registerReceiver(screenStateReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Compute the desktop size available for the session
     */
    private ResolutionSettings.Resolution computeTargetSize(int resolutionW, int resolutionH,
                                                             boolean isPortrait, boolean fullScreen,
                                                             View contentView) {
        // Starts from the given size and subtracts bars only when Utility.isChromeOs() is false
        // and the action bar is showing; otherwise the input comes back unchanged. There are three
        // paths: fixed device offsets, an exposed hardware keyboard (aux keyboard height or the
        // measured view height), or offsets measured by computeVerticalOffsets. On the fixed path,
        // landscape 1280x800 with systemBarOffset 40, barOffset 56 and sideInset 0 gives 1280x704,
        // or 1280x760 when fullScreen adds a 56 px bar back.
        ResolutionSettings.Resolution result = new ResolutionSettings.Resolution(0, 0);
        int width = resolutionW;
        int height = resolutionH;
        boolean isAuxIMReady = false;

        if (!Utility.isChromeOs() && actionBar.isShowing()) {
            if (SettingsManager.getInstance().usesFixedOffsets()) {
                if (!isPortrait) {
                    height -= systemBarOffset + barOffset;
                    width -= sideInset;
                } else {
                    height -= systemBarOffset + dockHeight + sideInset;
                }
                if (!actionBar.isShowing() || fullScreen) {
                    height += actionBarHeight;
                }
            } else if (keyboardHiddenState == Configuration.HARDKEYBOARDHIDDEN_NO) {
                if (auxImKeyboard != null) {
                    isAuxIMReady = auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm);
                }

                if (SettingsManager.getInstance().isAuxKeyboardOverlay()) {
                    if (isAuxIMReady) {
                        height -= auxImFrame.getHeight();
                    }
                } else if (desktopView.getHeight() != 0) {
                    height = desktopView.getHeight();
                }
            } else {
                computeVerticalOffsets(contentView);
                height -= !isPortrait ? landscapeOffset : portraitOffset;
                if (!actionBar.isShowing() || fullScreen) {
                    height += actionBarHeight;
                }
            }
        }
        result.width = width;
        result.height = height;
        return result;
    }

    private boolean isNormalMode() {
        // Locked mode, as reported by SharedPreferencesUtil, is the only non-normal mode. It
        // disables the toolbar handling, touch redirection and the background notification on
        // pause.
        return !SharedPreferencesUtil.isLockedMode(activity);
    }

    /**
     * Ensure that the desktop is the appropriate size for devices with a small screen so that
     * it is not too small.
     *
     * @param width the desktop size width of PrimaryScreen
     * @param height the desktop size height of PrimaryScreen
     *
     * @return The compensated result
     */
    private Point fitToScreenDensity(int width, int height) {
        // Scales a small screen's size down so the desktop is not too small. For example,
        // 1080x1920 px at density 3 is estimated at 2203 / 480 = 4.6 inches, under 13, so the size
        // starts at 360x640. Because 360 is at most 480, the first step below 3 is tried: 2 gives
        // 540x960, whose shorter side exceeds 480, so that is returned. Screens at or above the
        // threshold keep their pixel size, and both results are rounded by alignToEven.
        Point result = new Point();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Find the diagonal of the screen, in inches.
        double diagDpi = Math.sqrt(Math.pow(metrics.widthPixels, 2) +
                Math.pow(metrics.heightPixels, 2));
        float density = metrics.density;

        result.x = width;
        result.y = height;

        // diagDpi is the diagonal in pixels; dividing it by 160 x density gives the estimated
        // inches.
        if (diagDpi / (160 * density) < maxDiagonalInches) {
            float heightF = height;
            int temp_h = (int) (heightF / density);
            float widthF = width;
            int temp_w = (int) (widthF / density);
            // initialize indexOfScale as the index of the first scale below the current density
            int indexOfScale;
            // When no step is below the density (density 1 or less), the index runs past the end
            // and the loop below exits at once, keeping the plain dp size.
            for (indexOfScale = 0; indexOfScale < scaleSteps.length; ++indexOfScale) {
                if (scaleSteps[indexOfScale] < metrics.density) {
                    break;
                }
            }
            // get the first scale that results in a desktop size above the threshold
            while (Math.min(temp_h, temp_w) <= minDimension) {
                if (indexOfScale >= scaleSteps.length) {
                    break;
                }
                // Each step divides the pixel size, not the dp size, by a smaller density. After
                // the last step the result is kept even if it is still small.
                float scaleDensity = scaleSteps[indexOfScale];
                temp_h = (int) (heightF / scaleDensity);
                temp_w = (int) (widthF / scaleDensity);
                ++indexOfScale;
            }
            result.y = temp_h;
            result.x = temp_w;
        }

        result.x = Utility.alignToEven(result.x);
        result.y = Utility.alignToEven(result.y);

        return result;
    }

    private void scheduleResize() {
        Message msg;
        // Only the latest request is kept, and the 500 ms delay lets a burst of layout passes
        // collapse into one resize. The size is captured now, so a later change to tempResolution
        // needs another call.
        mainHandler.removeMessages(MSG_UPDATE_VIEW_RESOLUTION);
        msg = mainHandler.obtainMessage(MSG_UPDATE_VIEW_RESOLUTION);
        msg.arg1 = tempResolutionWidth;
        msg.arg2 = tempResolutionHeight;
        msg.obj = desktopView;
        mainHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * Same as scheduleResize but for a given view; updateDesktopViews uses it when the session
     * moves onto a presentation view.
     */
    private void scheduleResizeFor(DesktopView view) {
        Message msg;
        mainHandler.removeMessages(MSG_UPDATE_VIEW_RESOLUTION);
        msg = mainHandler.obtainMessage(MSG_UPDATE_VIEW_RESOLUTION);
        msg.arg1 = tempResolutionWidth;
        msg.arg2 = tempResolutionHeight;
        msg.obj = view;
        mainHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * Handler for connection status messages from the native layer
     *
     * @param status
     * @param errorCode
     */
    private synchronized void handleConnectionStatus(int status, int errorCode) {
        // status 1 means connected and 0 means disconnected; other values only update the
        // clipboard and shared folder state. The shared folder and unity notices are sent from their own thread.
        AppLog.debug(TAG, "handleConnectionStatus " + status + " " + errorCode);
        // Runs from MSG_CONNECTION_STATUS on the handler's looper. Every status updates the
        // clipboard helper, and status 1 marks ScreenState connected and re-enables the launch UI.
        boolean connected = (status == 1);
        if (null != dragDropHandler) {
            dragDropHandler.setConnected(connected);
        }
        final boolean sharedFolderConnected = connected;
        new Thread() {
            @Override
            public void run() {
                Native.getInstance().nativeSharedFolderMgrConnected(sharedFolderConnected);
                Native.getInstance().nativeUnityConnected(sharedFolderConnected);
            }
        }.start();
        if (connected) {
            ScreenState.getInstance().connected = true;
            activity.enableLaunchUi();
            return;
        }
        // Status 0 first stops USB redirection for BLAST, hides the tab and cancels quitTimer,
        // because the disconnect it waited for has arrived.
        if (status == 0) {
            if (usingBlast) {
                UsbRedirectionManager.getInstance(activity).onSessionDisconnected();
            }

            if (appShiftController != null) {
                appShiftController.hideTab();
            }

            // if quitTimer has been activated, we should stop it
            if (quitTimer.isArmed()) {
                quitTimer.cancel();
            }

            // During an app launch, a disconnect with any code other than 23 only ends the launch
            // flag and leaves the session state alone.
            if (activity.launchingAppSession && errorCode != 23) {
                activity.launchingAppSession = false;
                return;
            }
            activity.closeAppShiftMenu();

            // The first error while not quitting and not already torn down shows a dialog.
            // disconnected is set before the dialogs are cleared, so this branch cannot run twice.
            if (errorCode != 0 && !quitting && !disconnected) {
                activity.launchingAppSession = false;
                ErrorCodes.getMessageResId(errorCode);
                disconnected = true;

                // Hide any dialogs that may currently be shown and will outlast the connection.
                dismissAllDialogs();

                AppLog.debug(TAG, "Client auth status: " + client.getAuthStatus() +
                        " errorCode: " + errorCode +
                        " quit session state: " + activity.getQuitReason());
                // Code 6 with an unauthenticated SSO state, while an app session quits for a lock,
                // shows no dialog and only sets sessionDismissed.
                if (errorCode == 6
                        && client.getAuthStatus() == Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED
                        && activity.getQuitReason() == AbstractHorizonActivity.QuitReason.QuitForLockSession
                        && activity.isAppSession()) {
                    sessionDismissed = true;
                    AppLog.debug(TAG, "For it's idle session time out, just return.");
                    return;
                }

                Bundle args = new Bundle();
                // A broker session timeout recorded by onError wins over the native code and is
                // consumed here. Otherwise code 6 is reported as 11, which the dialog's OK button
                // handles as a quit from the connection.
                if (lastError != null && lastError.domain == ErrorInfo.GENERAL_ERROR &&
                        lastError.code == ErrorInfo.GENERAL_ERROR_BROKER_SESSION_TIMEOUT) {
                    args.putString(EXTRA_ERROR_MESSAGE,
                            activity.getString(R.string.error_prompt_session_timed_out));
                    args.putInt(EXTRA_ERROR_CODE, lastError.code);
                    args.putString(EXTRA_ERROR_SOURCE, ERROR_SOURCE_LIBCDK);
                    lastError = null;
                } else {
                    if (errorCode == 6) {
                        errorCode = 11;
                    }
                    int messageId = ErrorCodes.getMessageResId(errorCode);
                    args.putString(EXTRA_ERROR_MESSAGE, activity.getString(messageId));
                    args.putInt(EXTRA_ERROR_CODE, errorCode);
                    args.putString(EXTRA_ERROR_SOURCE, ERROR_SOURCE_PCOIP);
                }
                // If the dialog cannot be shown, the session is cleaned up directly.
                try {
                    activity.showDialog(DIALOG_ERROR, args);
                } catch (Exception ex) {
                    AppLog.errorWithThrowable(TAG, "exception ", ex);
                    cleanupSession();
                }
            } else if (errorCode == 23) {
                // Code 23 runs disconnectSession, which also reports an app session end when
                // sessionDismissed is false. Anything else here is cleaned up at once.
                disconnectSession();
            } else {
                cleanupSession();
            }
        }
    }

    private boolean shouldShowAuxKeyboard(Configuration newConfig) {
        // True only for the change from any other state to HARDKEYBOARDHIDDEN_NO.
        return keyboardHiddenState != Configuration.HARDKEYBOARDHIDDEN_NO
                && newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Determine the offset of the Android navigation bar at the bottom (or right) of the
     * screen.
     *
     * @param desktopView The View that displays desktop view
     */
    private void computeBarOffsets(View desktopView) {
        // Measured once, while sideInset is 0. In landscape, sideInset is the screen width minus
        // the view width and barOffset is the action bar height. In portrait, dockHeight takes the
        // bar height and sideInset takes what is left: 1280 - 1128 = 152, minus a 56 bar and a 40
        // system bar, gives 56. During a rotation or a scheduled refresh, whichever of barOffset
        // and dockHeight is still 0 gets the current bar height, barOffset first.
        int newActionBarHeight;
        if (actionBar.isShowing()) {
            newActionBarHeight = actionBar.getHeight();
            actionBarHeight = newActionBarHeight;
        } else {
            newActionBarHeight = 0;
        }

        if (sideInset == 0) {
            if (tempResolutionWidth > tempResolutionHeight) {
                barOffset = newActionBarHeight;
                sideInset = tempResolutionWidth - desktopView.getWidth();
            } else {
                int heightDiff = tempResolutionHeight - desktopView.getHeight();
                dockHeight = newActionBarHeight;
                sideInset = heightDiff - newActionBarHeight - systemBarOffset;
            }
        } else if ((rotationPending || layoutRefreshPending) && (dockHeight == 0 || barOffset == 0)) {
            if (barOffset == 0) {
                barOffset = newActionBarHeight;
            } else {
                dockHeight = newActionBarHeight;
            }
        }
    }

    private boolean hasHardKeyboardAttached(Configuration newConfig) {
        // True only for the change from HARDKEYBOARDHIDDEN_NO to any other state.
        return keyboardHiddenState == Configuration.HARDKEYBOARDHIDDEN_NO
                && newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    private void updateDesktopScale() {
        // The base scale maps desktop pixels to view pixels. useLiveSize, set when the view
        // shrank, uses the available size; otherwise the view size is used, so a 1920 px wide view
        // over a 1280 px desktop gives 1.5. With a hardware keyboard exposed, the vertical scale
        // follows the real view height instead.
        ScreenState state = ScreenState.getInstance();
        // update zoom factors
        if (useLiveSize) {
            state.baseScaleX = (float) state.availableWidth / state.currentWidth;
            state.baseScaleY = (float) state.availableHeight / state.currentHeight;
        } else {
            state.baseScaleX = (float) state.viewWidth / state.currentWidth;
            state.baseScaleY = (float) state.viewHeight / state.currentHeight;
        }

        if (keyboardHiddenState == Configuration.HARDKEYBOARDHIDDEN_NO) {
            state.baseScaleY = (float) desktopView.getHeight() / state.currentHeight;
        }
        desktopView.updateScale();
    }

    /**
     * Initialize any offsets associated with the client device.
     */
    private void initDeviceOffsets() {
        // Fixed-offset devices get a system bar height chosen by a Build.MODEL substring: the
        // first two matches get 27 and 35, and every other model, matched or not, gets 40. The
        // other offsets are zeroed so that computeBarOffsets measures them again.
        systemBarOffset = 0;
        sideInset = 0;
        dockHeight = 0;
        barOffset = 0;

        String model = Build.MODEL;
        if (model.contains("KFOT")) {
            systemBarOffset = 27;
        } else if (model.contains("KFTT")) {
            systemBarOffset = 35;
        } else if (model.contains("KFJWI")) {
            systemBarOffset = 40;
        } else if (model.contains("KFJWA")) {
            systemBarOffset = 40;
        } else {
            systemBarOffset = 40;
        }
    }

    private void createNotificationChannel() {
        // The notification permission is requested once, and a saved flag keeps it from being
        // asked again. The channel is created when Utility.supportsNotificationChannels() is true;
        // the platform allows creating a channel again with an existing id.
        if (!SharedPreferencesUtil.isNotificationAccessRequested()) {
            PermissionHelper.getInstance().requestNotificationPermission(activity);
            SharedPreferencesUtil.setNotificationAccessRequested(true);
        }

        if (Utility.supportsNotificationChannels()) {
            CharSequence name = getResources().getText(R.string.notification_channel);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.enableLights(true);
            NotificationManager notificationManager =
                    activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Load user settings from saved values in preferences
     */
    private void loadSettingsFromPrefs() {
        // Copies the session settings from preferences into the ResolutionSettings singleton,
        // using the defaults given here for missing keys; onCreate and reloadSettings call it.
        boolean useToolTips = preferences.getBoolean(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_TOOL_TIPS", false);
        boolean changeKeyboard = preferences.getBoolean(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_POPUP", true);
        boolean keyboardDismiss = preferences.getBoolean(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", false);
        boolean enableTouchRedir = preferences.getBoolean(
                "com.solbevo.horizon.client.android.settings.PREF_TOUCH_REDIRECTION", true);
        int touchpadSensitivity = preferences.getInt(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY", 60);
        int favoriteResolution = preferences.getInt(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", 0);
        boolean fullScreenTouchpad = preferences.getBoolean(
                "com.solbevo.horizon.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD", true);
        boolean seamlessWindow = preferences.getBoolean("option_seamless_window", true);

        ResolutionSettings.getInstance().setTouchpadSensitivity(touchpadSensitivity);
        ResolutionSettings.getInstance().setToolTipsEnabled(useToolTips);
        ResolutionSettings.getInstance().setKeyboardPopupEnabled(changeKeyboard);
        ResolutionSettings.getInstance().setKeyboardDismissEnabled(keyboardDismiss);
        ResolutionSettings.getInstance().setTouchRedirectionEnabled(enableTouchRedir);
        ResolutionSettings.getInstance().setFavoriteResolutionIndex(favoriteResolution);
        ResolutionSettings.getInstance().setFullScreenTouchpad(fullScreenTouchpad);
        ResolutionSettings.getInstance().setSeamlessWindow(seamlessWindow);
    }

    private void resetState() {
        // Clears the per-session sizing state. lastConfiguration must already be set (onCreate
        // does this) because previousOrientation is taken from it.
        ScreenState.getInstance().reset();
        bottomInset = 0;
        portraitOffset = 0;
        landscapeOffset = 0;
        actionBarHeight = 0;
        keyboardRegion = null;

        lastMaxHeight = 0;
        lastDesktopHeight = 0;
        rotationPending = false;
        useLiveSize = false;

        tempResolutionWidth = 0;
        tempResolutionHeight = 0;
        lastOrientation = 0;
        previousOrientation = lastConfiguration.orientation;
    }

    private void showProgressDialog() {
        // With a hardware keyboard exposed and the action bar hidden, the aux panel is turned on
        // before loading starts.
        if (lastConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            if (!auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm) && !actionBar.isShowing()) {
                auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, true);
            }
        }
        // On dismissal the activity is told the session is loaded. With a hardware keyboard and
        // the aux keyboard allowed, the panel is on when the action bar shows; in full screen it
        // is off and a refresh follows in 400 ms. Full screen also hides the system UI again.
        loadingDialog = SessionLoadingFragment.newInstance(new SessionLoadingFragment.LoadingListener() {
            @Override
            public void onDismissed() {
                activity.onSessionLoaded();

                if (lastConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                        && !ResolutionSettings.getInstance().isAuxKeyboardDisabled()) {
                    lastMaxHeight = desktopView.getHeight();
                    if (actionBar.isShowing()) {
                        auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, true);
                    } else {
                        auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, false);
                        scheduleRefresh(400);
                    }
                }
                if (!actionBar.isShowing()) {
                    scheduleHideSystemUi();
                }
            }
        });

        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_APP_SESSION", activity.isAppSession());
        loadingDialog.setArguments(args);

        // commitAllowingStateLoss adds the fragment even after the activity state was saved; in
        // that case the add is not kept on restore.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(loadingDialog, "TAG_DIALOG_PROGRESS");
        transaction.commitAllowingStateLoss();

        // The first tick runs immediately with increment 1; MSG_VIEW_SESSION_CONNECTED raises the
        // increment later.
        progressValue = 0;
        progressIncrement = 1;
        progressHandler.sendEmptyMessage(0);
    }

    private void startQuitTimer() {
        // Restarts the 5 s wait instead of keeping an older deadline.
        if (quitTimer.isArmed()) {
            quitTimer.cancel();
        }

        quitTimer.schedule(5000);
    }

    private void openSettings() {
        // settingsOpen keeps onPause from backgrounding the session while settings are open.
        // onActivityResult clears it for any request code.
        settingsOpen = true;
        Intent intent = new Intent();
        intent.setClass(activity, SettingsActivity.class);
        intent.putExtra(SETTINGS_REFERER_PARAM, SETTINGS_REFERER_VALUE);
        activity.startActivityForResult(intent, 3000);
    }

    private void checkSecondaryDisplay() {
        // Marks the display as requested, which lets isSecondaryDisplayAvailable succeed while the
        // preference is on. A blocked display turns the preference off and returns to the primary
        // view unless a display is still connected. Otherwise, with the preference on, the
        // full-screen choice is restored and the display is launched.
        ScreenState.getInstance().secondaryDisplayRequested = true;
        if (Utility.isSecondaryDisplayBlocked(activity) && Utility.isSecondaryDisplayEnabled(preferences)) {
            preferences.edit().putBoolean(PREF_KEY_ENABLE_SECONDARY_DISPLAY, false).apply();
            if (!isSecondaryDisplayAvailable()) {
                enterSecondaryDisplayMode();
            }
        } else {
            if (Utility.isSecondaryDisplayEnabled(preferences)) {
                activity.setActionBarHidden(preferences.getBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, false));
            }
            if (Utility.isSecondaryDisplayEnabled(preferences)) {
                launchSecondaryDisplay();
            }
        }
    }

    private void updateDpiChangeState(int remoteDpi) {
        // A remote DPI above the device's preferred DPI gives SMALLER and one below gives BIGGER:
        // preferred 320 and remote 480 give SMALLER. computeResolution uses the DPI-sync size only
        // for SMALLER and NOCHANGE.
        int preferredDpi = Utility.getPreferredDpi(activity);
        if (remoteDpi > preferredDpi) {
            dpiChangeState = DpiChange.SMALLER;
        } else if (remoteDpi < preferredDpi) {
            dpiChangeState = DpiChange.BIGGER;
        } else {
            dpiChangeState = DpiChange.NOCHANGE;
        }
        AppLog.debug(TAG, "preferred dpi = " + preferredDpi + " remote agent dpi = " + remoteDpi);
    }

    private void computeVerticalOffsets(View view) {
        // Measures how much height the bars take. With the bar hidden and the aux keyboard set as
        // an overlay, nothing is measured. The first measurement, while both offsets are 0, sets
        // bottomInset to the screen height minus the view height (0 if the aux panel is on) minus
        // the bar, and stores bar plus inset for the current orientation: portrait 1280 - 1128 -
        // 56 = 96 gives portraitOffset 152. A later rotation or refresh fills the missing
        // orientation with bar plus bottomInset.
        int barHeight;
        if (actionBar.isShowing()) {
            barHeight = actionBar.getHeight();
            actionBarHeight = barHeight;
        } else {
            barHeight = 0;
        }
        if (barHeight == 0 && SettingsManager.getInstance().isAuxKeyboardOverlay()) {
            return;
        }
        int landscape = landscapeOffset;
        if (landscape == 0 && portraitOffset == 0) {
            int offset = (auxImKeyboard == null || !auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm)
                    ? tempResolutionHeight - view.getHeight() : 0) - barHeight;
            bottomInset = offset;
            if (tempResolutionWidth > tempResolutionHeight) {
                landscapeOffset = actionBarHeight + offset;
            } else {
                portraitOffset = actionBarHeight + offset;
            }
        } else if (rotationPending || layoutRefreshPending) {
            int portrait = portraitOffset;
            if (portrait == 0 || landscape == 0) {
                if (portrait == 0) {
                    portraitOffset = actionBarHeight + bottomInset;
                } else {
                    landscapeOffset = actionBarHeight + bottomInset;
                }
            }
        }
    }

    private void hideToolbar() {
        // Hides only the handle image; an open menu stays until hideAll or cancelPending.
        if (toolbarOverlay != null) {
            toolbarOverlay.hideImage();
        }
    }

    private void setAppShiftVisible(boolean visible) {
        // true posts MSG_HIDE_APP_SHIFT and false posts MSG_REFRESH_VIEW_VISIBLE, 100 ms later.
        Message msg = visible ? mainHandler.obtainMessage(MSG_HIDE_APP_SHIFT)
                : mainHandler.obtainMessage(MSG_REFRESH_VIEW_VISIBLE);
        mainHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * Toggle touchpad
     */
    private void toggleTouchpad() {
        // Without the full-screen touchpad setting, the overlay touchpad is toggled. With it, the
        // toast shows the image for the current state before the flag flips, the new state is
        // saved, and the desktop view switches mode. A previous toast is cancelled first.
        if (!ResolutionSettings.getInstance().isFullScreenTouchpad()) {
            touchPad.toggleTouchpad();
        } else {
            if (currentToast != null) {
                currentToast.cancel();
            }
            currentToast = createTouchModeToast(activity, touchpadEnabled);
            currentToast.show();

            touchpadEnabled = !touchpadEnabled;
            SharedPreferencesUtil.setLastFullTouchpadShowing(activity, touchpadEnabled);
            desktopView.setTouchpadMode(touchpadEnabled);
        }
    }

    /**
     * Cancel the running quit command
     */
    private void cancelQuit() {
        // Undoes a quit the user declined: the URI launch flag and the pending link are dropped,
        // and the launch UI is enabled again.
        activity.launchedFromUri = false;
        quitting = false;
        activity.pendingLaunchIntent = null;
        activity.enableLaunchUi();
    }

    /**
     * apply offset on second display.
     */
    private void applyDisplayOffset() {
        // Acts only in secondary activity mode with two or more regions. The secondary region is
        // placed right of the main one and vertically centred, or left of it when the
        // multi-monitor screen setting is 0. Main 1920x1080 and secondary 1280x720 give (1920,
        // 180), or (-1280, 180). updateTopology then rebuilds the topology that is sent to the
        // native layer.
        ScreenState state = ScreenState.getInstance();
        if (state.secondaryActivityMode && state.regions.size() >= 2) {
            ScreenState.DesktopRegion mainRegion = state.regions.get(0);
            if (null == mainRegion || null == mainRegion.bounds) {
                return;
            }

            ScreenState.DesktopRegion secondaryRegion = state.regions.get(1);
            if (null == secondaryRegion || null == secondaryRegion.bounds) {
                return;
            }
            // move secondary region next to the main region
            Point offset = new Point(mainRegion.bounds.right,
                    (mainRegion.bounds.height() - secondaryRegion.bounds.height()) / 2);
            if (SharedPreferencesUtil.getDexMultiMonitorScreen(activity) == 0) {
                offset.x = -secondaryRegion.bounds.width();
            }

            AppLog.debug(TAG, "Display  offset " + offset);
            secondaryRegion.bounds.offsetTo(offset.x, offset.y);
            state.updateTopology();
        }
    }

    private void updateViewportForKeyboard(AuxImRegion region) {
        // Scrolls the viewport so the edit rectangle in region stays visible next to the keyboard.
        // Region values are desktop pixels; multiplying by base scale times user scale and adding
        // the pan offset gives view pixels. Nothing moves in touchpad mode.
        final ScreenState state = ScreenState.getInstance();

        if (state.touchpadMode) {
            return;
        }
        int desktopHeight = desktopView.getHeight();
        int desktopWidth = desktopView.getWidth();

        float scaleY = state.baseScaleY * state.scaleY;
        float scaleX = state.baseScaleX * state.scaleX;

        int viewTop = region.viewRect.top;
        int viewBottom = region.viewRect.bottom;
        int viewLeft = region.viewRect.left;
        int viewRight = region.viewRect.right;
        float regionTop = viewTop * scaleY + state.panOffsetY;
        float regionBottom = viewBottom * scaleY + state.panOffsetY;
        float regionLeft = viewLeft * scaleX + state.panOffsetX;
        float regionRight = viewRight * scaleX + state.panOffsetX;
        int keyboardLeft = region.keyboardRect.left;
        int keyboardRight = region.keyboardRect.right;
        float keyboardWidth = (keyboardRight - keyboardLeft) * scaleX;
        float xmove = 0;
        float ymove;

        // A vertical move happens only when the edit rectangle lies vertically inside the keyboard
        // rectangle. It snaps to the top or bottom desktop edge when it is outside the desktop,
        // and otherwise it is shifted to 5 px inside the view. A view height of 800 and a
        // rectangle at 700 to 850 give 800 - 850 - 5 = -55.
        if (viewTop >= region.keyboardRect.top && viewBottom <= region.keyboardRect.bottom) {
            if (viewTop < 0) {
                ymove = -state.panOffsetY;
            } else if (viewBottom > state.currentHeight) {
                ymove = -state.panOffsetY + desktopHeight - state.currentHeight * scaleY;
            } else if (regionTop > 0 && regionBottom > desktopHeight) {
                ymove = desktopHeight - regionBottom - 5;
            } else if (regionTop < 0) {
                ymove = -regionTop + 5;
            } else {
                ymove = 0;
            }
        } else {
            ymove = 0;
        }

        // When the keyboard is narrower than the view, starts right of the pan, and the desktop is
        // zoomed in or not auto-fit, a keyboard fully inside the desktop decides the horizontal
        // move and the checks below are skipped.
        if (keyboardWidth < desktopWidth && keyboardLeft - state.panOffsetX > 0
                && (scaleX > 1 || !resolutionOption.autoFit)) {
            // If it is a standard size desktop, just show the whole screen region, otherwise
            // focus on the editing text.
            if (keyboardRight < state.currentWidth && keyboardLeft > 0) {
                // leftSpace is half of the spare width, so a 1000 px view and a 600 px keyboard
                // give 200. The keyboard is centred when both sides would overflow; otherwise the
                // viewport snaps to the desktop's left or right edge.
                float leftSpace = (desktopWidth - keyboardWidth) / 2;
                boolean outRight = (state.currentWidth - keyboardLeft) * scaleX + leftSpace > desktopWidth;
                boolean outLeft = keyboardLeft * scaleX - leftSpace > 0;
                if (outRight) {
                    if (outLeft) {
                        // Move position to the region center.
                        xmove = -state.panOffsetX - keyboardLeft * scaleX + leftSpace;
                    } else {
                        xmove = -state.panOffsetX;
                    }
                } else {
                    xmove = -state.panOffsetX + desktopWidth - state.currentWidth * scaleX;
                }
                desktopView.moveViewport(xmove, ymove, state.scaleX, state.scaleY);
                desktopView.postInvalidate();
                return;
            }
        }

        // Otherwise, an edit rectangle inside the keyboard's horizontal span snaps to a desktop
        // edge or is shifted 5 px into view. xmove stays 0 when none of these applies.
        if (viewLeft >= keyboardLeft && viewRight <= keyboardRight) {
            if (viewLeft < 0) {
                xmove = -state.panOffsetX;
            } else if (viewRight > state.currentWidth) {
                xmove = -state.panOffsetX + desktopWidth - state.currentWidth * scaleX;
            } else if (regionLeft > desktopWidth && viewRight < state.currentWidth) {
                xmove = desktopWidth - regionRight - 5;
            } else if (regionRight < 0 && viewLeft > 0) {
                xmove = -regionLeft + 5;
            }
        }

        desktopView.moveViewport(xmove, ymove, state.scaleX, state.scaleY);
        desktopView.postInvalidate();
    }

    public void onExitRequested() {
        // Closes the panels, and in a presentation mode turns the secondary display preference off
        // and closes the display. hideKeyboards may already have shown the quit dialog.
        hideKeyboards();

        ScreenState state = ScreenState.getInstance();
        if (state.touchpadMode || state.mirrorMode || state.extendedMode) {
            preferences.edit().putBoolean(PREF_KEY_ENABLE_SECONDARY_DISPLAY, false).apply();
            closeSecondaryDisplay();
        }
    }

    public void onVisibilityChanged(boolean visible) {
        dismissToolbarIfShown();
    }

    public void resumeInteraction() {
        // Held keys are released and clipboard monitoring resumes; when DexManager's mode is
        // active the system UI is left alone.
        auxImKeyboard.releaseHeldKeys();
        dragDropHandler.startMonitoring();

        if (dexManager.isDexSchiActive()) {
            return;
        }

        if (!actionBar.isShowing()) {
            scheduleHideSystemUi();
        }
    }

    public Point computeAutoFitResolution() {
        // Returns (0, 0) unless the favorite is auto-fit, full screen is on, Utility.isChromeOs()
        // is false and DexManager's mode is off. Otherwise the screen size follows
        // computeResolution's rule (real size, or window size in multi-window, replaced by a
        // positive Utility.getDisplaySize) before going through fitToScreenDensity.
        Point size = new Point();
        resolutionOption = ResolutionSettings.getInstance().getFavoriteResolution();
        if (resolutionOption == null || !resolutionOption.autoFit) {
            return size;
        } else if (!preferences.getBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, false)) {
            return size;
        } else if (Utility.isChromeOs()) {
            return size;
        } else if (dexManager.isDexSchiActive()) {
            return size;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screen = new Point();
        if (!SolbevoHorizonPcoipActivity.sMultiWindowMode) {
            display.getRealSize(screen);
        } else {
            display.getSize(screen);
        }

        if (!SolbevoHorizonPcoipActivity.sMultiWindowMode) {
            Point point = Utility.getDisplaySize();
            if (point.x > 0 && point.y > 0) {
                screen.x = point.x;
                screen.y = point.y;
            }
        }

        size = fitToScreenDensity(screen.x, screen.y);
        AppLog.debug(TAG, "Autofit full screen resolutionW: " +
                size.x + " resolutionH:" + size.y);
        return size;
    }

    public void onScreenTouched(int x, int y) {
        dismissToolbarIfShown();
    }

    public void suspendInteraction() {
        // Clears the aux panel and stops clipboard monitoring. Outside DexManager's mode, a
        // full-screen session dims to low-profile bars.
        if (null != auxImKeyboard) {
            auxImKeyboard.clearAuxPanel();
        }

        dragDropHandler.stopMonitoring();

        if (dexManager.isDexSchiActive()) {
            return;
        }

        if (!actionBar.isShowing() && !Utility.isChromeOs()) {
            desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public void computeResolution(View contentView) {
        // Sets tempResolutionWidth/Height to the desktop size to request, and fills
        // state.availableWidth/Height, the view size and the auto-fit size. The steps run in order: raw screen
        // size, orientation from that size, bar offsets, then either the DPI-sync size (which
        // returns early) or the user's resolution option. The DPI-sync and option paths align
        // their result; a null option leaves the unaligned screen size.
        final boolean hideActionBar = preferences.getBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, false);
        Display display = activity.getWindowManager().getDefaultDisplay();
        resolutionOption = ResolutionSettings.getInstance().getFavoriteResolution();

        Point screen = new Point();
        if (!SolbevoHorizonPcoipActivity.sMultiWindowMode) {
            display.getRealSize(screen);
        } else {
            // In multi-window mode, the point result does not include
            // the height of the bottom system bar.
            display.getSize(screen);
        }
        tempResolutionWidth = screen.x;
        tempResolutionHeight = screen.y;
        // A positive size from Utility.getDisplaySize replaces the display's real size; zero or
        // negative values are ignored.
        if (!SolbevoHorizonPcoipActivity.sMultiWindowMode) {
            Point size = Utility.getDisplaySize();
            if (size.x > 0 && size.y > 0) {
                tempResolutionWidth = size.x;
                tempResolutionHeight = size.y;
            }
        }

        // When Utility.isChromeOs() is true, in DexManager's mode, or in full screen with a
        // hardware keyboard and the aux keyboard shown, the content view's own size replaces the
        // display size.
        if (Utility.isChromeOs()
                || (!actionBar.isShowing() && keyboardHiddenState == Configuration.HARDKEYBOARDHIDDEN_NO
                && isAuxKeyboardShown())
                || dexManager.isDexSchiActive()) {
            tempResolutionWidth = contentView.getWidth();
            tempResolutionHeight = contentView.getHeight();
        }
        boolean isPortrait = tempResolutionHeight > tempResolutionWidth;

        Rect rect = new Rect();
        desktopView.getWindowVisibleDisplayFrame(rect);
        // On the fixed-offset path the bar offsets are measured from the content view before the
        // available size is computed.
        if (SettingsManager.getInstance().usesFixedOffsets()) {
            computeBarOffsets(contentView);
        }

        ScreenState state = ScreenState.getInstance();
        // With the action bar showing, the available size subtracts the bar, the window's top and
        // bottom insets, and sideInset where it applies. Portrait 1080x2340 with a 147 px bar,
        // frame top 63 and frame bottom 2214 gives 2340 - 147 - 63 - 0 - 126 = 2004. In
        // multi-window only the bar is subtracted.
        if (!Utility.isChromeOs() && actionBar.isShowing()) {
            int statusBarHeight = actionBar.isShowing() ? actionBar.getHeight() : 0;
            int topOffset = rect.top;
            int bottomOffset = tempResolutionHeight - rect.bottom;
            int horizontalInset = tempResolutionWidth - rect.right + rect.left;
            if (isPortrait) {
                state.availableWidth = tempResolutionWidth;
                if (SolbevoHorizonPcoipActivity.sMultiWindowMode) {
                    state.availableHeight = tempResolutionHeight - statusBarHeight;
                } else {
                    state.availableHeight = tempResolutionHeight - statusBarHeight - topOffset
                            - sideInset - bottomOffset;
                }
            } else {
                if (actionBar.isShowing()) {
                    state.availableWidth = tempResolutionWidth - sideInset - horizontalInset;
                } else {
                    state.availableWidth = tempResolutionWidth;
                }
                if (SolbevoHorizonPcoipActivity.sMultiWindowMode) {
                    state.availableHeight = tempResolutionHeight - statusBarHeight;
                } else {
                    state.availableHeight = tempResolutionHeight - statusBarHeight - topOffset - bottomOffset;
                }
            }
        } else {
            state.availableWidth = tempResolutionWidth;
            state.availableHeight = tempResolutionHeight;
        }
        state.viewWidth = state.availableWidth;
        state.viewHeight = state.availableHeight;

        final ResolutionSettings settings = ResolutionSettings.getInstance();
        // The auto-fit size is stored on every call, whichever path below decides the request
        // size.
        settings.setAutoFitResolution(computeTargetSize(tempResolutionWidth, tempResolutionHeight,
                isPortrait, hideActionBar, contentView));

        // On the DPI-sync path the request is the target size, reduced for H.264 when needed and
        // rounded to even; the favorite resolution is not consulted.
        if (SharedPreferencesUtil.isHighQualityMode()
                && ResolutionSettings.getInstance().isDpiSyncActive()
                && (dpiChangeState == DpiChange.SMALLER || dpiChangeState == DpiChange.NOCHANGE)) {
            ResolutionSettings.Resolution size = computeTargetSize(tempResolutionWidth,
                    tempResolutionHeight, isPortrait, hideActionBar, contentView);
            tempResolutionWidth = size.width;
            tempResolutionHeight = size.height;

            // Reduce the resolution when it exceeds what the H.264 decoder supports.
            if (usingBlast && H264Support.exceedsLimit(tempResolutionWidth, tempResolutionHeight) && usingH264) {
                // Tries 3/4, 2/3 and 1/2 of the size in turn and keeps the first one under the
                // limit: 2560x1600 at 3/4 is 1920x1200. If even half is too large, a fixed
                // 1024x768 (768x1024 in portrait) is used.
                int factor = 3;
                while (factor > 0) {
                    int w = tempResolutionWidth * factor / (factor + 1);
                    int h = tempResolutionHeight * factor / (factor + 1);
                    if (!H264Support.exceedsLimit(w, h)) {
                        tempResolutionWidth = w;
                        tempResolutionHeight = h;
                        break;
                    }
                    factor--;
                }

                if (factor <= 0) {
                    tempResolutionWidth = isPortrait ? 768 : 1024;
                    tempResolutionHeight = isPortrait ? 1024 : 768;
                }
            }

            tempResolutionWidth = Utility.alignToEven(tempResolutionWidth);
            tempResolutionHeight = Utility.alignToEven(tempResolutionHeight);

            AppLog.debug(TAG, "dpi sync with new resolution Width:" + tempResolutionWidth
                    + " Height:" + tempResolutionHeight);
            return;
        }

        if (resolutionOption == null) {
            return;
        }

        // A fixed favorite (not auto-fit) is used unless DPI sync asks for BIGGER. Without aspect
        // keeping or a scale index the favorite is used as it is, swapped in portrait, so
        // 1920x1080 becomes 1080x1920.
        if (!resolutionOption.autoFit && (!SharedPreferencesUtil.isHighQualityMode()
                || !ResolutionSettings.getInstance().isDpiSyncActive()
                || dpiChangeState != DpiChange.BIGGER)) {
            if (!resolutionOption.keepAspect && resolutionOption.scaleIndex <= 0) {
                if (!isPortrait) {
                    tempResolutionWidth = resolutionOption.width;
                    tempResolutionHeight = resolutionOption.height;
                } else {
                    tempResolutionWidth = resolutionOption.height;
                    tempResolutionHeight = resolutionOption.width;
                }
            } else {
                // Get the Auto Aspect Ratio Screen size
                ResolutionSettings.Resolution autoFitSize = computeTargetSize(tempResolutionWidth,
                        tempResolutionHeight, isPortrait, hideActionBar, contentView);
                int w = tempResolutionWidth = autoFitSize.width;
                int h = tempResolutionHeight = autoFitSize.height;
                // A positive scale index n keeps n/(n+1) of the target size: 1 halves it and 2
                // keeps two thirds, so 1280x704 with n = 2 gives 853x469 before even rounding.
                int factor = resolutionOption.scaleIndex;
                if (factor > 0) {
                    tempResolutionWidth = w * factor / (factor + 1);
                    tempResolutionHeight = h * factor / (factor + 1);
                }
            }
        } else {
            // Auto-fit, or DPI sync asking for BIGGER, uses the target size. On finger
            // touchscreens it goes through fitToScreenDensity when it exceeds the maximum
            // resolution or the app is in multi-window mode.
            ResolutionSettings.Resolution target = computeTargetSize(tempResolutionWidth,
                    tempResolutionHeight, isPortrait, hideActionBar, contentView);
            tempResolutionWidth = target.width;
            tempResolutionHeight = target.height;
            if (!Utility.isChromeOs()
                    && getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_FINGER
                    && (Math.max(tempResolutionWidth, tempResolutionHeight) > settings.getMaxResolution().width
                    || Math.min(tempResolutionWidth, tempResolutionHeight) > settings.getMaxResolution().height
                    || SolbevoHorizonPcoipActivity.sMultiWindowMode)) {
                Point size = fitToScreenDensity(tempResolutionWidth, tempResolutionHeight);
                tempResolutionHeight = size.y;
                tempResolutionWidth = size.x;
            }
        }

        tempResolutionWidth = Utility.alignToEven(tempResolutionWidth);
        tempResolutionHeight = Utility.alignToEven(tempResolutionHeight);
        AppLog.debug(TAG, "mTempResolutionW:" + tempResolutionWidth + " mTempResolutionH:" + tempResolutionHeight);
    }

    public void startFlexMode() {
        // Flex mode runs only when its preference is on.
        if (SharedPreferencesUtil.isFlexModeEnabled(activity)) {
            flexModeHelper.start();
        }
    }

    public void stopFlexMode() {
        // Stopping also clears flexModeActive, so onGlobalLayout removes any fold margin on its
        // next pass.
        if (SharedPreferencesUtil.isFlexModeEnabled(activity)) {
            flexModeHelper.stop();
            flexModeActive = false;
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus in full screen re-hides the system UI.
        if (hasFocus && !actionBar.isShowing()) {
            scheduleHideSystemUi();
        }
    }

    public void releaseViews() {
        // Drops the view-bound helpers and listeners. Afterwards, onCreate restores actionBar, and
        // prepareSession rebuilds the keyboard manager, the toolbar overlay and the sidebar
        // controller.
        if (toolbarOverlay != null) {
            toolbarOverlay.hideAll();
            toolbarOverlay = null;
        }
        if (auxImKeyboard != null) {
            auxImKeyboard.setPanelListener(KeyboardManager.ViewType.AuxIm, null);
            auxImKeyboard.releaseAllPanels();
            auxImKeyboard.unregisterReceiver(activity);
            auxImKeyboard = null;
        }
        actionBar = null;
        if (appShiftController != null) {
            appShiftController.hideTab();
            appShiftController = null;
        }
        if (desktopView != null) {
            desktopView.setOnTouchListener(null);
            desktopView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    public void suspendForSwitch() {
        // With sessionDismissed cleared, the next disconnect reports an app session end, and a
        // cancelled disconnect dialog only restores the flag.
        sessionDismissed = false;
        hideSecondaryActivity();
        if (dragDropHandler != null && !dexManager.isDexSchiActive()) {
            dragDropHandler.stopMonitoring();
        }
    }

    public void scheduleRefresh(long delay) {
        // Each call posts another refresh; earlier ones are not removed.
        Message msg = mainHandler.obtainMessage(MSG_SCHEDULED_REFRESH);
        mainHandler.sendMessageDelayed(msg, delay);
    }

    public void requestDisconnect() {
        // BLAST waits for the native layer's status 0 to finish the disconnect; other protocols
        // disconnect at once.
        quitting = true;
        if (usingBlast) {
            Native.getInstance().nativeUserInitDisconnect();
        } else {
            disconnectSession();
        }
    }

    /**
     * Restores the action bar, clears the immersive flags after 300 ms, drops the overlay, saves
     * the choice, and moves the app shift tab 400 ms later.
     */
    public void exitFullScreen() {
        // Disable full screen mode.
        actionBar.show();
        Message msg = mainHandler.obtainMessage(MSG_CLEAR_SYSTEM_UI_FLAGS);
        mainHandler.sendMessageDelayed(msg, 300);
        toolbarOverlay.hideAll();
        activity.setActionBarHidden(false);
        preferences.edit().putBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, false).apply();
        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_MOVE_APP_SHIFT), 400);
    }

    public void scheduleSecondaryDisplayCheck() {
        // Repeated requests collapse into one check, 1.5 s after the last.
        final Message msg = mainHandler.obtainMessage(MSG_CHECK_SECONDARY_DISPLAY);
        mainHandler.removeMessages(MSG_CHECK_SECONDARY_DISPLAY);
        mainHandler.sendMessageDelayed(msg, 1500);
    }

    public void markQuitting() {
        // Marks a quit that skips the dialog path: transfers are cancelled and the launch flag is
        // dropped. reconnect pairs it with requestDisconnect.
        activity.launchingAppSession = false;
        // Reset session dismissed flag.
        sessionDismissed = true;
        quitting = true;
        if (null != dragDropHandler) {
            dragDropHandler.cancelTransfers();
        }
    }

    public void quitSession() {
        // Unlike quit, this sets no quit reason and does not finish the session, but it still
        // forces the disconnecting dialog after 1 s through MSG_CHECK_ABORT_DISCONNECT.
        if (null != dragDropHandler) {
            dragDropHandler.cancelTransfers();
        }

        quitting = true;
        // Force the quit after 1 second.
        final Message msg = mainHandler.obtainMessage(MSG_CHECK_ABORT_DISCONNECT);
        mainHandler.sendMessageDelayed(msg, 1000);
    }

    public void closeSecondaryDisplay() {
        // Pending checks and view updates are removed so they cannot relaunch the display. The
        // close itself is queued rather than run inline, so it runs after the message currently
        // being handled.
        final Message msg = mainHandler.obtainMessage(MSG_CLOSE_SECONDARY_DISPLAY);
        mainHandler.removeMessages(MSG_CLOSE_SECONDARY_DISPLAY);
        mainHandler.removeMessages(MSG_CHECK_SECONDARY_DISPLAY);
        mainHandler.removeMessages(MSG_UPDATE_DESKTOP_VIEWS);
        mainHandler.sendMessage(msg);
    }

    public void dismissAllDialogs() {
        // Each dismissal is wrapped on its own because Activity.dismissDialog throws for an id
        // that was never shown, and one failure must not stop the rest. The error dialog is also
        // removed, so the next one is built again with the new code and source that onCreateDialog
        // captures.
        try {
            activity.dismissDialog(DIALOG_DISCONNECTING);
        } catch (Exception e) {}

        try {
            activity.dismissDialog(DIALOG_QUIT_CONFIRM);
        } catch (Exception e) {}

        try {
            loadingDialog.dismiss();
        } catch (Exception e) {}

        try {
            activity.dismissDialog(DIALOG_ERROR);
            activity.removeDialog(DIALOG_ERROR);
        } catch (Exception e) {}

        try {
            activity.dismissDialog(DIALOG_GESTURE_MAP);
        } catch (Exception e) {}

        try {
            activity.dismissDialog(DIALOG_WAIT_CONFIRM);
        } catch (Exception e) {}

        try {
            activity.dismissDialog(DIALOG_CONTINUE_WAIT);
        } catch (Exception e) {}

        try {
            activity.dismissDialog(DIALOG_KEEP_ALIVE_DISCONNECT);
        } catch (Exception e) {}
    }

    public void recreateToolbar() {
        // Rebuilds the overlay on the current activeView, keeping the handle position and whether
        // the menu was open. When the action bar shows, only the object is rebuilt.
        if (toolbarOverlay == null) {
            return;
        }

        int xOffset = toolbarOverlay.getHiddenOffsetX();
        int yOffset = toolbarOverlay.getScaledHeight();
        boolean showing = toolbarOverlay.isMenuShowing();
        toolbarOverlay.hideAll();
        toolbarOverlay = null;
        toolbarOverlay = new PieMenuHandler(activity, activity, activeView);
        toolbarOverlay.setMenuListener(this);
        if (!actionBar.isShowing()) {
            toolbarOverlay.showImageAt(xOffset, yOffset);
            if (showing) {
                toolbarOverlay.showMenu();
            }
        }
    }

    public void cancelNotification(int id) {
        NotificationManagerCompat.from(activity).cancel(id);
    }

    public void reloadSettings() {
        loadSettingsFromPrefs();
    }

    /**
     * Only records the error; the dialog is chosen later, when the native layer reports status 0
     * to handleConnectionStatus.
     */
    public void onError(ErrorInfo error) {
        // Only the first error is reported to the user.
        if (!disconnected && !quitting) {
            dismissAllDialogs();
            lastError = error;
        } else {
            AppLog.error(TAG, "Unhandled error: " + error.message + ", is quiting: " + quitting +
                    ", is error message showing: " + disconnected);
        }
    }

    public boolean isAuxKeyboardShown() {
        if (auxImKeyboard == null) {
            return false;
        }
        return auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm);
    }

    public void removeAllDialogs() {
        // Like dismissAllDialogs, but it discards the managed dialogs, so onCreateDialog builds
        // each one again on its next show.
        try {
            activity.removeDialog(DIALOG_DISCONNECTING);
        } catch (Exception e) {}

        try {
            activity.removeDialog(DIALOG_QUIT_CONFIRM);
        } catch (Exception e) {}

        try {
            loadingDialog.dismiss();
        } catch (Exception e) {}

        try {
            activity.removeDialog(DIALOG_ERROR);
        } catch (Exception e) {}

        try {
            activity.removeDialog(DIALOG_GESTURE_MAP);
        } catch (Exception e) {}

        try {
            activity.removeDialog(DIALOG_WAIT_CONFIRM);
        } catch (Exception e) {}

        try {
            activity.removeDialog(DIALOG_CONTINUE_WAIT);
        } catch (Exception e) {}

        try {
            activity.removeDialog(DIALOG_KEEP_ALIVE_DISCONNECT);
        } catch (Exception e) {}
    }

    public void markInitialized() {
        // Installs the callbacks without resetting the keyboard layout and marks the helper
        // initialized, so onGlobalLayout does not start a connection.
        setupNativeCallbacks(false);
        initialized = true;
    }

    public View getPresentationBarView() {
        return presentationBarView;
    }

    public int getResolutionHeight() {
        return tempResolutionHeight;
    }

    public int getResolutionWidth() {
        return tempResolutionWidth;
    }

    public Resources getResources() {
        // Returns null when there is no activity.
        if (activity != null) {
            return activity.getResources();
        }

        return null;
    }

    public SidebarHandler getAppShiftController() {
        return this.appShiftController;
    }

    public void setConnectionParams(String sh, int vp, int sp, String st, String p, int u) {
        // usingBlast is derived here, so this has to run before startConnection and before any
        // disconnect.
        serverHost = sh;
        viewPort = vp;
        sessionPort = sp;
        sessionToken = st;
        protocol = p;
        usingBlast = "BLAST".equalsIgnoreCase(p);
        udpProxyRemotePort = u;
    }

    public boolean setAuxImVisible(boolean visible) {
        // Returns true only when the panel state changed; with no keyboard manager nothing
        // changes.
        if (null != auxImKeyboard) {
            if (visible != auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm)) {
                auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, visible);
                return true;
            }
        }
        return false;
    }

    public void setExternalIntentPending(boolean pendingIntent) {
        this.externalIntentPending = pendingIntent;
    }

    public void setDisplayChangeListener(DisplayChangeListener listener) {
        this.displayChangeListener = listener;
    }

    public void hideSecondaryActivity() {
        // Closes the key panels and the overlay touchpad before the session is switched away.
        if (auxImKeyboard != null) {
            auxImKeyboard.releaseAllPanels();
        }

        if (touchPad.isTouchpadShowing()) {
            touchPad.toggleTouchpad();
        }
    }

    public void dismissToolbarIfShown() {
        // Cancels an open toolbar menu; the overlay must exist, and prepareSession creates it.
        if (toolbarOverlay.isMenuShowing()) {
            toolbarOverlay.cancelPending();
        }
    }

    public boolean isSecondaryDisplayAvailable() {
        // Checked in order: the activity must allow secondary displays and a presentation
        // controller must exist. Then an enabled and requested display counts as available even
        // before it connects; otherwise a connected display does.
        ScreenState state = ScreenState.getInstance();

        if (!activity.secondaryDisplayAllowed) {
            return false;
        }

        if (null == presentationController) {
            return false;
        }

        if (Utility.isSecondaryDisplayEnabled(preferences) && state.secondaryDisplayRequested) {
            return true;
        }

        return presentationController.isDisplayConnected();
    }

    public void showBackgroundNotification() {
        showNotification(0);
    }

    protected void setupNativeCallbacks(boolean resetKeyboard) {
        // Points the native callbacks at the current desktop view and mainHandler. resetKeyboard
        // also resets the native keyboard layout, which only startConnection asks for.
        NativeCallback.setScreenView(desktopView);
        NativeCallback.setNotificationHandler(mainHandler);
        if (resetKeyboard) {
            NativeCallback.resetKeyboardLayout();
        }
    }

    public void prepareSession() {
        // Prepares a new session before its first layout; the layout listener registered here is
        // what later starts the connection. Helpers are created only if missing, so a later
        // session reuses them.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        desktopView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        SettingsPreferenceListener.addListener(preferenceChangeListener);
        resolutionOption = ResolutionSettings.getInstance().getFavoriteResolution();

        if (auxImKeyboard == null) {
            auxImFrame = (ViewGroup) activity.findViewById(R.id.auximkb_frame);
            auxImKeyboard = new KeyboardManager(activity, desktopView, auxImFrame);
            auxImKeyboard.setKeyEventListener(keyListener);
            auxImKeyboard.setPanelListener(KeyboardManager.ViewType.AuxIm, auxImKeyListener);
        }
        auxImKeyboard.restartSender();
        auxImKeyboard.setKeyActionListener(mouseButtonKeyListener);
        if (null == dragDropHandler) {
            dragDropHandler = new ClipboardUtil(activity);
            dragDropHandler.setHandler(mainHandler);
        }

        if (statusManager == null) {
            statusManager = new StatusManager(activity);
        }

        if (toolbarOverlay == null) {
            toolbarOverlay = new PieMenuHandler(activity, activity, activeView);
            toolbarOverlay.setMenuListener(this);
        }

        if (null != actionBar && Utility.isSettingDisabled()) {
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            actionBar.setCustomView(presentationBarView, layoutParams);
        }
        appShiftController = activity.getSideBarController();

        // The end-of-session flags are cleared before the new session starts.
        disconnected = false;
        quitting = false;
        initialized = false;
        // The last session's quit ends with it: its dialog and timers stay off this session.
        mainHandler.removeMessages(MSG_CHECK_ABORT_DISCONNECT);
        disconnectTimer.cancel();
        quitTimer.cancel();
        try {
            activity.dismissDialog(DIALOG_DISCONNECTING);
        } catch (Exception e) {}

        ScreenState.getInstance().connected = false;
        // resetState also resets ScreenState, and it runs after connected is set false, so the
        // offsets start unmeasured.
        resetState();

        if (presentationController != null) {
            presentationController.reset();
        }

        // The action bar height is captured while the bar still shows, because
        // computeVerticalOffsets reads it only then and computeTargetSize adds it back in full
        // screen.
        if (preferences.getBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, false)) {
            activity.setActionBarHidden(true);
            if (actionBarHeight == 0) {
                actionBarHeight = actionBar.getHeight();
            }
            actionBar.hide();
            scheduleHideSystemUi();
            scheduleRefresh(500);
        }

        if (SharedPreferencesUtil.isLockedMode(activity)) {
            desktopView.setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
        }
        dexManager.setPcoipKeyBypass(true);

        // Restores the full-screen touchpad state saved by toggleTouchpad.
        touchpadEnabled = SharedPreferencesUtil.isLastFullTouchpadShowing(activity);
        desktopView.setTouchpadMode(touchpadEnabled);
    }

    public void scheduleHideSystemUi() {
        // The immersive flags return 300 ms later; calls are not deduplicated.
        final Message msg = mainHandler.obtainMessage(MSG_REFRESH_SYSTEMUI);
        mainHandler.sendMessageDelayed(msg, 300);
    }

    public void showNotification(int id) {
        // Nothing is posted without the notification permission where the platform requires it. Id
        // 0 is the ongoing background hint, id 1 an auto-cancelling lock hint, and any other id an
        // ongoing notification with no sub text.
        if (Utility.requiresNotificationPermission()
                && !PermissionHelper.getInstance().hasPermission(activity, "android.permission.POST_NOTIFICATIONS")) {
            AppLog.debug(TAG, "User reject notification permission");
            return;
        }

        CharSequence contentText = null;
        boolean ongoing;
        if (id == 0) {
            contentText = getResources().getText(R.string.background_hint);
            ongoing = true;
        } else if (id == 1) {
            contentText = getResources().getText(R.string.lock_session_hint);
            ongoing = false;
        } else {
            ongoing = true;
        }

        // The intent reopens the activity on top. The request code is the notification id, so ids
        // 0 and 1 keep separate pending intents, and FLAG_UPDATE_CURRENT refreshes an existing
        // one.
        final Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(activity, SolbevoHorizonPcoipActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Return the original session when the hint is selected.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        CharSequence title = getResources().getText(R.string.content_title);
        CharSequence text = getResources().getText(R.string.content_text);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_notify_vmw)
                .setSubText(contentText)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setColor(getResources().getColor(R.color.color_accent))
                .setAutoCancel(!ongoing);

        // Where channels are supported, the notification is colorized with the notification
        // background color and tied to the channel.
        if (Utility.supportsNotificationChannels()) {
            mBuilder
                .setColor(getResources().getColor(R.color.notification_background))
                .setColorized(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(activity);
        nm.notify(id, mBuilder.build());
    }

    public boolean isSettingsOpen() {
        return settingsOpen;
    }

    public void launchSecondaryDisplay() {
        // When DexManager reports a display, secondary activity mode is set and a SessionActivity
        // is launched on it, with the display's real size as bounds (an empty Rect when
        // Utility.isWindowBoundsManaged() is true). In either case the views are laid out again
        // 500 ms later, and repeated calls collapse into one.
        if (!isSecondaryDisplayAvailable()) {
            return;
        }
        Display display = dexManager.getDexDisplay();
        if (display != null) {
            Rect bound = new Rect();
            if (!Utility.isWindowBoundsManaged()) {
                Point size = Utility.getRealDisplaySize(display);
                bound = new Rect(0, 0, size.x, size.y);
            }
            ScreenState.getInstance().secondaryActivityMode = true;
            SessionActivity.launchSecondaryDisplay(activity, display.getDisplayId(), "", bound);
        }

        Message msg = mainHandler.obtainMessage(MSG_UPDATE_DESKTOP_VIEWS);
        mainHandler.removeMessages(MSG_UPDATE_DESKTOP_VIEWS);
        mainHandler.sendMessageDelayed(msg, 500);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity ends the settings and external-intent states.
        this.settingsOpen = false;
        this.externalIntentPending = false;
        if (!actionBar.isShowing()) {
            scheduleHideSystemUi();
        }
    }

    public void hideKeyboards() {
        // Back handling chain: each step that closes something consumes the press. Only when
        // nothing was open is a presentation mode closed (turning its preference off), then the
        // secondary activity (turning multi-monitor off), and finally the quit confirmation shown.
        boolean consumed = auxImKeyboard.releaseAllPanels();

        // A consumed panel release is also forwarded as back to the presentation controller.
        if (consumed) {
            if (presentationController != null) {
                presentationController.onBack();
            }
        }

        if (touchPad.isTouchpadShowing()) {
            consumed = true;
            touchPad.toggleTouchpad();
        }

        if (toolbarOverlay.isMenuShowing()) {
            consumed = true;
            toolbarOverlay.cancelPending();
        }

        ScreenState state = ScreenState.getInstance();
        if (!consumed && (state.touchpadMode || state.mirrorMode || state.extendedMode)) {
            preferences.edit().putBoolean(PREF_KEY_ENABLE_SECONDARY_DISPLAY, false).apply();
            closeSecondaryDisplay();
            consumed = true;
        }

        if (!consumed && state.secondaryActivityMode) {
            SharedPreferencesUtil.setDexMultiMonitor(activity, false);
            closeSecondaryDisplay();
            consumed = true;
        }

        // disconnect or return to the home screen, depending on the user settings
        if (!consumed) {
            activity.closeAppShiftMenu();
            activity.launchingAppSession = false;
            sessionDismissed = true;
            activity.showDialog(DIALOG_QUIT_CONFIRM, null);
        }
    }

    public void restartRtavIfNeeded() {
        // Restarts capture only when it was interrupted.
        if (rtavManager != null && rtavManager.isInterrupted()) {
            rtavManager.restart();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Attaching a hardware keyboard shows the aux panel when it is allowed and the action bar
        // is visible. Detaching it while the panel shows hides the panel and re-measures the
        // viewport 100 ms later.
        boolean showing = auxImKeyboard.isPanelOn(KeyboardManager.ViewType.AuxIm);
        if (shouldShowAuxKeyboard(newConfig) && !showing &&
                !ResolutionSettings.getInstance().isAuxKeyboardDisabled() && actionBar.isShowing()) {
            auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, true);
        } else if (hasHardKeyboardAttached(newConfig) && showing &&
                !ResolutionSettings.getInstance().isAuxKeyboardDisabled()) {
            auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, false);
            Message msg = mainHandler.obtainMessage(MSG_INIT_VIEWPORT);
            mainHandler.sendMessageDelayed(msg, 100);
        }

        if (null != auxImKeyboard) {
            auxImKeyboard.reopenAuxPanel();
        }

        // A locale change is forwarded once; locale keeps the last value seen.
        if (!locale.equals(newConfig.locale)) {
            // Android does not recreate the activity after a locale change, so update it here.
            activity.onLocaleChanged();
            locale = newConfig.locale;
        }

        // In DexManager's mode a screen size change re-hides the system UI. The diff must be taken
        // before lastConfiguration is replaced below.
        if ((newConfig.diff(lastConfiguration) & ActivityInfo.CONFIG_SCREEN_SIZE) != 0
                && dexManager.isDexSchiActive()) {
            scheduleHideSystemUi();
        }

        lastConfiguration = new Configuration(newConfig);

        // The current state of the keyboard.
        keyboardHiddenState = newConfig.hardKeyboardHidden;
        // The first configuration or any orientation change resets scrolling, forces a full
        // redraw, hides the sidebar and marks a rotation pending for the next layout pass.
        ScreenState state = ScreenState.getInstance();
        // The phone has rotated.
        if (lastOrientation == 0 || lastOrientation != newConfig.orientation) {
            state.orientationChanged = true;
            state.scrollX = 0;
            state.scrollY = 0;
            rotationPending = true;
            state.fullRedraw = true;
            activity.hideAppShift();
        }
        // On the first change previousOrientation is aligned, so that change is not treated as a
        // rotation needing a rescale.
        if (lastOrientation == 0) {
            previousOrientation = newConfig.orientation;
        }
        lastOrientation = newConfig.orientation;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // An open gesture help is inflated again for the new configuration; on the listed models
        // the three-tap rows are hidden, as onPrepareDialog also does.
        if (gestureContainer != null) {
            gestureContainer.removeAllViews();
            View v = inflater.inflate(R.layout.help, null);
            gestureContainer.addView(v);
            final String model = Build.MODEL;
            if ("Kindle Fire".equals(model) || "KFOT".equals(model)) {
                View threeTap = v.findViewById(R.id.gesture_three_tap);
                View threeTapLine = v.findViewById(R.id.gesture_three_tap_line);
                threeTap.setVisibility(View.GONE);
                threeTapLine.setVisibility(View.GONE);
            }
        }

        if (SolbevoHorizonPcoipActivity.sMultiWindowMode) {
            desktopContainer.invalidate();
        }
    }

    public void restartOverlayIfNeeded() {
        if (audioRecorder != null && audioRecorder.isStreaming()) {
            audioRecorder.start();
        }
    }

    /**
     * Set up the desktop view, touch pad and related helpers.
     * This method should be called after the activity is created or recreated.
     */
    public void onCreate() {
        // Binds the helper to the activity's views and must run before prepareSession and
        // resetState. The configuration, locale and keyboard state seed the change checks in
        // onConfigurationChanged. The presentation controller exists only when
        // Utility.isSettingDisabled() is true, and the action bar is fetched only if not already
        // set.
        DesktopView view = (DesktopView) activity.findViewById(R.id.desktop_view);
        desktopView = view;
        activeView = view;
        view.densityScale = -0.0f;
        desktopContainer = activity.findViewById(R.id.desktop_container);

        if (Utility.isRtavSupported(activity) && (rtavManager == null)) {
            rtavManager = RtavManager.getInstance(activity);
        }

        desktopView.setNotificationHandler(mainHandler);
        desktopView.setOnTouchListener(desktopTouchListener);
        desktopView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                // Every drag event is accepted, and only drops reach the clipboard helper, which
                // prepareSession creates.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    dragDropHandler.handleDrop(event);
                }
                return true;
            }
        });

        Configuration config = new Configuration(getResources().getConfiguration());
        lastConfiguration = config;
        previousOrientation = config.orientation;
        locale = config.locale;
        keyboardHiddenState = config.hardKeyboardHidden;
        createNotificationChannel();
        connectivityManager = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        lastDesktopHeight = 0;
        rotationPending = false;
        useLiveSize = false;
        keyboardRegion = null;
        loadSettingsFromPrefs();
        touchPad = new TouchPadController(activity, desktopView);
        touchPad.setHandler(mainHandler);

        if (Utility.isSettingDisabled()) {
            presentationBarView = LayoutInflater.from(activity).inflate(R.layout.presentation_bar, null);
            presentationController = new PresentationController(activity, this, touchPad, dexManager);
            presentationListener = new PresentationListener(presentationController, this);
            presentationController.setListener(presentationListener);
            presentationController.init();
        }

        if (actionBar == null) {
            actionBar = activity.getSupportActionBar();
        }

        if (SettingsManager.getInstance().usesFixedOffsets()) {
            initDeviceOffsets();
        }

        H5MMRManager.init(activity.getApplicationContext(), activity);
        PrintManager.initialize(activity.getApplicationContext());
        PrintManager.setHandler(PrintActivity.jobHandler(activity.getApplicationContext()));
    }

    /**
     * Builds the managed dialogs. The activity calls this once per id until removeDialog, and
     * onPrepareDialog updates each dialog before it is shown.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case DIALOG_DISCONNECTING: {
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(R.string.dialog_title_disconnecting);
                progressDialog.setMessage(
                        activity.getString(R.string.dialog_message_disconnecting));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // A cancellable disconnecting dialog sends MSG_CLIPBOARD_WANTS_DISCONNECT on
                // cancel; a non-cancellable one cancels disconnectTimer instead.
                Message msg = mainHandler.obtainMessage(MSG_CLIPBOARD_WANTS_DISCONNECT);
                progressDialog.setCancelable(cancelDisconnectEnabled);
                if (cancelDisconnectEnabled) {
                    progressDialog.setCancelMessage(msg);
                } else {
                    disconnectTimer.cancel();
                }
                return progressDialog;
            }
            case DIALOG_ERROR: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The code and source are read once here and captured by the button, so the dialog
                // must be removed before it can show a different error; the button and
                // dismissAllDialogs do this.
                final int errorCode = args.getInt(EXTRA_ERROR_CODE, -1);
                final String errorSource = args.getString(EXTRA_ERROR_SOURCE, ERROR_SOURCE_PCOIP);
                AppLog.debug(TAG, "errorSource: " + errorSource + " errorCode: " + errorCode);
                builder.setPositiveButton(R.string.dialog_quit_ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.removeDialog(DIALOG_ERROR);
                        // A native error finishes the session. Code 11 quits as a quit from the
                        // connection, code 22 only cleans up without a disconnect, and any other
                        // code disconnects with the generic error reason.
                        if (ERROR_SOURCE_PCOIP.equals(errorSource)) {
                            activity.finishSession();
                            activity.launchingAppSession = false;
                            if (errorCode == 11) {
                                activity.setQuitReason(AbstractHorizonActivity.QuitReason.QuitFromConnection);
                            } else {
                                if (errorCode == 22) {
                                    activity.pendingLaunchIntent = null;
                                    cleanupSession();
                                    return;
                                }
                                activity.setQuitReason(AbstractHorizonActivity.QuitReason.QuitForSomeErrors);
                            }
                            disconnectSession();
                            activity.pendingLaunchIntent = null;
                            cleanupSession();
                        } else if (ERROR_SOURCE_LIBCDK.equals(errorSource)) {
                            // For broker errors during an app launch, an unknown or desktop launch
                            // error only cancels the launch and keeps the session. Otherwise
                            // desktop and application launch errors call quit, and anything else
                            // requests a disconnect and cleans up.
                            if (activity.launchingAppSession) {
                                if (errorCode == ErrorInfo.BROKER_ERROR_UNKNOWN_ERROR ||
                                        errorCode == ErrorInfo.BROKER_ERROR_DESKTOP_LAUNCH_ERROR) {
                                    // for app session that failed to launch, directly cancel the
                                    // launching process
                                    activity.enableLaunchUi();
                                    disconnected = false;
                                    sessionDismissed = true;
                                    return;
                                }
                            }
                            if (errorCode != ErrorInfo.BROKER_ERROR_DESKTOP_LAUNCH_ERROR
                                    && errorCode != ErrorInfo.BROKER_ERROR_APPLICATION_LAUNCH_ERROR) {
                                activity.launchingAppSession = false;
                                activity.setQuitReason(AbstractHorizonActivity.QuitReason.QuitForSomeErrors);
                                requestDisconnect();
                                activity.pendingLaunchIntent = null;
                                cleanupSession();
                            } else {
                                quit();
                            }
                        }
                    }
                });

                // Code 22 from the native source gets its own title; onPrepareDialog replaces the
                // placeholder message with the one in the bundle.
                if (ERROR_SOURCE_PCOIP.equals(errorSource)) {
                    if (errorCode == 22) {
                        builder.setTitle(R.string.error_prompt_title);
                    } else {
                        builder.setTitle(R.string.dialog_disconnect_error_title);
                    }
                } else {
                    builder.setTitle(R.string.dialog_error_title);
                }
                builder.setMessage(R.string.dialog_unknown_error_message);
                builder.setCancelable(false);
                return builder.create();
            }
            // gestureContainer is kept so that onConfigurationChanged can inflate the help content
            // again.
            case DIALOG_GESTURE_MAP: {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                View view = layoutInflater.inflate(R.layout.help_container, null);
                gestureContainer = (LinearLayout) view.findViewById(R.id.gesture_container);
                if (gestureContainer != null) {
                    gestureContainer.addView(layoutInflater.inflate(R.layout.help, null));
                }

                return new AlertDialog.Builder(activity).setIcon(R.drawable.menu_help)
                        .setTitle(R.string.help_gesture).setView(view)
                        .setPositiveButton(R.string.help_ok, null).create();
            }
            case DIALOG_QUIT_CONFIRM: {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.warning_title);
                // onPrepareDialog sets the real message depending on the pending launch link.
                dialogBuilder.setMessage("");
                DialogInterface.OnClickListener disconnectListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                quit();
                            }
                        };
                DialogInterface.OnClickListener cancelQuitListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                cancelQuit();
                            }
                        };
                DialogInterface.OnCancelListener cancelQuitCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelQuit();
                    }
                };
                // With a link waiting, the positive button reads OK rather than disconnect; both
                // labels run quit.
                if (activity.pendingLaunchIntent != null) {
                    dialogBuilder.setPositiveButton(R.string.dialog_quit_ok, disconnectListener);
                } else {
                    dialogBuilder.setPositiveButton(R.string.dialog_quit_disconnect, disconnectListener);
                }
                dialogBuilder.setNegativeButton(R.string.dialog_quit_cancel, cancelQuitListener);
                dialogBuilder.setOnCancelListener(cancelQuitCancelListener);
                Dialog quitDialog = dialogBuilder.create();
                quitDialog.setCanceledOnTouchOutside(false);
                return quitDialog;
            }
            case DIALOG_WAIT_CONFIRM: {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.dialog_wait_title);
                dialogBuilder.setCancelable(false);
                DialogInterface.OnClickListener continueWaitListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Abort ends the session, and continue opens the progress dialog that
                        // waits longer.
                        if (button == DialogInterface.BUTTON_NEGATIVE) {
                            disconnectSession();
                            cleanupSession();
                        } else if (button == DialogInterface.BUTTON_POSITIVE) {
                            activity.showDialog(DIALOG_CONTINUE_WAIT, null);
                        }
                    }
                };
                dialogBuilder.setPositiveButton(R.string.dialog_wait_continue, continueWaitListener);
                dialogBuilder.setNegativeButton(R.string.dialog_wait_abort, continueWaitListener);
                return dialogBuilder.create();
            }
            case DIALOG_CONTINUE_WAIT: {
                continueWaitDialog = new ProgressDialog(activity);
                continueWaitDialog.setIcon(R.drawable.view_load_logo);
                continueWaitDialog.setTitle(R.string.dialog_continue_wait_title);
                continueWaitDialog.setIndeterminate(false);
                DialogInterface.OnClickListener cancelContinueWaitListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        disconnectSession();
                        cleanupSession();
                    }
                };
                continueWaitDialog.setButton(activity.getString(R.string.dialog_quit_cancel),
                        cancelContinueWaitListener);
                DialogInterface.OnKeyListener callback = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back consumes both key events but ends the session only on the press,
                        // not on the release.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() != KeyEvent.ACTION_UP) {
                                disconnectSession();
                                cleanupSession();
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                continueWaitDialog.setOnKeyListener(callback);
                return continueWaitDialog;
            }
            case DIALOG_KEEP_ALIVE_DISCONNECT: {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.dialog_quit_app_title);
                dialogBuilder.setCancelable(false);
                DialogInterface.OnClickListener keepAliveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Cancel restarts the full disconnecting wait, and quit ends the local
                        // session without waiting.
                        if (button == DialogInterface.BUTTON_NEGATIVE) {
                            // Start the disconnect timer to end it.
                            if (disconnectTimer.isArmed()) {
                                disconnectTimer.cancel();
                            }
                            activity.showDialog(DIALOG_DISCONNECTING);
                            disconnectTimer.schedule(DISCONNECT_WAIT_TIME);
                        } else if (button == DialogInterface.BUTTON_POSITIVE) {
                            // Disconnect local session directly.
                            activity.quitLocalSession();
                        }
                    }
                };
                dialogBuilder.setPositiveButton(R.string.action_quit, keepAliveListener);
                dialogBuilder.setNegativeButton(R.string.action_cancel, keepAliveListener);
                return dialogBuilder.create();
            }
            default:
                return null;
        }
    }

    public void switchDisplayMode(int displayMode) {
        // Acts only in touchpad or mirror mode: the new mode is saved, the session returns to the
        // primary view, and the secondary display is launched again in the new mode.
        ScreenState state = ScreenState.getInstance();
        if (state.touchpadMode || state.mirrorMode) {
            preferences.edit().putInt("SECONDARY_DISPLAY_MODE", displayMode).apply();
            enterSecondaryDisplayMode();
            launchSecondaryDisplay();
        }
    }

    public void onDestroy() {
        // Cancels the background notification and releases each helper that was created; the null
        // checks cover helpers that were never built.
        NotificationManagerCompat.from(activity).cancel(0);

        if (null != presentationController) {
            presentationController.release();
        }

        if (null != auxImKeyboard) {
            auxImKeyboard.unregisterReceiver(activity);
        }

        if (null != screenStateReceiver && null != activity) {
            activity.unregisterReceiver(screenStateReceiver);
        }

        if (rtavManager != null) {
            rtavManager.stopCapture();
            rtavManager.release();
        }

        if (audioRecorder != null) {
            audioRecorder.stop();
        }

        if (dexManager != null) {
            dexManager.unregisterDexReceiver(activity, dexBroadcastReceiver);
        }

        if (inputDeviceListener != null) {
            ((InputManager) activity.getSystemService(Context.INPUT_SERVICE))
                    .unregisterInputDeviceListener(inputDeviceListener);
            inputDeviceListener = null;
        }

        if (statusManager != null) {
            statusManager.release();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Runs after every layout pass of desktopView's tree. In touchpad mode it chooses between
        // touchpad and bar by the IME height. It then recomputes the size, manages the fold
        // margin, and tracks view height changes for keyboard viewport work. It starts the
        // connection on the first pass, and resizes, rescales or moves overlays when the size or
        // orientation changed.
        ScreenState state = ScreenState.getInstance();

        if (state.touchpadMode) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int imeHeight = presentationController.getImeHeight();
            // An IME under half the screen height keeps the touchpad (800 of 2400 px is 0.33), and
            // a larger one swaps in the bar. With no IME nothing changes.
            if (imeHeight > 0 && ((float) imeHeight / metrics.heightPixels) < 0.5f) {
                presentationController.hideBar();
                presentationController.showTouchpad();
                presentationController.setPrimaryOnly(true);
            } else if (imeHeight > 0) {
                presentationController.showBar();
                presentationController.hideTouchpad();
                presentationController.setPrimaryOnly(false);
            }

            touchPad.setHandler(mainHandler);
            touchPad.setDesktopView(desktopView);
            activeView = presentationController.getTouchpadView();
            touchPad.setAnchorView(activeView);
        } else if (state.extendedMode) {
            presentationController.updateExtendedLayout();
        }

        if (state.touchpadMode || state.mirrorMode) {
            presentationController.presentation.attachDesktopView(desktopView);
            presentationController.presentation.refresh();
        }

        int prevWidth = tempResolutionWidth;
        int prevHeight = tempResolutionHeight;
        // Touchpad and extended modes keep their size. Other modes recompute it here and, if the
        // bar still shows although full screen was chosen, record its height and have the activity
        // hide it.
        if (!state.touchpadMode && !state.extendedMode) {
            updateResolution();
            if (actionBar.isShowing() && preferences.getBoolean(PREFERENCE_KEY_ACTION_BAR_HIDDEN, false)) {
                if (actionBarHeight == 0) {
                    actionBarHeight = actionBar.getHeight();
                }
                activity.setActionBarHidden(true);
            }
        }

        // In flex mode with the aux keyboard up, a container bottom slightly past the fold gets a
        // bottom margin equal to the overlap. A fold at 1200 and a bottom at 1300 give 100,
        // applied because 100 is less than half of 1200. Otherwise any margin left from before is
        // removed.
        if (flexModeActive && isAuxKeyboardShown()) {
            Rect rect = new Rect();
            desktopView.getWindowVisibleDisplayFrame(rect);
            int bottom = desktopContainer.getHeight() + rect.top;
            if (actionBar.isShowing()) {
                bottom += actionBar.getHeight();
            }
            if (flexBounds != null) {
                int foldTop = flexBounds.top;
                if (bottom > foldTop && bottom - foldTop < foldTop / 2) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) desktopContainer.getLayoutParams();
                    params.setMargins(0, 0, 0, bottom - flexBounds.top);
                    desktopContainer.setLayoutParams(params);
                }
            }
        } else if (desktopContainer != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) desktopContainer.getLayoutParams();
            if (params.bottomMargin > 0) {
                params.setMargins(0, 0, 0, 0);
                desktopContainer.setLayoutParams(params);
            }
        }

        boolean keyboardEnabled = keyboardHiddenState == Configuration.HARDKEYBOARDHIDDEN_NO;
        int desktopHeight = desktopView.getHeight();
        float zoomDiff = state.baseScaleX - state.scaleX;
        // Outside a rotation, a taller view leaves live-size scaling and a shorter one enters it;
        // a shorter view with a stored edit region also scrolls to it again. With a hardware
        // keyboard exposed, either change re-measures the viewport 100 ms later.
        if (!rotationPending) {
            if (desktopHeight > lastDesktopHeight) {
                useLiveSize = false;
                if (keyboardEnabled && !state.touchpadMode && !state.extendedMode) {
                    Message msg = mainHandler.obtainMessage(MSG_INIT_VIEWPORT);
                    mainHandler.sendMessageDelayed(msg, 100);
                }
            } else if (desktopHeight < lastDesktopHeight) {
                useLiveSize = true;
                if (keyboardRegion != null) {
                    final Message msg = mainHandler.obtainMessage(MSG_VIEWPORT_SCROLL);
                    mainHandler.sendMessageDelayed(msg, 100);
                }
                if (keyboardEnabled && !state.touchpadMode && !state.extendedMode) {
                    Message msg = mainHandler.obtainMessage(MSG_INIT_VIEWPORT);
                    mainHandler.sendMessageDelayed(msg, 100);
                }
            }
            lastDesktopHeight = desktopHeight;
        }

        // lastMaxHeight only grows here; MSG_DESKTOP_VIEW_REFRESHED and the loading dismissal
        // reset it.
        if (lastMaxHeight < desktopHeight) {
            lastMaxHeight = desktopHeight;
        }

        if (!initialized && !ScreenState.getInstance().connected) {
            // Start the connection the first time the layout is known.
            initialized = true;
            // The connection asks for the size just computed, and the prev values are updated so
            // this pass does not also send a resize.
            state.expectedWidth = tempResolutionWidth;
            state.expectedHeight = tempResolutionHeight;
            AppLog.debug(TAG, "Init: mExpectedW: " + state.expectedWidth + " mExpectedH: " + state.expectedHeight);
            startConnection();
            prevWidth = tempResolutionWidth;
            prevHeight = tempResolutionHeight;
        } else if (Math.abs(state.viewHeight - tempResolutionHeight * state.scaleY) > 10.0f) {
            // Otherwise, a view height more than 10 px away from the scaled desktop height
            // repositions the touchpad.
            touchPad.updateWindowPosition();
        }

        // Locked mode resizes only on a size change. Normal mode also reacts to a rotation or to
        // extended mode, and redraws the toolbar handle in a Runnable posted to the active view.
        if (SharedPreferencesUtil.isLockedMode(activity)) {
            if (prevWidth != tempResolutionWidth || prevHeight != tempResolutionHeight) {
                scheduleResize();
            }
        } else {
            if ((previousOrientation != lastOrientation && lastOrientation != 0) ||
                    prevWidth != tempResolutionWidth ||
                    prevHeight != tempResolutionHeight ||
                    state.extendedMode) {
                touchPad.updateWindowPosition();

                // To get the right pie menu position and scale.
                if (!actionBar.isShowing()) {
                    final int xOffset = toolbarOverlay.getHiddenOffsetX();
                    final int yOffset = toolbarOverlay.getScaledHeight();
                    toolbarOverlay.hideAll();

                    activeView.post(new Runnable() {
                        @Override
                        public void run() {
                            toolbarOverlay.showImageAt(xOffset, yOffset);
                        }
                    });
                }
                if (!state.touchpadMode && !state.extendedMode) {
                    scheduleResize();
                }
            }
        }
        // Work around for Kindle Fire 1st generation that is failing to update
        // the scale factors on content view reassignments.
        if (!useLiveSize && Math.abs(zoomDiff) < Float.MIN_VALUE &&
                "Amazon".equals(Build.MANUFACTURER) && Build.MODEL.contains("Kindle Fire")) {
            int newViewWidth = desktopView.getWidth();
            int newViewHeight = desktopView.getHeight();

            state.baseScaleX = (float) newViewWidth / state.currentWidth;
            state.baseScaleY = (float) newViewHeight / state.currentHeight;
        }

        desktopView.refreshLayout();
        // The sidebar tab is moved after a rotation and dragged again otherwise, 400 ms later.
        if (activity.isAppShiftShown()) {
            final Message msg1;
            if (lastOrientation != previousOrientation && lastOrientation != 0) {
                msg1 = mainHandler.obtainMessage(MSG_MOVE_APP_SHIFT);
            } else {
                msg1 = mainHandler.obtainMessage(MSG_REFRESH_VIEW_VISIBLE);
            }
            mainHandler.sendMessageDelayed(msg1, 400);
        }

        // On the device screen the scale changes only after a rotation or size change, and
        // previousOrientation catches up then. When Utility.isChromeOs() is true or in
        // multi-window mode, every pass rescales, resets the viewport and redraws.
        if (!Utility.isChromeOs() && !SolbevoHorizonPcoipActivity.sMultiWindowMode) {
            if ((previousOrientation != lastOrientation && lastOrientation != 0)
                    || prevWidth != tempResolutionWidth || prevHeight != tempResolutionHeight) {
                updateDesktopScale();
                previousOrientation = lastOrientation;
            }
        } else {
            updateDesktopScale();
            desktopView.resetViewport();
            desktopView.redraw();
        }

        // The rotation has been handled by now; RTAV is given the current display rotation.
        rotationPending = false;
        if (rtavManager != null) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            rtavManager.setRotation(rotation);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An event the keyboard manager still had pending is swallowed and reported as handled
        // only for delete. Back is consumed on the press so that onKeyUp handles it. Delete,
        // forward delete and enter release held keys before the event goes on.
        if (auxImKeyboard.removePendingEvent(event)) {
            return keyCode == KeyEvent.KEYCODE_DEL;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_ENTER:
                auxImKeyboard.releaseHeldKeys();
                break;
        }
        return auxImKeyboard.handleKeyEvent(keyCode, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event, boolean consumed) {
        // Events already consumed stay consumed, and repeated delete keys are left to the system.
        if (consumed) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            return false;
        }

        return auxImKeyboard.handleKeyEvent(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back events coming from a mouse or touchpad are not treated as back presses.
            if (!Utility.hasSource(event, InputDevice.SOURCE_MOUSE)
                    && !Utility.hasSource(event, InputDevice.SOURCE_MOUSE_RELATIVE)) {
                // A touchpad back returns false so the system handles it; other non-mouse back
                // keys go to the activity. Mouse back keys are consumed with no action.
                if (Utility.hasSource(event, InputDevice.SOURCE_TOUCHPAD)) {
                    return false;
                }
                activity.onBackPressed();
            }
            return true;
        }

        if (KeyEvent.KEYCODE_DEL == keyCode || KeyEvent.KEYCODE_FORWARD_DEL == keyCode
                || KeyEvent.KEYCODE_ENTER == keyCode) {
            auxImKeyboard.releaseHeldKeys();

            // With the hardware keyboard hidden, these keys are left unhandled after the held keys
            // are released.
            if (lastConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                return false;
            }
        }

        return auxImKeyboard.handleKeyEvent(keyCode, event);
    }

    public void onNewIntent(Intent newIntent) {
        // Accepts only URIs with a host that LaunchUriUtils can parse: a missing or unreadable
        // host clears launchedFromUri, and parse errors are shown to the user. In a connected
        // session the link waits in pendingLaunchIntent while the quit confirmation asks the user.
        // Any open copy is dismissed first, so the dialog is prepared again with the new link.
        Uri uri = newIntent.getData();

        if (uri == null) {
            activity.launchedFromUri = false;
            return;
        }

        try {
            String host = URI.create(uri.toString()).getHost();
            if (TextUtils.isEmpty(host)) {
                activity.launchedFromUri = false;
                return;
            }
        } catch (IllegalArgumentException e) {
            activity.launchedFromUri = false;
            return;
        }

        try {
            LaunchUriUtils.parseLaunchItem(uri);
        } catch (LaunchException e) {
            LaunchUriUtils.showLaunchError(activity, e);
            return;
        }

        if (ScreenState.getInstance().connected) {
            activity.pendingLaunchIntent = newIntent;
            try {
                activity.dismissDialog(DIALOG_QUIT_CONFIRM);
            } catch (Exception ex) {
            }
            activity.showDialog(DIALOG_QUIT_CONFIRM, null);
        }
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu picks and pie menu picks share onMenuItemSelected.
        return onMenuItemSelected(item.getItemId());
    }

    public void onPause() {
        // A finishing activity is only marked paused. Otherwise clipboard monitoring stops. When
        // the session is really going to the background in normal mode on the device screen, a
        // background notification and the keep-alive service start, standby is requested with the
        // 65535 timeout, and capture pauses.
        if (!activity.isFinishing()) {
            dragDropHandler.stopMonitoring();

            ScreenState state = ScreenState.getInstance();
            if (!settingsOpen && !externalIntentPending && isNormalMode() &&
                    !SolbevoHorizonPcoipActivity.sMultiWindowMode && !Utility.isChromeOs()
                    && !state.secondaryActivityMode) {
                showNotification(0);
                KeepAliveService.getInstance(activity).start();
                if (mainHandler.hasMessages(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY)) {
                    mainHandler.removeMessages(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
                }
                Message msg = mainHandler.obtainMessage(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
                // Max timeout simulates unlimited standby timeout.
                msg.arg1 = 65535;
                mainHandler.sendMessageDelayed(msg, 100);

                if (rtavManager != null) {
                    rtavManager.pause();
                }

                if (audioRecorder != null) {
                    audioRecorder.pause();
                }
            }

            // Presentation modes pause their display; pausedInTouchpadMode keeps the sidebar state
            // intact for updateDesktopViews.
            if (state.touchpadMode || state.mirrorMode) {
                presentationController.presentation.pause();

                if (state.touchpadMode) {
                    pausedInTouchpadMode = true;
                }
            }
        }
        paused = true;
    }

    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            // The message comes from the args bundle on each show, so a reused dialog gets the new
            // text.
            case DIALOG_ERROR:
                String message = args.getString(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    ((AlertDialog) dialog).setMessage(message);
                }
                break;
            case DIALOG_GESTURE_MAP:
                final String model = Build.MODEL;
                if ("Kindle Fire".equals(model) || "KFOT".equals(model)) {
                    View threeTap = dialog.findViewById(R.id.gesture_three_tap);
                    View threeTapLine = dialog.findViewById(R.id.gesture_three_tap_line);
                    threeTap.setVisibility(View.GONE);
                    threeTapLine.setVisibility(View.GONE);
                }
                break;
            case DIALOG_QUIT_CONFIRM:
                AlertDialog quitDialog = (AlertDialog) dialog;
                int resId = R.string.dialog_quit_title;
                // Without a pending link the dialog asks to disconnect. With one, a link to the
                // same item that does more than connect gets the in-session action title. Any
                // other link, including one that fails to parse, gets the connect-to-new-link
                // title.
                Intent newIntent = activity.pendingLaunchIntent;
                if (newIntent != null) {
                    Uri uri = newIntent.getData();
                    ConnectionParams newConnectParams = null;
                    try {
                        newConnectParams = LaunchUriUtils.parseLaunchItem(uri);
                    } catch (LaunchException e) {
                    }

                    if (newConnectParams != null && !newConnectParams.isConnectOnly() &&
                            activity.isSameLaunchLink(newConnectParams)) {
                        resId = R.string.take_action_in_session_title;
                    } else {
                        resId = R.string.connect_to_new_url_in_session_title;
                    }
                }
                quitDialog.setMessage(getResources().getString(resId));
                // When Utility.isChromeOs() is true, the window flags that keep the dialog from
                // taking input focus are cleared.
                if (Utility.isChromeOs()) {
                    quitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
                break;
            default:
                break;
        }
        // Every dialog except DIALOG_DISCONNECTING re-hides the system UI on dismissal while in
        // full screen.
        if (id > DIALOG_DISCONNECTING) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (actionBar != null && !actionBar.isShowing()) {
                        scheduleHideSystemUi();
                    }
                }
            });
        }
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // The selection counts as user activity even when a locked screen then consumes it.
        Util.updateLastUserActivityTimestampInSeconds();
        if (null != this.activity && this.activity.isScreenLocked()) {
            return true;
        }

        // In normal full screen the overlay closes before the action runs. Settings closes it
        // fully, the full-screen item leaves it to its own handling, and any other item cancels
        // only the pending menu.
        if (!actionBar.isShowing() && isNormalMode()) {
            if (itemId == R.id.menu_option) {
                toolbarOverlay.hideAll();
                toolbarOverlay.hideImage();
            } else if (itemId != R.id.menu_fullscreen) {
                toolbarOverlay.cancelPending();
            }
        }

        switch (itemId) {
            case R.id.menu_arrowkey:
                auxImKeyboard.togglePanel(KeyboardManager.ViewType.ArrowKey);
                break;
            case R.id.menu_auximkeyboard:
                // The aux keyboard toggles 500 ms later through MSG_SWITCH_KEYBOARD_VIEW, with a
                // refresh at the same delay when the keyboard overlays the desktop.
                mainHandler.sendEmptyMessageDelayed(MSG_SWITCH_KEYBOARD_VIEW, 500);
                if (SettingsManager.getInstance().isAuxKeyboardOverlay()) {
                    scheduleRefresh(500);
                }
                break;
            case R.id.menu_disconnect:
                activity.showDialog(DIALOG_QUIT_CONFIRM, null);
                break;
            case R.id.menu_fullscreen:
                // Full screen toggles the action bar. The aux panel is closed either way and,
                // outside extended mode, the layout is refreshed.
                if (actionBar.isShowing()) {
                    actionBar.hide();
                    scheduleHideSystemUi();
                } else {
                    exitFullScreen();
                }

                auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, false);
                if (!ScreenState.getInstance().extendedMode) {
                    scheduleRefresh(500);
                }
                break;
            case R.id.menu_help:
                activity.showDialog(DIALOG_GESTURE_MAP, null);
                break;
            case R.id.menu_option:
                auxImKeyboard.setPanelOn(KeyboardManager.ViewType.AuxIm, false);
                openSettings();
                break;
            case R.id.menu_touchpad:
                toggleTouchpad();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Quit the currently active session.
     */
    public void quit() {
        // Reset session dismissed flag.
        sessionDismissed = true;

        // Starts a user quit. The pending link moves to activity.pendingIntent, the disconnecting
        // dialog is forced after 1 s, the quit reason reflects a URI launch, and the activity
        // finishes the session. With quitting set, a status 0 that follows is cleaned up instead
        // of being shown as an error.
        if (null != dragDropHandler) {
            dragDropHandler.cancelTransfers();
        }
        activity.quitRequested = true;
        // A new link that waits for this quit is followed once the session is gone (returnToMain).
        activity.pendingIntent = activity.pendingLaunchIntent;
        activity.pendingLaunchIntent = null;
        // Force the quit after 1 second.
        final Message msg = mainHandler.obtainMessage(MSG_CHECK_ABORT_DISCONNECT);
        mainHandler.sendMessageDelayed(msg, 1000);

        if (activity.launchedFromUri) {
            activity.setQuitReason(AbstractHorizonActivity.QuitReason.QuitForURIConnection);
        } else {
            activity.setQuitReason(AbstractHorizonActivity.QuitReason.QuitFromConnection);
        }

        quitting = true;

        dismissAllDialogs();

        activity.finishSession();
    }

    /**
     * Restore the desktop and touch pad to their states prior to the pause.
     */
    public void onResume() {
        // Undoes onPause: clipboard monitoring restarts after 100 ms, both notifications are
        // cancelled, the aux panel resumes, and standby is cleared with a 0 timeout. A touchpad
        // left on while the full-screen touchpad setting is off is switched off.
        paused = false;

        if (usingBlast) {
            UsbRedirectionManager.getInstance(activity).onActivityResumed();
        }

        // Enable clipboard monitor
        if (null != dragDropHandler) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dragDropHandler.startMonitoring();
                }
            }, 100);
        }

        NotificationManagerCompat.from(activity).cancel(0);
        NotificationManagerCompat.from(activity).cancel(1);

        if (null != auxImKeyboard) {
            auxImKeyboard.resumeAuxPanel();
        }

        if (isNormalMode() && !Utility.isChromeOs()) {
            if (mainHandler.hasMessages(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY)) {
                mainHandler.removeMessages(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
            }
            Message msg = mainHandler.obtainMessage(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
            msg.arg1 = 0;
            mainHandler.sendMessageDelayed(msg, 100);
        }

        if (!ResolutionSettings.getInstance().isFullScreenTouchpad() && touchpadEnabled) {
            touchPad.toggleTouchpad();
            touchpadEnabled = false;
            desktopView.setTouchpadMode(false);
        }

        touchPad.rebindFullPad();

        // In the foreground, with no presentation or secondary mode, a secondary display is tried.
        // A pending restart returns to the primary view and launches the display again. Otherwise,
        // outside touchpad and mirror modes, a secondary activity with no connected display
        // returns to the primary view; touchpad and mirror modes resume their presentation after
        // 1.5 s.
        if (activity.isSessionInForeground()) {
            ScreenState state = ScreenState.getInstance();
            if (!state.touchpadMode && !state.mirrorMode && !state.extendedMode && !state.secondaryActivityMode) {
                launchSecondaryDisplay();
            } else if (state.secondaryDisplayRestartPending) {
                state.secondaryDisplayRestartPending = false;
                enterSecondaryDisplayMode();
                launchSecondaryDisplay();
            } else if (!state.touchpadMode && !state.mirrorMode) {
                if (state.secondaryActivityMode && !presentationController.isDisplayConnected()) {
                    enterSecondaryDisplayMode();
                }
            } else {
                presentationController.presentation.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presentationController.presentation.resume();
                    }
                }, 1500);
            }
        }

        if (!actionBar.isShowing()) {
            scheduleHideSystemUi();
        }

        if (rtavManager != null) {
            rtavManager.restart();
        }

        if (audioRecorder != null) {
            audioRecorder.restartIfStreaming();
        }

        AppLog.debug(TAG, "Resume activity, current getting focus view is:" + activity.getCurrentFocus());
    }

    public boolean isPaused() {
        return paused;
    }

    /** Ends the session quietly so that the launcher connects it again, for the reason it set. */
    public void reconnect() {
        // The quit flags are set without a dialog, then the disconnect request follows.
        markQuitting();
        requestDisconnect();
    }

    /** Ends an app session for the lock; the launcher asks for the credentials before it reconnects. */
    public void lockSession() {
        // The reason is set before reconnect, so the disconnect that follows carries it.
        activity.setQuitReason(AbstractHorizonActivity.QuitReason.QuitForLockSession);
        reconnect();
    }

    /** The device's displays changed: the secondary display is checked and the views laid out again. */
    public void onDisplayChanged() {
        // Both steps are debounced: the display check runs after 1.5 s and the view update after
        // 500 ms.
        scheduleSecondaryDisplayCheck();
        mainHandler.removeMessages(MSG_UPDATE_DESKTOP_VIEWS);
        mainHandler.sendEmptyMessageDelayed(MSG_UPDATE_DESKTOP_VIEWS, 500);
    }

    public void onSidebarShown(boolean shown) {
        setAppShiftVisible(shown);
    }

    public void onSidebarDrag(int x, int y) {
        // Drags the tab against the active view's height, as MSG_REFRESH_VIEW_VISIBLE does.
        appShiftController.dragTabTo(x, y, activeView.getHeight());
    }

    public void onSidebarMoved(int y) {
        appShiftController.updateTabPosition(0, y);
    }

    public void onSidebarScrolled() {
        dismissToolbarIfShown();
    }

    /** The sidebar's search field takes the soft keyboard: the key panels close. */
    public void onSearchFocused() {
        auxImKeyboard.releaseAllPanels();
    }

    public void onSearchClosed() {
        scheduleHideSystemUi();
    }

    public void updateAppShiftProgress(int progress) {
        appShiftController.setProgress(progress);
    }

    /**
     * Fires when quitTimer's 5 s run out after a BLAST user disconnect that got no status 0.
     */
    private class UserDisconnectTimeoutListener implements DelayedAlarm.AlarmListener {
        @Override
        public void onAlarm(DelayedAlarm timer) {
            AppLog.debug(TAG, "User init disconnect alarm timeout");
            disconnectSession();
        }
    }

    /**
     * Fires after DISCONNECT_WAIT_TIME. Later disconnecting dialogs become non-cancellable, and
     * the user is asked whether to quit the local session.
     */
    private class DisconnectingTimeoutListener implements DelayedAlarm.AlarmListener {
        @Override
        public void onAlarm(DelayedAlarm timer) {
            cancelDisconnectEnabled = false;
            try {
                activity.dismissDialog(DIALOG_DISCONNECTING);
            } catch (Exception e) {}

            activity.showDialog(DIALOG_KEEP_ALIVE_DISCONNECT);
        }
    }

    /**
     * event handler for handle screen state info.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * Acts only in multi-window mode. Screen off requests standby with the 65535 timeout,
         * unless settings are open, an external intent is pending, the session is in locked mode
         * or Utility.isChromeOs() is true. User present requests it with 0 in normal mode. Outside
         * multi-window, onPause and onResume send these requests.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(intent.getAction())) {
                if (SolbevoHorizonPcoipActivity.sMultiWindowMode) {
                    if (!settingsOpen && !externalIntentPending && isNormalMode() &&
                            !Utility.isChromeOs()) {
                        mainHandler.removeMessages(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
                        Message msg = mainHandler.obtainMessage(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
                        msg.arg1 = 65535; // Send max timeout 65535 to simulate unlimited timeout.
                        mainHandler.sendMessage(msg);
                    }
                    return;
                }
            }
            if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction()) &&
                    isNormalMode()) {
                if (SolbevoHorizonPcoipActivity.sMultiWindowMode) {
                    mainHandler.removeMessages(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
                    Message msg = mainHandler.obtainMessage(MSG_VDP_PLUGIN_HOST_REQUEST_STANDBY);
                    msg.arg1 = 0; // Send 0 timeout to simulate no timeout.
                    mainHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Set through setDisplayChangeListener; updateDesktopViews calls it after the regions are
     * rebuilt.
     */
    public interface DisplayChangeListener {
        void onDisplayChanged();
    }

    /**
     * Edit and keyboard rectangles in desktop pixels, carried by MSG_KEYBOARD_REGION_CHANGE;
     * visible is true only for the integer 1.
     */
    public static class AuxImRegion {
        /**
         * A region whose edit rectangle is all zero counts as empty, whatever the keyboard
         * rectangle holds.
         */
        private static final Rect emptyRect = new Rect(0, 0, 0, 0);
        public Rect viewRect;
        public Rect keyboardRect;
        public boolean visible;

        public AuxImRegion(int viewL, int viewT, int viewR, int viewB,
                           int kbdL, int kbdT, int kbdR, int kbdB, int visible) {
            viewRect = new Rect(viewL, viewT, viewR, viewB);
            keyboardRect = new Rect(kbdL, kbdT, kbdR, kbdB);
            this.visible = (visible == 1);
        }

        public boolean isEmpty() {
            return viewRect.equals(emptyRect);
        }
    }

    /**
     * Result of comparing the remote DPI with the preferred DPI in updateDpiChangeState.
     */
    private enum DpiChange {
        NOCHANGE,
        BIGGER,
        SMALLER
    }
}

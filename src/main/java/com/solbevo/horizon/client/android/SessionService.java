/*
 * Runs one remote session as an Android service and routes native session events to Android
 * components. onCreate loads the native layer and starts its main loop, then registers the
 * settings, display and broadcast listeners and computes the first display layout into the shared
 * ScreenState singleton. onStartCommand copies the connection parameters from the intent into
 * Native and starts the connect call on a worker thread. Native notifications arrive as Messages
 * on messageHandler. A disconnect status calls stopSelf, and onDestroy then broadcasts the session
 * close and ends the process.
 */
package com.solbevo.horizon.client.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;

import clipboard.ClipboardUtil;
import display.DisplayPointProvider;
import app.media.AudioRecorder;
import common.ErrorCodes;
import session.NetworkStats;
import status.StatusManager;

import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.derivedcredentials.SmartcardManager;
import com.solbevo.horizon.client.android.keyboard.KeyboardManager;
import com.solbevo.horizon.client.android.mks.MainLoop;
import com.solbevo.horizon.client.android.print.PrintActivity;
import com.solbevo.horizon.client.android.print.PrintManager;
import com.solbevo.horizon.client.android.rtav.RtavManager;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.settings.PcoipConfiguration;
import com.solbevo.horizon.client.android.settings.RemoteSettings;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;
import com.solbevo.horizon.client.android.unity.UnityManager;
import com.solbevo.horizon.client.android.unity.UnityManagerImpl;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;
import com.solbevo.horizon.client.android.watermark.WatermarkManager;

/**
 * Subclasses supply initPlatform, which onCreate calls before any native library is loaded.
 */
public abstract class SessionService extends Service {

    protected static String TAG = "SessionService";
    protected static String SESSION_SERVICE_ACTION = ".solbevo.horizon.client.android.SessionService";
    /**
     * Action of the reply broadcast sent for ACTION_SESSION_ALIVE_REQUEST; this class reads it but
     * does not assign it.
     */
    protected String sessionAliveAction;

    /**
     * True from just before the connect thread starts until a status message with arg1 == 0
     * arrives; while true, onStartCommand rejects new starts.
     */
    private volatile boolean sessionActive = false;
    private SharedPreferences preferences;
    /**
     * Copy of the topology last sent to the native layer; null means nothing was sent yet, so
     * isDisplayTopologyChanged reports a change.
     */
    private Rect[] displayRects;
    private String launchItemId;
    private boolean isBlastProtocol = false;
    /**
     * Set by the first disconnect request and never cleared, so repeated disconnect broadcasts
     * reach the native layer only once.
     */
    private boolean disconnecting = false;
    /**
     * Set only for disconnect reasons other than 0, 11 and 23, and sent with the close broadcast
     * in onDestroy.
     */
    private String errorMessage;
    private RtavManager rtavManager;

    private DelayedAlarm alarmTimer;
    private DisplayManager displayManager;
    private DisplayPointProvider displayPointProvider;
    private UnityManager unityManager;
    public static ClipboardUtil clipboardUtil;
    public static StatusManager statusManager;
    private RemoteSettings settingsManager;
    private AudioRecorder audioRecorder;

    /**
     * A Handler built with no Looper argument uses the looper of the thread that constructs the
     * service. Display listener callbacks are posted here too, so they run on that same thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            ScreenState scrState = ScreenState.getInstance();
            AppLog.debug(TAG, "handleMessage receive message " + m.what);
            switch (m.what) {
            // arg1 carries the connection flag and arg2 the reason code.
            case 1001:
                handleConnectionStatus(m.arg1, m.arg2);
                break;
            // The topology is sent again only when it differs from displayRects, and the cloned
            // array keeps the comparison independent of later reassignments of
            // scrState.displayTopology.
            case 1004: {
                if (isDisplayTopologyChanged()) {
                    Native.getInstance().nativeSetDisplayTopology(scrState.displayTopology);
                    displayRects = scrState.displayTopology.clone();
                }
                break;
            }
            // Posted by scheduleDisplayUpdate. The layout is always rebuilt, but native topology
            // and window positions are updated only on a real change.
            case 1016: {
                updateDisplayLayout();
                if (isDisplayTopologyChanged()) {
                    Native.getInstance().nativeSetDisplayTopology(scrState.displayTopology);
                    unityManager.updateWindowsPosition();
                    displayRects = scrState.displayTopology.clone();
                }
                break;
            }
            case 1034: {
                KeyboardManager.hideSoftKeyboard();
                break;
            }
            case 1037: {
                // Network statistics are handled only while the unity manager reports focus;
                // otherwise the message is dropped.
                if (unityManager.hasFocus()) {
                    NetworkStats networkStats = (NetworkStats) m.obj;
                    Utility.getInstance().handleNetworkStats(SessionService.this, networkStats);
                }
                break;
            }
            // Width and height come in arg1 and arg2, and frame rate and pixel format come in the
            // bundle. rtavManager is null when RTAV is unsupported, so the request is ignored.
            case 1023:
                int frameRate = m.getData().getInt("RtavFrameRate");
                String pixelFmt = m.getData().getString("RtavPixelFormat");
                if (rtavManager != null) {
                    rtavManager.startCapture(m.arg1, m.arg2, frameRate, pixelFmt);
                }
                break;
            case 1024:
                if (rtavManager != null) {
                    rtavManager.stopCapture();
                }
                break;
            case 1025:
                // A running recorder is stopped before a new one replaces it, so at most one
                // recorder is held at a time.
                if (audioRecorder != null) {
                    audioRecorder.stop();
                }
                audioRecorder = AudioRecorder.create(SessionService.this, m.arg1, m.arg2);
                audioRecorder.start();
                break;
            case 1026:
                if (audioRecorder != null) {
                    audioRecorder.stop();
                }
                break;
            case 1009:
                int keyboardLayout = m.arg1;
                AppLog.debug(TAG, "Set keyboardLayout id to (" + keyboardLayout + ")");
                // Layout id 92 turns flex mode on and any other id turns it off. The id is passed
                // on to the unity manager in both cases.
                if (92 == keyboardLayout) {
                    ResolutionSettings.getInstance().setFlexMode(true);
                } else {
                    ResolutionSettings.getInstance().setFlexMode(false);
                }
                unityManager.setKeyboardLayoutId(keyboardLayout);
                break;
            }
        }
    };

    /**
     * Only arg1 == 1 counts as connected. For example, a value of 2 marks the clipboard
     * disconnected, yet the session continues because the teardown below requires exactly 0.
     */
    private synchronized void handleConnectionStatus(int isClientConnected, int reason) {
        final boolean isConnected = (isClientConnected == 1);
        clipboardUtil.setConnected(isConnected);

        // Notify the native layer of the connection state on a separate thread.
        Thread disconnectThread = new Thread() {
            @Override
            public void run() {
                Native.getInstance().nativeSharedFolderMgrConnected(isConnected);
                Native.getInstance().nativeUnityConnected(isConnected);
            }
        };
        disconnectThread.start();

        AppLog.debug(TAG, "handleConnectionStatus " + isClientConnected + " " + reason);
        if (isClientConnected == 0) {
            sessionActive = false;
            // For reasons 0, 11 and 23 errorMessage stays null, so the close broadcast carries no
            // EXTRA_ERROR_MSG.
            if (reason != 0 && reason != 11 && reason != 23) {
                errorMessage = this.getString(ErrorCodes.getMessageResId(reason));
            }
            unityManager.closeAllWindows();
            AppLog.debug(TAG, "stop Service");
            // Leads to onDestroy, which broadcasts the close and calls System.exit.
            stopSelf();
        }
    }

    /**
     * Sends session notifications to messageHandler and app-shift events to the unity manager's
     * handler, and switches NativeCallback to app mode. onStartCommand calls this before the
     * connect thread starts, so early notifications are not lost.
     */
    private void setupNativeCallbacks() {
        NativeCallback.setScreenView(null);
        NativeCallback.setNotificationHandler(messageHandler);
        NativeCallback.setAppShiftHandler(UnityManagerImpl.getInstance().handler);
        NativeCallback.resetKeyboardLayout();
        NativeCallback.isAppMode = true;
    }

    /**
     * Compares Rect by Rect with equals. For example, a stored single rect against a two-display
     * topology returns true on length alone.
     */
    private boolean isDisplayTopologyChanged() {
        if (displayRects == null) {
            return true;
        }
        ScreenState scrState = ScreenState.getInstance();
        if (displayRects.length != scrState.displayTopology.length) {
            return true;
        }
        for (int i = 0; i < scrState.displayTopology.length; i++) {
            if (!displayRects[i].equals(scrState.displayTopology[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debounces display events. Removing any pending 1016 before posting a new one 200 ms later
     * turns a burst of add, change and remove callbacks into one layout rebuild. The message is
     * obtained but not yet queued, so the removal does not touch it. When secondary displays are
     * disabled no update runs, and the preference defaults to enabled.
     */
    private void scheduleDisplayUpdate() {
        if (!preferences.getBoolean("ENABLE_SECONDARY_DISPLAY", true)) {
            return;
        }

        Message m = messageHandler.obtainMessage(1016);
        messageHandler.removeMessages(1016);
        messageHandler.sendMessageDelayed(m, 200);
    }

    /**
     * Rebuilds ScreenState for every non-private display. screenRects hold physical pixel sizes,
     * displayTopology holds the scaled region centred on each screen, and scaleFactors hold the
     * ratio between them. Example: a 2560x1600 primary with scale 2.0 gives a 1280x800 region,
     * factor 1600/800 = 2.0, offsets 640 and 400, and bounds (640,400,1920,1200), assuming
     * alignToEven leaves even values unchanged.
     */
    private void updateDisplayLayout() {
        DisplayMetrics realMetrics = new DisplayMetrics();
        Display[] displays = displayManager.getDisplays();
        // The first entry from DisplayManager is treated as the primary and always fills slot 0 of
        // every array.
        Display primaryDisplay = displays[0];
        primaryDisplay.getRealMetrics(realMetrics);
        int pixelHeight = realMetrics.heightPixels;
        int pixelWidth = realMetrics.widthPixels;

        ScreenState scrState = ScreenState.getInstance();
        int numDisplays = 0;
        // Arrays are sized by the count of non-private displays, so private displays get no slot.
        for (int i = 0; i < displays.length; ++i) {
            Display disp = displays[i];
            if ((disp.getFlags() & Display.FLAG_PRIVATE) != Display.FLAG_PRIVATE) {
                numDisplays++;
            }
        }
        scrState.displayTopology = new Rect[numDisplays];
        scrState.screenRects = new Rect[numDisplays];
        scrState.scaleFactors = new float[numDisplays];
        scrState.displayIds = new int[numDisplays];
        scrState.displayIds[0] = primaryDisplay.getDisplayId();
        // When the primary's id is 0 and the display listener recorded a secondaryDisplayId, that
        // id is reported in slot 0 instead.
        if (0 == scrState.displayIds[0]) {
            int secondaryDisplayID = scrState.secondaryDisplayId;
            if (0 != secondaryDisplayID) {
                scrState.displayIds[0] = secondaryDisplayID;
            }
        }

        scrState.screenRects[0] = new Rect(0, 0, pixelWidth, pixelHeight);
        scrState.regions.clear();

        float primaryScaleFactor = settingsManager.getPrimaryScaleFactor();
        float secondaryScaleFactor = settingsManager.getSecondaryScaleFactor();

        scrState.displayMap.clear();
        // Each pass halves both sides until the longer side is at most 3840. For example,
        // 7680x4320 becomes 3840x2160 after one pass.
        int max = Math.max(pixelHeight, pixelWidth);
        while (max > 3840) {
            pixelHeight = pixelHeight >> 1;
            pixelWidth = pixelWidth >> 1;
            max = Math.max(pixelHeight, pixelWidth);
        }

        int realDisplayHeight = (int) (pixelHeight / primaryScaleFactor);
        int realDisplayWidth = (int) (pixelWidth / primaryScaleFactor);
        realDisplayWidth = Utility.alignToEven(realDisplayWidth);
        realDisplayHeight = Utility.alignToEven(realDisplayHeight);

        // Uses the unhalved height, so halving shows up in the factor. For example, 4320 physical
        // rows over a 2160 region at scale 1.0 give 2.0.
        scrState.scaleFactors[0] = (float) realMetrics.heightPixels / (float) realDisplayHeight;

        ScreenState.DesktopRegion dr = new ScreenState.DesktopRegion();
        // Centres the region on the physical screen. The offsets are also aligned to even values.
        int xOffset = (realMetrics.widthPixels - realDisplayWidth) / 2;
        int yOffset = (realMetrics.heightPixels - realDisplayHeight) / 2;
        xOffset = Utility.alignToEven(xOffset);
        yOffset = Utility.alignToEven(yOffset);
        dr.bounds = new Rect(xOffset, yOffset, xOffset + realDisplayWidth, yOffset + realDisplayHeight);

        scrState.displayTopology[0] = dr.bounds;
        scrState.regions.add(dr);
        // j counts only non-private secondary displays, so slots stay packed after slot 0 even
        // when private displays sit between them.
        int j = 0;
        for (int i = 1; i < displays.length; i++) {
            Display disp = displays[i];
            if ((disp.getFlags() & Display.FLAG_PRIVATE) != Display.FLAG_PRIVATE) {
                j++;
                int displayId = disp.getDisplayId();
                Point pos = new Point();
                // The provider supplies the display's origin, and the centring offset below is
                // added to it to form the region's top-left corner.
                displayPointProvider.fillPosition(displayId, pos);
                DisplayMetrics secondMetrics = new DisplayMetrics();
                disp.getRealMetrics(secondMetrics);
                pixelHeight = secondMetrics.heightPixels;
                pixelWidth = secondMetrics.widthPixels;
                max = Math.max(pixelHeight, pixelWidth);
                while (max > 3840) {
                    pixelHeight = pixelHeight >> 1;
                    pixelWidth = pixelWidth >> 1;
                    max = Math.max(pixelHeight, pixelWidth);
                }
                realDisplayHeight = (int) (pixelHeight / secondaryScaleFactor);
                realDisplayWidth = (int) (pixelWidth / secondaryScaleFactor);
                realDisplayWidth = Utility.alignToEven(realDisplayWidth);
                realDisplayHeight = Utility.alignToEven(realDisplayHeight);

                // Same ratio as slot 0, but with the secondary scale factor applied to this
                // display's own metrics.
                scrState.scaleFactors[j] = (float) secondMetrics.heightPixels / (float) realDisplayHeight;

                ScreenState.DesktopRegion secondDr = new ScreenState.DesktopRegion();
                pos.x += (secondMetrics.widthPixels - realDisplayWidth) / 2;
                pos.y += (secondMetrics.heightPixels - realDisplayHeight) / 2;
                pos.x = Utility.alignToEven(pos.x);
                pos.y = Utility.alignToEven(pos.y);

                secondDr.bounds = new Rect(pos.x, pos.y, pos.x + realDisplayWidth, pos.y + realDisplayHeight);

                scrState.displayTopology[j] = secondDr.bounds;
                scrState.screenRects[j] = new Rect(0, 0, secondMetrics.widthPixels, secondMetrics.heightPixels);
                ScreenState.DisplayInfo di = new ScreenState.DisplayInfo();
                di.region = secondDr;
                di.mirrored = false;
                di.position = pos;

                scrState.regions.add(secondDr);

                // Only secondary displays enter displayMap, keyed by display id. The map was
                // cleared above, so removed displays do not linger.
                scrState.displayMap.put(displayId, di);
                scrState.displayIds[j] = displayId;
            }
        }
        // Called once every region has been added, so the combined bounds cover all displays.
        scrState.updateBounds();

        for (int i = 0; i < scrState.regions.size(); i++) {
            AppLog.debug(TAG, "mDisplay Rect " + i + " " + scrState.regions.get(i).bounds);
        }
        for (int i = 0; i < scrState.displayTopology.length; i++) {
            AppLog.debug(TAG, "displays rect " + i + " " + scrState.displayTopology[i] + " id " + scrState.displayIds[i]);
        }

        // The unity manager is notified after ScreenState is complete.
        unityManager.onResolutionChanged();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        // Order matters: initPlatform and the context come first, then native libraries, then the
        // Native instance and its thread setup, and only then the main loop. A failed library load
        // is logged and start-up continues.
        super.onCreate();

        Utility.initContext(SessionService.this);
        initPlatform();

        NativeCallback.setContext(this);

        if (!MainLoop.loadLibrary()) {
            AppLog.error(TAG, "Failed to load native libraries.");
        }

        Native.create();

        Native.getInstance().nativeInitVthread();

        try {
            MainLoop.getSharedMainLoop().start();
        } catch (IllegalThreadStateException ise) {
            // main loop already started
        }

        // Settings must exist before updateDisplayLayout below, which reads both scale factors
        // from them.
        settingsManager = RemoteSettings.getInstance(this);
        settingsManager.setHandler(messageHandler);
        settingsManager.register();

        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);

        // Callbacks are delivered on messageHandler's thread. They cannot run before onCreate
        // returns, so preferences, read by scheduleDisplayUpdate, are already loaded by then.
        displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                AppLog.debug(TAG, "onDisplayAdded " + displayId);
                ScreenState scrState = ScreenState.getInstance();
                // A newly added display 0 clears any recorded secondary id, so slot 0 reports its
                // own id again.
                if (displayId == 0) {
                    scrState.secondaryDisplayId = 0;
                }
                scheduleDisplayUpdate();
            }

            @Override
            public void onDisplayChanged(int displayId) {
                AppLog.debug(TAG, "onDisplayChanged " + displayId);
                ScreenState scrState = ScreenState.getInstance();
                // If the changed display is missing from the current list while display 0 is
                // present, its id is recorded as secondaryDisplayId and reported in slot 0 on the
                // next rebuild.
                Display[] displays = displayManager.getDisplays();
                boolean hasPrimaryDisplay = false;
                boolean multiDisplayNotMirrored = false;
                for (int i = 0; i < displays.length; i++) {
                    int id = displays[i].getDisplayId();
                    if (id == 0) {
                        hasPrimaryDisplay = true;
                    }
                    if (id == displayId) {
                        multiDisplayNotMirrored = true;
                    }
                }
                if (hasPrimaryDisplay && !multiDisplayNotMirrored) {
                    scrState.secondaryDisplayId = displayId;
                }
                scheduleDisplayUpdate();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                AppLog.debug(TAG, "onDisplayRemoved " + displayId);
                ScreenState scrState = ScreenState.getInstance();
                // Forgets the recorded id once that display is gone.
                if (scrState.secondaryDisplayId == displayId) {
                    scrState.secondaryDisplayId = 0;
                }
                scheduleDisplayUpdate();
            }
        }, messageHandler);

        // ScreenState is reset, and unityManager and displayPointProvider are assigned, before the
        // first updateDisplayLayout, which uses both of them.
        ScreenState.getInstance().reset();
        unityManager = UnityManagerImpl.getInstance();
        unityManager.setContext(this);
        displayPointProvider = new DisplayPointProvider();
        updateDisplayLayout();

        SharedPreferencesUtil.setAppContext(this);
        Utility.initDefaults();
        preferences = Utility.getMigratedPreferences(this);
        // Read here and applied to AppLog after the native parameters are set.
        final boolean log = preferences.getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", false);

        String cfgDir = PcoipConfiguration.getConfigDir(this);
        String cfgCacheDir = PcoipConfiguration.getConfigCacheDir(this);
        Native.getInstance().nativeSetVdpPluginParameter(cfgDir, cfgCacheDir);
        String packageName = getPackageName();
        Native.getInstance().nativeSetBlastInitParameter(packageName);

        AppLog.setDebugEnabled(log);

        // Checks the native last-activity timestamp every 5 seconds and broadcasts it only when it
        // moved forward. lastTimestamp starts at -1, so the first non-negative timestamp is always
        // sent, and every alarm reschedules itself.
        alarmTimer = new DelayedAlarm();
        alarmTimer.setListener(new DelayedAlarm.AlarmListener() {
            private long lastTimestamp = -1;

            @Override
            public void onAlarm(DelayedAlarm aTimer) {
                long ts = Util.getLastUserActivityTimestamp();
                if (ts > lastTimestamp) {
                    Intent intent = new Intent("com.solbevo.horizon.client.android.ACTION_UPDATE_LAST_USER_ACTIVITY");
                    intent.setPackage(getPackageName());
                    intent.putExtra("EXTRA_LAST_USER_ACTIVITY_TS", ts);
                    sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
                    lastTimestamp = ts;
                }
                alarmTimer.schedule(5000L);
            }
        });
        alarmTimer.schedule(5000L);

        sessionActive = false;

        // Registered with the internal broadcast permission and not exported.
        IntentFilter filter = new IntentFilter("ACTION_SHOW_TIMEOUT_WARNING");
        filter.addAction("ACTION_DISMISS_TIMEOUT_WARNING");
        filter.addAction("ACTION_DISCONNECT_ALL_SESSION");
        filter.addAction("ACTION_DISCONNECT_APP_SESSIONS");
        filter.addAction("ACTION_SESSION_ALIVE_REQUEST");
        filter.addAction("ACTION_TRAY_ICON_EVENT");
        filter.addAction("ACTION_DISCONNECT_SESSION");
        filter.addAction("com.solbevo.horizon.client.android.launchItemsPrompt.selectorShown");

        registerReceiver(controlReceiver, filter, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null,
                Context.RECEIVER_NOT_EXPORTED);
        // Assigned before any connect, because handleConnectionStatus uses clipboardUtil for every
        // status message.
        SessionService.clipboardUtil = new ClipboardUtil(this);
        clipboardUtil.setHandler(messageHandler);
        statusManager = new StatusManager(this);
        // Stays null when RTAV is unsupported; the capture messages and onDestroy check for null.
        if (Utility.isRtavSupported(this) && rtavManager == null) {
            rtavManager = RtavManager.getInstance(this);
        }
        PrintManager.initialize(this);
        PrintManager.setHandler(PrintActivity.jobHandler(this));
        WatermarkManager.init(true);
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "Service is destroyed");
        if (rtavManager != null) {
            rtavManager.release();
        }

        if (audioRecorder != null) {
            audioRecorder.stop();
        }
        unregisterReceiver(controlReceiver);
        settingsManager.unregister();
        Intent intent = new Intent("com.solbevo.horizon.client.android.SessionManager.ACTION_CLOSE_SESSION");
        intent.setPackage(getPackageName());
        intent.putExtra("EXTRA_LAUNCH_ITEM_ID", launchItemId);
        if (errorMessage != null) {
            intent.putExtra("EXTRA_ERROR_MSG", errorMessage);
        }
        sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(TAG, "onStartCommand " + intent + " " + flags + " " + startId);
        // sessionActive is set before the connect thread starts, so a second start is rejected
        // while the native connect call is still running.
        if (sessionActive) {
            AppLog.error(TAG, "try to start active session");
            return START_NOT_STICKY;
        }
        if (intent == null) {
            AppLog.error(TAG, "try to start null intent session");
            return START_NOT_STICKY;
        }

        final String agentAddress = intent.getStringExtra("AGENT_ADDRESS");
        if (agentAddress == null) {
            AppLog.debug(TAG, "agent address is not set");
            return START_NOT_STICKY;
        }

        final int agentPort = intent.getIntExtra("AGENT_PORT", 0);
        final int agentUdpPort = intent.getIntExtra("AGENT_UDP_PORT", 0);
        final String agentToken = intent.getStringExtra("AGENT_TOKEN");
        final String agentProtocol = intent.getStringExtra("AGENT_PROTOCOL");
        int blastUdpProxyRemotePort = 0;
        // Only BLAST reads the proxy port and rebuilds the layout here; other protocols pass port
        // 0 to the native layer.
        if (agentProtocol.equalsIgnoreCase("BLAST")) {
            isBlastProtocol = true;
            blastUdpProxyRemotePort = intent.getIntExtra("EXTRA_BROKER_REMOTE_PORT", 0);
            updateDisplayLayout();
        }

        final boolean isAppSession = intent.getBooleanExtra("IS_APP_SESSION", false);
        intent.getBooleanExtra("IS_FROM_WS1", false);
        final boolean virtualSmartcardEnabled = intent.getBooleanExtra("EXTRA_VIRTUAL_SMARTCARD_ENABLED", false);
        // Virtual smartcard support is switched on or off for each start, with false when the
        // extra is missing.
        SmartcardManager.getInstance(this).setEnabled(virtualSmartcardEnabled);
        launchItemId = intent.getStringExtra("LAUNCH_ITEM_ID");
        unityManager.setLaunchItemId(launchItemId);
        intent.getStringExtra("LAUNCH_ITEM_NAME");

        // App sessions enable unity mode in the native layer; desktop sessions disable it.
        Native.getInstance().nativeSetIsUnityEnabled(isAppSession);

        String channelArgs = intent.getStringExtra("EXTRA_CHANNEL_ARGS");
        if (channelArgs != null) {
            Native.getInstance().nativeSetChannelArgs(channelArgs);
        }

        // Setup callbacks for client session notifications
        setupNativeCallbacks();

        // The override flag is only ever set to true here, never cleared.
        if (SharedPreferencesUtil.isResolutionOverridden()) {
            ResolutionSettings.getInstance().setResolutionOverridden(true);
        }

        Utility.getInstance().resetLastNotified();

        Native.getInstance().nativeSetProtocol(agentProtocol);
        final boolean udpEnabled = intent.getBooleanExtra("EXTRA_BROKER_UDP_ENABLED", false);
        final int clientUserMode = intent.getIntExtra("EXTRA_BROKER_USER_MODE", 0);
        final String clientUserModeString = intent.getStringExtra("EXTRA_BROKER_USER_MODE_STRING");
        final int websocketMode = intent.getIntExtra("EXTRA_BROKER_WEBSOCKET_MODE", 0);
        Native.getInstance().nativeSetBlastExtraParameter(udpEnabled, clientUserMode, clientUserModeString, websocketMode);
        Native.getInstance().nativeSetUdpProxyRemotePort(blastUdpProxyRemotePort);

        // Pass empty strings in case the intent extras are not set.
        String groupSignatureAlgorithms = intent.getStringExtra("EXTRA_SSL_SIGNATURE_ALGORITHMS");
        if (groupSignatureAlgorithms == null) {
            groupSignatureAlgorithms = "";
        }
        String groupSupportedGroups = intent.getStringExtra("EXTRA_SSL_SUPPORTED_GROUPS");
        if (groupSupportedGroups == null) {
            groupSupportedGroups = "";
        }

        // Thumbprint, broker and cipher extras are passed as read. Numeric extras default to 0
        // when they are missing.
        Native.getInstance().nativeSetVdpArgs(intent.getStringExtra("EXTRA_SERVER_THUMBPRINT"), intent.getStringExtra("EXTRA_BROKER_ADDRESS"),
                intent.getIntExtra("EXTRA_BROKER_PORT", 0), intent.getStringExtra("EXTRA_BROKER_FQDN"),
                intent.getIntExtra("EXTRA_SECURITY_LEVEL", 0), intent.getLongExtra("EXTRA_SSL_DISABLED_PROTOCOLS", 0),
                intent.getStringExtra("EXTRA_SSL_CIPHER_STRING"), intent.getStringExtra("EXTRA_SSL_CIPHER_SUITES"),
                groupSignatureAlgorithms, groupSupportedGroups);

        // H.264 is turned off in preferences on every start.
        preferences.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_H264", false).apply();

        sessionActive = true;
        // Connects from a worker thread, passing the right and bottom edges of slot 0. For bounds
        // (640,400,1920,1200) these are 1920 and 1200. displayRects then holds one copied rect, so
        // a later 1004 message for a multi-display topology counts as a change.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScreenState scrState = ScreenState.getInstance();
                Native.getInstance().nativeVdpPluginHostConnect(agentAddress, agentToken, agentPort, agentUdpPort,
                        scrState.displayTopology[0].right, scrState.displayTopology[0].bottom);
                displayRects = new Rect[1];
                displayRects[0] = new Rect(scrState.displayTopology[0]);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Installed while a timeout warning is shown. Any input broadcasts the dismiss action, which
     * the receiver below handles by removing this listener again.
     */
    private Util.OnInputEventListener inputEventListener = new Util.OnInputEventListener() {
        @Override
        public void onInputEvent() {
            Intent finishIntent = new Intent("ACTION_DISMISS_TIMEOUT_WARNING");
            finishIntent.setPackage(getPackageName());
            sendBroadcast(finishIntent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        }
    };

    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_SHOW_TIMEOUT_WARNING".equals(action)) {
                Util.setInputEventListener(inputEventListener);
            } else if ("ACTION_DISMISS_TIMEOUT_WARNING".equals(action)) {
                Util.setInputEventListener(null);
            } else if ("ACTION_DISCONNECT_ALL_SESSION".equals(action) ||
                      ("ACTION_DISCONNECT_SESSION".equals(action) && launchItemId.equals(intent.getStringExtra("LAUNCH_ITEM_ID"))) ||
                      "ACTION_DISCONNECT_APP_SESSIONS".equals(action)) {
                if (disconnecting) {
                    return;
                }
                // BLAST sessions use a user-initiated disconnect; other protocols disconnect the
                // plugin host. The session itself ends later, when the native layer sends a status
                // message with arg1 == 0.
                if (isBlastProtocol) {
                    Native.getInstance().nativeUserInitDisconnect();
                } else {
                    Native.getInstance().nativeVdpPluginHostDisconnect();
                }
                disconnecting = true;
            } else if ("ACTION_SESSION_ALIVE_REQUEST".equals(action)) {
                // The request's timestamp is echoed back, or -1 when it is missing, so the
                // requester can match the reply.
                final long sessionCreationTimeStamp = intent.getLongExtra("EXTRA_TIMESTAMP", -1);
                Intent aliveIntent = new Intent(sessionAliveAction);
                aliveIntent.setPackage(getPackageName());
                aliveIntent.putExtra("EXTRA_TIMESTAMP", sessionCreationTimeStamp);
                sendBroadcast(aliveIntent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
            } else if ("ACTION_TRAY_ICON_EVENT".equals(action)) {
                String sessionId = intent.getStringExtra("EXTRA_SESSION_ID");
                // Tray events for other sessions are ignored. Coordinates are divided by the
                // primary scale factor: x = 900 at factor 2.0 becomes 450.
                if (launchItemId.equals(sessionId)) {
                    String iconId = intent.getStringExtra("EXTRA_TRAY_ICON_ID");
                    int event = intent.getIntExtra("EXTRA_TRAY_ICON_EVENT", -1);
                    int x = intent.getIntExtra("EXTRA_TRAY_ICON_X", -1);
                    int y = intent.getIntExtra("EXTRA_TRAY_ICON_Y", -1);
                    float density = ScreenState.getInstance().scaleFactors[0];
                    unityManager.sendTrayIconEvent(iconId, event, (int) (x / density), (int) (y / density));
                    // Counts as user activity, so the next alarm tick can broadcast the newer
                    // timestamp.
                    Util.updateLastUserActivityTimestampInSeconds();
                }
            } else if ("com.solbevo.horizon.client.android.launchItemsPrompt.selectorShown".equals(action)) {
                // Fires when the launch items selector is shown.
                unityManager.makeWindowsActive();
            }
        }
    };

    /**
     * Called from onCreate right after Utility.initContext and before any native setup.
     */
    protected abstract void initPlatform();
}

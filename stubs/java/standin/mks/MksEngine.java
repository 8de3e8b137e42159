/*
 * Stand-in for libmks, the native session engine that the client loads through mks.MobileMks. The real
 * one is a renderer and the far side of a remote desktop and can't be had here. This plain stand-in plays
 * a desktop that accepts every connection: the Robolectric shadows beside it route the project's `native`
 * methods here, and it answers through NativeCallback's nativeCallback_* methods, looked up by name as
 * JNI does. It takes the display mode that the client asks for, fills frames with one colour and draws a
 * cursor on them, logs every input event it receives (and keeps it in `received`), hands the client's
 * clipboard back as the remote one, and lists the apps that the session's launch entitles the user to and,
 * in an app session, the tray icons that its broker item gives (item.<id>.tray; each a square, its tooltip its id).
 * It tells the client when it is ready for a standby request: once connected and after each request.
 * Once connected, the remote side does what its broker item says (see remote()): it reports its keyboard
 * layout, prints a document, asks for the microphone and the camera, reports the network's quality and drops
 * the connection, which it connects again when the client asks it to reconnect its socket.
 * It also copies a file's text or PNG image to its clipboard once the client says it is connected, and lists its
 * favourite apps and files for the sidebar.
 */
package standin.mks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.appshift.AgentInfo;
import com.solbevo.horizon.client.android.appshift.AppShortcutInfo;
import com.solbevo.horizon.client.android.appshift.FileItemId;
import com.solbevo.horizon.client.android.appshift.TrayIconNotification;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.UnaryOperator;

public final class MksEngine {
    static final String TAG = "mks";
    private static final String CALLBACKS = "com.solbevo.horizon.client.android.NativeCallback";

    // Flags and levels that the client compares; each is a distinct bit or value.
    static final int TOUCH_DOWN = 1, TOUCH_MOVE = 2, TOUCH_UP = 4;
    static final int PEN_DOWN = 1, PEN_UP = 2, PEN_MOVE = 4, PEN_HOVER_ENTER = 8, PEN_HOVER_MOVE = 16,
            PEN_HOVER_EXIT = 32, PEN_ERASER = 64, PEN_PRESSURE_MAX = 1024;
    static final int SOCKET_ERR_ADDR_UNRESOLVED = 11001;
    static final int SECURITY_NONE = 0, SECURITY_WARN = 1, SECURITY_FULL = 2;
    static final int MAX_CLIPBOARD_BYTES = 1 << 20;

    // Connection states as NativeCallback.nativeCallback_ConnectionState reports them.
    static final int DISCONNECTED = 0, CONNECTED = 1, CONNECTING = 2;

    static final int DESKTOP_COLOUR = 0xFF1F5F8B;
    static final int CURSOR_SIZE = 16;
    static final int CURSOR_COLOUR = 0xFFFFFFFF;
    static final int DESKTOP_DPI = 96;
    static final int LAYOUT_EN_US = 0x409;
    /** The most that the remote side hands over in one part ("page") of a print job. */
    static final int PRINT_PART_BYTES = 4096;
    static final int TRAY_ICON_SIZE = 32;
    static final int TRAY_ICON_COLOUR = 0xFF2E7D32;

    /** Every input event and request the remote side got, in order, as logged. */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static final List<String> entitledApps = new CopyOnWriteArrayList<>();
    /** The apps (paths) whose windows are open on the remote side of the session being launched (item.<id>.windows). */
    private static final List<String> openWindows = new CopyOnWriteArrayList<>();
    /** The keys of the broker item whose session is being launched (item.<id>.<key>); null where unset. */
    private static volatile UnaryOperator<String> item = key -> null;
    /** The client's print manager, which the remote side's print jobs are handed to. */
    static volatile Object printer;

    static volatile String protocol = "BLAST";
    static volatile boolean connected;
    /** How long (ms of the client's clock) the connected session's remote side takes to end it (item.<id>.end). */
    private static volatile long endMillis;
    static volatile boolean unity;
    /** The connection dropped (item.<id>.drop) and waits for the client's reconnect; sessions counts the connects. */
    private static volatile boolean dropped;
    private static volatile int sessions;

    private static final long MAIN_LOOP_PEER = 1;
    private static final Runnable QUIT = () -> { };
    private static final BlockingQueue<Runnable> loopTasks = new LinkedBlockingQueue<>();
    private static volatile boolean loopRunning;

    private MksEngine() {
    }

    /** The apps that the session being launched entitles the user to; the remote desktop lists them. */
    public static void entitle(List<String> appNames) {
        entitledApps.clear();
        entitledApps.addAll(appNames);
    }

    /** The broker item of the session being launched: the remote side reads its keys once connected. */
    public static void remote(UnaryOperator<String> itemKeys) {
        item = itemKeys;
        openWindows.clear();
        for (String path : itemKey("windows", "").split(",")) {
            if (!path.trim().isEmpty()) {
                openWindows.add(path.trim());
            }
        }
    }

    static void receive(String event) {
        received.add(event);
        AppLog.info(TAG, "received " + event);
    }

    // ---- main loop ----

    static long mainLoopPeer() {
        return MAIN_LOOP_PEER;
    }

    static void runLoop() {
        loopRunning = true;
        try {
            for (Runnable task = loopTasks.take(); task != QUIT; task = loopTasks.take()) {
                task.run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            loopRunning = false;
        }
    }

    static void quitLoop() {
        loopTasks.add(QUIT);
    }

    /** Runs engine work on the main loop when it runs, else on the caller's thread. */
    private static void post(Runnable task) {
        if (loopRunning) {
            loopTasks.add(task);
        } else {
            task.run();
        }
    }

    /** Calls NativeCallback's static method of that name, as the native code does through JNI. */
    static Object callback(String name, Object... args) {
        try {
            return call(Class.forName(CALLBACKS), null, name, args);
        } catch (ClassNotFoundException e) {
            AppLog.warn(TAG, "no " + CALLBACKS + " for " + name);
            return null;
        }
    }

    /** Calls the method of that name on a Java object that the client handed over (null target: static). */
    static Object call(Class<?> type, Object target, String name, Object... args) {
        try {
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name)) {
                    return m.invoke(target, args);
                }
            }
            AppLog.error(TAG, "no callback " + name);
        } catch (ReflectiveOperationException e) {
            AppLog.errorWithThrowable(TAG, "callback " + name + " failed", e.getCause());
        }
        return null;
    }

    // ---- session ----

    static void connect(String host, String token, int port, int udpPort, int w, int h) {
        receive("connect " + host + ":" + port + " udp " + udpPort + " token " + token + " protocol " + protocol
                + " mode " + w + "x" + h);
        post(() -> {
            callback("nativeCallback_ConnectionState", CONNECTING, 0);
            connected = true;
            dropped = false;
            int session = ++sessions;
            endMillis = Long.parseLong(itemKey("end", "0"));
            callback("nativeCallback_ConnectionState", CONNECTED, 0);
            callback("nativeCallback_NotifyServerInputCaps", true);
            callback("nativeCallback_NotifyServerPenCaps", true);
            String[] layout = itemKey("keyboard", LAYOUT_EN_US + "," + LAYOUT_EN_US).split(",");
            callback("nativeCallback_SetKeyboardLayout", 1, Integer.decode(layout[0].trim()),
                    Integer.decode(layout[1].trim()));
            callback("nativeCallback_SetDpi", DESKTOP_DPI);
            callback("nativeCallback_NotifyStandby", 0);
            setMode(w, h);
            int[] pixels = new int[CURSOR_SIZE * CURSOR_SIZE];
            java.util.Arrays.fill(pixels, CURSOR_COLOUR);
            callback("nativeCallback_DefineCursor", CURSOR_SIZE, CURSOR_SIZE, 0, 0, true, pixels);
            callback("nativeCallback_UpdateCursorPosition", w / 2, h / 2);
            callback("nativeCallback_SetCursorVisibility", true);
            print(itemKey("print", null));
            capture(itemKey("microphone", null), itemKey("camera", null));
            network(itemKey("network", null));
            drop(itemKey("drop", null), session);
        });
    }

    /** The remote reports the network's quality (item.<id>.network=<status>,<latency>,<jitter>,<loss rate>,<kbps>). */
    private static void network(String stats) {
        if (stats != null) {
            String[] f = stats.split(",");
            callback("nativeCallback_NotifyNetworkStats", Integer.parseInt(f[0].trim()), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[3]), Integer.parseInt(f[4].trim()));
        }
    }

    /**
     * That many seconds after the connect (item.<id>.drop) the connection of that session drops: the engine reports
     * it connecting again and asks the client to reconnect its socket when it sees fit (reconnect()).
     */
    private static void drop(String seconds, int session) {
        if (seconds == null) {
            return;
        }
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep((long) (Double.parseDouble(seconds) * 1000));
            } catch (InterruptedException e) {
                return;
            }
            post(() -> {
                if (connected && session == sessions) {
                    connected = false;
                    dropped = true;
                    callback("nativeCallback_ConnectionState", CONNECTING, 0);
                    callback("nativeCallback_DelayReconnectSocket");
                }
            });
        }, "mks drop");
        timer.setDaemon(true);
        timer.start();
    }

    /** The client asks to reconnect the socket: a dropped connection is up again. */
    static void reconnect() {
        receive("reconnect socket");
        post(() -> {
            if (dropped) {
                dropped = false;
                connected = true;
                callback("nativeCallback_ConnectionState", CONNECTED, 0);
            }
        });
    }

    /**
     * The remote copies the file (item.<id>.clipboard, a path from the broker folder): a PNG image as its bytes, any
     * other file as its text; then it has sent its clipboard.
     */
    private static void copy(String file) {
        if (file == null) {
            return;
        }
        byte[] data = brokerFile(file);
        if (data == null) {
            return;
        }
        if (isValidPng(data)) {
            callback("nativeCallback_SetHostImageItem", data);
        } else {
            callback("nativeCallback_SetHostTextItem", new String(data, java.nio.charset.StandardCharsets.UTF_8));
        }
        callback("nativeCallback_FinishSendingClipboardData");
    }

    /** The bytes of the file at path from the broker folder, or null (logged) where it cannot be read. */
    private static byte[] brokerFile(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new java.io.File(System.getProperty("broker.dir", "stubs/brokers"))
                    .toPath().resolve(path));
        } catch (java.io.IOException e) {
            AppLog.error(TAG, "no file " + path + ": " + e);
            return null;
        }
    }

    /** The value of the launched broker item's key (item.<id>.<key>), trimmed, or fallback where unset. */
    private static String itemKey(String key, String fallback) {
        String value = item.apply(key);
        return value == null ? fallback : value.trim();
    }

    /**
     * The remote asks for the microphone at its sample rate (item.<id>.microphone=<Hz>), mono, and for the camera
     * (item.<id>.camera=<width>x<height>@<frames a second>), in NV21 frames.
     */
    private static void capture(String microphone, String camera) {
        if (microphone != null) {
            callback("nativeCallback_startAudioCapturing", 1, Integer.parseInt(microphone));
        }
        if (camera != null) {
            String[] size = camera.split("[x@]");
            callback("nativeCallback_startVideoCapturing", "NV21", Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    Integer.parseInt(size[2]));
        }
    }

    /**
     * The remote desktop prints the document file (item.<id>.print, a path from the broker folder) on the client's
     * printer: it hands the file over in parts of PRINT_PART_BYTES, then ends the job.
     */
    private static void print(String document) {
        Object manager = printer;
        if (document == null || manager == null) {
            return;
        }
        byte[] data = brokerFile(document);
        if (data == null) {
            return;
        }
        String job = new java.io.File(document).getName();
        int parts = Math.max(1, (data.length + PRINT_PART_BYTES - 1) / PRINT_PART_BYTES);
        if (!Boolean.TRUE.equals(call(manager.getClass(), manager, "nativeCallback_StartPrintJob", job, parts,
                PRINT_PART_BYTES))) {
            return;
        }
        for (int i = 0; i < parts; i++) {
            call(manager.getClass(), manager, "nativeCallback_SendPrintData", job, i, java.util.Arrays.copyOfRange(
                    data, i * PRINT_PART_BYTES, Math.min(data.length, (i + 1) * PRINT_PART_BYTES)));
        }
        call(manager.getClass(), manager, "nativeCallback_EndPrintJob", job, 0);
    }

    static void disconnect(String how) {
        receive(how);
        Runnable end = () -> post(() -> {
            if (connected || dropped) {
                connected = false;
                dropped = false;
                callback("nativeCallback_ConnectionState", DISCONNECTED, 0);
            }
        });
        if (!connected || endMillis == 0) {
            end.run();
            return;
        }
        // A remote side that takes its time ends the session once the client's clock has passed the wait.
        long at = android.os.SystemClock.uptimeMillis() + endMillis;
        Thread remote = new Thread(() -> {
            while (android.os.SystemClock.uptimeMillis() < at) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            end.run();
        });
        remote.setDaemon(true);
        remote.start();
    }

    /** Takes a standby request (0: wake up), then tells the client that it is ready for the next one. */
    static void standby(int delayMillis) {
        receive("standby in " + delayMillis + " ms");
        post(() -> callback("nativeCallback_NotifyStandby", 0));
    }

    /** A plain desktop takes the size asked for, then repaints all of it. */
    private static void setMode(int w, int h) {
        callback("nativeCallback_SetMode", w, h);
        callback("nativeCallback_Invalidate", 0, 0, w, h);
    }

    static void setTopology(Rect[] rects) {
        receive("topology " + java.util.Arrays.toString(rects));
        post(() -> {
            callback("nativeCallback_NotifyDisplayTopology", (Object) rects);
            if (connected && rects.length > 0) {
                Rect all = new Rect(rects[0]);
                for (Rect r : rects) {
                    all.union(r);
                }
                setMode(all.width(), all.height());
            }
        });
    }

    /** Fills a frame with the desktop colour and draws the cursor image at x, y on it. */
    static void draw(Bitmap frame, Bitmap cursor, int x, int y) {
        if (frame == null) {
            return;
        }
        frame.eraseColor(DESKTOP_COLOUR);
        if (cursor != null) {
            new Canvas(frame).drawBitmap(cursor, x, y, null);
        }
    }

    /**
     * Unity (remote apps) connected: lists the entitled apps (none on a desktop), shows an app session's tray icons
     * and, once, the open windows.
     */
    static void unityConnected(boolean launchTouchMode) {
        receive("unity connected touch " + launchTouchMode);
        // The client tells it after its own clipboard's grab: the remote's copy comes after that grab's answer.
        if (launchTouchMode) {
            post(() -> copy(itemKey("clipboard", null)));
        }
        String favApps = itemKey("favapps", ""), favFiles = itemKey("favfiles", "");
        if (!unity && openWindows.isEmpty() && favApps.isEmpty() && favFiles.isEmpty()) {
            return;
        }
        List<String> windows = new java.util.ArrayList<>(openWindows);
        openWindows.clear();
        post(() -> {
            // A session that has ended lists nothing.
            if (!connected) {
                return;
            }
            callback("nativeCallback_GetServerInfo", new AgentInfo("desktop", "plain desktop"));
            AppShortcutInfo[] apps = new AppShortcutInfo[unity ? entitledApps.size() : 0];
            for (int i = 0; i < apps.length; i++) {
                apps[i] = new AppShortcutInfo(entitledApps.get(i), entitledApps.get(i));
            }
            callback("nativeCallback_GetAllApps", apps, apps.length);
            windows.forEach(ShadowAppShiftHelper::open);
            favourites(favApps, favFiles);
            String tray = itemKey("tray", "");
            if (unity && !tray.isEmpty()) {
                callback("nativeCallback_GetTrayIconNotifications", (Object) trayIcons(tray.split(",")));
            }
        });
    }

    /**
     * The remote's favourite apps (item.<id>.favapps, paths; each named by its file name) and favourite files
     * (item.<id>.favfiles, paths), where the broker item gives them.
     */
    private static void favourites(String favApps, String favFiles) {
        if (!favApps.isEmpty()) {
            String[] paths = favApps.split(",");
            AppShortcutInfo[] apps = new AppShortcutInfo[paths.length];
            for (int i = 0; i < apps.length; i++) {
                String path = paths[i].trim();
                apps[i] = new AppShortcutInfo(path.substring(path.lastIndexOf('/') + 1), path);
            }
            callback("nativeCallback_GetServerFavApps", apps, apps.length);
        }
        if (!favFiles.isEmpty()) {
            String[] paths = favFiles.split(",");
            FileItemId[] files = new FileItemId[paths.length];
            for (int i = 0; i < files.length; i++) {
                files[i] = new FileItemId(paths[i].trim());
            }
            callback("nativeCallback_GetServerFavFiles", files, files.length);
        }
    }

    /** Each tray icon added (op 1) with its tooltip as id and text, its image a square of the tray colour. */
    private static TrayIconNotification[] trayIcons(String[] tooltips) {
        Bitmap image = Bitmap.createBitmap(TRAY_ICON_SIZE, TRAY_ICON_SIZE, Bitmap.Config.ARGB_8888);
        image.eraseColor(TRAY_ICON_COLOUR);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        TrayIconNotification[] icons = new TrayIconNotification[tooltips.length];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new TrayIconNotification();
            icons[i].op = 1;
            icons[i].iconId = tooltips[i].trim();
            icons[i].tooltip = tooltips[i].trim();
            icons[i].data = png.toByteArray();
        }
        return icons;
    }

    /** On a grab the remote side reads the client's clipboard and takes it as its own (loopback). */
    static void grab() {
        receive("grab");
        post(() -> {
            Object text = callback("nativeCallback_GetClipboardText");
            Object rtf = callback("nativeCallback_GetClipboardRTFText");
            Object html = callback("nativeCallback_GetClipboardHtmlText");
            Object png = callback("nativeCallback_GetClipboardPNGImage");
            callback("nativeCallback_FinishSendingClipboardData");
            if (rtf != null) {
                callback("nativeCallback_SetHostRTFItem", rtf, text);
            } else if (html != null) {
                callback("nativeCallback_SetHostHtmlItem", html, text);
            } else if (text != null) {
                callback("nativeCallback_SetHostTextItem", text);
            }
            if (png instanceof byte[] && ((byte[]) png).length <= MAX_CLIPBOARD_BYTES) {
                callback("nativeCallback_SetHostImageItem", png);
            }
        });
    }

    static boolean isValidPng(byte[] data) {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (data == null || data.length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (data[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }
}

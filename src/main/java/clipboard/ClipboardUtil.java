package clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DragEvent;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.clipboard.ClipContentProvider;
import com.solbevo.horizon.client.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the device's clipboard and the remote desktop's in step. A local copy is offered to the
 * remote side (a grab), which then reads it through the static getters; what the remote side copies
 * arrives on the copy-paste handler (messages of NativeCallback) and becomes the local clip, an
 * image through ClipContentProvider so that other apps can paste it. Text or an image dropped on the
 * desktop is offered the same way and pasted there once the remote side has it.
 */
public class ClipboardUtil implements ClipboardManager.OnPrimaryClipChangedListener, Handler.Callback {
    private static final String TAG = "ClipboardUtil";
    // Copy-paste messages, as NativeCallback sends them.
    static final int MSG_HOST_SELECTION = 1002;
    static final int MSG_SEND_FINISHED = 1004;
    static final int MSG_HOST_IMAGE = 1006;
    static final int MSG_HOST_TEXT = 1007;
    static final int MSG_HOST_RTF = 1008;
    static final int MSG_HOST_HTML = 1009;
    // Messages to the owner (the session screen or service).
    static final int MSG_WANTS_DISCONNECT = 1003;
    static final int MSG_PASTE_DONE = 1034;
    private static final String MIME_RTF = "text/rtf";
    private static final String CALLBACKS = "com.solbevo.horizon.client.android.NativeCallback";

    /** True while a drop on the desktop is being handed to the remote side. */
    private static volatile boolean dragAndDrop;

    private final Context context;
    private final ClipboardManager clipboard;
    private final Handler copyPasteHandler = new Handler(Looper.getMainLooper(), this);
    private Handler handler;
    private boolean connected;
    private boolean monitoring;
    /** The clip that came from the remote side; setting it locally is not offered back. */
    private ClipData remoteClip;

    public ClipboardUtil(Context context) {
        this.context = context;
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The owner's handler; the remote side's clipboard messages come to this object. */
    public void setHandler(Handler handler) {
        this.handler = handler;
        // NativeCallback is found by name: it is built after this class.
        try {
            Class.forName(CALLBACKS).getMethod("setCopyPasteHandler", Handler.class).invoke(null, copyPasteHandler);
        } catch (ReflectiveOperationException e) {
            AppLog.error(TAG, "no copy-paste handler installed: " + e);
        }
    }

    /** On connecting, what the device holds is offered to the remote side. */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (connected) {
            startMonitoring();
            if (clipboard.hasPrimaryClip()) {
                grab();
            }
        } else {
            stopMonitoring();
        }
    }

    public void startMonitoring() {
        if (!monitoring) {
            monitoring = true;
            clipboard.addPrimaryClipChangedListener(this);
        }
    }

    public void stopMonitoring() {
        if (monitoring) {
            monitoring = false;
            clipboard.removePrimaryClipChangedListener(this);
        }
    }

    /** Drops a paste that is waiting and tells the owner that nothing holds the session open. */
    public void cancelTransfers() {
        dragAndDrop = false;
        if (handler != null) {
            handler.removeMessages(MSG_PASTE_DONE);
            handler.sendEmptyMessage(MSG_WANTS_DISCONNECT);
        }
    }

    /** Text or an image dropped on the desktop: offered to the remote side, then pasted there. */
    public void handleDrop(DragEvent event) {
        ClipData clip = event.getClipData();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        dragAndDrop = true;
        clipboard.setPrimaryClip(clip);
        if (!monitoring) {
            grab();
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip != remoteClip && !sameContent(clip, remoteClip)) {
            grab();
        }
    }

    private void grab() {
        if (connected) {
            Native.getInstance().nativeSendGrabEvent();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND_FINISHED:
                if (dragAndDrop) {
                    dragAndDrop = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_PASTE_DONE);
                    }
                }
                return true;
            case MSG_HOST_SELECTION:
            case MSG_HOST_TEXT:
                setRemoteClip(ClipData.newPlainText("text", (String) msg.obj));
                return true;
            case MSG_HOST_RTF: {
                Bundle data = msg.getData();
                ClipData clip = new ClipData("rtf", new String[] {MIME_RTF, ClipDescription.MIMETYPE_TEXT_PLAIN},
                        new ClipData.Item(data.getString("keySetHostTextString")));
                setRemoteClip(clip);
                return true;
            }
            case MSG_HOST_HTML: {
                Bundle data = msg.getData();
                setRemoteClip(ClipData.newHtmlText("html", data.getString("keySetHostTextString"),
                        data.getString("keySetHostHtmlString")));
                return true;
            }
            case MSG_HOST_IMAGE: {
                Bundle extras = new Bundle();
                extras.putByteArray("keyCPImageByteArray", (byte[]) msg.obj);
                Bundle result = context.getContentResolver().call(Uri.parse(ClipContentProvider.getBaseUri()),
                        "setHostImageItem", null, extras);
                Uri uri = result == null ? null : (Uri) result.getParcelable("keyCPImageFileUri");
                if (uri != null) {
                    setRemoteClip(ClipData.newUri(context.getContentResolver(), "image", uri));
                }
                return true;
            }
            default:
                return false;
        }
    }

    private void setRemoteClip(ClipData clip) {
        remoteClip = clip;
        clipboard.setPrimaryClip(clip);
    }

    private static boolean sameContent(ClipData a, ClipData b) {
        if (b == null || a.getItemCount() == 0 || b.getItemCount() == 0) {
            return false;
        }
        CharSequence text = a.getItemAt(0).getText();
        Uri uri = a.getItemAt(0).getUri();
        return text != null ? text.toString().equals(String.valueOf(b.getItemAt(0).getText()))
                : uri != null && uri.equals(b.getItemAt(0).getUri());
    }

    public static boolean isDragAndDrop() {
        return dragAndDrop;
    }

    private static ClipData.Item firstItem(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0);
    }

    private static boolean hasMimeType(Context context, String mimeType) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipDescription description = clipboard.getPrimaryClipDescription();
        return description != null && description.hasMimeType(mimeType);
    }

    /** The device's clip as plain text, or null when it holds none. */
    public static String getText(Context context) {
        ClipData.Item item = firstItem(context);
        if (item == null || item.getUri() != null && item.getText() == null) {
            return null;
        }
        CharSequence text = item.coerceToText(context);
        return text == null ? null : text.toString();
    }

    public static String getRtfText(Context context) {
        ClipData.Item item = firstItem(context);
        return item != null && item.getText() != null && hasMimeType(context, MIME_RTF)
                ? item.getText().toString() : null;
    }

    public static String getHtmlText(Context context) {
        ClipData.Item item = firstItem(context);
        return item == null ? null : item.getHtmlText();
    }

    /** The device's clip as a PNG image, when it is an image. */
    public static byte[] getPngImage(Context context) {
        ClipData.Item item = firstItem(context);
        if (item == null || item.getUri() == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(item.getUri())) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            String type = Utility.detectImageType(data);
            if (type == null || "PNG".equals(type)) {
                return type == null ? null : data;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        } catch (IOException | SecurityException e) {
            AppLog.errorWithThrowable(TAG, "cannot read the clipboard image", e);
            return null;
        }
    }
}

package keepalive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the client's process alive in the background: while this service is started, the process
 * is not reclaimed as a cached one. The desktop starts it when its session goes on in the
 * background; the launcher stops it once a desktop connection takes over and when it is destroyed.
 */
public class KeepAliveService extends Service {
    private static KeepAliveService instance;
    private Context context;

    public static synchronized KeepAliveService getInstance(Context context) {
        if (instance == null) {
            instance = new KeepAliveService();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void start() {
        context.startService(new Intent(context, KeepAliveService.class));
    }

    /** Stops the started service; nothing happens when it is not running. */
    public void stop() {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

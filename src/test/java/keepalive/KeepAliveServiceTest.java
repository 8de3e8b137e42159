/*
 * Starts KeepAliveService through the application and checks that
 * KeepAliveService.getInstance(app).stop() stops that same service exactly once.
 */
package keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeepAliveServiceTest {

    @Test
    public void theRunningKeepAliveStopsWhenTold() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName started = app.startService(new Intent(app, KeepAliveService.class));

        KeepAliveService.getInstance(app).stop();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(started, stopped.getComponent());
        // A second poll returns null, so stop issued one stop and no more.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}

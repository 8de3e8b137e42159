package accessibility;

import android.app.Activity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Created by the launcher when an accessibility service is on. When the idle-timeout warning comes
 * while the sessions run in their own windows, activate() makes the launcher's window the one that
 * accessibility services report, so the warning shown over it is read out rather than the session.
 */
public class AccessibilityGuard {
    private final Activity activity;

    public AccessibilityGuard(Activity activity) {
        this.activity = activity;
    }

    public void activate() {
        View decor = activity.getWindow().getDecorView();
        decor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        decor.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }
}

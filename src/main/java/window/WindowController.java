package window;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Keeps a copy of a floating activity's window attributes; changes are collected and applied to the
 * window on refresh. setFlags takes WindowManager.LayoutParams change bits (LAYOUT_CHANGED ...).
 */
public class WindowController {
   private final Activity activity;
   private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
   private int changes;

   public WindowController(Activity activity) {
      this.activity = activity;
      params.copyFrom(activity.getWindow().getAttributes());
   }

   public void setFlags(int changes) {
      this.changes |= changes;
   }

   public void setBounds(Rect bounds) {
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.x = bounds.left;
      params.y = bounds.top;
      params.width = bounds.width();
      params.height = bounds.height();
      setFlags(WindowManager.LayoutParams.LAYOUT_CHANGED);
   }

   public void addWindowFlags(int flags) {
      params.flags |= flags;
      setFlags(WindowManager.LayoutParams.FLAGS_CHANGED);
   }

   public void refresh() {
      if (changes != 0) {
         changes = 0;
         activity.getWindow().setAttributes(params);
      }
   }
}

package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the host's part, no more. Run it with
 * {@code mvn -B -q test -Dtest=LauncherHost [-Dstart.link=horizon-client://...]} (see README).
 * It reports the machine's ABI as a device of that kind would, starts the launcher activity (with the link, if
 * one is given), lets the app run, starting each activity that the app starts in turn, as Android would, then
 * prints the texts of the screen on top and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherHost {

  /** Reports the machine's ABI, as a device of that kind would, so that the engine's library loads for it. */
  public static void reportMachineAbi() {
    String arch = System.getProperty("os.arch", "");
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI",
        arch.contains("aarch64") || arch.contains("arm") ? "arm64-v8a" : "x86_64");
  }

  static void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A device's clipboard hands out a copy of its clip at each read (a test class that asks for it). */
  @org.robolectric.annotation.Implements(android.content.ClipboardManager.class)
  public static class DeviceClipboard extends org.robolectric.shadows.ShadowClipboardManager {
    @org.robolectric.annotation.Implementation
    protected android.content.ClipData getPrimaryClip() {
      return super.getPrimaryClip() == null ? null : new android.content.ClipData(super.getPrimaryClip());
    }
  }

  /** Keeps the args of showDialog(id, args), which Robolectric's showDialog drops (a test class that asks for it). */
  @org.robolectric.annotation.Implements(Activity.class)
  public static class DialogArgs extends org.robolectric.shadows.ShadowActivity {
    static Bundle args;

    @org.robolectric.annotation.Implementation
    protected boolean showDialog(int id, Bundle bundle) {
      args = bundle;
      return super.showDialog(id, bundle);
    }
  }

  /**
   * The dialog that the launcher asked for last with showDialog(id, args), made and shown as Android does it
   * (Robolectric's showDialog calls only the one-argument onCreateDialog, which the launcher leaves alone).
   */
  static AlertDialog shownDialog(Activity launcher, int id) {
    assertEquals(Integer.valueOf(id), shadowOf(launcher).getLastShownDialogId());
    AlertDialog dialog = ReflectionHelpers.callInstanceMethod(launcher, "onCreateDialog",
        ReflectionHelpers.ClassParameter.from(int.class, id),
        ReflectionHelpers.ClassParameter.from(Bundle.class, DialogArgs.args));
    dialog.show();
    ReflectionHelpers.callInstanceMethod(launcher, "onPrepareDialog",
        ReflectionHelpers.ClassParameter.from(int.class, id),
        ReflectionHelpers.ClassParameter.from(Dialog.class, dialog),
        ReflectionHelpers.ClassParameter.from(Bundle.class, DialogArgs.args));
    return dialog;
  }

  /** The user's answer to the licence dialog (17) that a first start shows: its Accept or Decline button. */
  static void answerLicence(Activity launcher, int button) {
    shownDialog(launcher, 17).getButton(button).performClick();
    run(1000);
  }

  /** Lists the device's features, as a phone with a touch screen does (Robolectric's lists none until one is set). */
  static void reportDeviceFeatures() {
    FeatureInfo touch = new FeatureInfo();
    touch.name = PackageManager.FEATURE_TOUCHSCREEN;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(touch);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(touch.name, true);
  }

  /** Starts the launcher, with the link if one is given, and lets it run a second. */
  static ActivityController<SolbevoHorizonPcoipActivity> launch(String link) {
    reportMachineAbi();
    reportDeviceFeatures();
    Intent intent = link == null || link.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    intent.setClass(RuntimeEnvironment.getApplication(), SolbevoHorizonPcoipActivity.class);
    ActivityController<SolbevoHorizonPcoipActivity> launcher =
        Robolectric.buildActivity(SolbevoHorizonPcoipActivity.class, intent).setup();
    run(1000);
    return launcher;
  }

  /** Starts, as Android would, the activities that the app asked for since the last call. */
  @SuppressWarnings("unchecked")
  static Activity follow(Activity top) {
    Intent next;
    while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      if (next.getComponent() == null) {
        continue;
      }
      try {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        top = Robolectric.buildActivity(type, next).setup().get();
        run(500);
      } catch (ClassNotFoundException e) {
        System.out.println("Not started (no such activity here): " + next);
      }
    }
    return top;
  }

  static void printTexts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /** Writes a screenshot of the activity's window, with the dialog's window (if one is shown) on top of it. */
  static void screenshot(Activity activity, Dialog dialog, File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    if (dialog != null) {
      View window = dialog.getWindow().getDecorView();
      window.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
      window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
      canvas.drawARGB(128, 0, 0, 0);
      canvas.translate(bitmap.getWidth() / 20f, (bitmap.getHeight() - window.getMeasuredHeight()) / 2f);
      window.draw(canvas);
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void start() throws Exception {
    Activity top = launch(System.getProperty("start.link")).get();
    // A first start shows the licence; -Dstart.licence=accept or =decline presses that button, as the user would.
    String licence = System.getProperty("start.licence", "");
    if (!licence.isEmpty()) {
      answerLicence(top, licence.equals("accept") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }
    top = follow(top);
    Dialog licenceDialog = SharedPreferencesUtil.isEulaPending(top) && !top.isFinishing() ? shownDialog(top, 17) : null;
    StringBuilder texts = new StringBuilder();
    printTexts((licenceDialog != null ? licenceDialog.getWindow() : top.getWindow()).getDecorView(), texts);
    System.out.println("== " + top.getClass().getSimpleName() + (top.isFinishing() ? " (quit)" : "") + " ==\n" + texts);
    File png = new File(System.getProperty("start.png", "target/start.png"));
    screenshot(top, licenceDialog, png);
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}

package com.solbevo.horizon.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

  /** Starts the launcher and each activity started after it; returns the one on top. */
  static Activity start(String link) {
    return follow(launch(link).get());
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

  static void screenshot(Activity activity, File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void start() throws Exception {
    Activity top = start(System.getProperty("start.link"));
    StringBuilder texts = new StringBuilder();
    printTexts(top.getWindow().getDecorView(), texts);
    System.out.println("== " + top.getClass().getSimpleName() + " ==\n" + texts);
    File png = new File(System.getProperty("start.png", "target/start.png"));
    screenshot(top, png);
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}

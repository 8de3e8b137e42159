/*
 * Tracks the latest created AbstractHorizonActivity and the currently resumed activity through
 * lifecycle callbacks, and exposes them as the ActivityProvider host and activity. onCreate
 * installs CrashReporter as the default uncaught exception handler and keeps the previous one. On
 * a crash while an activity is resumed, CrashReporter writes a crash log and shows a dialog; OK
 * opens a mail chooser with log details and the crash log or stack trace, and either button then
 * ends the process. It also holds public launch and certificate fields.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.util.Utility;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smartcard.CertificateInfo;

// Application class for crash reporting and tracking the current activities
public class SolbevoHorizonApplication extends Application implements
        Application.ActivityLifecycleCallbacks, ActivityProvider {
    public Uri launchUri;
    public LaunchItemConnection[] launchItemConnections;
    public int rsaKeyLengthBytes;
    public X509Certificate[] certificates;
    /**
     * LinkedHashMap keeps certificates in insertion order when iterated.
     */
    public Map<X509Certificate, CertificateInfo> certificateMap = new LinkedHashMap<>();

    /**
     * Serves both as the default uncaught exception handler and as the crash dialog's button
     * listener; uncaughtException stores the cause and crash log file that onClick later reads.
     */
    class CrashReporter implements Thread.UncaughtExceptionHandler,
            DialogInterface.OnClickListener {
        private File crashLogFile = null;
        private Throwable crashCause;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // If no activity is resumed when a button is pressed, the process ends at once without
            // a report.
            if (resumedActivity == null) {
                Process.killProcess(Process.myPid());
                System.exit(0);
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Context context = resumedActivity;
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");
                PackageManager manager = context.getPackageManager();
                List<ResolveInfo> list = manager.queryIntentActivities(mailIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // With no app able to handle the mail intent, a DialogActivity shows a message
                // instead; the process is still killed below.
                if (list.size() == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TEXT,
                            context.getString(R.string.dialog_no_suitable_email_client));
                    intent.setClass(context, DialogActivity.class);
                    context.startActivity(intent);
                } else {
                    String subject = context.getString(R.string.log_send_subject);
                    String body = context.getString(R.string.log_mail_note);

                    StringBuilder logInfo = new StringBuilder();
                    Map<String, String> info = LogFileNames.getLogInfo(context);
                    // Each entry becomes name, " : ", value and a newline, except a value that is
                    // exactly a newline, which follows the name directly: ("Version", "1.0") gives
                    // "Version : 1.0", while a newline value gives the name and a blank line.
                    for (String name : info.keySet()) {
                        String value = info.get(name);
                        logInfo.append(name);
                        if (!"\n".equals(value)) {
                            logInfo.append(" : ");
                        }
                        logInfo.append(value);
                        logInfo.append("\n");
                    }

                    String choiceTitle = context.getString(R.string.log_report_choose);
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    SharedPreferences preferences = Utility.getMigratedPreferences(context);
                    String email = preferences.getString("send_log_email", "");
                    // The recipient is prefilled only when the send_log_email preference is
                    // non-empty.
                    if (!TextUtils.isEmpty(email)) {
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
                    }
                    Intent chooserIntent;
                    // Without a crash log file the stack trace goes into the mail body; with one,
                    // the file is attached through a chooser built by LogFileNames.
                    if (crashLogFile == null) {
                        logInfo.append(Log.getStackTraceString(crashCause));
                        logInfo.append("\n");
                        logInfo.append(body);
                        mailIntent.putExtra(Intent.EXTRA_TEXT, logInfo.toString());
                        chooserIntent = (Intent.createChooser(mailIntent, choiceTitle));
                    } else {
                        logInfo.append("\n");
                        logInfo.append(body);
                        mailIntent.putExtra(Intent.EXTRA_TEXT, logInfo.toString());
                        List<File> files = new ArrayList<File>();
                        files.add(crashLogFile);
                        chooserIntent = LogFileNames.createAttachmentChooser(
                                resumedActivity, mailIntent, choiceTitle, files);
                    }
                    context.startActivity(chooserIntent);
                }
            }
            // Any failure to finish is ignored so the process is still killed.
            try {
                resumedActivity.finish();
            } catch (Exception e) {
            }
            Process.killProcess(Process.myPid());
            System.exit(0);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Crashes while no activity is resumed skip the dialog and go to the handler installed
            // before this one, if there was one.
            if (resumedActivity == null) {
                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(thread, throwable);
                }
                return;
            }
            crashCause = throwable;
            Context context = resumedActivity;
            throwable.printStackTrace();
            // Writes the crash log into the app's files directory; the result is kept for onClick.
            crashLogFile = LogFileNames.createCrashLog(context, context.getFilesDir(), LogFileNames.getCrashLogName());

            final String title = context.getString(R.string.dialog_crash_title);
            ApplicationInfo ainfo = context.getApplicationInfo();
            final String message = String.format(
                    context.getString(R.string.dialog_crash_message),
                    context.getString(ainfo.labelRes), context.getPackageName());
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            // The dialog is shown on a new thread that prepares and runs its own Looper, so it
            // does not depend on the thread that threw, and uncaughtException returns once that
            // thread starts; the dialog is not cancelable, so only a button dismisses it.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    dialogBuilder.setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setNegativeButton(android.R.string.cancel, CrashReporter.this)
                            .setPositiveButton(android.R.string.ok,
                                    CrashReporter.this).show();
                    Looper.loop();
                }
            }.start();
        }
    }

    private AbstractHorizonActivity hostActivity;
    private Activity resumedActivity;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

    @Override
    public AbstractHorizonActivity getHost() {
        return hostActivity;
    }

    @Override
    public Activity getActivity() {
        return resumedActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The most recently created AbstractHorizonActivity becomes the host, replacing any
        // earlier one.
        if (activity instanceof AbstractHorizonActivity) {
            hostActivity = (AbstractHorizonActivity)activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is still the current host.
        if (hostActivity == activity) {
            hostActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause; the next activity's resume sets it again.
        resumedActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous handler is saved before being replaced, so crashes with no resumed activity
        // are passed to it rather than back to CrashReporter.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        registerActivityLifecycleCallbacks(this);
    }
}

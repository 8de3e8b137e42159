/*
 * Hosts the system print flow for a file that has been written to storage. jobHandler gives the
 * print manager a main-thread handler that opens this screen once a file is ready; on any other
 * code it deletes the file and shows a failure toast. onCreate then queues the path to the
 * activity's own handler, and printFile passes it to the system print service through a
 * PrintFileAdapter. Later messages on that same handler clean up and close the screen.
 */
package com.solbevo.horizon.client.android.print;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.util.Utility;

import java.io.File;

import printing.PrintFileAdapter;

public class PrintActivity extends AppCompatActivity {
    /**
     * Message codes: 1000 prints the file in obj. 1001 deletes the path in obj as given, then
     * finishes. 1002 shows an internal-error toast and deletes the file resolved through
     * Utility.getFilePath. 1003 shows a low-storage toast. Every code except 1000 ends the
     * activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    printFile((String)msg.obj);
                    break;
                case 1001:
                {
                    String path = (String)msg.obj;
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                            AppLog.debug("PrintActivity", "remove the temp print file " + path + " success");
                        }
                    }
                    finish();
                    break;
                }
                case 1002:
                    Toast.makeText(PrintActivity.this, R.string.print_job_failed_internal_error, Toast.LENGTH_SHORT).show();
                    File file =  new File(Utility.getFilePath(PrintActivity.this, (String)msg.obj));
                    if(file.exists()) {
                        file.delete();
                    }
                    finish();
                    break;
                case 1003:
                    Toast.makeText(PrintActivity.this, R.string.print_job_failed_lack_storage, Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    };
    /** The print manager's handler: a written print file opens this screen, a failed job is told. */
    public static Handler jobHandler(final Context context) {
        // The handler is bound to the main looper, so messages are handled on the UI thread
        // whichever thread posts them.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1000) {
                    // NEW_TASK is needed because the context need not be an activity.
                    context.startActivity(new Intent(context, PrintActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("PrintFile", Utility.getFilePath(context, (String) msg.obj)));
                } else {
                    new File(Utility.getFilePath(context, (String) msg.obj)).delete();
                    // Code 1003 maps to the storage message, and every other code, including 1002,
                    // gets the internal-error message.
                    Toast.makeText(context, msg.what == 1003 ? R.string.print_job_failed_lack_storage
                            : R.string.print_job_failed_internal_error, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private void printFile(String path) {
        android.print.PrintManager printManager = (android.print.PrintManager) this.getSystemService("print");
        String jobName = "print";
        printManager.print(jobName, new PrintFileAdapter(path, handler), null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("PrintFile");
        // Posting the message instead of calling printFile directly defers the print call until
        // after onCreate returns.
        Message msg = handler.obtainMessage(1000, path);
        handler.sendMessage(msg);
    }
}

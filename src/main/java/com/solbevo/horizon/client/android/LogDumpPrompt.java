/*
 * Shows log text and log file contents passed in the launching intent, then copies everything
 * shown to the clipboard. A worker thread reads EXTRA_TEXT and each path in EXTRA_STREAM, opening
 * .zip files at their first entry, and feeds text chunks through appendLog to a handler that
 * appends them to the view. A one-permit semaphore lets only one chunk be in flight at a time, and
 * a final acquire makes the clipboard copy wait for the last chunk.
 */
package com.solbevo.horizon.client.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipInputStream;

public class LogDumpPrompt extends androidx.appcompat.app.AppCompatActivity {
    private TextView logView;
    /**
     * The worker takes this permit before posting each message and the handler returns it once
     * that message is handled, so at most one message is pending at any time.
     */
    private Semaphore printLock = new Semaphore(1);

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the activity, where view changes are allowed.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                logView.append((String)msg.obj);
                printLock.release();
                break;
            case 2:
                // Copy the dumped log to clipboard
                ClipboardManager clipboard = (ClipboardManager)getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("arc_log", logView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(LogDumpPrompt.this, R.string.copy_log_to_clipboard_done,
                        Toast.LENGTH_LONG).show();
                printLock.release();
                break;
            }
        }
    };

    /**
     * Blocks until the previous message has been handled, so chunks are appended in the order
     * sent; an interrupted wait is ignored and the message is sent anyway.
     */
    private void appendLog(String log) {
        Message msg = messageHandler.obtainMessage(1);
        msg.obj = log;
        try {
            printLock.acquire();
        } catch (Throwable e) {}
        messageHandler.sendMessage(msg);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logdump_prompt);
        logView = (TextView)findViewById(R.id.log_dump);
        new Thread() {
            public void run() {
                Intent intent = LogDumpPrompt.this.getIntent();

                // Dump out the passed log text and log files
                String log = intent.getStringExtra(Intent.EXTRA_TEXT);
                String[] logFiles = intent.getStringArrayExtra(Intent.EXTRA_STREAM);

                if (log != null) {
                    appendLog(log);
                }

                // Without a file array the thread ends here after showing a note, and message 2 is
                // never sent, so nothing is copied to the clipboard.
                if (null == logFiles) {
                    appendLog(getString(R.string.log_not_detected));
                    return;
                }

                BufferedReader reader = null;
                Reader f_reader = null;
                StringBuilder data = null;
                File file = null;
                for (String fileName : logFiles) {
                    try {
                        //Read the Log file and display the content in UI with user
                        file = new File(fileName);
                        // The logs sent by mail are zipped, one log a zip.
                        InputStream in = new FileInputStream(fileName);
                        // Only the first zip entry is read; if positioning on it fails, the zip
                        // stream is closed and the error skips this file.
                        if (fileName.endsWith(".zip")) {
                            ZipInputStream zip = new ZipInputStream(in);
                            try {
                                zip.getNextEntry();
                            } catch (Throwable t) {
                                zip.close();
                                throw t;
                            }
                            in = zip;
                        }
                        f_reader = new InputStreamReader(in);
                        reader = new BufferedReader(f_reader);
                        String line = null;
                        data = new StringBuilder();
                        data.append("-------------"+file.getName()+"------------"+"\n");
                        int i = 0;
                        do {
                            line = reader.readLine();
                            if (line != null) {
                                data.append(line + "\n");
                            }
                            // Flush the collected text every 100 lines.
                            i++;
                            if (i > 100) {
                                appendLog(data.toString());
                                data = new StringBuilder();
                                i = 0;
                            }
                        } while(line != null);
                        // Sends the remainder, which is empty when the last flush already took
                        // every line.
                        appendLog(data.toString());
                    } catch (Throwable t) {
                        // Skip files that cannot be read.
                    }
                    finally {
                        // Close FileReader, ignore if any.
                        try { f_reader.close(); } catch(Throwable t) {}
                        // Close BufferedReader, ignore if any.
                        try { reader.close(); } catch (Throwable t) {}
                    }
                }
                try {
                    printLock.acquire();
                } catch (Throwable e) {}
                Message msg = messageHandler.obtainMessage(2);
                messageHandler.sendMessage(msg);
            }
        }.start();
    }
}

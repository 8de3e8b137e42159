/*
 * Robolectric tests that run AudioRecorder against MksEngine, which records each event it
 * receives. setUp loads the native library, creates Native and makes the shadowed AudioRecord hand
 * back a full buffer every 2 ms, so a running recorder produces frames with no real microphone.
 * Whether recording is on is judged only by counting new "audio 320 bytes" events. The @After step
 * stops the shared recorder so frames from a failed test don't reach the next one.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.solbevo.horizon.client.android.LauncherHost;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.mks.MainLoop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.mks.MksEngine;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRecorderTest {
   private final Application app = RuntimeEnvironment.getApplication();
   @Before
   public void setUp() {
      LauncherHost.reportMachineAbi();
      assertTrue(MainLoop.loadLibrary());
      Native.create();
      // Returning size means every read fills the whole buffer; the 2 ms sleep paces the reads
      // instead of letting the loop spin.
      ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
         @Override
         public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            try {
               Thread.sleep(2);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
            return size;
         }
      });
   }

   /**
    * Runs the pending main-looper and recorder-thread tasks, then waits 50 ms so frames already on
    * their way are counted before the next baseline is taken. Without this, a late frame sent
    * before a pause could be read as new recording.
    */
   private void settle(AudioRecorder recorder) throws InterruptedException {
      shadowOf(Looper.getMainLooper()).idle();
      shadowOf(recorder.thread.getLooper()).idle();
      Thread.sleep(50);
   }

   // Microphone frames of 320 bytes that reached the engine.
   private static int frames() {
      int count = 0;
      for (String event : MksEngine.received) {
         count += event.equals("audio 320 bytes") ? 1 : 0;
      }
      return count;
   }

   // Waits for a new frame, up to ten seconds while recording (the machine may be busy), 100 ms while not.
   private void assertRecording(AudioRecorder recorder, boolean recording) throws InterruptedException {
      settle(recorder);
      int before = frames();
      // Polls every 5 ms until the frame count grows or the deadline passes. Expecting silence,
      // the full 100 ms must pass with no new frame.
      for (long end = System.currentTimeMillis() + (recording ? 10000 : 100);
            frames() == before && System.currentTimeMillis() < end; ) {
         Thread.sleep(5);
      }
      // Passes for recording only if at least one new frame arrived, and for not recording only if
      // none did.
      assertEquals(recording, frames() > before);
   }

   // A test that failed leaves no recorder sending frames to the other tests' engine.
   @After
   public void stopRecording() throws InterruptedException {
      AudioRecorder recorder = AudioRecorder.getInstance();
      if (recorder != null) {
         recorder.stop();
         settle(recorder);
      }
   }

   @Test
   public void recordsUntilInterruptedResumesAndStops() throws Exception {
      shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
      AudioRecorder recorder = AudioRecorder.create(app, 8000, 320);
      recorder.start();
      assertRecording(recorder, true);

      // Another process of the app takes the microphone.
      Intent intent = new Intent("ACTION_PAUSE_RECORDING").putExtra("EXTRA_PID", Process.myPid() + 1);
      app.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
      assertRecording(recorder, false);
      // The paused recorder sends no frames but keeps its streaming request, and that is what lets
      // restartIfStreaming resume it.
      assertTrue(recorder.isStreaming());

      recorder.restartIfStreaming();
      assertRecording(recorder, true);
      recorder.pause();
      assertRecording(recorder, false);
      recorder.restartIfStreaming();
      assertRecording(recorder, true);

      recorder.stop();
      assertRecording(recorder, false);
      // Only stop clears the streaming request; pause and the broadcast leave it set.
      assertFalse(recorder.isStreaming());
   }

   @Test
   public void aDeniedPermissionRecordsNothingButKeepsTheRequest() throws Exception {
      shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
      AudioRecorder recorder = AudioRecorder.create(app, 8000, 320);
      recorder.start();
      assertRecording(recorder, false);
      // Without the permission, start sends no frames but still counts as streaming.
      assertTrue(recorder.isStreaming());
   }
}

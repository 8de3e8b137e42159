/*
 * Captures mono 16-bit PCM from the microphone and passes fixed-size frames to the native layer on
 * a reader thread. start, stop and pause post messages to a handler on an audio-priority
 * HandlerThread, so startCapture and stopCapture run in posting order on that one thread.
 * startCapture checks the microphone permission, opens an AudioRecord, attaches the available
 * effects and starts the reader. It then broadcasts to the package's other processes to stop
 * recording, and pauseReceiver honours the same broadcast from them. The reader and stopCapture
 * synchronize on the same AudioRecord, so a stop waits for the reader to finish its current read.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.Native;

public class AudioRecorder {
   /**
    * Set only by create; getInstance returns null before the first create.
    */
   private static AudioRecorder instance;
   /**
    * The wanted state, set only by start and stop; pause and the capture methods leave it alone.
    */
   private AudioState state;
   private int sampleRate;
   /**
    * Bytes read per frame and sent to the native layer, taken from frameSize.
    */
   private int bufferSize;
   /**
    * Size given to AudioRecord for its internal buffer, separate from the frame size used for
    * reads.
    */
   private int minBufferSize;
   private AudioRecord audioRecord;
   private AcousticEchoCanceler echoCanceler;
   private AutomaticGainControl gainControl;
   private NoiseSuppressor noiseSuppressor;
   /**
    * Volatile because the handler thread writes it and the reader thread polls it.
    */
   private volatile boolean recording;
   private Context context;
   private PermissionHelper permissionHelper;
   protected HandlerThread thread;
   protected Handler handler;
   // Another process started recording: release the microphone here.
   private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // A missing extra gives -1, which never equals this process's pid, so such a broadcast
         // also stops recording.
         int senderPID = intent.getIntExtra("EXTRA_PID", -1);
         if ("ACTION_PAUSE_RECORDING".equals(action) && senderPID != Process.myPid()) {
            AudioRecorder.this.requestStop();
         }

      }
   };

   public static AudioRecorder getInstance() {
      return instance;
   }

   private void enableEchoCanceler(int id) {
      // Each effect is created at most once until it is released; create can return null, in which
      // case nothing is enabled.
      if (AcousticEchoCanceler.isAvailable() && this.echoCanceler == null) {
         this.echoCanceler = AcousticEchoCanceler.create(id);
         if (this.echoCanceler != null) {
            this.echoCanceler.setEnabled(true);
         }
      }

   }

   private void enableGainControl(int id) {
      if (AutomaticGainControl.isAvailable() && this.gainControl == null) {
         this.gainControl = AutomaticGainControl.create(id);
         if (this.gainControl != null) {
            this.gainControl.setEnabled(true);
         }
      }

   }

   private void enableNoiseSuppressor(int id) {
      if (NoiseSuppressor.isAvailable() && this.noiseSuppressor == null) {
         this.noiseSuppressor = NoiseSuppressor.create(id);
         if (this.noiseSuppressor != null) {
            this.noiseSuppressor.setEnabled(true);
         }
      }

   }

   /**
    * Each call registers a new receiver and starts a new handler thread for the new instance.
    */
   public static AudioRecorder create(Context context, int sampleRate, int frameSize) {
      instance = new AudioRecorder(context, sampleRate, frameSize);
      return instance;
   }

   /**
    * Noise suppression and echo cancellation are skipped on the two device models named here; gain
    * control is not.
    */
   private boolean supportsEffects() {
      String deviceModel = Build.MODEL;
      return !deviceModel.equals("Nexus 9") && !deviceModel.equals("Pixel C");
   }

   public static boolean isMicSupported() {
      // Probes with a throwaway 8000 Hz recorder; true only if it reaches the initialized state,
      // and it is always released once built.
      int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      boolean supported = false;
      if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
         AudioRecord record = null;

         try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
               supported = true;
            }
         } catch (Exception e) {
            // a microphone that cannot be opened counts as unsupported
         } finally {
            if (record != null) {
               if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                  try {
                     record.stop();
                  } catch (IllegalStateException stopError) {
                     AppLog.error("AudioRecorder", "Failed to stop AudioRecorder in isMicSupported exception: " + stopError);
                  }
               }

               record.release();
            }

         }
      }

      return supported;
   }

   private void releaseEchoCanceler() {
      AudioEffect effect = this.echoCanceler;
      if (effect != null) {
         // The effect is disabled, released and then set to null, so the enable methods can create
         // a fresh one on the next start.
         effect.setEnabled(false);
         this.echoCanceler.release();
         this.echoCanceler = null;
      }

   }

   private void releaseGainControl() {
      AudioEffect effect = this.gainControl;
      if (effect != null) {
         effect.setEnabled(false);
         this.gainControl.release();
         this.gainControl = null;
      }

   }

   private void releaseNoiseSuppressor() {
      AudioEffect effect = this.noiseSuppressor;
      if (effect != null) {
         effect.setEnabled(false);
         this.noiseSuppressor.release();
         this.noiseSuppressor = null;
      }

   }

   private void startCapture() {
      // A second start while already recording does nothing.
      if (!this.recording) {
         // true means the permission is missing; capture is skipped, and a later start or
         // restartIfStreaming has to try again.
         boolean isPermissionRequestNeeded = this.permissionHelper.requestMicrophonePermission(this.context);
         if (isPermissionRequestNeeded) {
            AppLog.debug("AudioRecorder", "Need to require microphone permission.");
         } else {
            this.recording = true;
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize);
            // The lock is held while effects attach and the reader starts, so the reader waits on
            // the same monitor until this block ends.
            synchronized(this.audioRecord) {
               if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                  this.enableGainControl(this.audioRecord.getAudioSessionId());
                  if (this.supportsEffects()) {
                     this.enableNoiseSuppressor(this.audioRecord.getAudioSessionId());
                     this.enableEchoCanceler(this.audioRecord.getAudioSessionId());
                  }

                  this.audioRecord.startRecording();
                  // Pumps captured frames to the native layer until recording stops.
                  Thread audioThread = new Thread() {
                     public void run() {
                        // Read once; if stopCapture has already cleared the field, the thread
                        // exits at once.
                        AudioRecord record = AudioRecorder.this.audioRecord;
                        if (record == null) {
                           return;
                        }

                        synchronized(record) {
                           while(true) {
                              if (!AudioRecorder.this.recording) {
                                 break;
                              }

                              // A new array for every frame, so the buffer handed to native code
                              // is never overwritten by the next read.
                              byte[] audioData = new byte[AudioRecorder.this.bufferSize];
                              int numRead = record.read(audioData, 0, AudioRecorder.this.bufferSize);
                              // A negative result is an error code and ends the loop; only full
                              // buffers are passed on.
                              if (numRead < 0) {
                                 break;
                              }
                              // For example, 960 bytes at 48000 Hz is 480 samples, or 10 ms; a
                              // shorter read is dropped.
                              if (numRead == AudioRecorder.this.bufferSize) {
                                 Native.getInstance().nativeGetAudioData(audioData);
                              }
                           }

                        }
                     }
                  };
                  audioThread.start();
                  // Tell other processes of the app to give up the microphone.
                  Intent intent = new Intent("ACTION_PAUSE_RECORDING");
                  intent.setPackage(this.context.getPackageName());
                  intent.putExtra("EXTRA_PID", Process.myPid());
                  // The intent is limited to this package and to receivers holding the named
                  // permission.
                  this.context.sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
               } else {
                  AppLog.debug("AudioRecorder", "AudioRecord initialized fail");
               }

            }
         }
      }
   }

   private void requestStart() {
      // Dropping any queued start leaves at most one pending.
      this.handler.removeMessages(1001);
      Message msg = this.handler.obtainMessage(1001);
      this.handler.sendMessage(msg);
   }

   private void stopCapture() {
      if (this.audioRecord != null) {
         // The flag is cleared before the lock is taken, so the reader leaves its loop after the
         // current read and frees the monitor; otherwise this would wait on a loop that never
         // ends.
         this.recording = false;
         synchronized(this.audioRecord) {
            // An uninitialized record is released here without being stopped.
            if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
               this.audioRecord.release();
               this.audioRecord = null;
               return;
            }

            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
            // Effects are released after the record; the two device-dependent effects are released
            // only where supportsEffects allowed creating them.
            this.releaseGainControl();
            if (this.supportsEffects()) {
               this.releaseNoiseSuppressor();
               this.releaseEchoCanceler();
            }

         }
      }
   }

   private void requestStop() {
      this.handler.removeMessages(1002);
      Message msg = this.handler.obtainMessage(1002);
      this.handler.sendMessage(msg);
   }

   /**
    * Private; instances come from create.
    */
   private AudioRecorder(Context context, int sampleRate, int frameSize) {
      this.sampleRate = sampleRate;
      this.bufferSize = frameSize;
      this.minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      this.context = context;
      this.state = AudioRecorder.AudioState.DesktopAudioInStopped;
      this.permissionHelper = PermissionHelper.getInstance();
      // Only senders holding the given permission are received.
      this.context.registerReceiver(this.pauseReceiver, new IntentFilter("ACTION_PAUSE_RECORDING"), "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);
      // Audio priority; every start and stop request is handled here in the order it was posted.
      this.thread = new HandlerThread("AudioRecordThread", Process.THREAD_PRIORITY_AUDIO);
      this.thread.start();
      this.handler = new Handler(this.thread.getLooper()) {
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case 1001:
                  AudioRecorder.this.startCapture();
                  break;
               case 1002:
                  AudioRecorder.this.stopCapture();
            }

         }
      };
   }

   protected void finalize() throws Throwable {
      if (this.thread != null && this.thread.isAlive()) {
         // quitSafely lets messages that are already due run before the looper stops.
         this.thread.quitSafely();
      }

      super.finalize();
   }

   public boolean isStreaming() {
      return this.state == AudioRecorder.AudioState.DesktopAudioInOnGoing;
   }

   public void reset() {
   }

   /**
    * Used after pause: capture restarts only if start was called later than stop.
    */
   public void restartIfStreaming() {
      if (this.isStreaming()) {
         this.requestStart();
      }

   }

   public void start() {
      // State is set before posting, so isStreaming is true even if capture is later skipped for
      // lack of permission.
      this.state = AudioRecorder.AudioState.DesktopAudioInOnGoing;
      this.requestStart();
   }

   public void stop() {
      this.state = AudioRecorder.AudioState.DesktopAudioInStopped;
      this.requestStop();
   }

   // Gives the microphone up while the session is in the background; the state stays, so
   // restartIfStreaming records again.
   public void pause() {
      this.requestStop();
   }

   public enum AudioState {
      DesktopAudioInOnGoing,
      DesktopAudioInStopped
   }
}

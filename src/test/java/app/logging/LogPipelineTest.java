package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import aggregator.LogSchema;
import aggregator.ReadRequest;
import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogPipelineTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   static void await(BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   private static String read(List<String> paths) throws Exception {
      StringBuilder text = new StringBuilder();
      for (String path : paths) {
         text.append(new String(Files.readAllBytes(new File(path).toPath())));
      }
      return text.toString();
   }

   private static File active(File dir) {
      File[] files = dir.listFiles((d, name) -> name.endsWith("_active.txt"));
      return files == null || files.length == 0 ? null : files[0];
   }

   private static LogPipeline pipeline(RollingFileAggregator aggregator) {
      return new LogPipeline((priority, tag) -> priority >= Log.INFO, (priority, tag, message, t) -> tag + ": " + message,
            aggregator);
   }

   @Test
   public void entriesRollOverAreRecreatedAndRead() throws Exception {
      File dir = new File(tmp.getRoot(), "logs");
      RollingFileAggregator aggregator = new RollingFileAggregator(new LogSchema(dir.getPath(), 10, 60000L, true, 100, 3100));
      LogPipeline pipeline = pipeline(aggregator);
      List<String> rolled = new CopyOnWriteArrayList<>();
      aggregator.setEntryCallback(file -> {
         rolled.add(file);
         return Unit.INSTANCE;
      });
      pipeline.getLogger().log(Log.INFO, "T", "before start", null);
      pipeline.start();
      await(aggregator::initialized);
      String pad = "x".repeat(995);
      for (int i = 0; i < 10; i++) {
         pipeline.getLogger().log(Log.INFO, "T", i + pad, null);
         pipeline.getLogger().log(Log.DEBUG, "T", "filtered out", null);
      }
      // Lines of 1000 bytes: a file rolls after its third line (3000 bytes and a buffer of 100 reach 3100).
      await(() -> rolled.size() == 3);
      assertEquals(3000, new File(rolled.get(0)).length());
      assertEquals("T: 9" + pad + "\n", read(aggregator.readFiles(ReadRequest.LatestRequest.INSTANCE)));

      // A removed active file is noticed at the next write and a new one is opened.
      assertTrue(active(dir).delete());
      pipeline.getLogger().log(Log.INFO, "T", "lost" + pad, null);
      await(() -> active(dir) != null && aggregator.initialized());
      // An entry longer than the write buffer is in the file as soon as it is written.
      String after = "T: after removal" + pad + "\n";
      pipeline.getLogger().log(Log.INFO, "T", "after removal" + pad, null);
      await(() -> active(dir).length() > 0);
      assertEquals(after, read(aggregator.readFiles(ReadRequest.LatestRequest.INSTANCE)));
      // Reopened once: a second reopening could open a second active file. (The log of the removal
      // can't be counted: the app's own log pipeline, left by other tests, logs under the same tag.)
      assertEquals(1, dir.listFiles((d, name) -> name.endsWith("_active.txt")).length);

      String all = read(aggregator.readFiles(new ReadRequest.TimeRangeRequest(1L, Long.MAX_VALUE)));
      for (int i = 0; i < 10; i++) {
         assertTrue(all.contains("T: " + i + pad + "\n"));
      }
      assertEquals(10 * 1000 + after.length(), all.length());
   }

   @Test
   public void aggregatorErrorReinitializesIt() throws Exception {
      // A plain file where the folder should be: opening the log file fails until it is gone.
      File blocker = tmp.newFile("logs");
      RollingFileAggregator aggregator = new RollingFileAggregator(new LogSchema(blocker.getPath(), 10, 60000L, true, 1, 1024));
      pipeline(aggregator).start();
      await(() -> ShadowLog.getLogsForTag("DefaultLogPipeline").stream().anyMatch(l -> l.type == Log.WARN));
      assertFalse(aggregator.initialized());
      assertTrue(blocker.delete());
      await(aggregator::initialized);
      assertTrue(active(blocker) != null);
   }
}

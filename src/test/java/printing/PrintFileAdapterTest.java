/*
 * Tests PrintFileAdapter.onWrite given a source path and a handler. The file's bytes are copied to
 * the destination descriptor, and the write callback reports finished or failed. After onFinish,
 * the handler receives one message: 1001 with the full path on success, or 1002 with just the file
 * name when the file is missing. The test handler keeps copies of messages because the originals
 * are recycled once handled.
 */
package printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintFileAdapterTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private final List<Message> messages = new ArrayList<Message>();
   private final List<String> results = new ArrayList<String>();
   private final Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         // Message.obtain copies the message, because the looper recycles the original once
         // handleMessage returns.
         messages.add(Message.obtain(msg));
      }
   };

   /**
    * onWrite and onFinish are called in the order the print framework uses. Idling afterwards
    * delivers any messages the adapter posted.
    */
   private void print(File source, File out) throws Exception {
      PrintFileAdapter adapter = new PrintFileAdapter(source.getPath(), handler);
      ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
            ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
      adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
            new PrintDocumentAdapter.WriteResultCallback() {
               public void onWriteFinished(PageRange[] pages) {
                  results.add("finished");
               }

               public void onWriteFailed(CharSequence error) {
                  results.add("failed");
               }
            });
      adapter.onFinish();
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void pagesOfThePrintFileAreWrittenOutAndTheJobEnds() throws Exception {
      // The print job appends one page after another to the file.
      File source = folder.newFile("job.pdf");
      // The content is plain text, not a real PDF. The byte-for-byte compare shows the adapter
      // copies the file as it is.
      Files.write(source.toPath(), "%PDF page1 page2".getBytes("US-ASCII"));
      File out = new File(folder.getRoot(), "spool");
      print(source, out);

      assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(out.toPath()));
      assertEquals("[finished]", results.toString());
      assertEquals(1, messages.size());
      assertEquals(1001, messages.get(0).what);
      assertEquals(source.getPath(), messages.get(0).obj);
   }

   @Test
   public void aMissingFileFailsTheJobWithItsName() throws Exception {
      // The source never exists, so opening it fails. The message carries only "gone.pdf", not the
      // full path.
      print(new File(folder.getRoot(), "gone.pdf"), new File(folder.getRoot(), "spool"));

      assertEquals("[failed]", results.toString());
      assertEquals(1002, messages.get(0).what);
      assertEquals("gone.pdf", messages.get(0).obj);
   }
}

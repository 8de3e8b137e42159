package printing;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.solbevo.horizon.client.android.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a finished print file (a PDF written from the remote print job) to the Android print
 * framework. The handler gets 1001 with the path when the job is done, or 1002 with the file name
 * when the file could not be written out.
 */
public class PrintFileAdapter extends PrintDocumentAdapter {
   private final String path;
   private final Handler handler;

   public PrintFileAdapter(String path, Handler handler) {
      this.path = path;
      this.handler = handler;
   }

   @Override
   public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
      if (cancellationSignal.isCanceled()) {
         callback.onLayoutCancelled();
         return;
      }
      PrintDocumentInfo info = new PrintDocumentInfo.Builder(new File(this.path).getName())
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
      callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
   }

   @Override
   public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
      // The whole file is copied; the print framework picks the requested pages from it.
      try (InputStream in = new FileInputStream(this.path);
           OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
         byte[] buffer = new byte[8192];
         int count;
         while ((count = in.read(buffer)) > 0) {
            if (cancellationSignal.isCanceled()) {
               callback.onWriteCancelled();
               return;
            }
            out.write(buffer, 0, count);
         }
         callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
      } catch (IOException e) {
         AppLog.error("PrintFileAdapter", "Cannot write the print file " + this.path + ": " + e);
         callback.onWriteFailed(e.getMessage());
         this.handler.obtainMessage(1002, new File(this.path).getName()).sendToTarget();
      }
   }

   @Override
   public void onFinish() {
      this.handler.obtainMessage(1001, this.path).sendToTarget();
   }
}

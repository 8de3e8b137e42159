/*
 * Reports a file's path and its on-disk length to an optional listener after each write, so a
 * caller can track how the file grows. The offset-and-length overloads flush before they report.
 * The single-argument overloads report without flushing themselves.
 */
package app.logging;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * FileWriter that, after every write, flushes it to the file and tells an optional listener the
 * file's path and its current length on disk.
 */
public class SizeTrackingFileWriter extends FileWriter {
   private final File file;
   private final boolean append;
   /**
    * Receives the path and the length in bytes; when null, writes happen without any report.
    */
   private Function2<? super String, ? super Long, Unit> listener;

   public File getFile() {
      return this.file;
   }

   /**
    * The unchecked cast only widens the stored wildcard type; the invocations below pass nothing
    * but a String and a Long.
    */
   @SuppressWarnings("unchecked")
   public Function2<String, Long, Unit> getListener() {
      return (Function2<String, Long, Unit>) this.listener;
   }

   public void setListener(Function2<? super String, ? super Long, Unit> listener) {
      this.listener = listener;
   }

   public SizeTrackingFileWriter(File file, boolean append) throws IOException {
      super(file, append);
      Intrinsics.checkNotNullParameter(file, "file");
      this.file = file;
      this.append = append;
   }

   public void write(String str, int off, int len) throws IOException {
      super.write(str, off, len);
      // The writer's own buffer is flushed, so the file's length counts what was written.
      this.flush();
      Function2<String, Long, Unit> sizeListener = this.getListener();
      if (sizeListener != null) {
         // With one byte per character, appending 5 characters to a 100-byte file reports 105;
         // File.length gives 0 for a file that does not exist.
         sizeListener.invoke(this.getFile().getPath(), this.getFile().length());
      }

   }

   public void write(char[] cbuf, int off, int len) throws IOException {
      super.write(cbuf, off, len);
      this.flush();
      Function2<String, Long, Unit> sizeListener = this.getListener();
      if (sizeListener != null) {
         sizeListener.invoke(this.getFile().getPath(), this.getFile().length());
      }

   }

   public void write(String str) throws IOException {
      // Writer's single-argument write passes through the overridden write(String, int, int), so
      // the listener usually hears once there and again here.
      super.write(str);
      Function2<String, Long, Unit> sizeListener = this.getListener();
      if (sizeListener != null) {
         sizeListener.invoke(this.getFile().getPath(), this.getFile().length());
      }

   }

   public void write(char[] cbuf) throws IOException {
      // Goes through write(char[], int, int) in the same way, so a report comes from that override
      // before this one.
      super.write(cbuf);
      Function2<String, Long, Unit> sizeListener = this.getListener();
      if (sizeListener != null) {
         sizeListener.invoke(this.getFile().getPath(), this.getFile().length());
      }

   }
}

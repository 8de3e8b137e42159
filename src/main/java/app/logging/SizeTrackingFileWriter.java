package app.logging;

import e3.p_2;

import f3.k_2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import t2.q_2;

/**
 * FileWriter that, after every write, tells an optional listener the file's path and its current
 * length on disk.
 */
public class SizeTrackingFileWriter extends FileWriter {
   private final File file;
   private final boolean append;
   /**
    * Null means no reporting; writes still go through.
    */
   private p_2<? super String, ? super Long, q_2> listener;

   public File getFile() {
      return this.file;
   }

   @SuppressWarnings("unchecked")
   public p_2<String, Long, q_2> getListener() {
      return (p_2<String, Long, q_2>) this.listener;
   }

   public void setListener(p_2<? super String, ? super Long, q_2> listener) {
      this.listener = listener;
   }

   public SizeTrackingFileWriter(File file, boolean append) throws IOException {
      super(file, append);
      k_2.e(file, "file");
      this.file = file;
      this.append = append;
   }

   public void write(String str, int off, int len) throws IOException {
      super.write(str, off, len);
      p_2<String, Long, q_2> sizeListener = this.getListener();
      if (sizeListener != null) {
         // Reports the file's length as measured after this write returned, not the number of
         // characters in this write.
         sizeListener.c(this.getFile().getPath(), this.getFile().length());
      }

   }

   public void write(char[] cbuf, int off, int len) throws IOException {
      super.write(cbuf, off, len);
      p_2<String, Long, q_2> sizeListener = this.getListener();
      if (sizeListener != null) {
         sizeListener.c(this.getFile().getPath(), this.getFile().length());
      }

   }

   public void write(String str) throws IOException {
      super.write(str);
      p_2<String, Long, q_2> sizeListener = this.getListener();
      if (sizeListener != null) {
         sizeListener.c(this.getFile().getPath(), this.getFile().length());
      }

   }

   public void write(char[] cbuf) throws IOException {
      super.write(cbuf);
      p_2<String, Long, q_2> sizeListener = this.getListener();
      if (sizeListener != null) {
         sizeListener.c(this.getFile().getPath(), this.getFile().length());
      }

   }
}

package logcore;

/**
 * Logger that formats each entry that its filter lets through with its template, and adds it to its
 * aggregator while the logger is enabled.
 */
public abstract class Logger<T, M> {
   private final ActivityHelper filter;
   private final LogWriter<T, M> writer;

   public Logger(ActivityHelper filter, LogTemplate<M> template, LogAggregator aggregator) {
      this.filter = filter;
      this.writer = new LogWriter<T, M>() {
         @Override
         public boolean initialized() {
            return aggregator.initialized();
         }

         @Override
         public void write(int priority, T tag, M message, Throwable t) {
            aggregator.addEntry(template.format(priority, String.valueOf(tag), message, t));
         }
      };
   }

   public abstract boolean isEnabled();

   public LogWriter<T, M> getWriter() {
      return writer;
   }

   public void log(int priority, T tag, M message, Throwable t) {
      if (isEnabled() && filter.isLoggable(priority, String.valueOf(tag))) {
         getWriter().write(priority, tag, message, t);
      }
   }
}

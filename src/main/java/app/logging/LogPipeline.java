/*
 * Builds a logger from a filter, a template and an aggregator, and gates it on a started flag that
 * only start sets. start marks the pipeline started and initializes the aggregator if it does not
 * already report itself initialized. A RollingFileAggregator is also given an error handler that
 * runs that same initialization step again. installUncaughtExceptionHandler puts a crash handler
 * in front of the previous default one. The crash handler logs the crash, closes the aggregator
 * and then passes the crash on.
 */
package app.logging;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import logapi.Pipeline;

import logcore.ActivityHelper;
import logcore.LogAggregator;
import logcore.LogTemplate;
import logcore.LogWriter;
import logcore.Logger;

public final class LogPipeline implements Pipeline {
   public static final LogPipeline.Companion Companion;
   private final LogAggregator aggregator;
   private final Logger<String, String> logger;
   private ActivityHelper filter;
   private LogTemplate<String> template;
   /**
    * Reacts to aggregator errors by running initializeAggregator again; only a
    * RollingFileAggregator receives it.
    */
   private final Function1<Throwable, Unit> errorHandler;
   /**
    * Set to true by start and never set back to false here; initialized and the logger's isEnabled
    * both read it.
    */
   private boolean started;

   /**
    * Static accessor through which the anonymous logger reads the started flag.
    */
   public static final boolean isStarted(LogPipeline pipeline) {
      return pipeline.started;
   }

   /**
    * Runs initializeAggregator from outside; does nothing while the aggregator reports itself
    * initialized.
    */
   public static final void reinit(LogPipeline pipeline) {
      pipeline.initializeAggregator();
   }

   static {
      Companion = new LogPipeline.Companion((DefaultConstructorMarker)null);
   }

   @Override
   public LogAggregator getAggregator() {
      return this.aggregator;
   }

   public final LogPipeline installUncaughtExceptionHandler() {
      // The earlier default handler is captured before replacement so that crashes still reach it
      // after being logged here.
      Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
      LogPipeline pipeline = this;
      Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handleUncaughtException(pipeline, oldHandler, thread, e));
      return this;
   }

   // Logs the crash, gives the aggregator time to flush, then hands over to the previous handler.
   private static void handleUncaughtException(LogPipeline pipeline, Thread.UncaughtExceptionHandler oldHandler, Thread thread, Throwable e) {
      try {
         Intrinsics.checkNotNullParameter(pipeline, "this$0");
         // The crash is logged at ASSERT priority only while the logger is enabled; a throwable
         // without a message is logged as "Uncaught Exception".
         if (pipeline.getLogger().isEnabled()) {
            Logger<String, String> crashLogger = pipeline.getLogger();
            String message = e.getMessage();
            crashLogger.log(Log.ASSERT, "DefaultLogPipeline", message == null ? "Uncaught Exception" : message, e);
         }

         // If the sleep is interrupted, the InterruptedException goes to the catch below, and
         // close and the earlier handler are skipped.
         Thread.sleep(500L);
         pipeline.getAggregator().close();
         if (oldHandler != null) {
            oldHandler.uncaughtException(thread, e);
         } else {
            // With no earlier handler, the thread name and stack trace are printed to standard
            // error.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace(System.err);
         }
      } catch (Throwable err) {
         // sneakyThrow never returns; the throw keyword only satisfies the compiler.
         throw sneakyThrow(err);
      }

   }

   public final Logger<String, String> getLogger() {
      return this.logger;
   }

   public ActivityHelper getFilter() {
      return this.filter;
   }

   public LogTemplate<String> getTemplate() {
      return this.template;
   }

   @Override
   public boolean initialized() {
      return this.started;
   }

   /**
    * Synchronized so that concurrent calls do not both run the check-then-initialize step; started
    * is set first, so the logger can report enabled even if initialization throws.
    */
   public synchronized Pipeline start() {
      this.started = true;
      this.initializeAggregator();
      return this;
   }

   /**
    * The initialized check makes repeated calls from start, reinit and the error handler harmless
    * once the aggregator is up.
    */
   private final void initializeAggregator() {
      logutil.Logger.debug("DefaultLogPipeline", "initializeAggregator called");
      if (!this.getAggregator().initialized()) {
         this.getAggregator().initialize();
      }

   }

   /**
    * Only the field changes; the logger built in the constructor keeps the filter that was passed
    * in then.
    */
   public void setFilter(ActivityHelper filter) {
      Intrinsics.checkNotNullParameter(filter, "<set-?>");
      this.filter = filter;
   }

   // Rethrows any throwable, checked ones included, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable leaves unchanged and no throws clause
      // is needed for checked types.
      throw (T) thrown;
   }

   public LogPipeline(ActivityHelper filter, LogTemplate<String> template, LogAggregator aggregator) {
      Intrinsics.checkNotNullParameter(filter, "filter");
      Intrinsics.checkNotNullParameter(template, "template");
      Intrinsics.checkNotNullParameter(aggregator, "aggregator");
      this.filter = filter;
      this.template = template;
      this.aggregator = aggregator;
      // Snapshots of the filter and template handed to the logger below.
      ActivityHelper currentFilter = this.getFilter();
      LogTemplate<String> currentTemplate = this.getTemplate();
      // Adapts handleError to Kotlin's one-argument function type: invoke casts its argument to
      // Throwable and returns Unit.
      final class AggregatorErrorHandler extends Lambda implements Function1 {
         AggregatorErrorHandler() {
            super(1);
         }

         public final void handleError(Throwable it) {
            Intrinsics.checkNotNullParameter(it, "it");
            logutil.Logger.warn("DefaultLogPipeline", "Aggregator Error. Reinitializing");
            LogPipeline.this.initializeAggregator();
         }

         @Override
         public Object invoke(Object value) {
            this.handleError((Throwable)value);
            return Unit.INSTANCE;
         }
      }

      this.errorHandler = new AggregatorErrorHandler();
      // Other aggregator types get no handler, so their errors do not lead to reinitialization
      // here.
      if (aggregator instanceof RollingFileAggregator) ((RollingFileAggregator)aggregator).setErrorHandler(this.errorHandler);
      LogAggregator currentAggregator = this.getAggregator();
      this.logger = new Logger<String, String>(currentFilter, currentTemplate, currentAggregator) {
         // Logging is on once the pipeline has started and the writer, if any, is ready.
         @Override
         public boolean isEnabled() {
            if (LogPipeline.isStarted(LogPipeline.this)) {
               LogWriter<String, String> writer = this.getWriter();
               // A null writer counts as ready, so logging is held back only by a writer that
               // exists but has not initialized.
               if (writer == null || writer.initialized()) {
                  return true;
               }
            }

            return false;
         }
      };
   }

   /**
    * Has no members; its only instance is created in the static initializer.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}

package logcore;

/**
 * Collects formatted log entries, for example into files.
 */
public interface LogAggregator {
   void initialize();

   boolean initialized();

   void close();

   void addEntry(String entry);
}

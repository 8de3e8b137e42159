package logcore;

/**
 * The filter of a log pipeline: tells which entries are logged.
 */
public interface ActivityHelper {
   boolean isLoggable(int priority, String tag);
}

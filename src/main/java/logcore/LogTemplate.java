package logcore;

/**
 * Formats one log entry into the line that is stored.
 */
public interface LogTemplate<T> {
   String format(int priority, String tag, T message, Throwable t);
}

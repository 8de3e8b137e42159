package logcore;

/**
 * Writes one entry of a logger to its destination.
 */
public interface LogWriter<T, M> {
   boolean initialized();

   void write(int priority, T tag, M message, Throwable t);
}

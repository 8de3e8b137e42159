package com.solbevo.horizon.client.android.cdk;

/**
 * A pending operation of the native library (login, launch, redirection). Two Task objects are
 * equal when they stand for the same native task.
 */
public class Task {
    private final long taskPeer;

    Task(long taskPeer) {
        this.taskPeer = taskPeer;
    }

    private native void cancel(long taskPeer);

    /**
     * Cancels the task; it raises no callback after this.
     */
    public void cancel() {
        cancel(taskPeer);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Task && ((Task) o).taskPeer == taskPeer;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(taskPeer);
    }
}

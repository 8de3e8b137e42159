package com.solbevo.horizon.client.android.keyboard;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.Native;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Async thread to send key events to native code.
 */
public class KeyEventSender extends Thread {
    /**
     * Starts with no permits. Each batch handed over by enqueue releases one permit, and
     * requestStop releases one more to wake the loop.
     */
    private Semaphore  signal     = new Semaphore(0);
    private boolean    stopped    = false;
    /**
     * True while run() owns pendingPackets. While it is set, enqueue queues new batches instead of
     * replacing the one in flight.
     */
    private boolean    busy       = false;
    private Queue<Vector<VDPKeyboardPacket>> pendingQueue = new LinkedList<>();
    private Vector<VDPKeyboardPacket> pendingPackets;

    public void requestStop() {
        stopped = true;
        signal.release();
    }

    /**
     * Synchronized so that busy, pendingQueue and pendingPackets change together. A null argument
     * means "hand over the next queued batch, if any"; run() calls it that way after each batch.
     */
    public synchronized void enqueue(Vector<VDPKeyboardPacket> packets) {
        if (busy) {
            if (packets != null) pendingQueue.add (packets);
            return;
        }
        if (packets == null) {
            if (!pendingQueue.isEmpty()) {
                packets = pendingQueue.poll();
            } else {
                return;
            }
        }
        Vector<VDPKeyboardPacket> total = packets;
        pendingPackets = total;
        busy = true;
        signal.release();
    }

    /**
     * Batches are delivered one at a time, in the order enqueue hands them over.
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {
                signal.acquire();
                // Stop is checked as soon as the thread wakes, so batches still waiting are not
                // sent.
                if (stopped) break;

                // A single packet goes through sendKeyEvent with a unicode flag; larger
                // batches go in one onKeyboardPackets call.
                if (pendingPackets.size() == 1) {
                    VDPKeyboardPacket packet = pendingPackets.get(0);
                    Native.getInstance().sendKeyEvent(packet.mCode, packet.isDown, KeyboardManager.KEY_TYPE_UNICODE == packet.mType);

                    // Pause briefly after a Shift scancode before sending the next key.
                    if (KeyboardManager.KEY_TYPE_SCANCODE == packet.mType
                            && packet.mCode == 42) {
                        sleep(10);
                    }
                } else {
                    Native.getInstance().onKeyboardPackets(pendingPackets);
                }
                // Cleared before enqueue(null) so that call can hand over the next queued batch
                // instead of re-queuing it; both under the lock, so that a batch enqueued in
                // between does not pass the queued ones.
                synchronized (this) {
                    busy = false;
                    enqueue(null);
                }
            } catch (InterruptedException e) {
                AppLog.debug(KeyboardManager.TAG, "got interrupt exception for sending key event");
            }
        }
    }
}

package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.InterfaceConnectionManager;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * A queue with one sender thread, which sends once the connection is established. The queue and
 * the thread come from the reference factory, so the memory safeguards cover them.
 */
abstract class QueueSenderService<T> implements ClientService {
    protected final InterfaceConnectionManager connectionManager;
    private final ReferenceFactory referenceFactory;
    private final Queue<T> queue;
    private final Object lock = new Object();
    private boolean connected;
    private boolean stopping;
    private volatile boolean cancelled;
    private boolean sending;
    private Thread sender;

    QueueSenderService(InterfaceConnectionManager connectionManager, ReferenceFactory referenceFactory) {
        this.connectionManager = connectionManager;
        this.referenceFactory = referenceFactory;
        this.queue = referenceFactory.createNewBlockingQueue();
    }

    /** Sends a batch taken from the queue. */
    abstract void send(List<T> batch);

    /** Called for each item that is dropped unsent. */
    abstract void dropped(T item);

    /** Takes the next batch off the queue, which is not empty. */
    void takeBatch(Queue<T> queue, List<T> batch) {
        batch.add(queue.poll());
    }

    void enqueue(T item) {
        synchronized (lock) {
            if (!cancelled) {
                queue.add(item);
                lock.notifyAll();
                return;
            }
        }
        dropped(item);
    }

    boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    public void connectionEstablished() {
        synchronized (lock) {
            connected = true;
            lock.notifyAll();
        }
    }

    @Override
    public void start() {
        sender = referenceFactory.createThreadFactory().newThread(this::run);
        sender.setDaemon(true);
        sender.start();
    }

    private void run() {
        try {
            while (true) {
                List<T> batch = new ArrayList<>();
                synchronized (lock) {
                    while (!cancelled && !(connected && (!queue.isEmpty() || stopping))) {
                        lock.wait();
                    }
                    if (cancelled || queue.isEmpty()) {
                        return;
                    }
                    takeBatch(queue, batch);
                    sending = true;
                }
                try {
                    referenceFactory.oomSafeRun(() -> send(batch));
                } finally {
                    synchronized (lock) {
                        sending = false;
                        lock.notifyAll();
                    }
                }
            }
        } catch (InterruptedException e) {
            // terminated
        }
    }

    /**
     * Waits until everything queued so far was sent, or the service was cancelled.
     */
    void awaitSent() throws InterruptedException {
        synchronized (lock) {
            while (!cancelled && (sending || !queue.isEmpty())) {
                lock.wait();
            }
        }
    }

    /**
     * Sends what is left within the deadline; then drops the rest.
     */
    @Override
    public void stop(Utils.Deadline deadline) {
        synchronized (lock) {
            stopping = true;
            lock.notifyAll();
        }
        try {
            if (sender != null) {
                deadline.runIfNotExpired(sender::join);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        terminate();
    }

    @Override
    public void terminate() {
        List<T> rest = new ArrayList<>();
        synchronized (lock) {
            cancelled = true;
            lock.notifyAll();
            while (!queue.isEmpty()) {
                rest.add(queue.poll());
            }
        }
        if (sender != null && sender != Thread.currentThread()) {
            sender.interrupt();
        }
        rest.forEach(this::dropped);
    }
}

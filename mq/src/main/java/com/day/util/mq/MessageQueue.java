package com.day.util.mq;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a message queue. sent messages are recorded in its history and delivered
 * in order to the consumer by a thread of their own.
 */
public class MessageQueue {

    /**
     * the logger instance
     */
    private static final Logger log = LoggerFactory.getLogger(MessageQueue.class);

    /**
     * the history that records the messages
     */
    private final HistoryImpl history = new HistoryImpl();

    /**
     * entries waiting for delivery
     */
    private final LinkedList queue = new LinkedList();

    /**
     * the delivery thread
     */
    private final Thread thread;

    /**
     * set by close, guarded by the queue
     */
    private boolean closed;

    /**
     * Creates a queue whose history lives in memory only.
     *
     * @param consumer the consumer of the messages.
     */
    public MessageQueue(final Consumer consumer) {
        thread = new Thread("MessageQueue") {
            public void run() {
                for (;;) {
                    HistoryImpl.EntryImpl entry;
                    synchronized (queue) {
                        while (queue.isEmpty() && !closed) {
                            try {
                                queue.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (closed) {
                            return;
                        }
                        entry = (HistoryImpl.EntryImpl) queue.removeFirst();
                    }
                    try {
                        consumer.consume(entry.getMessage());
                        entry.setState(History.DONE);
                    } catch (UndeliverableException e) {
                        log.error("Unable to deliver message: {}", e.toString());
                        entry.setState(History.ERROR);
                    }
                    entry.getMessage().release();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Creates a queue whose history is kept in a file. The entries of the
     * file that are still pending are delivered again, ahead of new ones.
     *
     * @param consumer the consumer of the messages.
     * @param factory creates the messages read from the file.
     * @param dir directory of the history file.
     * @param name name of the history file.
     * @throws IOException if the file can't be opened.
     */
    public MessageQueue(Consumer consumer, MessageFactory factory, File dir, String name)
            throws IOException {
        this(consumer);
        history.init(factory, dir, name);
        HistoryImpl.EntryImpl[] entries = history.entries();
        synchronized (queue) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].getState() == History.PENDING) {
                    queue.addLast(entries[i]);
                }
            }
            queue.notifyAll();
        }
    }

    /**
     * Records the message as pending and queues it for delivery.
     *
     * @param msg the message to send.
     */
    public void send(Message msg) {
        HistoryImpl.EntryImpl entry = history.append(msg);
        synchronized (queue) {
            queue.addLast(entry);
            queue.notifyAll();
        }
    }

    /**
     * @return the history of this queue.
     */
    public History getHistory() {
        return history;
    }

    /**
     * Stops delivery after the message under way and closes the history's
     * file. Undelivered messages stay pending in the file.
     *
     * @throws IOException if the file can't be closed.
     */
    public void close() throws IOException {
        synchronized (queue) {
            closed = true;
            queue.notifyAll();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (history.isPersistent()) {
            history.close();
        }
    }
}

/*
 * Tests MessageQueue delivery with a consumer that refuses empty texts and can be held at a latch,
 * using counters of released and purged messages to tell when deliveries are finished. The
 * file-backed tests reopen the same history file to check redelivery of pending entries, skipping
 * of a cut-short line and purging of finished entries.
 */
package com.day.util.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every Text, so the counts span both queues of a test that reopens the history.
     */
    private final AtomicInteger released = new AtomicInteger();
    private final AtomicInteger purged = new AtomicInteger();
    /**
     * entered opens when the consumer reaches a wait text; gate holds that delivery until the test
     * opens it, keeping later messages queued.
     */
    private final CountDownLatch entered = new CountDownLatch(1);
    private final CountDownLatch gate = new CountDownLatch(1);

    /**
     * A message holding a string.
     */
    class Text implements Message {
        String text;

        Text(String text) {
            this.text = text;
        }

        public String serialize() {
            return text;
        }

        /**
         * The factory builds Text(null), so text stays null until deserialize fills it.
         */
        public void deserialize(String buffer) {
            text = buffer;
        }

        public void purge() {
            purged.incrementAndGet();
        }

        public void release() {
            released.incrementAndGet();
        }
    }

    private final MessageFactory factory = new MessageFactory() {
        public Message createMessage() {
            return new Text(null);
        }
    };

    /**
     * Refuses empty texts; waits at the gate for the text "wait".
     */
    private final Consumer consumer = new Consumer() {
        public void consume(Message msg) throws UndeliverableException {
            String text = ((Text) msg).text;
            // An empty text makes delivery fail, which the queue records as ERROR; the message is
            // still released.
            if (text.length() == 0) {
                throw new UndeliverableException("empty");
            }
            if (text.equals("wait")) {
                entered.countDown();
                await(gate);
            }
        }
    };

    private static void await(CountDownLatch latch) {
        try {
            // Fails the test if the latch isn't opened within 20 seconds, instead of hanging.
            assertTrue(latch.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void awaitReleased(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms for up to 20 seconds; the final check wants the exact count, so extra
        // releases fail too.
        while (released.get() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(count, released.get());
    }

    @Test
    public void deliveryMarksDoneAndError() throws Exception {
        MessageQueue queue = new MessageQueue(consumer);
        queue.send(new Text("a"));
        queue.send(new Text(""));
        queue.send(new Text("b"));
        // release follows every delivery, done or failed, so 3 releases mean a and b are DONE and
        // the empty text is ERROR.
        awaitReleased(3);
        assertEquals(3, queue.getHistory().size());
        assertEquals(2, queue.getHistory().size(History.DONE));
        assertEquals(1, queue.getHistory().size(History.ERROR));
        queue.close();
    }

    @Test
    public void reopenedQueueDeliversPending() throws Exception {
        File dir = tmp.getRoot();
        final MessageQueue queue = new MessageQueue(consumer, factory, dir, "history");
        queue.send(new Text(""));
        queue.send(new Text("wait"));
        // The empty text fails at once, wait blocks the delivery thread, and left stays queued.
        queue.send(new Text("left"));
        await(entered);
        Thread closer = new Thread() {
            public void run() {
                try {
                    queue.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        closer.start();
        // close waits for the delivery under way
        long end = System.currentTimeMillis() + 20000;
        // WAITING means close has set the closed flag and is blocked joining the delivery thread.
        while (closer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        gate.countDown();
        closer.join(20000);
        // Only the empty text and wait were released; the thread then saw the flag and stopped, so
        // left stays pending in the file.
        assertEquals(2, released.get());

        MessageQueue reopened = new MessageQueue(consumer, factory, dir, "history");
        // The reopened queue redelivers left, bringing the shared count to 3.
        awaitReleased(3);
        assertEquals(3, reopened.getHistory().size());
        assertEquals(2, reopened.getHistory().size(History.DONE));
        assertEquals(1, reopened.getHistory().size(History.ERROR));
        reopened.close();
        assertEquals(3, Files.readAllLines(new File(dir, "history").toPath()).size());
    }

    @Test
    public void lineCutShortIsSkipped() throws Exception {
        File file = new File(tmp.getRoot(), "history");
        // A done entry, then a pending line cut short with no message and no line end.
        Files.write(file.toPath(), "17.12.2026 10:00:00 D a\r\n17.12.2026 10:00:00 P".getBytes());
        MessageQueue queue = new MessageQueue(consumer, factory, tmp.getRoot(), "history");
        queue.send(new Text("b"));
        awaitReleased(1);
        queue.close();
        // The new entry lands on the third line, so the cut line is kept on a line of its own, and
        // reopening finds only a and b done.
        assertTrue(Files.readAllLines(file.toPath()).get(2).endsWith(" D b"));
        MessageQueue reopened = new MessageQueue(consumer, factory, tmp.getRoot(), "history");
        assertEquals(2, reopened.getHistory().size(History.DONE));
        reopened.close();
    }

    @Test
    public void finishedEntriesArePurged() throws Exception {
        File dir = tmp.getRoot();
        MessageQueue queue = new MessageQueue(consumer, factory, dir, "history");
        // every entry is pending before the first is delivered
        queue.send(new Text("wait"));
        for (int i = 1; i < 1027; i++) {
            queue.send(new Text("m" + i));
        }
        gate.countDown();
        awaitReleased(1027);
        queue.close();
        // the 1025th delivery purged the finished ones; the last two were pending then
        assertEquals(1025, purged.get());
        assertEquals(2, queue.getHistory().size());
        assertEquals(2, queue.getHistory().size(History.DONE));
        // The file holds just the two entries left after the purge.
        assertEquals(2, Files.readAllLines(new File(dir, "history").toPath()).size());
    }
}

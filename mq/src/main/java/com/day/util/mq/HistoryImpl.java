/*
 * Keeps an in-memory list of queued messages, each with a state (pending, done or error) and a
 * timestamp, and mirrors it into a text file with one line per entry. init opens the file,
 * restores its entries with their file offsets and counts them per state; without init, file stays
 * null and entries live only in memory. append adds a pending entry and writes it at the file end,
 * and an entry's setState updates the counts and then calls stateChanged. That call either
 * overwrites the entry's line at its offset or, when too many entries are finished, drops them and
 * rewrites the whole file. The list lock guards the list and counts, and the file lock guards file
 * writes.
 */
package com.day.util.mq;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HistoryImpl implements History {

    /**
     * the logger instance
     */
    private static final Logger log = LoggerFactory.getLogger(HistoryImpl.class);

    /**
     * internal date format
     */
    private static final String pattern = "dd.MM.yyyy HH:mm:ss";
    /**
     * SimpleDateFormat keeps parse state internally, so every use of this shared instance
     * synchronizes on it.
     */
    private static final DateFormat fmt = new SimpleDateFormat(pattern);

    /**
     * Indexed by the state constants; slot 0 stands for any state letter that state(char) does not
     * recognise.
     */
    private static final char[] states = new char[] { '?', 'P', 'D', 'E' };
    /**
     * Uses the same indexes as states, so slot 0 counts restored lines whose state letter was
     * unknown.
     */
    private int[] stateCounts = { 0, 0, 0, 0 };

    private static int state(char ch) {
        switch (ch) {
            case 'P':
                return History.PENDING;
            case 'D':
                return History.DONE;
            case 'E':
                return History.ERROR;
            default:
                return 0;
        }
    }

    /**
     * the backing file
     */
    private MessageFactory factory;
    private RandomAccessFile file;
    private File historyFile;

    // any greater size and we purge
    private final int purgeThreshhold = 1024;

    /**
     * Holds EntryImpl objects in append order, which is also their order in the file.
     */
    private final LinkedList list = new LinkedList();

    public HistoryImpl() {
    }

    public void init(MessageFactory factory, File dir, String fileName) throws IOException {
        this.historyFile = new File(dir, fileName);
        this.factory = factory;
        file = new RandomAccessFile(historyFile, "rw");

        // Each pass reads one line; pos is taken before the read, so it is that line's start
        // offset, later used to overwrite it.
        for (;;) {
            long pos = file.getFilePointer();
            String line = file.readLine();
            if (line == null) {
                // A last line left without its line end, as a crash during a write may leave it,
                // gets one, so the next append starts a line of its own.
                if (pos > 0) {
                    file.seek(pos - 1);
                    if (file.read() != '\n') {
                        file.writeBytes("\r\n");
                    }
                }
                return;
            }
            try {
                EntryImpl entry = new EntryImpl(factory);
                entry.deserialize(line);
                entry.setPosition(pos);
                list.addLast(entry);

                // increase state count
                stateCounts[entry.state]++;

            } catch (IOException e) {
                // A bad line is skipped in memory but stays in the file until a purge rewrites it
                // from the list.
                log.error("Unable to deserialize entry (ignored):{}", e.toString());
            }
        }
    }

    public EntryImpl[] entries() {
        synchronized (list) {
            // Returns a copy, so callers can iterate it while other threads append.
            return (EntryImpl[]) list.toArray(new EntryImpl[list.size()]);
        }
    }

    public boolean isPersistent() {
        return file != null;
    }

    public void delete() throws IOException {
        if (file != null) {
            file.close();
            historyFile.delete();
        }
    }

    public void close() throws IOException {
        file.close();
    }

    /**
     * The entry is counted before the write; if the write fails its position stays -1, so later
     * state changes never touch the file for it.
     */
    public EntryImpl append(Message msg) {
        EntryImpl entry = new EntryImpl(msg, History.PENDING, new Date());
        synchronized (list) {
            list.addLast(entry);
            // increase state count
            stateCounts[entry.state]++;
        }
        if (isPersistent()) {
            try {
                String s = entry.serialize();
                synchronized (file) {
                    // Seeks to the end explicitly because an in-place update may have left the
                    // file pointer in the middle.
                    long pos = file.length();
                    file.seek(pos);
                    file.writeBytes(s);
                    file.writeBytes("\r\n");
                    file.getFD().sync();
                    entry.setPosition(pos);
                }
            } catch (IOException e) {
                log.error("Unable to write message to history persistence: {}", e.toString());
            }
        }
        return entry;
    }

    // number of messages in history
    public int size() {
        synchronized (list) {
            return list.size();
        }
    }

    // number of messages per state
    public int size(int state) {
        synchronized (list) {
            // An index outside 0..3 gives -1 rather than an exception.
            if (state < 0 || state >= stateCounts.length) {
                return -1;
            }
            return stateCounts[state];
        }
    }

    void stateChanged(EntryImpl entry) {
        if (!entry.isPersistent()) {
            return;
        }
        synchronized (list) {
            int prevSize = size();
            // Purges when finished entries exceed the threshold: 1100 entries with 50 pending
            // gives 1050 > 1024 and purges, while 1074 with 50 pending gives exactly 1024 and does
            // not.
            if (prevSize - size(History.PENDING) > purgeThreshhold) {
                ListIterator iter = list.listIterator();
                while (iter.hasNext()) {
                    entry = (EntryImpl) iter.next();
                    if (entry.state != History.PENDING) {
                        iter.remove();
                        // decrease state count
                        stateCounts[entry.state]--;
                        entry.message.purge();
                    }
                }
                log.info("purged {} entries.", prevSize - list.size());
                try {
                    synchronized (file) {
                        // Truncates and writes back only the kept entries, so each gets a fresh
                        // offset and skipped or purged lines disappear.
                        file.setLength(0);
                        // write entries in list
                        iter = list.listIterator();
                        while (iter.hasNext()) {
                            entry = (EntryImpl) iter.next();
                            long pos = file.length();
                            file.seek(pos);
                            file.writeBytes(entry.serialize());
                            file.writeBytes("\r\n");
                            file.getFD().sync();
                            entry.setPosition(pos);
                        }
                    }
                } catch (IOException e) {
                    log.error("Unable to write message to history persistence: {}", e.toString());
                }
                // The rewrite already covers the changed entry, whether it was kept or dropped, so
                // the in-place update is skipped.
                return;
            }
        }
        try {
            synchronized (file) {
                // Overwrites the line that starts at the entry's recorded offset.
                file.seek(entry.position);
                file.writeBytes(entry.serialize());
                file.writeBytes("\r\n");
                file.getFD().sync();
            }
        } catch (IOException e) {
            log.error("Unable to update message in history persistence: {}", e.toString());
        }
    }

    /**
     * Pairs one message with its state, timestamp and offset in the history file.
     */
    final class EntryImpl {

        public final Message message;

        private int state;
        private Date timestamp;
        /**
         * -1 until the entry has been written to or read from the file.
         */
        private long position = -1;

        EntryImpl(MessageFactory factory) {
            this.message = factory.createMessage();
        }

        EntryImpl(Message msg, int state, Date time) {
            this.message = msg;
            this.state = state;
            this.timestamp = time;
        }

        /**
         * Produces the timestamp, a space, one state letter, a space, then the message's own
         * serialization.
         */
        String serialize() throws IOException {
            StringBuffer sb = new StringBuffer();
            synchronized (fmt) {
                sb.append(fmt.format(this.timestamp));
            }
            sb.append(' ');
            sb.append(states[this.state]);
            sb.append(' ');
            sb.append(message.serialize());
            return sb.toString();
        }

        void deserialize(String buffer) throws IOException {
            try {
                // All pattern fields are zero-padded, so a formatted timestamp is exactly
                // pattern.length() (19) characters; the state letter is at 20 and the message
                // starts at 22.
                int idx = pattern.length();
                synchronized (fmt) {
                    timestamp = fmt.parse(buffer.substring(0, idx));
                }
                state = state(buffer.charAt(idx + 1));
                message.deserialize(buffer.substring(idx + 3));
            } catch (ParseException | IndexOutOfBoundsException pe) {
                // A line cut short fails like one that does not parse.
                throw new IOException(pe.getMessage());
            }
        }

        void setPosition(long pos) {
            this.position = pos;
        }

        public void setState(int newstate) {
            // Counts move before the state-change handler runs, so its purge check sees the new
            // state. They move under the list lock, as append counts a new entry.
            synchronized (list) {
                stateCounts[this.state]--;
                this.state = newstate;
                stateCounts[this.state]++;
            }
            stateChanged(this);
        }

        public int getState() {
            return this.state;
        }

        /**
         * Only entries with a file offset are written back when their state changes.
         */
        public boolean isPersistent() {
            return this.position >= 0;
        }

        public Message getMessage() {
            return this.message;
        }
    }
}

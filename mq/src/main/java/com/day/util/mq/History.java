package com.day.util.mq;

public interface History {

    /**
     * State codes; values 1 to 3 index the per-state counters.
     */
    static final int PENDING = 1;
    static final int DONE = 2;
    static final int ERROR = 3;

    // number of messages in history
    int size();

    // number of messages per state
    int size(int state);
}

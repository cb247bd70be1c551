package com.day.util.mq;

/**
 * defines a message consumer.
 */
public interface Consumer {

    /**
     * called to deliver a message.
     * 
     * @param msg the message to consume.
     * @throws UndeliverableException if the message
     * could not be delivered.
     */
    void consume (Message msg) throws UndeliverableException;
}

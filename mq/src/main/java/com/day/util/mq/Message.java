package com.day.util.mq;

import java.io.IOException;

/**
 * defines a message in a message queue. each message
 * must be serializable to a string.
 */
public interface Message {

    /**
     * serializes the message to a string.
     *
     * @return the serialized message.
     * @throws IOException if an error occurs.
     */
    String serialize() throws IOException;

    /**
     * deserializes a message from a string.
     *
     * @param buffer the serialized message.
     * @throws IOException if an error occurs.
     */
    void deserialize(String buffer) throws IOException;

    /**
     * releases resources that have been allocated
     * for message persistence.
     */
    void purge();

    /**
     * releases resources held by the message.
     */
    void release();
}

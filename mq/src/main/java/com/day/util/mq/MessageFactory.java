package com.day.util.mq;

/**
 * creates the messages that a persistent history restores from its file.
 */
public interface MessageFactory {

    /**
     * creates a new, empty message that is then deserialized.
     *
     * @return the new message.
     */
    Message createMessage();
}

package com.day.util.mq;

/**
 * thrown by a consumer if a message could not be delivered.
 */
public class UndeliverableException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with the given message.
     *
     * @param message the detail message.
     */
    public UndeliverableException(String message) {
        super(message);
    }
}

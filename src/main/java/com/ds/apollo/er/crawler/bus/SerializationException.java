package com.ds.apollo.er.crawler.bus;

/**
 * Failure to turn an indexing order into a bus message.
 */
public class SerializationException extends Exception {

    /**
     * Kept at 1. Change it only when the serialized form of the class changes.
     */
    private static final long serialVersionUID = 1L;

    public SerializationException(final String message) {
        super(message);
    }

    public SerializationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception that carries only a message; getUri and getValues throw it for an object whose
 * type has no provider table.
 */
package com.teltario.server.snm.assistants.transitdata;

/**
 * Thrown when model data cannot be written to the social-network provider.
 */
public class TransitDataException extends Exception {

    public TransitDataException(String detailMessage) {
        super(detailMessage);
    }

}

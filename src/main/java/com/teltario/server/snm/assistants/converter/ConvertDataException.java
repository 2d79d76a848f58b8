/*
 * Checked exception whose message names what was missing or which source was unknown.
 */
package com.teltario.server.snm.assistants.converter;

/**
 * Thrown by Converter when engine data cannot be turned into social-network models.
 */
public class ConvertDataException extends Exception {

    public ConvertDataException(String detailMessage) {
        super(detailMessage);
    }

}

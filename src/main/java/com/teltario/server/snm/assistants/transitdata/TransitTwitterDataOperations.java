package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Twitter data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitTwitterDataOperations extends TransitDataOperations implements UserOperations, StreamItemOperations {
}

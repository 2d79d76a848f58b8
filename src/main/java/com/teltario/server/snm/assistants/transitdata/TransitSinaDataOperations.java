package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Sina data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitSinaDataOperations extends TransitDataOperations implements UserOperations, StreamItemOperations {
}

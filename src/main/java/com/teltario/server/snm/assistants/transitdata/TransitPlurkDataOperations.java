package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Plurk data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitPlurkDataOperations extends TransitDataOperations implements UserOperations, StreamItemOperations {
}

package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Linkedin data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitLinkedinDataOperations extends TransitDataOperations implements UserOperations, StreamItemOperations {
}

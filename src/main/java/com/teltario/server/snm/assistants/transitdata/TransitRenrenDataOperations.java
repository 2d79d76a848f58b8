package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Renren data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitRenrenDataOperations extends TransitDataOperations implements UserOperations, StreamItemOperations, AlbumOperations {
}

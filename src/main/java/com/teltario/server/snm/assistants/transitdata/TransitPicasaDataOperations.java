package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Picasa data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitPicasaDataOperations extends TransitDataOperations implements UserOperations, AlbumOperations {
}

package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Flickr data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitFlickrDataOperations extends TransitDataOperations implements UserOperations, AlbumOperations {
}

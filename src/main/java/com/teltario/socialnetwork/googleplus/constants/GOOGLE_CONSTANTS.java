/*
 * Enum with one marker constant and no other state or behaviour.
 */
package com.teltario.socialnetwork.googleplus.constants;

/**
 * Markers used inside ids; PHOTOS_FROM_POSTS marks the merged "Photos from posts" album.
 */
public enum GOOGLE_CONSTANTS {
    PHOTOS_FROM_POSTS
}

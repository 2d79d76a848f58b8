/*
 * Three media kinds, UNKNOW, IMAGE and VIDEO, with ordinals 0 to 2.
 */
package com.teltario.socialnetwork.common;

public enum MEDIA_TYPE {
    UNKNOW, IMAGE, VIDEO
}

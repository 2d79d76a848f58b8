/*
 * Two error kinds, UNKONW and AUTHORIZATION, with ordinals 0 and 1.
 */
package com.teltario.socialnetwork.common;

public enum ERROR_TYPE {
    UNKONW, AUTHORIZATION
}

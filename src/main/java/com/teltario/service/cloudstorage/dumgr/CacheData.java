/*
 * Two public mutable fields and no logic; both start null.
 */
package com.teltario.service.cloudstorage.dumgr;

/**
 * A cache lookup result: the cached file's path and its MD5, both null on a miss.
 */
public class CacheData {
    public String cachePath;
    public String md5;
}

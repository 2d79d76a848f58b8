/*
 * Bounds for an article query; by default the time window spans the whole long range, with 500
 * items and an empty search key.
 */
package com.teltario.socialnetwork.common;

public class ArticleQueryLimit {
    public long since = Long.MIN_VALUE;
    public long until = Long.MAX_VALUE;
    public long localTimeStamp = 0;
    public int quantity = 500;
    public String searchkey ="";

    public ArticleQueryLimit()
    {

    }

    public ArticleQueryLimit(int q)
    {
        quantity = q;
    }

    public ArticleQueryLimit(long _since, long _until, int q)
    {
        since = _since;
        until = _until;
        quantity = q;
    }
}

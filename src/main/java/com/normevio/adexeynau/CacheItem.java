/*
 * Holds the mutable state of one cached URI. The fields are volatile because setters and readers
 * may run on different threads; each field is read and written on its own.
 */
package com.normevio.adexeynau;

/**
 * One entry of an AudioCacheMap: where the downloaded file lies, how far it has come and whether
 * the file is kept.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public volatile String path = "";
    public volatile Status status = Status.READY;
    public volatile boolean keep;
    public volatile int progress;

    /**
     * An item with no path, READY and not kept.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

/*
 * A callback interface that is given a key and its new cache status.
 */
package com.normevio.adexeynau;

public interface StatusListener
{
    void onStatusChanged(String file, CacheItem.Status status);
}

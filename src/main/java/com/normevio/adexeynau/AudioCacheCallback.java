/*
 * Declares one callback method that takes a source URI string and returns a boolean.
 */
package com.normevio.adexeynau;

public interface AudioCacheCallback
{
    boolean download(String fromUri);
}

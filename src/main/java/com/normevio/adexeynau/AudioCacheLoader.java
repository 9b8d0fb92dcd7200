/*
 * Loads a saved cache file on a worker thread and reports the outcome as one local broadcast. The
 * file is looked up among the app's private files and parsed into a fresh map. Only when parsing
 * succeeds is that map handed to AudioCacheService. Whatever happens, the reply carries the
 * requested file name and the MERGE_AND_DELETE flag unchanged, so the receiver can match it to its
 * request.
 */
package com.normevio.adexeynau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // FILE_NOT_FOUND is the default, so a missing file skips parsing and is answered with it.
        String action = "com.normevio.adexeynau.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                // A fresh map with no delete listener. It is registered only after readFile
                // returns, so a map whose read failed is never put.
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFile(file);
                AudioCacheService.putCacheMap(filename, map);
                action = "com.normevio.adexeynau.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException | JSONException e)
            {
                action = "com.normevio.adexeynau.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.normevio.adexeynau.extra.FILENAME", filename);
        // This defaults to false when the request had no such extra.
        reply.putExtra("com.normevio.adexeynau.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.normevio.adexeynau.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

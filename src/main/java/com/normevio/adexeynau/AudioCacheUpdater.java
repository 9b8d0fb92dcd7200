/*
 * Writes a finished download into a cache file that may no longer be the one in memory. It prefers
 * the map that AudioCacheService has registered for the file, then falls back to reading the file,
 * and otherwise starts empty. It then records path, keep and DOWNLOADED and writes the whole map
 * back. Success is answered with SAVED carrying every extra of the request, and failure with ERROR
 * carrying only the key.
 */
package com.normevio.adexeynau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being current: the key is set
 * DOWNLOADED and kept, with its path, in the file AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startWorkForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Intents with any other action return here without a broadcast.
        if (!"com.normevio.adexeynau.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.normevio.adexeynau.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.normevio.adexeynau.extra.KEY");
        Intent reply = new Intent("com.normevio.adexeynau.AudioCacheUpdater.broadcast.SAVED");
        try
        {
            File file = getFileStreamPath(filename);
            // The registered map of the file, else the file itself, else an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                // A map built here has no delete listener.
                map = new AudioCacheMap(null);
                if (file.exists())
                {
                    map.readFile(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.normevio.adexeynau.extra.PATH"));
            // keep is set after the path, which makes the item saved. Setting keep to true never
            // starts a delete.
            map.setKeep(key, true);
            // Status lives only in memory; writeFile does not store it.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When the map came from AudioCacheService, this writes its shared items, including
            // other keys' current state.
            map.writeFile(file);
            // All request extras, including KEY, PATH and AUDIO_CACHE_FILENAME, are copied onto
            // the SAVED reply.
            reply.putExtras(intent);
        }
        catch (IOException | JSONException e)
        {
            reply.setAction("com.normevio.adexeynau.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.normevio.adexeynau.extra.KEY", key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

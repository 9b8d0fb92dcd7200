/*
 * Writes a registered cache map to its file on a worker thread and reports the result. The map is
 * fetched from AudioCacheService by file name when the intent is handled, so whatever state it has
 * then is what gets written. On API 26 and later the service goes to the foreground as soon as it
 * is created. It uses a helper that AudioCacheUpdater shares with its own notification id. Each
 * request is answered with exactly one broadcast that echoes the file name.
 */
package com.normevio.adexeynau;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registers under FILENAME to that file, and answers SAVED
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * This is kept apart from AudioCacheUpdater's id 2.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with ContextCompat.startForegroundService must go to the foreground on
     * API 26 and up; AudioCacheService has made the channel "audio_cache" by then.
     */
    static void startWorkForeground(final Service service, final int id)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The notification is ongoing and uses the platform sync icon; no title or text is
            // set.
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This runs in onCreate, before any intent is handled, so the foreground call follows the
        // start as early as possible.
        startWorkForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a file name with no registered map is answered as an error
        // without touching the file.
        String action = "com.normevio.adexeynau.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                map.writeFile(getFileStreamPath(filename));
                action = "com.normevio.adexeynau.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                // answered as ERROR
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.normevio.adexeynau.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

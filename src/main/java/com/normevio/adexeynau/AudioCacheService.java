/*
 * Coordinates an on-device cache of downloaded audio files for one current cache file and keeps
 * clients told of its state through local broadcasts. Clients act through start intents handled in
 * onStartCommand or through the bound methods at the end. Saves and loads run one at a time, keyed
 * by savingFilename and loadingFilename, and a load asked for during a save waits in
 * pendingFilename. Download state lives in the pendingDownloads set and the activeDownloads
 * counter, which the four receivers lower as results arrive. A static registry, reached through
 * putCacheMap and getCacheMap, lets the saver and loader find a map by filename.
 */
package com.normevio.adexeynau;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one current AudioCacheMap, named by currentFilename, and drives FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through start intents. Their results
 * come back as local broadcasts to the receivers below and are passed on as AudioCache.broadcast
 * actions. The foreground notification starts with each download handed to FileDownloader and is
 * removed when activeDownloads reaches zero.
 */
public class AudioCacheService extends Service implements AudioCacheCallback
{
    /**
     * Accepts a downloader result when the cache filename stamped on the request equals
     * currentFilename, or when the current map already holds the URI. DOWNLOADED for a URI of
     * another cache file is also passed to AudioCacheUpdater, so the item can be recorded in that
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.normevio.adexeynau.extra.AUDIO_CACHE_FILENAME");

            // startDownload stamps the request with the currentFilename of that moment. A download
            // started before setCurrentFile switched files carries the old name, so it then
            // touches currentMap only if the new map also holds its URI.
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

            // The action equals at most one of the constants, so only one branch does work, even
            // though this test is a separate if and not part of the else-if chain below.
            if ("com.normevio.adexeynau.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.normevio.adexeynau.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.normevio.adexeynau.extra.TO_PATH");

                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A set ignores a second add of the same URI, so a key that startDownload
                        // already marked stays counted once.
                        addPending(fromUri);

                        // Passed on under the service's own action, so clients listen for one
                        // action set and not for the downloader's.
                        Intent downloading = new Intent();

                        downloading.setAction(ACTION_DOWNLOADING);
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra(EXTRA_FROM_URI, fromUri);
                        downloading.putExtra(EXTRA_TO_PATH, toPath);

                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.normevio.adexeynau.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.normevio.adexeynau.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.normevio.adexeynau.extra.TO_PATH");
                        // The item is marked as kept before its status becomes DOWNLOADED.
                        currentMap.setKeep(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // A cancelled PendingIntent throws CanceledException. It is dropped so
                        // that the status, pending set and counter updates below still run.
                        if (intent.getBooleanExtra("com.normevio.adexeynau.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.normevio.adexeynau.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                {
                                    // ignore
                                }
                            }
                        }

                        // Read before the URI leaves the set, because after the removal isPending
                        // would be false and the counter would not drop.
                        boolean removePending = isCurrentFile || isPending(fromUri);
                        // The set goes back to null when it empties. isPending and addPending both
                        // accept a null set.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Sent for every matching item, whether or not this instance started the
                        // download.
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED leaves 1 and nothing else happens. The second leaves 0, which
                        // saves a changed map and takes down the foreground notification. The
                        // clamp to 0 keeps an extra decrement from leaving the count negative.
                        if (removePending)
                        {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block does not depend on the one above: a URI that belongs to another
                    // cache file but is also in currentMap is updated here and is also passed to
                    // the updater.
                    if (!isCurrentFile)
                    {
                        String toPath = intent.getStringExtra("com.normevio.adexeynau.extra.TO_PATH");

                        // the download belongs to another cache file, so let the updater record it there
                        if (filename != null && !filename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty())
                        {
                            // All extras of the downloader broadcast are copied, AUTOPLAY and
                            // AUTOPLAY_INTENT among them. The filename, key and path are then set
                            // under the updater's own names.
                            Intent updateService = new Intent("com.normevio.adexeynau.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updateService.putExtras(intent.getExtras());
                            }
                            updateService.putExtra("com.normevio.adexeynau.extra.AUDIO_CACHE_FILENAME", filename);
                            updateService.putExtra("com.normevio.adexeynau.extra.KEY", fromUri);
                            updateService.putExtra("com.normevio.adexeynau.extra.PATH", toPath);
                            // On Android O and later this requires the started service to call
                            // startForeground soon after. Below O, ContextCompat falls back to a
                            // plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateService);
                        }
                    }
                }
            }
            else if ("com.normevio.adexeynau.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.normevio.adexeynau.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(fromUri))
                    {
                        // Missing extras default to 0. The long byte counts are cast to int for
                        // setProgress, which takes int values.
                        long progress = intent.getLongExtra("com.normevio.adexeynau.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.normevio.adexeynau.extra.TOTAL_BYTES", 0);
                        // The constant's value equals the literal read at 53, so either form reads
                        // the same extra.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The file name is shown alone: "/sdcard/audio/ep12.mp3" gives "ep12.mp3",
                        // "dir\\clip.ogg" gives "clip.ogg", and "clip.ogg" with no separator stays
                        // as it is. A null path shows an empty text.
                        String displayName = "";
                        if (toPath != null)
                        {
                            displayName = toPath;
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0)
                                pos = displayName.lastIndexOf('\\');
                            if (pos >= 0)
                                displayName = displayName.substring(pos + 1);
                        }

                        // The shared builder is reused. Notifying under the id passed to
                        // startForeground replaces the foreground notification in place, so the
                        // progress shows on it.
                        Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // R.id.audio_download_notification is the same id that startForeground
                        // uses in startDownload.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.normevio.adexeynau.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.normevio.adexeynau.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(fromUri))
                    {
                        // A cancelled download is not broadcast to clients. Only the item status
                        // changes, and the status listener reports it.
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Same pending and counter bookkeeping as for DOWNLOADED: the test runs
                        // before removal, and the last open download triggers the save and
                        // stopForeground.
                        boolean removePending = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if (removePending)
                        {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.normevio.adexeynau.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.normevio.adexeynau.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(fromUri))
                    {
                        // ERROR status is set before the broadcast.
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // With a message, the error names the URI. Without one, broadcastError
                        // sends an empty file name and no message.
                        String errMsg = intent.getStringExtra("com.normevio.adexeynau.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0)
                        {
                            broadcastErrorMessage(fromUri, errMsg);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // A failed download still counts as finished, so the notification goes
                        // away once no other download is open.
                        boolean removePending = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if (removePending)
                        {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies saver results only for the file named in savingFilename. A result for any other name
     * comes from a save that a later saveFile replaced, and it is dropped. Every accepted outcome
     * clears savingFilename and then starts a load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.normevio.adexeynau.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
                // Both sides use the same FILENAME extra key, the value of EXTRA_FILENAME.
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a completed save moves lastSaveTime, to the time it started, so a
                    // change made while it ran still counts. After a cancel or error, isChanged
                    // stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    Intent saved = new Intent();

                    saved.setAction(ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(saved);
                    // Must be cleared before loadFile below: while savingFilename is non-empty,
                    // loadFile parks the request again and returns without loading.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        // Cleared after the call as well. If loadFile skipped because that file
                        // was already loading, the waiting name would otherwise stay behind.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.normevio.adexeynau.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Uses the same CANCELLED action as a cancelled load, so listeners can tell
                    // them apart only by the filename.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.normevio.adexeynau.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Error carries no file name. lastSaveTime is not moved, so the map still
                    // counts as changed.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, the loaded file is folded into
     * the current state and then removed. Without it, a result counts only for the current file or
     * the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.normevio.adexeynau.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Merge mode works only if the loaded map is in the registry under its
                    // filename. If it is missing, or the name is the current one, nothing changes
                    // and no LOADED is sent.
                    if (intent.getBooleanExtra("com.normevio.adexeynau.extra.MERGE_AND_DELETE", false))
                    {
                        boolean deleteFile = false;

                        if (filename != null && filename.length() > 0
                            && !filename.equals(currentFilename))
                        {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null)
                            {
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;

                                // Entries of the current map are merged into the loaded map, and
                                // the loaded map becomes current. Merging is skipped when both are
                                // the same object.
                                if (map != currentMap && currentMap != null)
                                {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                // Registered under currentFilename and not under the loaded name,
                                // so later saves of the current file write the merged map.
                                putCacheMap(currentFilename, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place the loaded file is looked for.
                                File file = getFileStreamPath(filename);
                                final String fileStr = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The deletion runs in the background, and its result is not
                                    // used.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onFinished(boolean success)
                                        {
                                        }
                                    });
                                    deleteTask.execute(fileStr);
                                }
                                // After this, isNotFound returns true for the name, and the
                                // registry entry for it is dropped below.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                deleteFile = true;
                            }
                        }

                        // lastChangeTime is bumped only when a merge happened, so the next
                        // saveIfChanged writes the merged map.
                        if (deleteFile)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename) || filename.equals(loadingFilename))
                    {
                        // Without the merge flag, LOADED is applied only when it names the current
                        // file or the load in progress. That file becomes current, and the
                        // previous map is merged into the loaded one.
                        setCurrentFile(filename, true);
                        // A load for this file that was waiting behind a save is dropped, since
                        // the file is already loaded.
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // Counts the load as a change, so the merged state is written by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after setCurrentFile. If no map was registered,
                        // setCurrentFile calls loadFile(filename), which does nothing while
                        // loadingFilename still equals filename, so no second load starts.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.normevio.adexeynau.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
                // A cancel matters only for the load in progress. The load is forgotten, and
                // currentFilename and currentMap stay as they were.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.normevio.adexeynau.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");

                // In merge mode a missing source file is recorded silently in preferences.
                // Otherwise it is reported as a plain error of the running load.
                if (intent.getBooleanExtra("com.normevio.adexeynau.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.normevio.adexeynau.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.normevio.adexeynau.extra.FILENAME");
                // Errors of a merge-mode load are ignored entirely. Only a failure of the load in
                // progress is reported.
                if (!intent.getBooleanExtra("com.normevio.adexeynau.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that belong to another cache file. Only
     * keys still pending lower activeDownloads. When FileDownloaderReceiver already removed the
     * key, because the URI was also in the current map, the count is not lowered twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.normevio.adexeynau.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.normevio.adexeynau.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.normevio.adexeynau.extra.PATH");
                    // The AUTOPLAY extras were copied onto the updater request at 132, so playback
                    // can start here once the item is recorded.
                    boolean autoplay = intent.getBooleanExtra("com.normevio.adexeynau.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.normevio.adexeynau.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // ignore
                            }
                        }
                    }

                    // Example: a download started under file A, then the current file became B,
                    // and B's map lacks the URI. FileDownloaderReceiver skipped its bookkeeping,
                    // so this branch removes the key, broadcasts, and lowers the count.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Not pending: clients are still told, but the counter and the foreground
                        // state are left as they are.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.normevio.adexeynau.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.normevio.adexeynau.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancel and error from the updater are not broadcast to clients. They only
                    // release the pending key and the count, so the notification can go away.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.normevio.adexeynau.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.normevio.adexeynau.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand. The constants are private, so other classes have to give
     * the same literal strings. ACTION_START does nothing beyond starting the service.
     */
    private static final String ACTION_START = "com.normevio.adexeynau.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.normevio.adexeynau.AudioCache.action.SAVE_CACHE"; // with extra_filename and optional extra_only_if_changed
    private static final String ACTION_LOAD_CACHE = "com.normevio.adexeynau.AudioCache.action.LOAD_CACHE"; // with extra_filename
    private static final String ACTION_SET_ITEM = "com.normevio.adexeynau.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.normevio.adexeynau.AudioCache.action.DOWNLOAD"; // with extra_from_uri, optional extra_overwrite, optional extra_autoplay and optional extra_autoplay_intent
    private static final String ACTION_DELETE = "com.normevio.adexeynau.AudioCache.action.DELETE"; // with extra_from_uri

    /**
     * Broadcasts this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    private static final String ACTION_SAVED = "com.normevio.adexeynau.AudioCache.broadcast.SAVED"; // with extra_filename
    private static final String ACTION_LOADED = "com.normevio.adexeynau.AudioCache.broadcast.LOADED"; // with extra_filename
    private static final String ACTION_DOWNLOADING = "com.normevio.adexeynau.AudioCache.broadcast.DOWNLOADING"; // with extra_from_uri and extra_to_path
    private static final String ACTION_DOWNLOADED = "com.normevio.adexeynau.AudioCache.broadcast.DOWNLOADED"; // with extra_from_uri and extra_to_path
    private static final String ACTION_DELETED = "com.normevio.adexeynau.AudioCache.broadcast.DELETED"; // with extra_from_uri and extra_to_path
    private static final String ACTION_CANCELLED = "com.normevio.adexeynau.AudioCache.broadcast.CANCELLED"; // with extra_filename
    private static final String ACTION_STATUS_CHANGE = "com.normevio.adexeynau.AudioCache.broadcast.STATUS_CHANGE"; // with extra_status and extra_file
    private static final String ACTION_ERROR = "com.normevio.adexeynau.AudioCache.broadcast.ERROR"; // with err message and extra_file
    private static final String ACTION_ALREADY_IN_CACHE = "com.normevio.adexeynau.AudioCache.broadcast.ALREADY_IN_CACHE"; // with extra_from_uri and extra_to_path

    /**
     * These keys equal the literals the worker services use for filename, source URI, target path
     * and error message. That is why constants and literals are mixed freely in the receivers.
     */
    private static final String EXTRA_FILENAME = "com.normevio.adexeynau.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.normevio.adexeynau.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.normevio.adexeynau.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.normevio.adexeynau.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.normevio.adexeynau.extra.ERROR_MESSAGE";

    private static final String EXTRA_FILE = "com.normevio.adexeynau.extra.FILE";   // used for error filename and status_change filename
    private static final String EXTRA_STATUS = "com.normevio.adexeynau.extra.STATUS";

    /**
     * Set in onCreate. The builder is made on first use by getNotificationBuilder and reused for
     * every notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastSaveTime moves only on a completed save, to its saveStartTime; lastChangeTime moves on
     * any status change or load.
     */
    private long lastSaveTime;
    /**
     * Stamped by the status listener and by loads, compared with lastSaveTime in isChanged.
     */
    private long lastChangeTime;
    /**
     * Stamped in saveFile just before the saver starts, and copied to lastSaveTime only when that
     * save reports SAVED.
     */
    private long saveStartTime;

    private String savingFilename; // empty if not currently saving
    /**
     * Name of the load in progress, empty when none. It is set to empty in onCreate.
     */
    private String loadingFilename;
    /**
     * A single waiting slot: a second load asked for during the same save replaces the first name.
     */
    private String pendingFilename = "";

    /**
     * Empty means no file chosen yet. saveFile and loadFile ignore empty names, so nothing is
     * saved until a file is set.
     */
    String currentFilename = "";

    /**
     * Static, so it is shared by every instance of the service and by other classes.
     * ConcurrentHashMap rejects null values, which is why putCacheMap removes the entry for a null
     * map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name. An empty name gives
     * false, and the name must not be null.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply() writes the preference asynchronously. Nothing in this class resets the flag to
     * false.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receives deletion results from the current map. Success becomes a DELETED broadcast, and
     * failure becomes an error naming the key, with the path in the message.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener()
    {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Recreated in onCreate if null or the EMPTY_MAP sentinel, and set to null in onDestroy. The
     * public accessors check for null because of that.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener); // current file

    /**
     * Keys of downloads whose completion must lower activeDownloads. It is null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each download handed to FileDownloader, lowered once for each pending key
     * that finishes, and clamped at 0.
     */
    private int activeDownloads;

    /**
     * Every broadcast this service sends or receives goes through this local manager, so none of
     * them leave the process.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Null or empty names are ignored. A null map removes the entry. The second null check always
     * passes once the map exists.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Attached to each map that becomes current. Every status change marks the state as unsaved,
     * is broadcast as STATUS_CHANGE, and is passed on to callback when one is set.
     */
    private StatusListener itemListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(final String file, final CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(file, status);
            if (callback != null)
            {
                callback.onStatusChanged(file, status);
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind returns a new ServiceBinder holding this instance, through which clients reach
        // the public methods below.
        return new ServiceBinder<>(this);
    }

    private boolean isChanged()
    {
        // Both times are wall-clock milliseconds. Example: a change at 1000 and a completed save
        // that started at 1500 give false; a later change at 1800 gives true again.
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Fetched first, because the receivers below are registered with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Utils.setContext(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. The channel id matches the one in
        // getNotificationBuilder, and it must exist before startForeground posts on it. Low
        // importance, with no lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Listeners have to be attached here as well, since the field initializer sets only the
        // delete listener.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
        {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = itemListener;

        // Each receiver is created and registered only once. The null checks pair with onDestroy,
        // which clears each field after unregistering.
        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.normevio.adexeynau.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.normevio.adexeynau.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.normevio.adexeynau.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.normevio.adexeynau.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.normevio.adexeynau.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.normevio.adexeynau.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.normevio.adexeynau.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.normevio.adexeynau.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename has no initializer and is null until this line. loadFile checks
                // it for null before reading its length.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.normevio.adexeynau.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.normevio.adexeynau.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.normevio.adexeynau.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.normevio.adexeynau.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.normevio.adexeynau.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.normevio.adexeynau.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.normevio.adexeynau.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before anything else, so no result arrives while the state is
     * torn down.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just emptied, so a changed map is sent to the saver even if a save of
        // the same file was running. Its SAVED reply will not be received, since the receivers are
        // gone.
        saveIfChanged();

        if (currentMap != null)
        {
            // The map may stay in the static registry, so its listeners are detached to stop
            // callbacks into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // After this the public accessors return their defaults, and deleteCachedFile and
        // startDownload do nothing.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Expects a non-null intent and action. Actions not listed fall through with no effect.
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename falls back to currentFilename. If both are empty, saveCache
            // receives an empty name and saveFile ignores it.
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With ONLY_IF_CHANGED set, the save is skipped when no change was stamped after the
            // last completed save began.
            if (!onlyIfChanged || isChanged())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saves. Loading currentFilename again reloads the current file.
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE controls only whether an item already in the cache is downloaded again, as
            // handled in startDownload.
            boolean overwrite = intent.getBooleanExtra("com.normevio.adexeynau.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.normevio.adexeynau.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.normevio.adexeynau.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // The boolean result is not returned to the sender of the intent.
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true; // allow us rebinding later onRebind
    }

    /**
     * Always writes currentMap to currentFilename, and only when isChanged reports a change.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            saveFile(currentFilename, currentMap);
        }
    }

    /**
     * A second request for the file being saved is dropped. A request for another file replaces
     * savingFilename, so the result of the earlier save no longer matches and is ignored. Only the
     * name travels in the intent, so the map is registered under that name first for the saver to
     * find.
     */
    private void saveFile(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (map != null)
            {
                if (!filename.equals(savingFilename))
                {
                    Intent saverService = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, map);
                    saverService.putExtra(EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saverService);
                }
            }
        }
    }

    /**
     * Used by the SAVE_CACHE action. Always saves the current map, whatever filename is given.
     */
    final void saveCache(final String filename)
    {
        saveFile(filename, currentMap);
    }

    final void broadcastStatusChange(final String filename, final CacheItem.Status status)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so a listener maps it back with
        // CacheItem.Status.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null, empty, or the name already loading are ignored. The loader gets only the filename, and
     * its result arrives at AudioCacheLoaderReceiver.
     */
    final void loadFile(final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFilename))
            {
                // A load asked for while a save runs waits in pendingFilename until the save ends.
                if (savingFilename != null && savingFilename.length() > 0)
                {
                    pendingFilename = filename;
                    return;
                }
                Intent loaderService = new Intent(this, AudioCacheLoader.class);
                loaderService.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loaderService);
                // The waiting slot is cleared when the load that just started is the one that
                // waited in it.
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * Switches the current file. A registered map becomes current at once, and when mergePrevious
     * is set the old map's entries are merged into it. With no registered map, an empty one is
     * registered and a load is started, and the old map is not merged. currentFilename changes in
     * both cases.
     */
    final void setCurrentFile(final String filename, final boolean mergePrevious)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            putCacheMap(filename, currentMap);
            loadFile(filename);
        }
        else
        {
            // The map may have been registered by another class, so both listeners are reattached
            // before it becomes current.
            map.deleteListener = mapListener;
            map.statusListener = itemListener;

            if (mergePrevious && currentMap != null && map != currentMap)
            {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * False for a null key or while the set is null.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The ArraySet is created on first use and set back to null by the receivers when it empties.
     */
    private void addPending(final String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty file name tells listeners the error concerns no particular item.
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String message)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URI is already pending, already cached, or newly handed to
     * FileDownloader. It returns false with no current map, an empty URI, or no active network,
     * and in those cases no status changes.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                PendingIntent autoplayIntent)
    {
        boolean success = false;

        if (isPending(fromUri))
        {
            // "success"
            success = true;
        }
        else
        {
            if (currentMap != null)
            {
                if (fromUri != null && fromUri.length() > 0)
                {
                    // With overwrite false, a saved item whose file still exists only becomes
                    // READY and is reported as ALREADY_IN_CACHE. A saved item whose file is gone
                    // falls through and is downloaded again.
                    if (!overwrite && currentMap.isSaved(fromUri))
                    {
                        String path = currentMap.getItemPath(fromUri);
                        File file = new File(path);
                        if (file.exists())
                        {
                            currentMap.setStatus(fromUri, CacheItem.Status.READY);
                            Intent alreadyInCache = new Intent();

                            alreadyInCache.setAction(ACTION_ALREADY_IN_CACHE);
                            alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                            alreadyInCache.putExtra(EXTRA_FROM_URI, fromUri);
                            alreadyInCache.putExtra(EXTRA_TO_PATH, path);

                            broadcastManager.sendBroadcast(alreadyInCache);

                            // "success"
                            success = true;
                        }
                    }

                    if (!success)
                    {
                        if (Utils.isActiveNetworkAvailable())
                        {
                            currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                            // The mkdirs result is not checked. The call does nothing when the
                            // directory already exists.
                            File directory = new File(currentMap.getDirectory());
                            directory.mkdirs();

                            // The path is stored in the map, and the downloader gets it by reading
                            // the map back, so both sides use the same path.
                            String path = currentMap.makeFilePath(fromUri);
                            currentMap.setPath(fromUri, path);

                            final Intent service = new Intent(this, FileDownloader.class);
                            service.putExtra(EXTRA_FROM_URI, fromUri);
                            service.putExtra(EXTRA_TO_PATH, currentMap.getItemPath(fromUri));
                            service.putExtra("com.normevio.adexeynau.extra.ACCEPT_HEADER", "audio/*");
                            service.putExtra("com.normevio.adexeynau.extra.AUTOPLAY", autoplay);
                            // The receiver compares this value with currentFilename to decide
                            // isCurrentFile.
                            service.putExtra("com.normevio.adexeynau.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            service.putExtra("com.normevio.adexeynau.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null)
                            {
                                service.putExtra("com.normevio.adexeynau.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            // The downloader is always told not to overwrite, whatever the
                            // overwrite argument. That argument only decides the cache check
                            // above.
                            service.putExtra("com.normevio.adexeynau.extra.OVERWRITE", false);

                            // The downloader is given text/html as an unacceptable response type,
                            // in addition to the Accept header for audio.
                            ArrayList<String> badMimeTypes = new ArrayList<>();
                            badMimeTypes.add("text/html");
                            service.putStringArrayListExtra("com.normevio.adexeynau.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                            // The count rises and the foreground notification starts only for
                            // a download handed to FileDownloader. The key is marked pending
                            // after the service is started, so that DOWNLOADED, CANCELLED or
                            // ERROR for it later lowers activeDownloads.
                            Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                            ++activeDownloads;
                            startForeground(R.id.audio_download_notification, notification);
                            startService(service);
                            // "success"
                            addPending(fromUri);
                            success = true;
                        }
                    }
                }
            }
        }
        return success;
    }

    @Override
    public boolean download(final String fromUri)
    {
        // Implements AudioCacheCallback: no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false with no current map, an empty URI, no active network, or an item not saved.
     * Otherwise it returns true at once. An existing file is deleted in the background, a missing
     * file has its flags reset right away, and an empty stored path changes nothing.
     */
    public boolean deleteCachedFile(final String fromUri)
    {
        boolean success = false;

        if (currentMap != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                if (Utils.isActiveNetworkAvailable())
                {
                    if (currentMap.isSaved(fromUri))
                    {
                        final String path = currentMap.getItemPath(fromUri);
                        if (path != null && path.length() > 0)
                        {
                            File file = new File(path);
                            if (file.exists())
                            {
                                // Captured so that the callback records the result in the map that
                                // held the item, even if currentMap has changed meanwhile.
                                final AudioCacheMap map = currentMap;
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
                                {
                                    @Override
                                    public void onFinished(boolean success)
                                    {
                                        // The map that held the item when deletion was requested
                                        // records it, even after onDestroy drops currentMap.
                                        if (success)
                                        {
                                            map.setKeep(fromUri, false);
                                            map.setStatus(fromUri, CacheItem.Status.READY);

                                            broadcastDeleted(fromUri, path);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                                                path));
                                        }
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            else
                            {
                                // The file is already gone, so the item is released and marked
                                // READY without any broadcast.
                                currentMap.setKeep(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }

                        // "success"
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. Only-alert-once keeps
     * progress updates quiet. The builder is shared and mutated, so content text stays until the
     * next setContentText, which is why startDownload resets it to "".
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public CacheItem getItem(String key)
    {
        // These accessors pass through to currentMap and return defaults once onDestroy has
        // cleared it.
        return (currentMap != null ? currentMap.getItem(key) : CacheItem.empty());
    }

    public void setKeep(String key, boolean keep)
    {
        if (currentMap != null)
        {
            currentMap.setKeep(key, keep);
        }
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        if (currentMap != null)
        {
            currentMap.setStatus(key, status);
        }
    }

    public void setProgress(String key, int progress)
    {
        if (currentMap != null)
        {
            currentMap.setProgress(key, progress);
        }
    }

    public boolean hasItem(String fromUrl)
    {
        return (currentMap != null ? currentMap.hasItem(fromUrl) : false);
    }

    public String getItemPath(final String fromUrl)
    {
        return (currentMap != null ? currentMap.getItemPath(fromUrl) : "");
    }

    public boolean isSaved(final String fromUrl)
    {
        return (currentMap != null ? currentMap.isSaved(fromUrl) : false);
    }

    /**
     * Receives each status change after it is broadcast. When null, nothing is called.
     */
    private StatusListener callback;
}

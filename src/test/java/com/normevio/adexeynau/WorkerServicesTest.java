/*
 * Robolectric tests that drive the audio cache service through its worker services: loading,
 * saving and merging cache files, and recording a finished download. Each test first puts state
 * into the service or writes a cache file, then starts an action and runs the workers it queues,
 * one by one and in order. Results are checked through broadcasts, the service's in-memory items,
 * and maps read back from disk.
 */
package com.normevio.adexeynau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The registry of maps is static, so each test names cache files of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerServicesTest extends AudioCacheTestBase
{
    private static final String KEY = "http://example.test/audio/a.mp3";
    private static final String OTHER = "http://example.test/audio/b.mp3";

    /**
     * Builds a map with one kept item, writes it under the app's file stream directory and returns
     * the file, so a test can load it later or check that it was deleted.
     */
    private File writeCacheFile(final String filename, final String key, final String path) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, path);
        map.setKeep(key, true);
        File file = app.getFileStreamPath(filename);
        map.writeFile(file);
        return file;
    }

    @Test
    public void loadMakesFileCurrentAndKeepsPreviousItems() throws Exception
    {
        writeCacheFile("current.cache", KEY, "/audio/a.mp3");
        service.setCurrentFile("current.cache", true);
        // OTHER is queued before the load and checked afterwards, which shows that loading a file
        // does not drop items the service already holds.
        service.setStatus(OTHER, CacheItem.Status.QUEUED);

        runNext(AudioCacheLoader.class);

        assertEquals("current.cache", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isSaved(KEY));
        assertEquals("/audio/a.mp3", service.getItemPath(KEY));
        assertTrue(service.hasItem(OTHER));

        // A second load has to replace the current filename with the newly loaded file.
        writeCacheFile("other.cache", OTHER, "/audio/b.mp3");
        start("LOAD_CACHE", "FILENAME", "other.cache");
        runNext(AudioCacheLoader.class);
        assertEquals("other.cache", service.currentFilename);
        assertTrue(service.isSaved(OTHER));
        // Loading the file that is already current runs through the loader again.
        start("LOAD_CACHE", "FILENAME", "other.cache");
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void saveCacheWritesFileAndDefersLoadUntilSaved() throws Exception
    {
        service.setCurrentFile("saved.cache", false);
        service.currentMap.setPath(KEY, "/audio/a.mp3");
        service.setKeep(KEY, true);
        service.setStatus(KEY, CacheItem.Status.DOWNLOADED);
        // Clearing the services started by the setup means the later null checks see only services
        // started by the save requests.
        shadowOf(app).clearStartedServices();

        start("SAVE_CACHE", "FILENAME", "saved.cache");
        runNext(AudioCacheSaver.class);

        assertEquals("saved.cache", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap read = new AudioCacheMap(null);
        read.readFile(app.getFileStreamPath("saved.cache"));
        assertTrue(read.isSaved(KEY));

        Intent onlyIfChanged = new Intent(AUDIO_CACHE + "action.SAVE_CACHE")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing has changed since the save just made, so an ONLY_IF_CHANGED save must start no
        // worker.
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        writeCacheFile("next.cache", OTHER, "/audio/b.mp3");
        start("SAVE_CACHE", "FILENAME", "saved.cache");
        start("LOAD_CACHE", "FILENAME", "next.cache");
        // Only the save is pending at this point: the load stays deferred until the saver has run,
        // and only then does a loader run.
        Intent save = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).peekNextStartedService());
        run(AudioCacheSaver.class, save);
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void loadCacheOfMissingFileBroadcastsError()
    {
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        runNext(AudioCacheLoader.class);

        assertEquals("", broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mergeLoadJoinsItemsAndDeletesFile() throws Exception
    {
        service.setStatus(KEY, CacheItem.Status.QUEUED);
        File second = writeCacheFile("merged.cache", OTHER, "/audio/b.mp3");

        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "merged.cache")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(service.hasItem(KEY));
        assertTrue(service.isSaved(OTHER));
        assertEquals("merged.cache", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The merged file counts as not found once it is merged, but deleting it from disk may
        // finish later, so the test waits for the file to disappear.
        assertTrue(AudioCacheService.isNotFound(app, "merged.cache"));
        await(() -> !second.exists());
    }

    @Test
    public void downloadEndingAfterFileChangeIsRecordedInItsFile() throws Exception
    {
        String uri = serve("/song.mp3", "audio/mpeg", new byte[] {1, 2, 3});
        service.setCurrentFile("first.cache", false);
        start("DOWNLOAD", "FROM_URI", uri);
        // The current file changes after the download starts and before it finishes, so the
        // download must be recorded in first.cache and not in the current map.
        service.setCurrentFile("second.cache", false);

        runNext(AudioCacheLoader.class);
        runNext(FileDownloader.class);
        runNext(AudioCacheLoader.class);
        runNext(AudioCacheUpdater.class);

        AudioCacheMap first = new AudioCacheMap(null);
        first.readFile(app.getFileStreamPath("first.cache"));
        assertTrue(first.isSaved(uri));
        assertTrue(new File(first.getItemPath(uri)).exists());
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(uri));
    }
}

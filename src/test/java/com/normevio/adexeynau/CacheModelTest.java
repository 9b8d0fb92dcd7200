/*
 * Checks the cache model through the bound AudioCacheService and through AudioCacheMap directly.
 * The tests cover status broadcasts, deleting a kept file when keep is dropped or a DELETE intent
 * arrives, and the network check that guards deletion. They also cover the map's JSON round trip,
 * its merge rule and its file naming. Deletes run on FileDeleteTask, so the tests wait with await
 * for the DELETED broadcast.
 */
package com.normevio.adexeynau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheModelTest extends AudioCacheTestBase
{
    /**
     * This URI only serves as a key; nothing is fetched from it.
     */
    private static final String KEY = "http://example.test/audio/a.mp3";

    /**
     * Creates an empty file at the path the current map assigns to key and marks the item kept,
     * which gives a saved item whose file exists.
     */
    private File savedItem(final String key) throws Exception
    {
        File file = new File(service.currentMap.makeFilePath(key));
        // The audio directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.currentMap.setPath(key, file.getPath());
        service.setKeep(key, true);
        return file;
    }

    @Test
    public void boundClientSetsStatusAndDropsKeptFile() throws Exception
    {
        service.setStatus(KEY, CacheItem.Status.QUEUED);
        // The STATUS_CHANGE broadcast arrives only once the main looper runs.
        idle();

        Intent change = broadcast("STATUS_CHANGE");
        assertEquals(KEY, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(KEY).status);

        File file = savedItem(KEY);
        // Dropping keep starts an asynchronous delete, so the test waits instead of asserting at
        // once.
        service.setKeep(KEY, false);
        await(() -> broadcast("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteIntentRemovesSavedFileOnlyWithNetwork() throws Exception
    {
        File file = savedItem(KEY);
        start("DELETE", "FROM_URI", KEY);
        await(() -> broadcast("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isSaved(KEY));
        assertEquals(KEY, broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));

        String other = "http://example.test/audio/b.mp3";
        File otherFile = savedItem(other);
        // Clearing the active network makes Utils.isActiveNetworkAvailable report offline.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Offline, deleteCachedFile returns false and the file stays.
        assertFalse(service.deleteCachedFile(other));
        assertTrue(otherFile.exists());
    }

    @Test
    public void mapRulesRoundTripMergeAndPaths() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("kept", "/audio/kept.mp3");
        map.setKeep("kept", true);
        map.setPath("loose", "/audio/loose.mp3");
        // Status is not written, so the read copy of this item is READY.
        map.setStatus("loose", CacheItem.Status.DOWNLOADING);
        File file = app.getFileStreamPath("rules.cache");
        map.writeFile(file);

        AudioCacheMap read = new AudioCacheMap(null);
        read.readFile(file);
        assertTrue(read.isSaved("kept"));
        assertEquals("/audio/kept.mp3", read.getItemPath("kept"));
        assertFalse(read.isSaved("loose"));
        assertEquals("/audio/loose.mp3", read.getItemPath("loose"));
        assertEquals(CacheItem.Status.READY, read.getItem("loose").status);

        AudioCacheMap other = new AudioCacheMap(null);
        // The same key with another path shows that merging keeps the existing item.
        other.setPath("kept", "/elsewhere.mp3");
        other.setPath("new", "/audio/new.mp3");
        read.mergeFrom(other);
        assertEquals("/audio/kept.mp3", read.getItemPath("kept"));
        assertEquals("/audio/new.mp3", read.getItemPath("new"));

        // These two URIs differ only in host and share the file name song.mp3.
        String first = map.makeFilePath("http://a.test/x/song.mp3");
        String second = map.makeFilePath("http://b.test/x/song.mp3");
        assertNotEquals(first, second);
        assertTrue(first.startsWith(map.getDirectory()) && first.endsWith("song.mp3"));
    }
}

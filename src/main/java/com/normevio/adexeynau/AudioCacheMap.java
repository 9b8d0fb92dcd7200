/*
 * Holds the per-URI state of one cache file and persists the durable part of it. Every setter goes
 * through item(), which creates entries lazily. Readers use getItem, which falls back to a fresh
 * empty item, so a lookup never adds an entry. Only path and keep go to and from the JSON file;
 * status and progress live only in memory. The listeners are plain fields read once per event, so
 * they can be swapped or cleared at any time.
 */
package com.normevio.adexeynau;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URI. A worker service may read a map while
 * AudioCacheService changes it, so the items are held in a ConcurrentHashMap.
 */
public class AudioCacheMap
{
    public interface Listener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * This is read when a delete finishes, not when it starts, so a listener set after setKeep
     * still gets the result.
     */
    public Listener deleteListener;
    public StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final Listener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Gets or creates the item for key. If two threads add the same key, putIfAbsent settles the
     * race: the loser drops its new item and uses the winner's, so both callers change the same
     * object.
     */
    private CacheItem item(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            CacheItem added = new CacheItem();
            item = items.putIfAbsent(key, added);
            if (item == null)
            {
                item = added;
            }
        }
        return item;
    }

    public boolean hasItem(final String key)
    {
        return items.containsKey(key);
    }

    public CacheItem getItem(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public void setStatus(final String key, final CacheItem.Status status)
    {
        item(key).status = status;
        // The listener is copied to a local, so clearing the field between the null check and the
        // call cannot cause a NullPointerException.
        StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Dropping the keep flag deletes the item's file, when there is one, through FileDeleteTask
     * and tells deleteListener once it has run.
     */
    public void setKeep(final String key, final boolean keep)
    {
        CacheItem item = item(key);
        item.keep = keep;
        // The path is captured before the task runs, so the listener reports the file that was
        // actually deleted even if setPath changes the item meanwhile.
        final String path = item.path;
        // Nothing is deleted when keep is true, when no path is recorded or when the file is
        // already gone, and deleteListener is then not called.
        if (!keep && path.length() > 0 && new File(path).exists())
        {
            new FileDeleteTask(new FileDeleteTask.Callback()
            {
                @Override
                public void onFinished(final boolean success)
                {
                    Listener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public void setPath(final String key, final String path)
    {
        // Null is stored as the empty string, which the other methods treat as no path, so
        // item.path never needs a null check.
        item(key).path = (path != null ? path : "");
    }

    public void setProgress(final String key, final int progress)
    {
        item(key).progress = progress;
    }

    public boolean isSaved(final String key)
    {
        CacheItem item = items.get(key);
        // Saved means kept and given a path. A key with a path but keep false, or keep true but no
        // path, is not saved.
        return (item != null && item.keep && item.path.length() > 0);
    }

    public String getItemPath(final String key)
    {
        return getItem(key).path;
    }

    public String getDirectory()
    {
        // This depends on Utils.context having been set by setContext.
        return new File(Utils.context.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named by a digest of the URI, so that distinct URIs get distinct
     * files, followed by the URI's own file name.
     */
    public String makeFilePath(final String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        StringBuilder path = new StringBuilder(getDirectory()).append(File.separatorChar);
        try
        {
            // SHA-1 gives 20 bytes, written as 40 lowercase hex digits. Two URIs sharing a file
            // name, such as song.mp3 on a.test and on b.test, therefore still get different paths.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)))
            {
                // %02x keeps a leading zero, so each byte gives exactly two characters.
                path.append(String.format("%02x", b));
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this is not expected; the exception is
            // made unchecked rather than declared.
            throw new IllegalStateException(e);
        }
        if (name != null && name.length() > 0)
        {
            // A separator inside the segment becomes an underscore, so the name stays a single
            // file in the directory.
            path.append('_').append(name.replace(File.separatorChar, '_'));
        }
        return path.toString();
    }

    /**
     * Adds the other map's items that this map lacks; this map's own items stay.
     */
    public void mergeFrom(final AudioCacheMap other)
    {
        // putIfAbsent keeps this map's item for an existing key. The other map's CacheItem objects
        // are put by reference, so later changes through either map show in both.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes each key with its path and keep flag as one JSON object.
     */
    public void writeFile(final File file) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            // Status and progress are not stored, so a read-back item carries only path and keep.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                JSONObject item = new JSONObject();
                item.put("path", entry.getValue().path);
                item.put("keep", entry.getValue().keep);
                json.put(entry.getKey(), item);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // This overwrites the whole file, and try-with-resources closes the stream even when the
        // write fails.
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a file that writeFile wrote into this map. The items read start READY.
     */
    public void readFile(final File file) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file))
        {
            byte[] buffer = new byte[8192];
            // Everything is read until read returns -1 at end of stream, because JSONObject parses
            // one whole string.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            // getJSONObject throws JSONException when a value is not an object, which fails the
            // read. Items already put stay in this map.
            JSONObject item = json.getJSONObject(key);
            CacheItem cacheItem = new CacheItem();
            // Missing fields fall back to no path and not kept.
            cacheItem.path = item.optString("path", "");
            cacheItem.keep = item.optBoolean("keep", false);
            // put rather than putIfAbsent, so a key read from the file replaces an item already in
            // this map.
            items.put(key, cacheItem);
        }
    }
}

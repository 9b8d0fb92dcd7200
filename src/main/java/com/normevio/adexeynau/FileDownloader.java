/*
 * Downloads a URL to a file on a worker thread and reports its course through local broadcasts.
 * The HTTP status and the Content-Type are checked before the output file is opened, so a refused
 * response leaves no file behind. The body is streamed in 8 KB chunks until end of stream or until
 * onDestroy sets the stopped flag. A partial file is deleted on cancellation or I/O failure, and
 * the connection is always disconnected in the finally block.
 */
package com.normevio.adexeynau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH over HTTP. Each answer is a local broadcast in CATEGORY_DEFAULT
 * that carries all the start extras back: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED.
 */
public class FileDownloader extends IntentService
{
    /**
     * PROGRESS is sent each time this many more bytes have arrived.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Set when the service is stopped; a running download then stops reading.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // The flag is set before the superclass tears down, so the read loop on the worker thread
        // sees it at its next check.
        stopped = true;
        super.onDestroy();
    }

    private void answer(final Intent reply)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private static Intent reply(final String event, final Intent start)
    {
        Intent reply = new Intent("com.normevio.adexeynau.FileDownloader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every reply echoes the start intent's extras, so receivers can tell which download it is
        // about.
        reply.putExtras(start);
        return reply;
    }

    private static Intent error(final Intent start, final String message)
    {
        return reply("ERROR", start).putExtra("com.normevio.adexeynau.extra.ERROR_MESSAGE", message);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String fromUri = intent.getStringExtra("com.normevio.adexeynau.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.normevio.adexeynau.extra.TO_PATH"));
        File partial = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.normevio.adexeynau.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request, so the Accept header must be set before this
            // line.
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, ends with an ERROR carrying the status line,
            // and no file is created.
            if (code < 200 || code > 299)
            {
                answer(error(intent, "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // The media type is the part before any parameters, lowercased, so "text/html;
            // charset=utf-8" becomes text/html.
            String mimeType = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.normevio.adexeynau.extra.UNACCEPTABLE_MIME_TYPES");
            // Entries must be bare lowercase media types to match. A missing list accepts every
            // type.
            if (unacceptable != null && unacceptable.contains(mimeType))
            {
                answer(error(intent, "Unacceptable content type " + mimeType));
                return;
            }
            answer(reply("DOWNLOADING", intent));

            // An unknown length is -1, which is clamped to 0 so TOTAL_BYTES is never negative.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long progress = 0;
            long reported = 0;
            int count = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // This is set only once the output file is open, so the catch deletes a file only
                // when this run created it.
                partial = file;
                byte[] buffer = new byte[8192];
                // count starts at 0, so the first pass writes nothing and only reads. Each later
                // pass writes the previous read before reading again. The loop ends at end of
                // stream (-1) or once stopped is set.
                while (count != -1 && !stopped)
                {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With a 200 KB body and every read filling the 8 KB buffer, PROGRESS goes out
                    // at 64, 128 and 192 KB. The last 8 KB stay below a step and are not reported.
                    if (progress - reported >= PROGRESS_STEP)
                    {
                        reported = progress;
                        answer(reply("PROGRESS", intent)
                            .putExtra("com.normevio.adexeynau.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.normevio.adexeynau.extra.TOTAL_BYTES", total));
                    }
                    count = in.read(buffer);
                }
            }
            // count is not -1 only when the loop left because stopped was set, which means the
            // body was cut short.
            if (count != -1)
            {
                // Both streams are closed by now, so the partial file can be removed.
                file.delete();
                answer(reply("CANCELLED", intent));
            }
            else
            {
                answer(reply("DOWNLOADED", intent));
            }
        }
        catch (IOException e)
        {
            // partial is still null if the failure came before the file was opened, and then there
            // is nothing to delete.
            if (partial != null)
            {
                partial.delete();
            }
            // The message is the exception's class name and text.
            answer(error(intent, e.toString()));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}

/*
 * Tests downloads end to end against a local HTTP server. AudioCacheService turns a DOWNLOAD
 * intent into a FileDownloader start, which the test runs synchronously with runNext. The test
 * then checks the saved bytes, the item status, the broadcasts, the progress notification, the
 * autoplay broadcast and that the service left the foreground. Other tests cover refused bodies,
 * the offline check and cancelling a running download on its own thread against a server that
 * stalls halfway.
 */
package com.normevio.adexeynau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends AudioCacheTestBase
{
    /**
     * 200 KB spans more than three 64 KB progress steps, so at least one PROGRESS broadcast is
     * sent.
     */
    private static final int SIZE = 200 * 1024;

    private static byte[] body()
    {
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++)
        {
            // A varying byte pattern means a copy with missing or reordered chunks fails
            // assertArrayEquals.
            body[i] = (byte)(i * 31);
        }
        return body;
    }

    private void download(final String uri)
    {
        start("DOWNLOAD", "FROM_URI", uri);
    }

    @Test
    public void audioBodyIsSavedReportedAndAutoplayed() throws Exception
    {
        byte[] body = body();
        String uri = serve("/song.mp3", "audio/mpeg", body);
        NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receiver, so it sees the notification that PROGRESS gave.
        List<Notification> shown = new ArrayList<>();
        BroadcastReceiver progress = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // Records the download notification as it stands at each PROGRESS broadcast.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter("com.normevio.adexeynau.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
        // The test detects this PendingIntent being sent through the app's recorded broadcast
        // intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(AUDIO_CACHE + "action.DOWNLOAD")
            .putExtra(EXTRA + "FROM_URI", uri)
            .putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(intent, 0, 1);
        // The service goes to the foreground when it takes the start, before any worker runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Runs the queued FileDownloader on this thread, and its broadcasts reach the service and
        // the receivers on idle.
        runNext(FileDownloader.class);
        // Unregistered here because LocalBroadcastManager outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);

        // The file at the item's path must hold exactly the served bytes.
        assertArrayEquals(body, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isSaved(uri));
        assertNotNull(broadcast("DOWNLOADING"));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(shown.isEmpty());
        // The maximum is the Content-Length the server sent, 204800.
        assertEquals(SIZE, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The autoplay PendingIntent was sent, and it is the first broadcast the app recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A second request for the same URI must be answered from the cache.
        download(uri);

        assertEquals(uri, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // The count is still one, so the server saw only the first download.
        assertEquals(1, requests.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedBodiesEndInErrorWithMessageAndNoFile() throws Exception
    {
        // This body is refused for its media type; the charset parameter is dropped before the
        // comparison.
        String html = serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        // No context serves this path, so the server answers 404.
        String missing = html.replace("/page.html", "/missing.mp3");
        for (String uri : new String[] {html, missing})
        {
            // broadcast() returns the first match, so each round starts with an empty list.
            broadcasts.clear();
            download(uri);
            runNext(FileDownloader.class);

            Intent error = broadcast("ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // Neither refusal leaves a file, since both checks come before the output is opened.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noActiveNetworkStartsNothing() throws Exception
    {
        // The body is served but must never be requested, so requests stays 0.
        String uri = serve("/song.mp3", "audio/mpeg", body());
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // With the network cleared, startDownload returns false without starting a worker or going
        // to the foreground.
        assertFalse(service.startDownload(uri, false, false, null));
        assertEquals(0, requests.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void stoppingTheDownloaderCancelsAndRemovesThePartialFile() throws Exception
    {
        // An empty song is served only to start the server and learn its port for the slow path.
        String uri = serve("/song.mp3", "audio/mpeg", new byte[0]);
        CountDownLatch stopped = new CountDownLatch(1);
        byte[] body = body();
        server.createContext("/slow.mp3", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The response declares the full size but sends half, then holds the connection until
            // the test has stopped the downloader.
            exchange.sendResponseHeaders(200, SIZE);
            exchange.getResponseBody().write(body, 0, SIZE / 2);
            exchange.getResponseBody().flush();
            try
            {
                // Waits up to five seconds. A write after the client has gone throws IOException,
                // which is caught below.
                stopped.await(5, TimeUnit.SECONDS);
                exchange.getResponseBody().write(body, SIZE / 2, SIZE / 2);
            }
            catch (InterruptedException | java.io.IOException e)
            {
                // the client has gone
            }
            exchange.close();
        });
        String slow = uri.replace("/song.mp3", "/slow.mp3");
        download(slow);
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is created but not run by Robolectric, so onHandleIntent can be called on
        // another thread.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        File file = new File(service.getItemPath(slow));
        // Having at least 64 KB on disk shows the read loop is running.
        await(() -> file.length() >= 64 * 1024);

        // Sets the stopped flag; the loop sees it only after its blocked read returns.
        downloader.onDestroy();
        // Releasing the server lets the pending read return, so the loop reaches its stopped check
        // and leaves with count not -1.
        stopped.countDown();
        // Waits for the worker to send CANCELLED, and idle then delivers it to the service.
        worker.join(5000);
        idle();

        // The download was cancelled, the partial file was deleted and the service left the
        // foreground.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}

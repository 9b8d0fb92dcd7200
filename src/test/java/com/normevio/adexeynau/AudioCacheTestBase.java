/*
 * Shared fixture for the Robolectric tests. Before each test it registers a receiver for every
 * AudioCache broadcast. It then creates AudioCacheService through a ServiceController and binds to
 * it to get the instance. Helpers send start commands, drain the main looper, run queued
 * IntentServices synchronously, wait for background work and look up recorded broadcasts. A
 * typical test calls start, then runNext for each worker the service queued, then checks
 * broadcasts and service state.
 */
package com.normevio.adexeynau;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Builds AudioCacheService as a client reaches it and plays the part of Android: each start
 * intent that the service records is handed to the service that it names. LocalBroadcastManager
 * outlives a test, so the service and the client's receiver leave it when the test ends.
 */
public abstract class AudioCacheTestBase
{
    /**
     * These prefixes are joined with the bare action, broadcast and extra names that the tests
     * use.
     */
    static final String AUDIO_CACHE = "com.normevio.adexeynau.AudioCache.";
    static final String EXTRA = "com.normevio.adexeynau.extra.";

    Application app;
    AudioCacheService service;
    /** The AudioCache broadcasts that a client receives, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startService()
    {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED",
            "CANCELLED", "STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE"})
        {
            filter.addAction(AUDIO_CACHE + "broadcast." + action);
        }
        // The service's broadcasts carry CATEGORY_DEFAULT, and an IntentFilter without that
        // category would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The unchecked cast holds only while onBind returns a ServiceBinder for the service.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void stop()
    {
        // This runs the service's onDestroy before the client's receiver is removed.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** Serves a body under path on 127.0.0.1 and returns its URL; other paths answer 404. */
    String serve(final String path, final String contentType, final byte[] body) throws Exception
    {
        if (server == null)
        {
            // Port 0 lets the system choose a free port. The server is started once and shared by
            // every serve call in a test.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each context answers every request with 200 and the fixed body. The requests counter
        // lets tests assert how many fetches reached the server.
        server.createContext(path, exchange ->
        {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // Passing body.length sends a Content-Length, which FileDownloader reports as
            // TOTAL_BYTES.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void start(final String action, final String... extras)
    {
        Intent intent = new Intent(AUDIO_CACHE + "action." + action);
        // Extras come in name and value pairs, so an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2)
        {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // The service is called directly, with start id 1, rather than through
        // Context.startService. idle then delivers any broadcasts the service queued.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    static void idle()
    {
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach receivers only
        // after this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the next recorded start intent to its service, which must be the one expected. */
    <T extends IntentService> T runNext(final Class<T> expected)
    {
        // Robolectric records started services instead of running them; this takes the oldest one
        // not yet taken.
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("no start of " + expected.getSimpleName(), intent != null
            && expected.getName().equals(intent.getComponent().getClassName()));
        return run(expected, intent);
    }

    static <T extends IntentService> T run(final Class<T> serviceClass, final Intent intent)
    {
        IntentServiceController<T> controller = Robolectric.buildIntentService(serviceClass, intent);
        // create, handle and destroy run in order on the test thread, so the worker has finished
        // when this returns, and idle then delivers its broadcasts.
        controller.create().handleIntent().destroy();
        idle();
        return controller.get();
    }

    /** Waits for work that runs off the main thread, such as FileDeleteTask. */
    static void await(final BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds, and drains the main looper between
        // polls so callbacks posted there run. The test fails if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent broadcast(final String action)
    {
        // Returns the first match in arrival order, or null, so seeing a later broadcast with the
        // same action needs broadcasts.clear() first.
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(AUDIO_CACHE + "broadcast." + action))
            {
                return intent;
            }
        }
        return null;
    }
}

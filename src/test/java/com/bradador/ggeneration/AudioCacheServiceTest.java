/*
 * Tests the audio cache service end to end against a local HTTP server, covering downloads,
 * deletes, error answers, cancelling, and saving the map to a named file. The system does not run
 * the service starts that the code under test sends. Instead, deliver repeatedly waits on the
 * downloader's executor, idles the main looper, and hands each recorded start to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. A recorder keeps the last word of each
 * cache broadcast, so tests can compare exact sequences. Each test uses its own cache file name,
 * so saved and registered maps stay separate between tests.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for intent extra keys; the tests append FROM_URI to it.
     */
    private static final String X = "com.bradador.ggeneration.extra.";
    private static final String ACTION = "com.bradador.ggeneration.AudioCache.action.";
    /**
     * Broadcast action prefix. The recorder strips it, so a broadcast is kept as a word such as
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.bradador.ggeneration.AudioCache.broadcast.";
    /**
     * The body every handler sends. The download test compares the cached file against it byte for
     * byte.
     */
    private static final byte[] AUDIO = "RIFF----WAVEfmt audio bytes".getBytes();

    /**
     * slowStarted opens once /slow has flushed its first chunk, and slowRelease lets the handler
     * write the rest. Together they hold a download midway.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every controller a test built, so that tearDown destroys each service even after a failed
     * assertion.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * One FileDownloader is reused for every start it gets, so deliver can wait on the executor of
     * that single instance.
     */
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port, and base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/audio/a.wav", ex -> answer(ex, 200, "audio/wav"));
        // /page answers 200 with an HTML type, and /missing answers 404. Both send the same bytes
        // as the WAV path, so only the code or type can cause the error.
        server.createContext("/page", ex -> answer(ex, 200, "text/html; charset=utf-8"));
        server.createContext("/missing", ex -> answer(ex, 404, "text/plain"));
        server.createContext("/slow", ex -> {
            // one chunk, then the rest only once the test lets it go
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 selects chunked transfer, so the body can be sent in two parts with a
            // wait between them.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(AUDIO);
            ex.getResponseBody().flush();
            slowStarted.countDown();
            try {
                // The wait is capped at 10 s so that a test which never releases the latch cannot
                // block the handler thread forever.
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // AsyncTask work now runs at once on the calling thread, so its result is posted by the
        // time the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Released first so that a /slow handler still waiting can finish before the services and
        // the server go.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int code, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, AUDIO.length);
        ex.getResponseBody().write(AUDIO);
        ex.close();
    }

    /** Binds a new cache service, as a screen does, and makes fileName its current file. */
    private AudioCacheService bindCache(String fileName) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        cache.setCurrentFile(fileName);
        // Settles whatever starts setCurrentFile sent, then clears the broadcasts they caused, so
        // each test sees only its own.
        deliver();
        broadcasts.clear();
        return cache;
    }

    private void start(AudioCacheService cache, String action, String uri) throws Exception {
        // Calls onStartCommand directly with the ACTION-prefixed action and the URI extra, then
        // settles every follow-up start.
        cache.onStartCommand(new Intent(ACTION + action).putExtra(X + "FROM_URI", uri), 0, 1);
        deliver();
    }

    /** Hands a recorded start to its service, as the system would. */
    private void hand(Intent intent) {
        // Dispatches on the component class name. FileDownloader keeps one instance driven through
        // onStartCommand. The other three get a fresh instance per start and run onHandleIntent on
        // the test thread. A start for any other class is dropped.
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            if (downloader == null) {
                downloader = Robolectric.buildService(FileDownloader.class).create().get();
            }
            downloader.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
        }
    }

    /** Hands on every recorded start and lets the downloads and the replies finish, until all is quiet. */
    private void deliver() throws Exception {
        // Each handed start can queue further starts, so the loop repeats until no recorded start
        // is left.
        while (true) {
            if (downloader != null) {
                // Queues an empty task behind the earlier downloads and waits up to 10 s for it.
                downloader.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            }
            // Idling runs the results posted back to the main thread, and any starts they send are
            // recorded for the check below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            hand(next);
        }
    }

    @Test
    public void downloadLandsInCacheIsSavedAndLoadedBack() throws Exception {
        AudioCacheService cache = bindCache("t1_cache.dat");
        String uri = base + "/audio/a.wav";
        start(cache, "DOWNLOAD", uri);

        // The file at the cache path holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
        // One successful download gives exactly these two broadcasts, in this order.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertTrue(cache.isInCache(uri));
        // getFileStreamPath looks in the app's private files directory, where the map was saved
        // under its name.
        assertTrue(app.getFileStreamPath("t1_cache.dat").exists());
        // asked again, the cached file is kept and the download notification goes
        start(cache, "DOWNLOAD", uri);
        // isForegroundStopped shows that the second request made the service leave the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A new process has no map in memory: the new instance reads the saved file.
        caches.remove(0).destroy();
        // Registering null under the name drops the in-memory map, so the next bind has to read
        // the file.
        AudioCacheService.registerCache("t1_cache.dat", null);
        assertTrue(bindCache("t1_cache.dat").isInCache(uri));
    }

    @Test
    public void ensureLoadedMergesAnotherCacheFileAndDeletesIt() throws Exception {
        String uri = base + "/audio/a.wav";
        // Writes a separate cache file holding one kept entry. Its path is never opened here, so
        // it need not exist.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(uri, "/cached/a.wav");
        old.setKeep(uri, true);
        old.save(app, "t2_old.dat");
        AudioCacheService cache = bindCache("t2_cache.dat");
        // This entry exists only in the current map, so finding it afterwards proves the merge
        // kept both sides.
        cache.updateStatus(base + "/other.wav", CacheItem.CacheStatus.QUEUED);

        // Merging runs through service starts, which deliver hands on before the checks.
        cache.ensureLoaded("t2_old.dat");
        deliver();

        assertTrue(cache.isInCache(uri));
        assertTrue(cache.hasEntry(base + "/other.wav"));
        // The merged file is deleted once its entries are taken in.
        assertFalse(app.getFileStreamPath("t2_old.dat").exists());
    }

    @Test
    public void deleteRemovesCachedFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService cache = bindCache("t3_cache.dat");
        String uri = base + "/audio/a.wav";
        start(cache, "DOWNLOAD", uri);
        // The path is read before the delete, because the entry is gone afterwards.
        File file = new File(cache.getCachePath(uri));

        start(cache, "DELETE", uri);

        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
        // DELETED is the last broadcast, coming after the download's DOWNLOADING and DOWNLOADED.
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));

        // deleted again, the service gone before the delete's result comes back
        start(cache, "DOWNLOAD", uri);
        // Sent without deliver, so the service is destroyed while the delete's follow-up work is
        // still pending.
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        caches.remove(0).destroy();
        deliver();
        assertFalse(file.exists());
        // getCache reads the map registered under the file name, which the destroyed service
        // instance does not take with it.
        assertFalse(AudioCacheService.getCache("t3_cache.dat").isCached(uri));
    }

    @Test
    public void htmlAnswerAnd404EndInError() throws Exception {
        AudioCacheService cache = bindCache("t4_cache.dat");
        // Both URIs send the same bytes, one as HTML with 200 and one with 404. Each must end in
        // ERROR and leave no file at its cache path.
        for (String uri : new String[]{base + "/page", base + "/missing"}) {
            start(cache, "DOWNLOAD", uri);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getCachePath(uri)).exists());
        }
        // Each URI gives DOWNLOADING then ERROR, and DOWNLOADED never appears.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts);
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        AudioCacheService cache = bindCache("t5_cache.dat");
        String uri = base + "/slow";
        // queueDownload does not settle, so its single recorded start is handed on directly to
        // catch the transfer while it runs.
        cache.queueDownload(uri);
        hand(shadowOf(app).getNextStartedService());
        // The server has flushed its first chunk, so the download is under way.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(uri);
        // The cancel is handed on like any recorded start while the server is still blocked.
        hand(shadowOf(app).getNextStartedService());
        // Only now is the server released, so the rest of the body arrives after the cancel.
        slowRelease.countDown();
        deliver();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
        // No partial file is left behind.
        assertFalse(new File(cache.getCachePath(uri)).exists());
    }

    @Test
    public void downloadAskedBeforeTheFirstCurrentFileLandsInIt() throws Exception {
        // The service is created but never bound, and it has no current file yet.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        AudioCacheService cache = controller.get();
        String uri = base + "/audio/a.wav";
        // a screen not yet connected sends the download as a command
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        // The file is set only after the download command. The download must still end up in that
        // file's map.
        cache.setCurrentFile("t7_cache.dat");
        deliver();

        assertTrue(cache.isInCache(uri));
        // The service also leaves the foreground once that download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileGoesIntoThatFilesMap() throws Exception {
        AudioCacheService cache = bindCache("t6_other.dat");
        String uri = base + "/audio/a.wav";
        // Queued while t6_other.dat is current; deliver runs the download only after the switch
        // below.
        cache.queueDownload(uri);
        // The current file changes before the download ends.
        cache.setCurrentFile("t6_cache.dat");
        deliver();

        // Loaded straight from disk, which shows the download's result was saved into the file
        // that was current when it was queued.
        AudioCacheMap other = AudioCacheMap.load(app, "t6_other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(uri));
        assertTrue(new File(other.getPath(uri)).exists());
        // The new current map has no entry for the URI at all.
        assertFalse(cache.hasEntry(uri));
    }
}

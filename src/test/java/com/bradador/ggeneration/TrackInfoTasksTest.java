/*
 * Tests the background lookups: StreamInfoTask fetching a stream's status page,
 * ShoutcastInfo.parse, and the file and asset tag readers. setUp makes each task's background work
 * run synchronously inside execute(), while its result is still queued on the paused main looper.
 * So every test calls execute and then idles the looper before checking. A local HttpServer serves
 * only /7.html, while uri names /live on the same host, so a successful lookup shows the task
 * builds the status page address from the stream's host. Both listeners append to the one answers
 * list, so its order is the order of the callbacks.
 */
package com.bradador.ggeneration;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String uri;
    /**
     * Read by the server's handler thread at request time and written by the test thread, so
     * changes apply to the next lookup.
     */
    private volatile String page;
    private volatile int status = 200;
    /**
     * Holds ShoutcastInfo results, errors logged as "uri code", and TrackInfo or null from the
     * metadata tasks.
     */
    private final List<Object> answers = new ArrayList<>();
    private final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
        @Override public void onStreamInfo(ShoutcastInfo info) { answers.add(info); }
        @Override public void onError(String uri, int code) { answers.add(uri + " " + code); }
    };
    private final MetadataListener metadataListener = answers::add;

    @Before
    public void setUp() throws Exception {
        // background work runs inside execute(); answers still wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The status is sent as set, so a 404 still carries the page as its body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        uri = "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() { server.stop(0); }

    private void lookUpStream() {
        new StreamInfoTask(streamListener).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoReadsTheSevenValuesOfTheServersStatusPage() {
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,100,2,128,Band - Song, Part 2</body></html>";
        new StreamInfoTask(streamListener).execute(uri);
        // The fetch has already run, yet nothing is delivered until the main looper runs.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        ShoutcastInfo info = (ShoutcastInfo) answers.get(0);
        assertEquals(1, answers.size());
        // The six numbers map in page order, so "3,1,7,100,2,128" fills currentListeners, online,
        // peakListeners, maxListeners, uniqueListeners and bitrate in turn.
        assertEquals(Arrays.asList(3, 1, 7, 100, 2, 128), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        // Everything after the sixth comma is the title, its own comma included, and the head's
        // meta tag is ignored.
        assertEquals("Band - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void failedLookupsGiveTheirCodeThenTheEmptyInfoAndCancelledOnesNothing() {
        page = "<html><body>1,1,1,1,1,1,x</body></html>";
        // The background part has already finished, so cancel only marks the task; its queued
        // result then goes to onCancelled and never reaches the listener.
        new StreamInfoTask(streamListener).execute(uri).cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());

        page = "<html><head><title>Welcome</title></head><body><h1>Welcome</h1></body></html>";
        lookUpStream();
        status = 404;
        // The page is unchanged; only the status becomes 404.
        lookUpStream();
        server.stop(0);
        // With the server stopped the connection itself fails.
        lookUpStream();
        ShoutcastInfo empty = ShoutcastInfo.empty();
        // Each failure gives its code and then ShoutcastInfo.empty(): -1 for a page with no status
        // line, -3 for the 404, -2 for the refused connection. The comparison needs an empty info
        // to equal another one.
        assertEquals(Arrays.asList(uri + " -1", empty, uri + " -3", empty, uri + " -2", empty), answers);
    }

    @Test
    public void statusPageIsOneBodyLineOfSixNumbersThenTheTitle() {
        // The body tag is found regardless of case, and the newlines around the line are dropped.
        assertEquals("x", ShoutcastInfo.parse("<HTML><BODY>\n1,1,1,1,1,1,x\n</BODY></HTML>").getSongTitle());
        assertNull(ShoutcastInfo.parse("1,1,1,1,1,1,x"));
        assertNull(ShoutcastInfo.parse("<body>1,1,1,1,1,x</body>"));
        // One non-numeric field among the six is enough to reject the page.
        assertNull(ShoutcastInfo.parse("<body>1,1,on,1,1,1,x</body>"));
    }

    /**
     * Registers the four tags the tasks read for a data source in the retriever shadow.
     */
    private static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void fileMetadataTaskGivesTheFilesTagsOrNull() {
        tag(DataSource.toDataSource("/music/tagged.mp3"), "File title");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException());
        new FileMetadataTask(metadataListener).execute("/music/tagged.mp3");
        new FileMetadataTask(metadataListener).execute("/music/untagged.mp3");
        new FileMetadataTask(metadataListener).execute("/music/broken.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals(Arrays.asList("File title", "Artist", "Album", "1999"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
        // Both the untagged and the broken file give null. Results arrive in execute order because
        // each background run completes inside its own execute call.
        assertEquals(Arrays.asList(info, null, null), answers);
    }

    @Test
    public void assetMetadataTaskReadsTheTagsOfTheAssetsDescriptor() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
        // The shadow finds tags by data source, so this passes only if the task sets the
        // descriptor with this same start offset and length.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Asset title");
        new AssetMetadataTask(metadataListener).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals(Arrays.asList("Asset title", "Artist", "Album", "1999"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }
}

/*
 * Serialises downloads on a single-thread executor, while CANCEL requests are handled on the main
 * thread by recording a timestamp per uri. A download checks that map before it starts and after
 * every read, so a cancel reaches it whether it is queued or running. The pending counter tracks
 * queued and running downloads; when it drops to zero the service stops itself with the newest
 * start id. The body is streamed to a side file that is renamed into place only when complete.
 */
package com.bradador.ggeneration;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread. Each request is answered
 * with DOWNLOADING, PROGRESS (at most twice a second) and then one of DOWNLOADED, CANCELLED or ERROR,
 * each a local broadcast carrying the request's extras. CANCEL is handled at once: it stops the
 * queued or running download of its uri that was requested before it.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.bradador.ggeneration.extra.";

    /**
     * One thread means downloads never overlap and run in arrival order.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    // uri -> time of its last CANCEL request
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Counts downloads queued or running; CANCEL requests are not counted.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Volatile because the worker reads it to stop the service while the main thread keeps
     * updating it.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.bradador.ggeneration.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later CANCEL for the same uri replaces the earlier time; a missing TIMESTAMP
            // counts as 0, which cancels only requests that also carry none.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            if (pending.get() == 0) {
                // With nothing queued or running, a CANCEL on its own would leave the service
                // started, so it stops right away.
                stopSelf(startId);
            }
        }
        else {
            pending.incrementAndGet();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    if (pending.decrementAndGet() == 0) {
                        // stopSelf with the latest start id does nothing if a newer start has
                        // arrived meanwhile, so a request queued just now keeps the service alive.
                        stopSelf(lastStartId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled when its uri's last CANCEL is at or after the request's
        // timestamp: a cancel stamped 1000 stops requests stamped 1000 or earlier, while one
        // stamped 1001 still runs.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void download(Intent request) {
        final String uri = request.getStringExtra(EXTRA + "FROM_URI");
        final long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, requestTime)) {
            send(reply("CANCELLED", request));
            return;
        }
        send(reply("DOWNLOADING", request));

        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Written aside and renamed when complete, so a broken download never sits at TO_PATH.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status other than 200, such as 206 or 404, ends in ERROR before the body
            // is read.
            if (code != HttpURLConnection.HTTP_OK) {
                send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + uri));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable type " + type + " " + uri));
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the download within one buffer.
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // reported starts at 0, so the first chunk always sends PROGRESS; after that
                    // at most one is sent per 500 ms, and the last bytes may go unreported before
                    // DOWNLOADED.
                    if (now - reported >= 500) {
                        reported = now;
                        send(reply("PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(reply("CANCELLED", request));
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            send(reply("DOWNLOADED", request));
        } catch (IOException e) {
            // Any IO failure, a failed rename included, removes the side file and reports the
            // exception text.
            part.delete();
            send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String name, Intent request) {
        Intent reply = new Intent("com.bradador.ggeneration.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so each reply carries FROM_URI, TO_PATH and whatever else
        // the caller added.
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

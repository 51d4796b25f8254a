package com.bradador.ggeneration;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What the app finds on the machine it runs on, for runs and screen tests: the server at
 * http://localhost:8080 (/audio/remote.wav, the live stream /live and its status page /7.html), and
 * Robolectric's MediaPlayer and MediaMetadataRetriever answers for the app's tracks.
 * Call start() before each test (Robolectric resets the media shadows between tests), stop() after.
 */
public class Host {
	/** The duration every track reports to MediaPlayer. */
	public static final int DURATION_MS = 5000;
	public static final String STATUS_LINE = "1,1,5,100,4,128,Song title";
	/** The tags every bundled asset reports. */
	public static final String TAG_TITLE = "Tagged title", TAG_ARTIST = "Tagged artist",
			TAG_ALBUM = "Tagged album", TAG_YEAR = "2020";

	private static HttpServer server;
	/** When false, /7.html is an ordinary HTML page instead of a stream status page. */
	public static volatile boolean statusPage;

	public static void start() throws IOException {
		statusPage = true;
		if (server == null) {
			final byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.wav"));
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
			server.createContext("/audio/remote.wav", exchange -> reply(exchange, "audio/wav", wav));
			server.createContext("/live", exchange -> reply(exchange, "audio/mpeg", new byte[4096]));
			server.createContext("/7.html", exchange -> reply(exchange, "text/html", (statusPage
					? "<html><body>" + STATUS_LINE + "</body></html>"
					: "<html><head><title>Radio</title></head><body><p>Welcome</p></body></html>")
					.getBytes(StandardCharsets.UTF_8)));
			server.start();
		}
		// Every data source plays: asset descriptors, remote URLs and cache files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		// Assets are read through file descriptors, which get one key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, TAG_TITLE);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, TAG_ARTIST);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, TAG_ALBUM);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, TAG_YEAR);
	}

	public static void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

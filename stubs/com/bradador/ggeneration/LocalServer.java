package com.bradador.ggeneration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the remote servers the playlists name, which cannot be had here: it serves them on
 * http://localhost:8080: the remote track /audio/remote.wav, the live stream /live and its status
 * page /7.html.
 */
public class LocalServer {
	public static final String STATUS_LINE = "1,1,5,100,4,128,Song title";

	private static HttpServer server;
	/** When false, /7.html is an ordinary HTML page instead of a stream status page. */
	public static volatile boolean statusPage;

	public static void start() throws IOException {
		statusPage = true;
		if (server == null) {
			final byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.wav"));
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
			server.createContext("/audio/remote.wav", exchange -> reply(exchange, "audio/wav", wav));
			// Sends 4096 zero bytes and closes, where a real live stream keeps sending audio.
			server.createContext("/live", exchange -> reply(exchange, "audio/mpeg", new byte[4096]));
			server.createContext("/7.html", exchange -> reply(exchange, "text/html", (statusPage
					? "<html><body>" + STATUS_LINE + "</body></html>"
					: "<html><head><title>Radio</title></head><body><p>Welcome</p></body></html>")
					.getBytes(StandardCharsets.UTF_8)));
			server.start();
		}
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

/*
 * Fetches the status page in doInBackground, parses it with ShoutcastInfo.parse and reports in
 * onPostExecute. The uri and the error code wait in fields between those two steps, so one task
 * serves one lookup.
 */
package com.bradador.ggeneration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's /7.html page; execute it with the stream's uri.
 * The listener hears on the main thread; after an error it still gets
 * {@link ShoutcastInfo#empty()}, so the waiting dialog closes.
 */
class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	interface Listener {
		void onStreamInfo(ShoutcastInfo info);

		/**
		 * @param uri  the stream uri the lookup was for
		 * @param code -1 the page is not a status line, -2 no answer, -3 an HTTP error
		 */
		void onError(String uri, int code);
	}

	private final Listener listener;
	private String uri;
	private int error;

	StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		try {
			URL stream = new URL(uri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// Shoutcast servers answer the page only to browsers; others get the stream
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// A non-200 answer is reported as -3 without reading the body.
					error = -3;
					return null;
				}
				ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
				if (info == null) {
					error = -1;
				}
				return info;
			} finally {
				// Runs before the catch below, so an IOException while reading still disconnects
				// and is reported as -2.
				connection.disconnect();
			}
		} catch (IOException e) {
			error = -2;
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			// onError always comes before onStreamInfo, so a listener has the code before it gets
			// the empty info.
			listener.onError(uri, error);
			info = ShoutcastInfo.empty();
		}
		listener.onStreamInfo(info);
	}
}

/*
 * Fetches the status page at /7.html on the given stream's host and port in the background and
 * parses it. The worker keeps the URL and a result code in fields for onPostExecute. There the
 * listener always gets onUrlChecked, then onShoutcastStats only when stats exist, and then
 * onComplete.
 */
package com.zalvania.lgukorterbru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads a stream server's status page (/7.html) into ShoutcastStats. */
class RemoteInfoLoader extends InfoLoaderTask<String, ShoutcastStats> {
	/** Results for onUrlChecked. */
	static final int RESULT_OK = 0, RESULT_NOT_STATUS_PAGE = -1, RESULT_IO_ERROR = -2, RESULT_BAD_URL = -3;

	// These servers answer a browser with plain HTTP.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	/**
	 * Every callback has an empty default, so a listener overrides only the ones it needs.
	 */
	interface Listener {
		default void onComplete(boolean success, ShoutcastStats stats) {
		}

		default void onShoutcastStats(ShoutcastStats stats) {
		}

		default void onUrlChecked(String url, int result) {
		}
	}

	private final Listener listener;
	private String url;
	private int result;

	RemoteInfoLoader(Listener listener) {
		this.listener = listener;
	}

	@Override protected ShoutcastStats doInBackground(String... params) {
		url = params[0];
		HttpURLConnection conn = null;
		try {
			URL stream = new URL(url);
			if (!stream.getProtocol().startsWith("http") || stream.getHost().isEmpty()) {
				result = RESULT_BAD_URL;
				return null;
			}
			// The path and query of the given URL are dropped, and a port of -1 means the
			// protocol's default.
			conn = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result = RESULT_NOT_STATUS_PAGE;
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			ShoutcastStats stats = parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
			// A 200 page that does not parse also counts as NOT_STATUS_PAGE.
			result = stats != null ? RESULT_OK : RESULT_NOT_STATUS_PAGE;
			return stats;
		} catch (MalformedURLException ex) {
			result = RESULT_BAD_URL;
		} catch (IOException ex) {
			result = RESULT_IO_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	@Override protected void onPostExecute(ShoutcastStats stats) {
		listener.onUrlChecked(url, result);
		if (stats != null) {
			listener.onShoutcastStats(stats);
		}
		listener.onComplete(stats != null, stats);
	}

	/** "current,status,peak,max,unique,bitrate,song" once the tags are gone; null when it is not one. */
	private static ShoutcastStats parse(String page) {
		// Tags are stripped before splitting, and the limit of 7 keeps commas in the song in the
		// last field. Example: "<body>3,1,10,100,7,128,A, B</body>" gives 3 current listeners,
		// bitrate 128 and song "A, B".
		String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (f.length < 6) {
			return null;
		}
		try {
			// With exactly six fields the song is empty, and any non-numeric value among the first
			// six rejects the page.
			ShoutcastStats stats = new ShoutcastStats(f.length > 6 ? f[6].trim() : "");
			stats.currentListeners = Integer.parseInt(f[0].trim());
			stats.status = Integer.parseInt(f[1].trim());
			stats.peakListeners = Integer.parseInt(f[2].trim());
			stats.maxListeners = Integer.parseInt(f[3].trim());
			stats.uniqueListeners = Integer.parseInt(f[4].trim());
			stats.bitrate = Integer.parseInt(f[5].trim());
			return stats;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}

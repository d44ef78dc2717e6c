/*
 * Derives the statistics-page URL from the stream URL on the worker, fetches it with a browser
 * User-Agent and parses its first line with ShoutcastInfo.parse. The url and error fields are
 * written in doInBackground and read later in onPostExecute or onCancelled, which carries the
 * failure reason from the worker to the listener.
 */
package com.velvodex.seventeen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its statistics page, 7.html, executed with the stream's URL.
 * On failure the listener hears onError and then onTrackInfo(ShoutcastInfo.empty()), so the screen
 * still shows the track; when cancelled it hears only onError.
 */
public class TrackInfoLoader extends MetadataTask<String, ShoutcastInfo> {

	public interface Listener {

		void onTrackInfo(ShoutcastInfo info);

		/**
		 * The code is -1 when the server did not answer, -3 when its answer was no statistics page
		 * and -2 when the loader was cancelled (then the URL is null if it had not started yet).
		 */
		void onError(String url, int code);
	}

	static final int NO_ANSWER = -1;
	private static final int CANCELLED = -2;
	static final int NOT_STATISTICS = -3;

	private final Listener listener;
	private String url;
	private int error;

	public TrackInfoLoader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// Keeps the protocol, host and port and replaces the path, so a stream under /stream
			// on port 8000 is asked for /7.html on port 8000. A URL without a port gives -1, which
			// the URL constructor treats as the protocol's default.
			HttpURLConnection connection = open(
					new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
			// A Shoutcast server sends the page, rather than the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200 counts as no answer.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = NO_ANSWER;
					return null;
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// Only the first line is read. An empty body makes readLine return null, which
				// parse turns into null and so into NOT_STATISTICS.
				ShoutcastInfo info = ShoutcastInfo.parse(reader.readLine());
				if (info == null) {
					error = NOT_STATISTICS;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = NO_ANSWER;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(url, error);
			// The code here is always NO_ANSWER or NOT_STATISTICS, because doInBackground sets one
			// of them before every null return.
			info = ShoutcastInfo.empty();
		}
		listener.onTrackInfo(info);
	}

	@Override
	protected void onCancelled(ShoutcastInfo info) {
		listener.onError(url, CANCELLED);
	}
}

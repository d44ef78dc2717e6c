/*
 * Base class of the track-info loaders, which run as AsyncTasks. Its shared open() returns an HTTP
 * connection with both timeouts set, so no loader can wait on a server without limit.
 */
package com.velvodex.seventeen;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The common type of the track-info loaders, which a screen keeps while one runs so that it can
 * cancel it. Each answers its listener on the main thread.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/** How long a server may keep a loader waiting for a connection, and then for data. */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * The connection is returned unopened, so the caller can still set headers before it connects.
	 */
	static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}
}

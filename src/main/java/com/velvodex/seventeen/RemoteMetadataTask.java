/*
 * Fetches the URL through open, passes the response body to TrackMetadata.read and hands whatever
 * it returns to the callback.
 */
package com.velvodex.seventeen;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tag at the start of a remote file over HTTP, executed with the file's URL. The
 * callback hears null when the file has no tags or cannot be read, nothing when cancelled.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackMetadata> {

	private final MetadataCallback callback;

	public RemoteMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		try {
			// A malformed URL, a failed connection or a body shorter than the 10-byte ID3 header
			// each surface as IOException and give null.
			HttpURLConnection connection = open(new URL(urls[0]));
			try {
				// The length -1 makes read skip the ID3v1 search, so reading stops after the ID3v2
				// tag at the start.
				return TrackMetadata.read(connection.getInputStream(), -1);
			} finally {
				// The connection is released whether the tag was read or reading threw.
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onLoaded(metadata);
	}
}

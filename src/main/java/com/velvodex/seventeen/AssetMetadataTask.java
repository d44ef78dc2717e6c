/*
 * Reads track metadata on a background thread from the one asset descriptor the task is executed
 * with, then passes the result, or null, to the callback on the main thread.
 */
package com.velvodex.seventeen;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of an asset, executed with its descriptor, which the task closes. The
 * callback hears null when the file has no tags or cannot be read, nothing when cancelled.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

	private final MetadataCallback callback;

	public AssetMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		try (InputStream in = files[0].createInputStream()) {
			// The descriptor's length is passed because its stream may cover only part of a larger
			// packed file.
			return TrackMetadata.read(in, files[0].getLength());
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onLoaded(metadata);
	}
}

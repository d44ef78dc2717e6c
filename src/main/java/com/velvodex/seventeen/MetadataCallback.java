package com.velvodex.seventeen;

/** Hears, on the main thread, the tags a RemoteMetadataTask or AssetMetadataTask has read. */
public interface MetadataCallback {

	/** Null when the file has none of the tags. */
	void onLoaded(TrackMetadata metadata);
}

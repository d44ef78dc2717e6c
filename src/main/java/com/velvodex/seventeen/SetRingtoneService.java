/*
 * Runs once per intent on the IntentService worker thread. It reads the track, folder and sound
 * type from the extras and picks the public directory and MediaStore flags for that type. It then
 * streams the source into a new MediaStore audio row and sets that row's URI as the system default
 * for the type. Any IOException while opening, copying or writing turns the broadcast into ERROR.
 */
package com.velvodex.seventeen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track (an asset under the playlist folder or a remote file) the default ringtone,
 * notification sound or alarm: copies it into the public directory of that type through
 * MediaStore, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.velvodex.seventeen.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Any type other than notification or alarm, including a missing extra, goes to the
		// ringtones directory.
		String dir = type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		// The stored file keeps the URL's last segment, so a URL ending in /tones/bell.mp3 is
		// saved as bell.mp3.
		String name = Uri.parse(item.url).getLastPathSegment();
		// Only assets use this path. Folder Test and url a.mp3 open the asset Test/a.mp3, and a
		// null or empty folder leaves the url itself as the asset path.
		String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// Exactly one of the three flags is true, matching the directory chosen above.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
				type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From Android 10 the media store places the file itself and takes no path.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		} else {
			// Below Android 10 the row names an absolute file, so the directory is created first
			// to let the media store write there.
			File parent = Environment.getExternalStoragePublicDirectory(dir);
			parent.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(parent, name).getAbsolutePath());
		}
		String result = BROADCAST_RINGTONE_SET;
		// The source is opened before the row is inserted, so a source that cannot be opened fails
		// before any row exists.
		try (InputStream in = item.isAsset()
				? getAssets().open(path) : new URL(item.url).openStream()) {
			Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			// Runs only after the output stream has closed without error, so the default is set
			// only once the whole file has been copied.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException e) {
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		// A receiver's filter must include CATEGORY_DEFAULT to match this broadcast, since every
		// category of an intent has to appear in the filter.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

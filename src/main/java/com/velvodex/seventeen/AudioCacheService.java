/*
 * Keeps one audio cache map current for a selected cache file and drives separate downloader,
 * loader, saver and updater services with intents, then listens to their local broadcasts to
 * update item status, the progress notification and its own rebroadcast events. Shared state ties
 * the flow together: currentFile, loadingFile, savingFile and queuedFile gate which broadcasts are
 * acted on, pendingDownloads and activeDownloads track work in flight, and the change and save
 * timestamps decide whether a save is due. A static map, keyed by filename, holds registered
 * caches; startSaver registers a map before starting the saver, and switchFile and mergeAndDelete
 * look maps up there. onCreate must register the receivers before any command arrives. Each
 * counted startDownload is balanced by onDownloadFinished, which saves and leaves the foreground
 * once the count reaches zero.
 */
package com.velvodex.seventeen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service to handle the audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Map of caches associated to a filename: {@literal String: AudioCacheMap}
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the result of a deletion reported by the cache map into a DELETED broadcast or, on
     * failure, an ERROR broadcast whose message is built from a string resource containing the
     * target path. The same listener is attached to every map the service makes current
     * (initializer, switchFile, mergeAndDelete), so these reports reach broadcast listeners
     * whichever file is selected.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeletedBroadcast(fromUri, toPath);
            } else {
                String errMsg = getString(R.string.unable_to_delete_file, toPath);
                sendErrorMessageBroadcast(fromUri, errMsg);
            }
        }
    };
    /**
     * Current audio cache: {@link AudioCacheMap}
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * All four receivers are created and registered in onCreate only while null, and unregistered
     * and set back to null in onDestroy, so each is registered at most once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads that hold the service in the foreground: startDownload adds one before
     * doing any checks, and onDownloadFinished subtracts one and clamps at zero. For example, two
     * started downloads give 2; the first finish gives 1 with no other effect, and the second
     * gives 0, which triggers the save and removes the notification.
     */
    private int activeDownloads;
    /**
     * The file currently loaded: {@link String}
     */
    private String currentFile = "";
    /**
     * File being loaded: {@link String}
     */
    private String loadingFile;
    /**
     * Name of the cache file handed to the saver. Saver broadcasts for any other name are ignored.
     * startSaver will not start the same file again while this is set, and it is cleared to empty
     * on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * File to be loaded: {@link String}
     */
    private String queuedFile = "";
    /**
     * Receives every status change after it has been broadcast locally, but only when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * isChanged compares these two timestamps. For example, a change at 1000 and a save at 900
     * count as changed; a later save at 1200 clears that until the next change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Set of urls of files being downloaded: {@link Set<String>}
     */
    private Set<String> pendingDownloads;
    /**
     * Handle status changes, broadcasting them and channeling them to the registered listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        // Runs for the map whose statusListener points here (set in onCreate, switchFile and
        // mergeAndDelete). Stamping the change time first means a later saveIfChanged or
        // ONLY_IF_CHANGED save will write the change. The STATUS_CHANGE broadcast carries the enum
        // name rather than the enum itself.
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            touchLastChangeTime();
            Intent intent = new Intent();
            intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velvodex.seventeen.extra.STATUS", status.name());
            intent.putExtra("com.velvodex.seventeen.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (null != externalListener) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Broadcast receiver for the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader broadcasts. The action checks are separate ifs rather than an else-if
         * chain, but an intent has one action, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.velvodex.seventeen.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast names the current cache file. For a different or
            // missing filename, the DOWNLOADING, PROGRESS, CANCELLED and ERROR branches still act
            // if the URI is tracked by the current map; otherwise they drop the event.
            boolean forCurrentFile = (null != cacheFile && cacheFile.equals(currentFile));
            if ("com.velvodex.seventeen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvodex.seventeen.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI here means a download the service did not start itself
                        // is still counted as finished later; the set removes duplicates, so a URI
                        // also added by startDownload appears once.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.velvodex.seventeen.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.velvodex.seventeen.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.velvodex.seventeen.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.velvodex.seventeen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvodex.seventeen.extra.TO_PATH");
                        // The item is pinned before its status changes, so by the time the status
                        // listener broadcasts DOWNLOADED the item is already pinned.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velvodex.seventeen.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent travelled with the download request. If its
                            // creator has cancelled it, send throws, and the exception is
                            // swallowed so the rest of the completion still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be read before removePending, because removing first would make
                        // isPending false and the finish would never be counted. Current-file
                        // downloads always count as pending; for example, current file "a" with an
                        // untracked URI gives true and calls onDownloadFinished once.
                        boolean wasPending = forCurrentFile || isPending(fromUri);
                        removePending(fromUri);
                        sendDownloadedBroadcast(fromUri, toPath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // Any completion not for the current file is forwarded to the updater so that
                    // the other cache file records it. This happens even when the URI is not
                    // tracked here, and requestSetDownloaded drops it if the filename, URI or path
                    // is empty.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.velvodex.seventeen.extra.TO_PATH");
                        requestSetDownloaded(cacheFile, fromUri, toPath, intent);
                    }
                }
            }
            // Missing byte counts default to 0. The notification text is the last path segment of
            // the target, or empty when there is no path.
            if ("com.velvodex.seventeen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.velvodex.seventeen.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velvodex.seventeen.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.velvodex.seventeen.extra.TO_PATH");
                        String notificationTitle = (null != toPath) ? baseName(toPath) : "";
                        Notification n = getNotificationBuilder()
                                .setContentText(notificationTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground in startDownload, so this replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            // The status always becomes CANCELLED for a tracked URI, but the active count is
            // released only for downloads that were counted, so cancels of downloads the service
            // never counted leave activeDownloads unchanged.
            if ("com.velvodex.seventeen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentFile || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
            // A non-empty downloader message is forwarded with the URI; otherwise a generic ERROR
            // broadcast is sent whose FILE extra is empty.
            if ("com.velvodex.seventeen.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.FROM_URI");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.velvodex.seventeen.extra.ERROR_MESSAGE");
                        if ((null != errorMessage) && (errorMessage.length() > 0)) {
                            sendErrorMessageBroadcast(fromUri, errorMessage);
                        } else {
                            sendErrorBroadcast();
                        }
                        if (forCurrentFile || isPending(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for the cache saver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on broadcasts for the file named in savingFile, so results of saves started
         * for an earlier file are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvodex.seventeen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
                if ((null != cacheFile) && cacheFile.equals(savingFile)) {
                    // Marks the save time so isChanged stays false until the next status change.
                    touchLastSaveTime();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velvodex.seventeen.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velvodex.seventeen.extra.FILENAME", cacheFile);
                    broadcastManager.sendBroadcast(savedIntent);
                    // savingFile is cleared before the queued load starts, so a save of the same
                    // file can be requested again. The queued load runs after the save ends,
                    // whether it succeeded, was cancelled or failed, as the two branches below
                    // repeat.
                    savingFile = "";
                    if ((null != queuedFile) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.velvodex.seventeen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
                if ((null != cacheFile) && cacheFile.equals(savingFile)) {
                    sendCancelledBroadcast(cacheFile);
                    savingFile = "";
                    if ((null != queuedFile) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.velvodex.seventeen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
                if ((null != cacheFile) && cacheFile.equals(savingFile)) {
                    sendErrorBroadcast();
                    savingFile = "";
                    if ((null != queuedFile) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for the cache loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader broadcasts for plain loads (loadFile) and for preloads (MERGE_AND_DELETE,
         * set by preload).
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvodex.seventeen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
                if ((null != path) && (path.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velvodex.seventeen.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A preload result is used only when mergeAndDelete accepts it (a
                        // different file with a registered map); otherwise nothing is broadcast.
                        if (mergeAndDelete(path)) {
                            touchLastChangeTime();
                            sendLoadedBroadcast(path);
                        }
                    } else if (path.equals(currentFile)) {
                        switchFile(path, true);
                        if (path.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        touchLastChangeTime();
                        sendLoadedBroadcast(path);
                        // Cleared after switchFile, which matters: if no map is registered for the
                        // path, switchFile calls loadFile(path), and loadFile returns at once
                        // because loadingFile still equals path. Example: loadingFile "a", LOADED
                        // "a", no map, so a new empty map is made, no second load starts, and then
                        // loadingFile becomes empty.
                        loadingFile = "";
                    }
                }
            } else if ("com.velvodex.seventeen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
                if ((null != path) && path.equals(loadingFile)) {
                    sendCancelledBroadcast(path);
                    loadingFile = "";
                }
            } else if ("com.velvodex.seventeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velvodex.seventeen.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A preloaded file that is missing gets a not-found flag, so preload will skip
                    // it from then on. markNotFound ignores a null or empty path.
                    markNotFound(AudioCacheService.this, path);
                } else if ((null != path) && path.equals(loadingFile)) {
                    sendErrorBroadcast();
                    loadingFile = "";
                }
            } else if ("com.velvodex.seventeen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velvodex.seventeen.extra.MERGE_AND_DELETE", false);
                // Errors from preloads are dropped silently; only an error for the file being
                // loaded is reported and clears loadingFile.
                if (!mergeAndDelete) {
                    if ((null != path) && path.equals(loadingFile)) {
                        sendErrorBroadcast();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for the cache updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles updater broadcasts for completions forwarded by requestSetDownloaded; the KEY
         * extra holds the source URI and PATH the saved file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvodex.seventeen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.KEY");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.velvodex.seventeen.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velvodex.seventeen.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast is sent either way; only a URI still in the pending
                    // set also releases one active download.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        sendDownloadedBroadcast(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        sendDownloadedBroadcast(fromUri, toPath);
                    }
                }
            } else if ("com.velvodex.seventeen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.KEY");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    // A cancel or an error from the updater only releases the active count for a
                    // pending URI; no broadcast is sent.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.velvodex.seventeen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.KEY");
                if ((null != fromUri) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Store the cache {@link AudioCacheMap} associated to a {@code String} filename.
     *
     * @param filename {@link String} the name of a file
     * @param cache    {@link AudioCacheMap} an audio cache
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // The map is static, so registrations outlive any one service instance within the process.
        // A null or empty filename is ignored, and a null cache removes the entry instead of
        // storing null, which ConcurrentHashMap would reject.
        if ((null != filename) && (filename.length() > 0)) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != cache) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Find the cache map associated to a {@code String} filename.
     *
     * @param filename {@link String}
     * @return {@link AudioCacheMap}
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before anything is registered, or when no map is
        // stored under the name.
        if ((null != filename) && (filename.length() > 0)) {
            if (null != cacheMaps) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Mark the cache as changed.
     */
    private void touchLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void touchLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Strictly greater: if the change and the save fall in the same millisecond, the cache counts
     * as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the updater request from every extra of the downloader intent, which includes
     * autoplay data, then overrides the filename, KEY and PATH. A null or empty filename, URI or
     * path stops here with nothing sent.
     */
    private void requestSetDownloaded(String filename, String uri, String path, Intent fromIntent) {
        if ((null == filename) || filename.isEmpty()) {
            return;
        }
        if ((null == uri) || uri.isEmpty()) {
            return;
        }
        if ((null == path) || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.velvodex.seventeen.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        if (null != fromIntent) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra("com.velvodex.seventeen.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.velvodex.seventeen.extra.KEY", uri);
        intent.putExtra("com.velvodex.seventeen.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Created lazily as an ArraySet, so adding a URI twice keeps one entry.
     */
    private void addPending(String fromUri) {
        if (null == pendingDownloads) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set when it becomes empty, so isPending returns false through its null check.
     */
    private void removePending(String fromUri) {
        if (null != pendingDownloads) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Null-safe for both the set and the URI; a null URI is never reported as pending.
     */
    final boolean isPending(String fromUri) {
        return (null != pendingDownloads) && (null != fromUri) && pendingDownloads.contains(fromUri);
    }

    /**
     * Built once on first use and then reused. Values set by one caller, such as PROGRESS's
     * progress bar, remain on later builds unless overwritten. The channel id matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Clamping to zero keeps extra finish calls from driving the count negative. At zero, the
     * current file is saved if changed and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Looks for a backslash only when the path has no forward slash. Examples: "/a/b/song.mp3"
     * gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", and "song.mp3" is returned unchanged.
     */
    private static String baseName(String path) {
        if (null == path) {
            return "";
        }
        String fileName = path;
        int slash = fileName.lastIndexOf('/');
        if (slash < 0) {
            slash = fileName.lastIndexOf('\\');
        }
        if (slash >= 0) {
            fileName = fileName.substring(slash + 1);
        }
        return fileName;
    }

    /**
     * Saves under currentFile; startSaver does nothing if no file has been selected yet (empty
     * name).
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * The local broadcasts below share the DEFAULT category that matching receivers filter on;
     * this one reports a removed cache file with its source URI and path.
     */
    final void sendDeletedBroadcast(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvodex.seventeen.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloadedBroadcast(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvodex.seventeen.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load has been applied and after a preload has been merged.
     */
    final void sendLoadedBroadcast(String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvodex.seventeen.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancels; the FILENAME extra tells them apart only by name.
     */
    final void sendCancelledBroadcast(String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvodex.seventeen.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as sendErrorMessageBroadcast but with no message and an empty FILE extra,
     * so listeners cannot tell which item failed.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvodex.seventeen.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessageBroadcast(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvodex.seventeen.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velvodex.seventeen.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the map currently in use, whatever filename it is given; selectFile relies on
     * this to save under the old name before switching.
     */
    private void saveCache(String cacheFile) {
        startSaver(cacheFile, cache);
    }

    /**
     * Skips a file that is already being saved. The map is registered under the name before the
     * saver starts, and savingFile is set before the start, so SAVED and ERROR broadcasts can be
     * matched by AudioCacheSaverReceiver.
     */
    private void startSaver(String cacheFile, AudioCacheMap cacheMap) {
        if ((null != cacheFile) && (cacheFile.length() > 0) && (null != cacheMap)) {
            if (cacheFile.equals(savingFile)) {
                return;
            }
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheFile, cacheMap);
            serviceIntent.putExtra("com.velvodex.seventeen.extra.FILENAME", cacheFile);
            savingFile = cacheFile;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Skips a path already being loaded. loadingFile is set before startService so the loader's
     * broadcasts are matched. A matching queued request is cleared because it has now been
     * started.
     */
    final void loadFile(String path) {
        if ((null != path) && (path.length() > 0)) {
            if (path.equals(loadingFile)) {
                return;
            }
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.velvodex.seventeen.extra.FILENAME", path);
            loadingFile = path;
            startService(serviceIntent);
            if (path.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * With a registered map for the file, that map becomes current, with the service's listeners
     * attached. When merge is true, the outgoing map's entries are merged into it first. With no
     * registered map, an empty one is made, registered and loaded. currentFile changes last in
     * both paths.
     */
    private void switchFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (null == newCache) {
            /* no cache registered for this file yet: start with an empty one and load the file */
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && (null != cache) && (newCache != cache)) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Merge the current cache into the cache loaded from another file, make it current and delete
     * the other file.
     */
    private boolean mergeAndDelete(String filename) {
        if ((null != filename) && (filename.length() > 0) && !filename.equals(currentFile)) {
            AudioCacheMap oldCache = getCacheMap(filename);
            if (null != oldCache) {
                if (null != oldCache) {
                    oldCache.deleteListener = deleteListener;
                    oldCache.statusListener = statusListener;
                    if ((oldCache != cache) && (null != cache)) {
                        oldCache.mergeFrom(cache);
                    }
                    cache = oldCache;
                    registerCache(currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the result of the asynchronous delete is not used.
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            /* nothing to be done here */
                        }
                    }).execute(file.getAbsolutePath());
                }
                markNotFound(this, filename);
                if ((null != filename) && (filename.length() > 0) && (null != cacheMaps)) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Static so the loader receiver can call it with AudioCacheService.this; preload reads the
     * same preference file and key prefix.
     */
    private static void markNotFound(Context context, String filename) {
        if ((null != filename) && (filename.length() > 0)) {
            // Flags are stored as "notfound_" plus the file name. apply writes asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /*
        Service lifecycle
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The broadcast manager is obtained first because every receiver registration and send
        // below uses it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward only; the id "audio_cache" must match
        // the one used by getNotificationBuilder, and low importance with lights, vibration and
        // badge off keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
        // The field initializer already built a map, so a new one is made only if the field is
        // null or the shared EMPTY instance; either way the status listener is attached here.
        if ((null == cache) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
		/*
		 * Broadcast receiver for the file downloader
		 */
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvodex.seventeen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvodex.seventeen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvodex.seventeen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvodex.seventeen.FileDownloader.broadcast.ERROR");
            // Every filter requires the DEFAULT category, which the matching outgoing intents add,
            // so intents without it are not delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
		/*
		 * Broadcast receiver for the cache saver intent
		 */
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvodex.seventeen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvodex.seventeen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFile, so no save is considered
                // in progress for a new instance.
                savingFile = "";
            }
        }
		/*
		 * Broadcast receiver for the cache loader intent
		 */
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvodex.seventeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvodex.seventeen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvodex.seventeen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
		/*
		 * Broadcast receiver for the cache updater intent
		 */
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.velvodex.seventeen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvodex.seventeen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvodex.seventeen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing here. LOAD_CACHE and SAVE_CACHE fall back
        // to the current file when no filename is given. SAVE_CACHE with ONLY_IF_CHANGED skips an
        // unchanged cache. DOWNLOAD and DELETE pass their extras to the API methods.
        String action = intent.getAction();
        if (action.equals("com.velvodex.seventeen.AudioCache.action.START")) {
			/* Nothing to do here */
        } else if (action.equals("com.velvodex.seventeen.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
            if (((null == cacheFile) || (cacheFile.length() == 0)) && (null != currentFile) && (currentFile.length() > 0)) {
                cacheFile = currentFile;
            }
            loadFile(cacheFile);
        } else if (action.equals("com.velvodex.seventeen.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.velvodex.seventeen.extra.FILENAME");
            if (((null == cacheFile) || (cacheFile.length() == 0)) && (null != currentFile) && (currentFile.length() > 0)) {
                cacheFile = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvodex.seventeen.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(cacheFile);
            }
        } else if (action.equals("com.velvodex.seventeen.AudioCache.action.SET_ITEM")) {
			/* Nothing to do here */
        } else if (action.equals("com.velvodex.seventeen.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velvodex.seventeen.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvodex.seventeen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velvodex.seventeen.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.velvodex.seventeen.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.velvodex.seventeen.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no further broadcast can change state during teardown. The final
        // saveIfChanged still starts the saver, but its result is no longer received here.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay registered in the static map, so its listeners are detached to stop it
        // calling into this dead service. After that the API methods return their defaults.
        if (null != cache) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /*
        AudioCacheApi interface
     */

    /**
     * Fetch the item info for a specified file.
     *
     * @param fromUri {@link String} the URI of the file
     * @return {@link CacheItem}
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() when there is no current map, which is the case after
        // onDestroy.
        if (null != cache) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Set the status of a file in the cache map.
     *
     * @param fromUri {@link String} the URI of the file
     * @param status  {@link CacheItem.CacheStatus}
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (null != cache) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Set whether a file in the cache map is pinned.
     *
     * @param fromUri {@link String} the URI of the file
     * @param pinned  {@code boolean}
     */
    @Override
    public final void setPinned(String fromUri, boolean pinned) {
        if (null != cache) {
            cache.setPinned(fromUri, pinned);
        }
    }

    /**
     * Check if an item is tracked by the cache.
     *
     * @param fromUri {@link String} the key of the item
     * @return {@code boolean}
     */
    @Override
    public final boolean isTracked(String fromUri) {
        if (null != cache) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    /**
     * Check if a file is in the cache.
     *
     * @param fromUri {@link String} the key of the item
     * @return {@code boolean}
     */
    @Override
    public final boolean isCached(String fromUri) {
        if (null != cache) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Get the path of a file in the cache.
     *
     * @param fromUri {@link String} the URI of the file
     * @return {@link String} the absolute pathname of the file
     */
    @Override
    public final String getCachedPath(String fromUri) {
        // Returns an empty string when there is no current map.
        if (null != cache) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    /**
     * Get the path of a file of the cache directory.
     *
     * @param fileName {@link String} the name of the file, as {@link CacheItem#fileName}
     * @return {@link String} the absolute pathname of the file
     */
    public final String getFilePath(String fileName) {
        // Builds the path from AudioCacheMap's directory, not from the current map's entries, so
        // the file need not be in the cache.
        return new File(AudioCacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Updates the progress value for a file in the cache.
     *
     * @param fromUri {@link String} the URI of the file
     * @param value   {@code int} the progress value
     */
    @Override
    public final void updateProgress(String fromUri, int value) {
        if (null != cache) {
            cache.setProgress(fromUri, value);
        }
    }

    /**
     * Select the cache file to use, saving the current cache first if there is one.
     *
     * @param filename {@link String} the name of the file
     */
    @Override
    public final void selectFile(String filename) {
        // Selecting the current file does nothing. With no file selected yet, the service switches
        // and merges, so entries gathered before any selection carry over. Otherwise the outgoing
        // map is registered under its old name and saved, then the new file is switched to without
        // merging. With no map at all, the service just switches.
        if (filename.length() > 0) {
            if (null != cache) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((null == currentFile) || (currentFile.length() <= 0)) {
					/* Nothing to save */
                    switchFile(filename, true);
                    return;
                } else {
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                }
            }
            switchFile(filename, false);
        }
    }

    /**
     * Preload a cache.
     *
     * @param filename {@link String} the name of the file
     */
    @Override
    public final void preload(String filename) {
        // Files flagged not found and the current file are skipped. Otherwise the loader is
        // started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver hands the result to
        // mergeAndDelete.
        if (filename.length() > 0) {
            boolean unavailable = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (null != prefs) {
                    unavailable = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (unavailable || filename.equals(currentFile)) {
                return;
            }
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.velvodex.seventeen.extra.FILENAME", filename);
            serviceIntent.putExtra("com.velvodex.seventeen.extra.MERGE_AND_DELETE", true);
            startService(serviceIntent);
        }
    }

    /**
     * Start downloading a file.
     *
     * @param fromUri    {@link String} the URI of the file to be downloaded
     * @param overwrite  {@code boolean}
     * @param autoplay   {@code boolean}
     * @param playintent {@link PendingIntent}
     * @return {@code boolean}
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playintent) {
        // A URI already pending returns true without counting again. Past this point the count is
        // raised and the service is in the foreground, so every exit must balance it: the cached
        // path and the failure path call onDownloadFinished, and the started path adds the URI as
        // pending for a later DOWNLOADED, CANCELLED or ERROR.
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if ((null != cache) && (null != fromUri) && (fromUri.length() > 0)) {
            // Without overwrite, an entry that is marked cached and whose file still exists is
            // reported as ALREADY_IN_CACHE with status READY; if the file is gone, a fresh
            // download runs.
            if (!overwrite && cache.isCached(fromUri)) {
                String existingPath = cache.getPath(fromUri);
                File file = new File(existingPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.velvodex.seventeen.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", fromUri);
                    intent.putExtra("com.velvodex.seventeen.extra.TO_PATH", existingPath);
                    broadcastManager.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }
            // The directory is created and the output path stored in the map before the downloader
            // starts. The current filename goes with the request so its broadcasts can be matched
            // against currentFile later.
            if (NetworkState.isConnected()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheDirectory = new File(cache.getDirectory());
                cacheDirectory.mkdirs();
                String outputPath = cache.createPath(fromUri);
                cache.setPath(fromUri, outputPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", fromUri);
                intent.putExtra("com.velvodex.seventeen.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.velvodex.seventeen.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.velvodex.seventeen.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.velvodex.seventeen.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != playintent) {
                    intent.putExtra("com.velvodex.seventeen.extra.AUTOPLAY_INTENT", playintent);
                }
                intent.putExtra("com.velvodex.seventeen.extra.OVERWRITE", false); // used in cache logic instead
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html"); // ignore pages that are not the actual audio file
                intent.putStringArrayListExtra("com.velvodex.seventeen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        // Reached with no map, a null or empty URI, or no network; the count raised above is
        // released and false is returned.
        onDownloadFinished();
        return false;
    }

    /**
     * Request to download a file.
     *
     * @param fromUri {@link String} the URI of the file to download
     * @return {@code boolean}
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        // Plain download: an existing cached file is reused, nothing plays afterwards and no
        // PendingIntent is attached.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Request to cancel the download of a file.
     *
     * @param fromUri {@link String} the URI of the file to cancel
     */
    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are sent to the downloader; the active count is
        // released when its CANCELLED broadcast arrives, not here.
        if ((null != cache) && (null != fromUri) && (fromUri.length() > 0)) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.velvodex.seventeen.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.velvodex.seventeen.extra.FROM_URI", fromUri);
                intent.putExtra("com.velvodex.seventeen.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velvodex.seventeen.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Request to delete a file that must be in the cache.
     *
     * @param fromUri {@link String} the URI of the file to delete
     * @return {@code boolean} true if the file is in the cache and a delete should happen,
     * {@code false} otherwise
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        // Requires a network connection, a map and a cached entry. An existing file is deleted
        // asynchronously, and the callback unpins the item, sets READY and broadcasts DELETED, or
        // reports an error. A missing file is unpinned and set READY at once with no broadcast. An
        // empty path changes nothing but still returns true.
        if ((null != cache) && (null != fromUri) && (fromUri.length() > 0) && NetworkState.isConnected()) {
            if (cache.isCached(fromUri)) {
                String savedPath = cache.getPath(fromUri);
                if ((null != savedPath) && (savedPath.length() > 0)) {
                    File file = new File(savedPath);
                    if (file.exists()) {
                        new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The callback reads the cache field when it runs, so it updates
                                // whichever map is current at that moment.
                                if (success) {
                                    cache.setPinned(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    sendDeletedBroadcast(fromUri, savedPath);
                                } else {
                                    String errMsg = getString(R.string.unable_to_delete_file, savedPath);
                                    sendErrorMessageBroadcast(fromUri, errMsg);
                                }
                            }
                        }).execute(savedPath);
                        return true;
                    } else {
                        cache.setPinned(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}

/*
 * Updates one entry of a cache file as a foreground IntentService, working on the in-memory map
 * registered for that file when there is one, so that map and the file agree, and otherwise on a
 * copy read from the file.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one (SET_DOWNLOADED): takes the
 * map registered under AUDIO_CACHE_FILENAME, else reads that file (a missing file gives an empty
 * map), marks KEY downloaded at PATH, writes the file back and broadcasts SAVED with the request's
 * extras, or ERROR. AudioCacheService starts it with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
  static final String BROADCAST_SAVED = "com.example.songlyrics.AudioCacheUpdater.broadcast.SAVED";
  static final String BROADCAST_ERROR = "com.example.songlyrics.AudioCacheUpdater.broadcast.ERROR";
  static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.songlyrics.extra.AUDIO_CACHE_FILENAME";
  static final String EXTRA_KEY = "com.example.songlyrics.extra.KEY";
  static final String EXTRA_PATH = "com.example.songlyrics.extra.PATH";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));

    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String uri = intent.getStringExtra(EXTRA_KEY);
    String action = BROADCAST_SAVED;
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) map = readMap(filename);
      // The status is set last, so a status listener on a registered map already finds the new
      // path and pinned flag when it is told.
      map.setPath(uri, intent.getStringExtra(EXTRA_PATH));
      map.setPinned(uri, true);
      map.setStatus(uri, CacheItem.Status.DOWNLOADED);
      // Writes the whole map, not just this entry; a failed write, like a file in an unknown
      // version, reports ERROR.
      map.save(this, filename);
    } catch (IOException e) {
      action = BROADCAST_ERROR;
    }

    Intent resultIntent = new Intent(action);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, the file name, key and path among them, so the receiver
    // can tell which download was recorded.
    resultIntent.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }

  private AudioCacheMap readMap(String filename) throws IOException {
    try {
      return AudioCacheMap.load(this, filename);
    } catch (FileNotFoundException e) {
      return new AudioCacheMap(null);
    }
  }
}

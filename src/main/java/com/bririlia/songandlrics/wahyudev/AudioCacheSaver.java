/*
 * Saves a registered cache map on a worker thread as a foreground service, one request at a time,
 * and reports SAVED or ERROR with the file name, so a receiver can match the result to its
 * request.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra (AudioCacheService.getCacheMap) to the
 * app-private file of that name, then broadcasts SAVED, or ERROR when there is no such map or the
 * write fails. AudioCacheService starts it with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
  static final String BROADCAST_SAVED = "com.example.songlyrics.AudioCacheSaver.broadcast.SAVED";
  static final String BROADCAST_ERROR = "com.example.songlyrics.AudioCacheSaver.broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.example.songlyrics.extra.FILENAME";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The foreground notification of the saver and the updater while they write a cache file. */
  static Notification savingNotification(Context context) {
    // Built anew on each call; AudioCacheUpdater shows it as well, under its own notification id.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(context.getString(R.string.audio_cache_saving))
        .build();
  }

  @Override protected void onHandleIntent(Intent intent) {
    // Called first because a service started with startForegroundService has to enter the
    // foreground soon after, or the system stops the app.
    startForeground(R.id.audio_cache_saver_notification, savingNotification(this));

    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    // Starts as ERROR so a missing map and a failed write both end in the same broadcast.
    String action = BROADCAST_ERROR;
    if (map != null) {
      try {
        map.save(this, filename);
        action = BROADCAST_SAVED;
      } catch (IOException ignored) {
        // reported as ERROR below
      }
    }

    Intent resultIntent = new Intent(action);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}

/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and reports
 * the outcome through a local broadcast so a receiver can act on LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by the FILENAME extra, registers the map under that name
 * (AudioCacheService.registerMap) and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. The MERGE_AND_DELETE extra is passed back with the result.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * The three result actions; a receiver tells them apart by action and finds which file was meant
   * in the FILENAME extra.
   */
  static final String BROADCAST_LOADED = "com.example.songlyrics.AudioCacheLoader.broadcast.LOADED";
  static final String BROADCAST_FILE_NOT_FOUND = "com.example.songlyrics.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  static final String BROADCAST_ERROR = "com.example.songlyrics.AudioCacheLoader.broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.example.songlyrics.extra.FILENAME";
  static final String EXTRA_MERGE_AND_DELETE = "com.example.songlyrics.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    String action;
    try {
      AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
      action = BROADCAST_LOADED;
    } catch (FileNotFoundException e) {
      action = BROADCAST_FILE_NOT_FOUND;
    } catch (IOException e) {
      action = BROADCAST_ERROR;
    }

    Intent resultIntent = new Intent(action);
    // With CATEGORY_DEFAULT added, only receivers whose filter lists that category match the
    // broadcast.
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_FILENAME, filename);
    // Echoed back from the request, defaulting to false when the request lacks it.
    resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}

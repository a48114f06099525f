/*
 * Declares the per-uri cache operations: queueing a download, deleting a cached file and querying
 * an entry, its cached state and its path.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * What a client of the audio cache calls.
 */
public interface AudioCacheApi {
  boolean queueDownload(String uri);

  boolean deleteCache(String uri);

  CacheItem getItem(String uri);

  boolean hasItem(String uri);

  boolean isCached(String uri);

  String getCachePath(String uri);
}

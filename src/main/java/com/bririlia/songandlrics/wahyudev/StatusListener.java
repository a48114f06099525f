/*
 * Single-method callback that receives a cache entry's filename and its new status.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
  void onStatusChanged(String filename, CacheItem.Status newStatus);
}

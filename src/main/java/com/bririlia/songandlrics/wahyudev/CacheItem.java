/*
 * Holds the cache record for one remote uri: a file name, a Status that spans both download and
 * playback stages, two storage flags and a saved play position, with empty() standing in for uris
 * that have none.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * One entry of an AudioCacheMap: the state of a remote uri in the audio cache.
 */
public class CacheItem {
  public enum Status {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  /**
   * Every caller of empty() gets this one instance, and its fields are public and mutable, so a
   * write through it is seen by all of them.
   */
  private static final CacheItem EMPTY = new CacheItem();

  /** Name of the cached file inside the cache folder; empty until a path is set. */
  public String fileName = "";
  public Status status = Status.NONE;
  /** Set while the cached file is known to be on storage (kept in step by CacheSyncTask). */
  public boolean downloaded;
  /** Set when a download has completed into the cache; cleared when the file is deleted. */
  public boolean pinned;
  /** The stored play position, in milliseconds. */
  public int progress;

  /** One shared empty item, for uris that have no entry. */
  public static CacheItem empty() {
    return EMPTY;
  }
}

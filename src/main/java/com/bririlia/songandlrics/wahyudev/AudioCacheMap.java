/*
 * Holds the cache entries of one file in memory, keyed by uri, and turns them into and back from a
 * versioned binary file in app-private storage. The setters create an entry on first use through
 * obtainItem, while the getters fall back to an empty item, so a query never returns null. Cached
 * files live in an AudioCache folder under the public Music directory, and each entry keeps only
 * its file name. save and load are its only file access.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by uri. The service changes it on the main thread while the
 * saver, the updater and CacheSyncTask read it on theirs, hence the concurrent map.
 */
public class AudioCacheMap {
  public interface CacheDeleteCallback {
    void onDeleteResult(String filename, String path, boolean succeeded);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** First int of a saved cache file. */
  static final int FILE_VERSION = 1;

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  /**
   * setStatus calls it on each real change of status; null means no one is told.
   */
  StatusListener statusListener;
  CacheDeleteCallback cacheCallback;

  public AudioCacheMap(CacheDeleteCallback cacheCallback) {
    this.cacheCallback = cacheCallback;
  }

  /**
   * Creates and stores an empty entry for an unknown uri, so every setter works on an entry that
   * exists.
   */
  private CacheItem obtainItem(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  public boolean hasItem(String uri) {
    // ConcurrentHashMap throws on a null key, so a null uri is answered here instead of being
    // passed on; getItem guards the same way.
    return uri != null && items.containsKey(uri);
  }

  /** The entry for the uri, or the shared empty item when there is none. */
  public CacheItem getItem(String uri) {
    CacheItem item = uri != null ? items.get(uri) : null;
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.Status getStatus(String uri) {
    return getItem(uri).status;
  }

  /** True when a download of the uri has completed into the cache and was not deleted since. */
  public boolean isCached(String uri) {
    return getItem(uri).pinned;
  }

  /** Tells the status listener only when the status really changes. */
  public void setStatus(String uri, CacheItem.Status status) {
    CacheItem item = obtainItem(uri);
    // Comparing first keeps a repeated status, such as DOWNLOADED set twice, from reaching the
    // listener a second time.
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }
  }

  /** Stores the play position of the uri. */
  public void setProgress(String uri, int progress) {
    obtainItem(uri).progress = progress;
  }

  public void setPinned(String uri, boolean pinned) {
    obtainItem(uri).pinned = pinned;
  }

  public void setDownloaded(String uri, boolean downloaded) {
    obtainItem(uri).downloaded = downloaded;
  }

  /** Keeps the file name of the path; the file lives in the cache folder. */
  public void setPath(String uri, String path) {
    // For example a path ending in "AudioCache/1f2e3d4c.mp3" keeps "1f2e3d4c.mp3"; getCachePath
    // joins it back to the cache folder.
    obtainItem(uri).fileName = new File(path).getName();
  }

  public String getCacheDir() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
  }

  /** The full path of the uri's cached file, or "" when it has none. */
  public String getCachePath(String uri) {
    String fileName = getItem(uri).fileName;
    // A zero-length file name gives an empty result instead of the folder path itself.
    return fileName.length() > 0 ? new File(getCacheDir(), fileName).getPath() : "";
  }

  /**
   * A path in the cache folder named after the uri's hash, keeping the extension of its last
   * segment ("http://host/a/song.mp3" gives a name like "1f2e3d4c.mp3"); the same uri always gets
   * the same path.
   */
  public String createPath(String uri) {
    String segment = Uri.parse(uri).getLastPathSegment();
    int dot = segment != null ? segment.lastIndexOf('.') : -1;
    String extension = dot >= 0 ? segment.substring(dot) : "";
    // %08x pads the hash to eight hex digits and prints a negative hash in two's complement, so a
    // hash of -1 gives "ffffffff".
    return new File(getCacheDir(), String.format("%08x", uri.hashCode()) + extension).getPath();
  }

  /** Moves every entry of the other map into this one; an entry of the other map wins. */
  public void transferFrom(AudioCacheMap other) {
    // putAll lets the other map's entry replace one for the same uri, and clearing the other
    // afterwards leaves each entry in one map only.
    items.putAll(other.items);
    other.items.clear();
  }

  /** Writes the map to the app-private file of that name. */
  void save(Context context, String filename) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(filename, Context.MODE_PRIVATE)));
    try {
      write(out);
    } finally {
      out.close();
    }
  }

  /** Reads the app-private file of that name; FileNotFoundException when there is none. */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
    try {
      return read(in);
    } finally {
      in.close();
    }
  }

  /**
   * The saved format: FILE_VERSION, the entry count, then per entry the uri, the file name, the
   * status name (UTF strings), downloaded, pinned and the play position.
   */
  private void write(DataOutputStream out) throws IOException {
    // A copy, so an entry added meanwhile cannot put the count out of step with the entries.
    Map<String, CacheItem> entries = new HashMap<>(items);
    out.writeInt(FILE_VERSION);
    out.writeInt(entries.size());
    for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
      CacheItem item = entry.getValue();
      // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535 encoded
      // bytes, which fails the whole save.
      out.writeUTF(entry.getKey());
      out.writeUTF(item.fileName);
      out.writeUTF(item.status.name());
      out.writeBoolean(item.downloaded);
      out.writeBoolean(item.pinned);
      out.writeInt(item.progress);
    }
  }

  private static AudioCacheMap read(DataInputStream in) throws IOException {
    int version = in.readInt();
    // Any other version is refused before the count is read, so a file in another format never
    // yields a partial map.
    if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
    AudioCacheMap map = new AudioCacheMap(null);
    // Fields are read in exactly the order write puts them; a count of zero gives an empty map,
    // and a file that ends early throws EOFException.
    for (int count = in.readInt(); count > 0; --count) {
      CacheItem item = new CacheItem();
      String uri = in.readUTF();
      item.fileName = in.readUTF();
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.downloaded = in.readBoolean();
      item.pinned = in.readBoolean();
      item.progress = in.readInt();
      map.items.put(uri, item);
    }
    return map;
  }
}

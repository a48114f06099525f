/*
 * Drives the audio cache end to end under Robolectric against a loopback HTTP server that serves
 * fixed bytes. Work starts from the screen's context menu or from direct calls on the cache
 * service. runStarted stands in for the host: it hands each started-service intent to the matching
 * service and keeps the rest in others. The recorder stores every cache broadcast in events with
 * the X prefix cut off. waitFor polls a condition while pumping the main looper and started
 * services, after which tests check the in-memory cache, the files on disk and the leftover
 * intents.
 */
package com.bririlia.songandlrics.wahyudev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.bririlia.songandlrics.wahyudev.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix shared by the cache's actions and extras; cacheIntent and the filter build full names
   * from it, and the recorder strips it so events holds names like "AudioCache.broadcast.SAVED".
   */
  private static final String X = "com.example.songlyrics.";
  /**
   * Filled in setUp with (byte) i, which wraps every 256 values (i = 200 stores -56), so a
   * truncated or shifted copy fails assertArrayEquals.
   */
  private static final byte[] AUDIO = new byte[20000];
  /**
   * Holds back the rest of /slow.mp3 until counted down; tearDown also counts it down so a blocked
   * server thread finishes instead of waiting its full 10 seconds.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * The receiver adds to this list and the waitFor conditions read it; a copy-on-write list lets
   * those reads iterate safely while adds happen.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Intents whose target no branch of handle runs, such as the player's PLAY; tests read the last
   * one or clear the list first.
   */
  private final List<Intent> others = new ArrayList<>();
  private HttpServer server;
  private String base;
  private Application app;
  private ServiceController<AudioCacheService> cacheController;
  private AudioCacheService cache;
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      events.add(intent.getAction().substring(X.length()));
    }
  };
  private ServiceController<FileDownloader> downloader;
  private ActivityController<Audio490540> controller;
  private AudioService player;

  @Before public void setUp() throws IOException {
    TestHost.resetBroadcasts();
    for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    // Port 0 lets the system pick a free port, which base reads back once the server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", ex -> reply(ex, 200, "audio/mpeg", AUDIO));
    // A null body makes reply send only the first 8192 bytes and then wait, which keeps a download
    // in progress for as long as a test needs.
    server.createContext("/slow.mp3", ex -> reply(ex, 200, "audio/mpeg", null));
    server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
    server.createContext("/gone.mp3", ex -> reply(ex, 404, "text/plain", "gone".getBytes()));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    app = RuntimeEnvironment.getApplication();
    // Storage is reported as mounted before any service is created, so the services see it that
    // way from the start.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    cacheController = Robolectric.buildService(AudioCacheService.class).create();
    cache = cacheController.get();
    // Binding to AudioCacheService returns this instance's binder, so the screen and the test act
    // on the same cache object.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    // The downloader is created once, and handle feeds it with onStartCommand, so its state
    // carries across every intent in a test.
    downloader = Robolectric.buildService(FileDownloader.class).create();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
        "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR",
        "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
        "AudioCacheLoader.broadcast.ERROR"}) {
      filter.addAction(X + action);
    }
    // Local broadcast matching requires each category on an intent to be in the filter, so senders
    // that add CATEGORY_DEFAULT are heard only because it is listed here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  /** LocalBroadcastManager outlives a test: its receivers are let go, so they miss the next test. */
  @After public void tearDown() {
    // The latch is released before stopping the server, so a /slow.mp3 handler still waiting can
    // finish its reply.
    release.countDown();
    server.stop(0);
    // controller is only set by screenWith, so tests that never open the screen skip its teardown.
    if (controller != null) controller.pause().stop().destroy();
    cacheController.destroy();
    downloader.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    // registerMap is given null under every cache filename the tests load or write.
    for (String name : new String[] {"audio_cache.dat", "Audio490540_cache.dat", "a.dat", "bad.dat", "one.dat", "two.dat"}) {
      AudioCacheService.registerMap(name, null);
    }
  }

  /** Sends body, or for a null body 8 KB of AUDIO, then the rest once the test releases it. */
  private void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // Content-Length is always the full body, 20000 for the slow route. So the client waits for
    // 8192 bytes, then the remaining 11808 once released, or after the 10-second timeout.
    ex.sendResponseHeaders(code, body != null ? body.length : AUDIO.length);
    OutputStream out = ex.getResponseBody();
    if (body == null) {
      out.write(AUDIO, 0, 8192);
      // Flushing pushes the first chunk out before blocking, so the client has received data while
      // the reply stalls.
      out.flush();
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      out.write(AUDIO, 8192, AUDIO.length - 8192);
    } else {
      out.write(body);
    }
    out.close();
  }

  /** Runs the services the app started, as the host would; keeps the other intents. */
  private void runStarted() {
    // Idling first runs posted work that may start services; idling again after each intent
    // surfaces the broadcasts and new starts that intent caused, until none is left.
    shadowOf(getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      handle(intent);
      shadowOf(getMainLooper()).idle();
    }
  }

  /**
   * IntentServices are built fresh for each intent and run synchronously on the test thread; only
   * the downloader instance is reused.
   */
  private void handle(Intent intent) {
    String name = intent.getComponent().getClassName();
    if (name.equals(FileDownloader.class.getName())) {
      downloader.get().onStartCommand(intent, 0, 1);
    } else if (name.equals(AudioCacheLoader.class.getName())) {
      Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
    } else if (name.equals(AudioCacheSaver.class.getName())) {
      Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
    } else if (name.equals(AudioCacheUpdater.class.getName())) {
      Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().handleIntent();
    } else if (name.equals(Audio490540_PlaylistManager.class.getName())) {
      Robolectric.buildIntentService(Audio490540_PlaylistManager.class, intent).create().handleIntent();
    } else {
      others.add(intent);
    }
  }

  /**
   * Polls up to 500 times at 20 ms, about 10 seconds, pumping services between checks; the closing
   * assertTrue fails the test if the condition never held.
   */
  private void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(20);
      runStarted();
    }
    assertTrue(condition.call());
  }

  /** Starts the screen and hands it a playlist of the given server paths, as the manager does. */
  private Audio490540 screenWith(String... paths) {
    player = TestHost.bindAudioService();
    Audio490540_PlaylistManager.setPlaylist(null);
    controller = Robolectric.buildActivity(Audio490540.class).setup();
    for (Intent intent : TestHost.runPlaylistManager()) handle(intent);
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.id = builder.name = "remote";
    builder.items = new ArrayList<>();
    for (String path : paths) {
      AudioItem.Builder item = new AudioItem.Builder();
      item.uri = base + path;
      item.title = path;
      builder.items.add(item.build());
    }
    Audio490540_PlaylistManager.setPlaylist(builder.build());
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent("com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    runStarted();
    return controller.get();
  }

  private static void select(Audio490540 screen, int group, int position) {
    // The row position travels as the menu item id and the group is set separately; these are the
    // two values onContextItemSelected receives.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
  }

  private Intent cacheIntent(String action, String uri) {
    Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
    // Both extras carry the same string, a URL for DOWNLOAD and a cache filename such as "a.dat"
    // for SAVE_CACHE.
    return intent.putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.FILENAME", uri);
  }

  private AudioCacheMap readFile(String filename) throws IOException {
    return AudioCacheMap.load(app, filename);
  }

  private void writeFile(String filename, AudioCacheMap map) throws IOException {
    map.save(app, filename);
  }

  @Test public void downloadAndPlaySavesTheMapAndFiresThePlayIntent() throws Exception {
    Audio490540 screen = screenWith("/song.mp3");
    String uri = base + "/song.mp3";
    // This one selection must lead to a SAVED broadcast, a pinned and downloaded item whose file
    // matches AUDIO byte for byte, and a PLAY intent for track 0.
    select(screen, 11, 0);
    waitFor(() -> events.contains("AudioCache.broadcast.SAVED"));

    assertEquals(Status.DOWNLOADED, cache.getItem(uri).status);
    assertTrue(cache.getItem(uri).pinned);
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
    // Reading audio_cache.dat back from disk shows the DOWNLOADED state was actually persisted,
    // not just held in memory.
    assertEquals(Status.DOWNLOADED, readFile("audio_cache.dat").getItem(uri).status);
    assertTrue(shadowOf(cache).isForegroundStopped());
    Intent play = others.get(others.size() - 1);
    assertEquals("com.bririlia.songandlrics.wahyudev.audio.action.PLAY", play.getAction());
    assertEquals(0, play.getIntExtra(Audio490540.EXTRA_TRACK_INDEX, -1));
  }

  @Test public void aCachedUriIsAnsweredAlreadyInCacheWithoutANotification() throws Exception {
    Audio490540 screen = screenWith("/song.mp3");
    select(screen, 12, 0);
    waitFor(() -> events.contains("AudioCache.broadcast.DOWNLOADED"));
    // A second identical request on a cached uri must be answered with ALREADY_IN_CACHE, start no
    // service and leave the foreground stopped.
    select(screen, 12, 0);
    runStarted();

    assertTrue(events.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test public void refusedMimeTypeAndHttpErrorEndInError() throws Exception {
    // Start ids 1 and 2 are distinct, so both downloads are in flight at once. The HTML content
    // type and the 404 must each end in ERROR, with no file left behind for the page.
    cache.onStartCommand(cacheIntent("DOWNLOAD", base + "/page.mp3"), 0, 1);
    cache.onStartCommand(cacheIntent("DOWNLOAD", base + "/gone.mp3"), 0, 2);
    runStarted();
    waitFor(() -> cache.getItem(base + "/gone.mp3").status == Status.ERROR
        && cache.getItem(base + "/page.mp3").status == Status.ERROR);

    assertFalse(new File(cache.getCachePath(base + "/page.mp3")).exists());
    assertFalse(cache.isCached(base + "/gone.mp3"));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test public void cancelStopsARunningDownload() throws Exception {
    Audio490540 screen = screenWith("/slow.mp3");
    String uri = base + "/slow.mp3";
    select(screen, 12, 0);
    // DOWNLOADING is reliably seen here because the server has stalled after 8192 bytes.
    waitFor(() -> cache.getItem(uri).status == Status.DOWNLOADING);
    select(screen, 13, 0);
    runStarted();
    // Releasing the server after the cancel lets the blocked read return, so the download notices
    // the cancel and removes its partial file.
    release.countDown();
    waitFor(() -> cache.getItem(uri).status == Status.CANCELLED);

    assertFalse(new File(cache.getCachePath(uri)).exists());
    assertFalse(cache.isCached(uri));
    assertFalse(events.contains("AudioCache.broadcast.DOWNLOADED"));
  }

  @Test public void deleteRemovesTheCachedFile() throws Exception {
    Audio490540 screen = screenWith("/song.mp3");
    String uri = base + "/song.mp3";
    String path = cache.cacheMap.createPath(uri);
    // The cached file is planted by hand at the path createPath gives, then registered and pinned,
    // so deletion is tested without a download.
    new File(path).getParentFile().mkdirs();
    Files.write(new File(path).toPath(), AUDIO);
    cache.cacheMap.setPath(uri, path);
    cache.setPinned(uri, true);
    select(screen, 19, 0);
    waitFor(() -> events.contains("AudioCache.broadcast.DELETED"));

    assertFalse(new File(path).exists());
    assertFalse(cache.isCached(uri));
  }

  @Test public void savedMapIsLoadedBackEqualAndBadFilesAreReported() throws Exception {
    // Loading a file that does not exist yet must broadcast FILE_NOT_FOUND.
    cache.loadCache("a.dat", false);
    runStarted();
    assertTrue(events.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    cache.setStatus("u1", Status.QUEUED);
    cache.setPosition("u1", 1234);
    cache.cacheMap.setPath("u2", "/music/b.mp3");
    cache.setPinned("u2", true);
    cache.setDownloaded("u2", true);
    cache.onStartCommand(cacheIntent("SAVE_CACHE", "a.dat"), 0, 1);
    waitFor(() -> events.contains("AudioCache.broadcast.SAVED"));

    // The registration is cleared and the cache unloaded before reloading, so the values checked
    // below are the ones read back from a.dat.
    AudioCacheService.registerMap("a.dat", null);
    cache.unloadCache("a.dat");
    cache.loadCache("a.dat", false);
    waitFor(() -> events.contains("AudioCacheLoader.broadcast.LOADED"));
    CacheItem u1 = cache.getItem("u1");
    CacheItem u2 = cache.getItem("u2");
    assertEquals(Status.QUEUED, u1.status);
    assertEquals(1234, u1.progress);
    // Only the last segment of the stored path "/music/b.mp3" survives as fileName.
    assertEquals("b.mp3", u2.fileName);
    assertTrue(u2.pinned && u2.downloaded && !u1.pinned && !u1.downloaded);

    // A four-byte file that is not a valid map must make the loader broadcast ERROR.
    Files.write(app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 9});
    cache.loadCache("bad.dat", false);
    waitFor(() -> events.contains("AudioCacheLoader.broadcast.ERROR"));
  }

  @Test public void mergeMovesTheOldFileIntoTheCurrentMapAndDeletesIt() throws Exception {
    AudioCacheMap old = new AudioCacheMap(null);
    old.setPath("old-uri", "/music/old.mp3");
    old.setStatus("old-uri", Status.DOWNLOADED);
    // The map is written under Audio490540_cache.dat before the screen opens. Opening the screen
    // must merge its entry into audio_cache.dat and delete the file, while hasCache still answers
    // true for that name.
    writeFile("Audio490540_cache.dat", old);
    screenWith("/song.mp3");
    waitFor(() -> !app.getFileStreamPath("Audio490540_cache.dat").exists());

    assertEquals("audio_cache.dat", cache.currentFilename);
    assertEquals(Status.DOWNLOADED, cache.getItem("old-uri").status);
    assertEquals("old.mp3", cache.getItem("old-uri").fileName);
    assertTrue(AudioCacheService.hasCache(app, "Audio490540_cache.dat"));
  }

  @Test public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
    String uri = base + "/song.mp3";
    cache.loadCache("one.dat", false);
    cache.queueDownload(uri);
    // The download is queued while one.dat is loaded and finishes after two.dat replaced it. Its
    // result must land in one.dat on disk, and two.dat's in-memory map must have no entry for the
    // uri.
    cache.unloadCache("one.dat");
    cache.loadCache("two.dat", false);
    waitFor(() -> events.contains("AudioCache.broadcast.DOWNLOADED"));

    CacheItem item = readFile("one.dat").getItem(uri);
    assertEquals(Status.DOWNLOADED, item.status);
    assertTrue(item.pinned);
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCacheFilePath(item.fileName)).toPath()));
    assertFalse(cache.hasItem(uri));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test public void playPauseStopAndRewindRows() throws Exception {
    Audio490540 screen = screenWith("/song.mp3", "/slow.mp3");
    cache.setPosition(base + "/song.mp3", 5000);
    // Intents from opening the screen are cleared, so the two left after these four selections are
    // only play with index 1 and pause; the song's saved 5000 ms position must also drop to 0.
    others.clear();
    select(screen, 14, 1);
    select(screen, 17, 0);
    select(screen, 16, 1);
    select(screen, 18, 0);
    runStarted();

    assertEquals(2, others.size());
    assertEquals(player.getPlayAction(), others.get(0).getAction());
    assertEquals(1, others.get(0).getIntExtra(Audio490540.EXTRA_TRACK_INDEX, -1));
    assertEquals(player.getPauseAction(), others.get(1).getAction());
    assertEquals(0, cache.getItem(base + "/song.mp3").progress);
  }

  @Test public void syncClearsTheDownloadedFlagOfAMissingFile() throws Exception {
    cache.loadCache("audio_cache.dat", false);
    String gone = base + "/gone.mp3";
    String kept = base + "/song.mp3";
    String path = cache.cacheMap.createPath(kept);
    new File(path).getParentFile().mkdirs();
    Files.write(new File(path).toPath(), AUDIO);
    cache.cacheMap.setPath(kept, path);
    // gone is given a path but no file on disk, while kept has a real file; both are flagged
    // downloaded.
    cache.cacheMap.setPath(gone, cache.cacheMap.createPath(gone));
    cache.setDownloaded(kept, true);
    cache.setDownloaded(gone, true);
    screenWith("/gone.mp3", "/song.mp3");
    // After the screen is stopped and restarted, waitFor expects gone's flag cleared, while kept
    // keeps its flag.
    controller.pause().stop().restart();
    waitFor(() -> !cache.getItem(gone).downloaded);

    assertTrue(cache.getItem(kept).downloaded);
  }

  @Test public void mapRules() throws Exception {
    AudioCacheMap map = new AudioCacheMap(null);
    List<Status> changes = new ArrayList<>();
    map.statusListener = (uri, status) -> changes.add(status);
    map.setStatus("a", Status.QUEUED);
    // Setting the same status twice fires the listener only once, so three calls give two changes.
    map.setStatus("a", Status.QUEUED);
    map.setStatus("a", Status.DOWNLOADED);
    assertEquals(2, changes.size());
    assertEquals(Status.NONE, map.getStatus("unknown"));
    assertFalse(map.hasItem("unknown"));

    AudioCacheMap other = new AudioCacheMap(null);
    other.setStatus("a", Status.ERROR);
    other.setStatus("b", Status.READY);
    map.setStatus("c", Status.PAUSED);
    // transferFrom lets the other map's value win for a shared uri (a becomes ERROR), adds b,
    // keeps c and removes the moved entries from other.
    map.transferFrom(other);
    assertEquals(Status.ERROR, map.getStatus("a"));
    assertEquals(Status.READY, map.getStatus("b"));
    assertEquals(Status.PAUSED, map.getStatus("c"));
    assertFalse(other.hasItem("b"));

    // createPath is deterministic for one uri and keeps its ".mp3" extension.
    assertEquals(map.createPath("http://h/x/song.mp3"), map.createPath("http://h/x/song.mp3"));
    assertTrue(map.createPath("http://h/x/song.mp3").endsWith(".mp3"));
    writeFile("v2.dat", map);
    byte[] bytes = Files.readAllBytes(app.getFileStreamPath("v2.dat").toPath());
    assertEquals(AudioCacheMap.FILE_VERSION, bytes[3]);
    assertEquals(3, bytes[7]);
    // With a different version byte at offset 3, loading must throw IOException instead of reading
    // the file.
    bytes[3] = 2;
    Files.write(app.getFileStreamPath("v2.dat").toPath(), bytes);
    try {
      readFile("v2.dat");
      fail();
    } catch (IOException expected) {
    }
  }
}

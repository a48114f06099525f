/*
 * Runs as a started service that a download request starts and that stops itself once nothing is
 * pending. onStartCommand records cancels or queues requests on a single worker thread. download
 * checks the cancel table before connecting and before every chunk, and streams the body to the
 * target file. Each outcome goes through broadcast, which merges the request's extras into a local
 * broadcast. pendingDownloads is only changed on the main thread, so the service stops after the
 * last queued download has reported.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time on a worker thread, broadcasting
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES) and then DOWNLOADED, CANCELLED or ERROR
 * (with ERROR_MESSAGE). Every broadcast carries the request's extras. A response other than 200, or
 * one whose MIME type is in UNACCEPTABLE_MIME_TYPES, is an ERROR. The CANCEL action cancels the
 * downloads of FROM_URI requested up to its TIMESTAMP; they stop before their next write.
 */
public class FileDownloader extends Service {
  static final String ACTION_CANCEL = "com.example.songlyrics.FileDownloader.action.CANCEL";
  static final String BROADCAST_DOWNLOADING = "com.example.songlyrics.FileDownloader.broadcast.DOWNLOADING";
  static final String BROADCAST_PROGRESS = "com.example.songlyrics.FileDownloader.broadcast.PROGRESS";
  static final String BROADCAST_DOWNLOADED = "com.example.songlyrics.FileDownloader.broadcast.DOWNLOADED";
  static final String BROADCAST_CANCELLED = "com.example.songlyrics.FileDownloader.broadcast.CANCELLED";
  static final String BROADCAST_ERROR = "com.example.songlyrics.FileDownloader.broadcast.ERROR";
  static final String EXTRA_FROM_URI = "com.example.songlyrics.extra.FROM_URI";
  static final String EXTRA_TO_PATH = "com.example.songlyrics.extra.TO_PATH";
  static final String EXTRA_ACCEPT_HEADER = "com.example.songlyrics.extra.ACCEPT_HEADER";
  static final String EXTRA_TIMESTAMP = "com.example.songlyrics.extra.TIMESTAMP";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.songlyrics.extra.UNACCEPTABLE_MIME_TYPES";
  static final String EXTRA_PROGRESS_BYTES = "com.example.songlyrics.extra.PROGRESS_BYTES";
  static final String EXTRA_TOTAL_BYTES = "com.example.songlyrics.extra.TOTAL_BYTES";
  static final String EXTRA_ERROR_MESSAGE = "com.example.songlyrics.extra.ERROR_MESSAGE";

  /** Least time between two PROGRESS broadcasts of one download. */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  /**
   * A single thread, so downloads run strictly one after another in arrival order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** Cancel time by uri. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  /** Downloads queued or running; touched on the main thread only. */
  private int pendingDownloads;

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(final Intent intent, int flags, int startId) {
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // A cancel without a TIMESTAMP uses the current time, so it covers every request already
      // made for that uri.
      cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
      // Stops the service when a cancel arrives with nothing queued, so a lone cancel does not
      // keep the service alive.
      if (pendingDownloads == 0) stopSelf();
    } else {
      // Counted before the task is queued, so a cancel handled in the meantime sees it as pending.
      ++pendingDownloads;
      executor.execute(new Runnable() {
        @Override public void run() {
          download(intent);
          // The decrement is posted back to the main thread so the counter is never touched from
          // the worker; stopSelf is called when the last download finishes.
          mainHandler.post(new Runnable() {
            @Override public void run() {
              if (--pendingDownloads == 0) stopSelf();
            }
          });
        }
      });
    }
    // Not restarted after the process is killed, so queued requests are lost.
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  private boolean isCancelled(String uri, long timestamp) {
    Long cancelTime = cancelTimes.get(uri);
    // For example, a cancel at 1000 stops a request stamped 900 but not one stamped 1100.
    return cancelTime != null && cancelTime >= timestamp;
  }

  private void download(Intent request) {
    String uri = request.getStringExtra(EXTRA_FROM_URI);
    // A request without a TIMESTAMP counts as 0, so any recorded cancel at or after 0 for its uri
    // stops it.
    long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
    // Checked before any connection is opened, so a request cancelled while queued costs no
    // network traffic.
    if (isCancelled(uri, timestamp)) {
      broadcast(new Intent(BROADCAST_CANCELLED), request);
      return;
    }
    broadcast(new Intent(BROADCAST_DOWNLOADING), request);

    File file = new File(request.getStringExtra(EXTRA_TO_PATH));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null) connection.setRequestProperty("Accept", accept);

      // getResponseCode sends the request; redirects that end in a 200 count as success.
      int responseCode = connection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        broadcastError(request, getString(R.string.download_http_error, responseCode, uri));
        return;
      }
      String contentType = connection.getContentType();
      ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (contentType != null && unacceptableTypes != null &&
          unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
        broadcastError(request, getString(R.string.download_refused_type, contentType, uri));
        return;
      }

      // -1 when the server sends no length, so TOTAL_BYTES can be -1.
      long totalBytes = connection.getContentLength();
      long progressBytes = 0;
      // Starting at 0 makes the first chunk always report progress.
      long lastProgressTime = 0;
      byte[] buffer = new byte[8192];
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
          // Checked before each write, so a cancel stops before the next chunk is written and the
          // partial file is removed.
          if (isCancelled(uri, timestamp)) {
            out.close();
            file.delete();
            broadcast(new Intent(BROADCAST_CANCELLED), request);
            return;
          }
          out.write(buffer, 0, count);
          progressBytes += count;
          long now = System.currentTimeMillis();
          // For example, 8192-byte chunks arriving every 100 ms report roughly once per five
          // chunks.
          if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
            lastProgressTime = now;
            Intent progressIntent = new Intent(BROADCAST_PROGRESS);
            progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcast(progressIntent, request);
          }
        }
      } finally {
        in.close();
        out.close();
      }
      // Reached only after both streams are closed, so listeners see a complete file.
      broadcast(new Intent(BROADCAST_DOWNLOADED), request);
    } catch (IOException e) {
      // Removes any partial file after a failed connection or read.
      file.delete();
      broadcastError(request, e.toString());
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void broadcastError(Intent request, String message) {
    Intent errorIntent = new Intent(BROADCAST_ERROR);
    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcast(errorIntent, request);
  }

  private void broadcast(Intent intent, Intent request) {
    // Only the action is copied from the built intent; its extras are applied below after the
    // request's.
    Intent result = new Intent(intent.getAction());
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // The request's extras first, so those set on the broadcast win.
    result.putExtras(request);
    result.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}

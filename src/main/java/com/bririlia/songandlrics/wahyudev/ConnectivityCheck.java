/*
 * Static-only gates consulted on the download path; the private constructor keeps the class from
 * being instantiated.
 */
package com.bririlia.songandlrics.wahyudev;

/**
 * Network checks made before a download. The callers hold no Context to ask the system with, so
 * both answer yes: a download without a network ends in FileDownloader's ERROR broadcast.
 */
public final class ConnectivityCheck {
  private ConnectivityCheck() {
  }

  public static boolean isConnected() {
    return true;
  }

  public static boolean isDownloadAllowed() {
    return true;
  }
}

/*
 * Runs one intent at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from the extras, copies the asset's bytes into the matching shared
 * folder and registers that copy with the media store. It then makes the copy the default sound
 * and broadcasts the outcome. From Android 10 on, the media store row is made first and the bytes
 * are streamed into it. On older systems the file is written first and the row points at its
 * absolute path. Every IOException along the way ends in the ERROR broadcast, not a crash.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a bundled track to the shared folder for its sound type, registers it with the media
 * store as that kind of sound and makes it the default one. The screen hears RINGTONE_SET, or
 * ERROR with EXTRA_ERROR_MESSAGE, as local broadcasts.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Both the item and the folder are read without a null check; the sound type falls back to
    // TYPE_RINGTONE when the extra is absent.
    AudioItem item = intent.getParcelableExtra(Audio490540.EXTRA_AUDIO_ITEM);
    String audioFolder = intent.getStringExtra(Audio490540.EXTRA_AUDIO_FOLDER);
    int ringtoneType = intent.getIntExtra(Audio490540.EXTRA_RINGTONE_TYPE,
      RingtoneManager.TYPE_RINGTONE);

    String directory;
    String flag;
    // The switch picks the shared folder and the media store flag column together. Any type other
    // than notification or alarm lands in the ringtone folder, but the original type value is
    // still passed to setActualDefaultRingtoneUri.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        break;
      default:
        directory = Environment.DIRECTORY_RINGTONES;
        flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        break;
    }

    Intent result;
    try {
      // Only the last path segment names the copy and drives the MIME guess, so "tones/bell.mp3"
      // is stored as "bell.mp3". An extension the guesser does not know gives a null MIME type.
      String name = new File(item.uri).getName();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
      values.put(flag, true);
      // The asset path joins the folder and the item's uri, so folder "audio" and uri
      // "tones/bell.mp3" open "audio/tones/bell.mp3" from the app's assets.
      String asset = audioFolder + "/" + item.uri;
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android 10 the media store makes the file in the shared folder and takes its bytes.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
          copyAsset(asset, getContentResolver().openOutputStream(uri));
        }
      } else {
        // The result of mkdirs is not checked. If the folder can't be made, FileOutputStream
        // throws FileNotFoundException, an IOException, and the service answers with ERROR.
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        File file = new File(folder, name);
        copyAsset(asset, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      }
      // A null row from either branch becomes an IOException, so the ERROR broadcast also covers a
      // store that refused the insert.
      if (uri == null) {
        throw new IOException("The media store did not take " + name);
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
      result = new Intent(Audio490540.RINGTONE_SET);
    } catch (IOException e) {
      result = new Intent(Audio490540.ERROR);
      result.putExtra(Audio490540.EXTRA_ERROR_MESSAGE, e.getMessage());
    }
    // IntentFilter matching needs every category on the intent to appear in the filter, so a
    // receiver must list CATEGORY_DEFAULT to hear either result.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private void copyAsset(String asset, OutputStream out) throws IOException {
    // Try-with-resources closes the output even when opening the asset fails, because out is
    // already a resource by then. Resources close in reverse order: the asset stream first, then
    // the target.
    try (OutputStream target = out; InputStream in = getAssets().open(asset)) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        target.write(buffer, 0, count);
      }
    }
  }
}

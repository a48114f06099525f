/*
 * Tests setting a track as ringtone, notification or alarm from the screen's context menu. In that
 * menu the item group picks the type (1 ringtone, 2 notification, 3 alarm) and the item id picks
 * the track position. When permissions are missing, the screen first opens the system
 * write-settings screen (request code 50), then asks for storage with the group as request code.
 * Only after both does it start SetRingtoneService. The service is run synchronously, and its
 * result is heard through local broadcasts. Other tests check the guards that only show a toast:
 * unmounted storage, a device without telephony, and a live stream.
 */
package com.bririlia.songandlrics.wahyudev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * 0 is PackageManager.PERMISSION_GRANTED; -1, used below, is PERMISSION_DENIED.
     */
    private static final int[] GRANTED = {0};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // By default storage is mounted and both permissions are granted; tests that need
        // otherwise revoke them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void withPermissionsEachTypeBecomesTheDefaultAndIsAnnounced() throws Exception {
        Audio490540 screen = screen();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] files = {"tone_a.wav", "tone_c.wav", "tone_e.wav"};
        for (int i = 0; i < 3; i++) {
            // Group i+1 sets type i+1 from track i: ringtone from tone_a.wav, notification from
            // tone_c.wav, alarm from tone_e.wav.
            select(screen, i + 1, i);
            runService();
            // Each run broadcasts exactly one intent, so the i-th heard intent belongs to the i-th
            // run.
            assertEquals(Audio490540.RINGTONE_SET, heard.get(i).getAction());
            // The type's new default URI points to a media row. Its _data path lies in the type's
            // folder and its type flag is 1.
            Cursor row = app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                new String[]{"_data", flags[i]}, null, null, null);
            row.moveToFirst();
            File file = new File(row.getString(0));
            assertEquals(folders[i], file.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            row.close();
            // The stored file must match the bundled asset byte for byte.
            assertArrayEquals(app.getAssets().open("audio/" + files[i]).readAllBytes(),
                Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void settingsScreenThenStoragePermissionResumeTheSameRequest() {
        Audio490540 screen = screenWithoutPermissions();
        // Notification (group 2) from track 1, "Tone C", with neither permission granted.
        select(screen, 2, 1);
        ShadowActivity.IntentForResult asked = confirmSettingsScreen(screen);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(50, asked.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // After the settings screen returns OK with WRITE_SETTINGS granted, the same pending
        // choice goes on to ask for storage, using request code 2 (its group).
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, GRANTED);
        // The storage grant starts the service with the item and type chosen before both
        // permission steps, so the request outlives them.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("Tone C",
            ((AudioItem) started.getParcelableExtra(Audio490540.EXTRA_AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
            started.getIntExtra(Audio490540.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void refusalsClearTheRequest() {
        Audio490540 screen = screenWithoutPermissions();
        select(screen, 3, 0);
        ShadowActivity.IntentForResult asked = confirmSettingsScreen(screen);
        // A cancelled settings result drops the pending request; a later OK result for the same
        // intent therefore asks for nothing.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        select(screen, 3, 0);
        String[] storage = {STORAGE};
        // A storage denial also drops the request, so the grant that follows starts no service.
        screen.onRequestPermissionsResult(3, storage, new int[]{-1});
        screen.onRequestPermissionsResult(3, storage, GRANTED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingStorageAndNoTelephonyShowTheirToastsAndSetNothing() {
        Audio490540 screen = screen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertToastOnly(screen, 2, "No storage to set the notification sound");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertToastOnly(screen, 1, "This device has no phone to set a ringtone for");
        // The missing-phone check applies only to ringtones; a notification on the same device
        // still starts the service.
        select(screen, 2, 0);
        assertEquals(SetRingtoneService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void liveStreamShowsItsToastAndSetsNothing() throws Exception {
        // Port 0 binds any free port, which becomes part of the live item's URI; the server is
        // stopped even if the assertion fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            assertToastOnly(screenWith("http://127.0.0.1:" + server.getAddress().getPort(),
                AudioItem.Type.LIVE_STREAM), 3, "A live stream cannot be set as the alarm sound");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingTrackIsReportedAndSetsNothing() {
        Audio490540 screen = screenWith("gone.wav", AudioItem.Type.AUDIO);
        select(screen, 2, 0);
        runService();
        // A track whose file does not exist ends in an ERROR broadcast whose message names the
        // file, and the notification default stays unset.
        Intent error = heard.get(0);
        assertEquals(Audio490540.ERROR, error.getAction());
        assertTrue(error.getStringExtra(Audio490540.EXTRA_ERROR_MESSAGE).contains("gone.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
            RingtoneManager.TYPE_NOTIFICATION));
    }

    // Also gathers what passes the screen's SetRingtoneReceiver filter.
    private Audio490540 screen() {
        TestHost.bindServices();
        IntentFilter filter = new IntentFilter(Audio490540.RINGTONE_SET);
        filter.addAction(Audio490540.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen starts, so every result broadcast during the test lands in
        // heard.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return TestHost.startScreen().get();
    }

    // The app-op at its default makes canWrite follow the WRITE_SETTINGS grant.
    private Audio490540 screenWithoutPermissions() {
        // Both permissions are denied before the screen is built.
        shadowOf(app).denyPermissions(STORAGE, Manifest.permission.WRITE_SETTINGS);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
            AppOpsManager.MODE_DEFAULT);
        return screen();
    }

    // A one-track playlist, handed over as the playlist manager does.
    private Audio490540 screenWith(String uri, AudioItem.Type type) {
        Audio490540 screen = screen();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.type = type;
        Playlist.Builder playlist = new Playlist.Builder(screen);
        playlist.id = playlist.name = "other";
        playlist.items = Collections.singletonList(item.build());
        Audio490540_PlaylistManager.setPlaylist(playlist.build());
        // The PLAYLIST_EXPANDED broadcast and the looper pass make the screen show the one-track
        // playlist just set as the static playlist.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent(Audio490540_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void runService() {
        // Runs the next started service intent synchronously, then idles so its local broadcast
        // reaches heard.
        Robolectric.buildIntentService(SetRingtoneService.class,
            shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Audio490540 screen, int group, int position) {
        // Builds a menu item with the group as type selector and the position as item id, and
        // asserts the screen handled it.
        assertTrue(screen.onContextItemSelected(
            new RoboMenu(screen).add(group, position, 0, "item")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertToastOnly(Audio490540 screen, int group, String toast) {
        select(screen, group, 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A guard that only shows a toast must leave no started service behind.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static ShadowActivity.IntentForResult confirmSettingsScreen(Audio490540 screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }
}

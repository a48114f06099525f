/*
 * Drives the Audio490540 screen and the Audio490540_PlaylistManager intent service under
 * Robolectric. Started services are not run on their own, so runManager pops the next intent
 * addressed to the manager and runs it synchronously. A local receiver records each manager
 * broadcast by its short name, in arrival order. The tests check the load-then-expand start-up and
 * the shuffle and repeat modes, both stored in SharedPreferences. They also check cursor moves,
 * saving and loading by age, and the error and cancel statuses. setUp clears the static playlist
 * so no test inherits another's playlist.
 */
package com.bririlia.songandlrics.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Manager actions are this prefix plus "action." plus a name; broadcasts are this prefix plus
     * "broadcast." plus a name.
     */
    private static final String PREFIX = "com.bririlia.songandlrics.wahyudev.Audio490540.PlaylistManager.";
    private static final String EXTRA = "com.bririlia.songandlrics.wahyudev.PlaylistManager.extra.";
    /**
     * Every intent built by intent() names this file, so SAVE and LOAD meet on the same file. The
     * tests also overwrite it and delete it directly.
     */
    private static final String FILE = "Audio490540_playlist.json";

    private Application app;
    private AudioService service;
    /**
     * Filled by the receiver registered in setUp; tests compare the whole list, so order and count
     * both matter.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = TestHost.bindServices();
        Audio490540_PlaylistManager.setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and the 10 characters of "broadcast.", so PREFIX +
                // "broadcast.PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10));
            }
        }, filter);
    }

    /** Runs the next intent the app started for the playlist manager; returns its action. */
    private String runManager() {
        Intent intent;
        // Pops started-service intents in order and discards those for other components until one
        // targets the manager or the queue is empty.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null &&
                 !Audio490540_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
        assertTrue("no intent for the playlist manager", intent != null);
        handle(intent);
        // Skips the 7 characters of "action.", so PREFIX + "action.LOAD" returns "LOAD".
        return intent.getAction().substring(PREFIX.length() + 7);
    }

    private void handle(Intent intent) {
        // handleIntent runs the work on the test thread. Idling the main looper afterwards
        // delivers the local broadcasts and any UI updates the work posted.
        Robolectric.buildIntentService(Audio490540_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio490540_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Starts the screen as the host does; it loads (nothing saved yet) and then expands. */
    private Audio490540 startScreen() {
        // Setting up the screen queues a LOAD. With no saved file that LOAD leads to an EXPAND,
        // which ends with the status SAVED.
        Audio490540 activity = Robolectric.buildActivity(Audio490540.class).setup().get();
        assertEquals("LOAD", runManager());
        assertEquals("EXPAND", runManager());
        assertEquals(PlaylistStatus.SAVED, Audio490540_PlaylistManager.getStatus(app));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(Audio490540 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, so the
        // layout pass above must place the requested position inside 480×800.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private SharedPreferences prefs() {
        // Reads the same preferences file the activity writes, through its own PREFS_NAME.
        return app.getSharedPreferences(Audio490540.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static MenuItem menuItem(Audio490540 activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    @Test
    public void screenListsBundledTracksAndRowsReachTheScreen() {
        Audio490540 activity = startScreen();
        View first = row(activity, 0);
        // Positions 0 and 2 hold "Tone A" and "Tone E", the bundled tracks in their order.
        assertEquals("Tone A", ((TextView) first.findViewById(R.id.playlist_row_title)).getText().toString());
        assertEquals("Tone E", ((TextView) row(activity, 2).findViewById(R.id.playlist_row_title)).getText().toString());

        first.performClick();
        // Clicking a row makes its position the playlist's current index.
        assertEquals(0, Audio490540_PlaylistManager.getPlaylist().getCurrentIndex());

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, 1).createContextMenu(menu);
        assertTrue(menu.size() > 0);
        // The context menu built for row 1 takes that row's title, "Tone C", as its header.
        assertEquals("Tone C", menu.getHeaderTitle().toString());
    }

    @Test
    public void shuffleButtonTogglesKeepsModeAndPermutes() {
        Audio490540 activity = startScreen();
        View button = activity.findViewById(R.id.indicator_shuffle);
        button.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString(Audio490540.PREFS_SHUFFLE_MODE, null));
        // The shuffle order is random, so it is sorted before the check; a sorted order of [0, 1,
        // 2] proves it is a permutation of the three track indices.
        ArrayList<Integer> order = new ArrayList<>(Audio490540_PlaylistManager.getPlaylist().shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);

        // The menu is rebuilt only after invalidation and a looper pass; only then does the
        // checked state show the current mode.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(activity, R.id.shuffle_mode_on).isChecked());

        button.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString(Audio490540.PREFS_SHUFFLE_MODE, null));
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsMode() {
        Audio490540 activity = startScreen();
        View button = activity.findViewById(R.id.indicator_repeat);
        // The arrays are aligned by index. Starting from OFF, each click advances ONE_TRACK, then
        // ALL_TRACKS, then back to OFF, with the matching toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString(Audio490540.PREFS_REPEAT_MODE, null));
        }

        activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs().getString(Audio490540.PREFS_REPEAT_MODE, null));
        // Choosing the menu entry updates both the stored preference and the live playlist's
        // repeatMode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio490540_PlaylistManager.getPlaylist().repeatMode);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(activity, R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void previousAndNextMoveTheCursorWithoutService() {
        Playlist.Builder other = new Playlist.Builder(app);
        other.id = "other";
        // The bound service gets a playlist with a different id ("other") before the screen
        // starts, unlike the other tests.
        service.setPlaylist(other.build());
        Audio490540 activity = Robolectric.buildActivity(Audio490540.class).setup().get();
        TestHost.runPlaylistManager();
        Playlist playlist = Audio490540_PlaylistManager.getPlaylist();
        View next = activity.findViewById(R.id.next);
        View prev = activity.findViewById(R.id.prev);
        next.performClick();
        next.performClick();
        // Two clicks end on index 1, so the first click reaches the first track from a start
        // before it.
        assertEquals(1, playlist.getCurrentIndex());
        // The state indicator shows only on the current track's row.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.playlist_row_state).getVisibility());
        prev.performClick();
        prev.performClick();
        // repeat OFF: no track before the first, the cursor stays
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.playlist_row_state).getVisibility());
    }

    @Test
    public void refreshExpandsAndAnimates() {
        Audio490540 activity = startScreen();
        MenuItem refresh = menuItem(activity, R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the EXPAND is pending, and collapses
        // once it has finished.
        assertTrue(refresh.isActionViewExpanded());
        Playlist before = Audio490540_PlaylistManager.getPlaylist();
        broadcasts.clear();
        assertEquals("EXPAND", runManager());
        // An EXPAND broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so an expand also saves.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // Expanding replaces the static playlist with a new object instead of changing the old
        // one.
        assertNotSame(before, Audio490540_PlaylistManager.getPlaylist());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * Builds a one-track live-stream playlist whose timestamp lies `age` milliseconds in the past,
     * makes it the static playlist and runs SAVE. The SAVED status is asserted before the playlist
     * is returned.
     */
    private Playlist saved(long age) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "id";
        builder.name = "name";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1:1/live";
        item.title = "Live";
        item.year = "2001";
        item.type = AudioItem.Type.LIVE_STREAM;
        builder.items = new ArrayList<>(Collections.singletonList(item.build()));
        builder.timestamp = System.currentTimeMillis() - age;
        Playlist playlist = builder.build();
        Audio490540_PlaylistManager.setPlaylist(playlist);
        handle(intent("SAVE"));
        assertEquals(PlaylistStatus.SAVED, Audio490540_PlaylistManager.getStatus(app));
        return playlist;
    }

    private PlaylistStatus load(long maxAge) {
        // Clearing the static playlist first means any playlist present afterwards came from the
        // file.
        Audio490540_PlaylistManager.setPlaylist(null);
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return Audio490540_PlaylistManager.getStatus(app);
    }

    @Test
    public void saveThenLoadGivesAnEqualPlaylistByAge() {
        // The playlist is saved 2 hours old (7,200,000 ms); a 24-hour limit (86,400,000 ms)
        // accepts it as FRESH.
        Playlist original = saved(7200000L);
        assertEquals(PlaylistStatus.FRESH, load(86400000L));
        Playlist loaded = Audio490540_PlaylistManager.getPlaylist();
        assertNotSame(original, loaded);
        assertTrue(loaded.isSamePlaylist(original));
        assertEquals(original.type, loaded.type);
        assertEquals(original.shuffleMode, loaded.shuffleMode);
        assertEquals(original.repeatMode, loaded.repeatMode);
        assertEquals(original.items, loaded.items);
        assertEquals(original.timestamp, loaded.timestamp);

        // A 1-hour limit (3,600,000 ms) is shorter than the playlist's 2 hours. The result is
        // STALE, with no playlist kept. A limit of 0 then loads it again as FRESH.
        assertEquals(PlaylistStatus.STALE, load(3600000L));
        assertNull(Audio490540_PlaylistManager.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, load(0L));

        app.deleteFile(FILE);
        // With the file gone the status is NOT_FOUND. Each failed load, stale or missing,
        // broadcasts PLAYLIST_NOT_LOADED, which gives the five broadcasts in order.
        assertEquals(PlaylistStatus.NOT_FOUND, load(0L));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);
    }

    @Test
    public void badFileNothingToSaveAndCancelReportErrors() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // Writes JSON cut off after its first key, so parsing fails and the load reports
        // ERROR_LOADING.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        assertEquals(PlaylistStatus.ERROR_LOADING, load(0L));

        // The failed load left no playlist, so SAVE has nothing to write. It ends in ERROR_SAVING
        // and an ERROR broadcast.
        handle(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio490540_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR"), broadcasts);

        // Saving first means a readable file exists, so only the cancel can stop the load that
        // follows.
        saved(0L);
        Audio490540_PlaylistManager manager =
                Robolectric.buildIntentService(Audio490540_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, and onHandleIntent is then called directly. The
        // cancel is therefore in place before the LOAD runs, which ends as CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio490540_PlaylistManager.getStatus(app));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.items = new ArrayList<>();
        for (String uri : new String[] {"a.wav", "b.wav", "c.wav"}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            builder.items.add(item.build());
        }
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        // With repeat OFF, a manual next at the last index (2) returns -1 and leaves the cursor at
        // 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track only on AUTOMATIC advance; a MANUAL next still moves
        // on and wraps from 2 to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS lets previous wrap from index 0 to the last index, 2.
        assertEquals(2, playlist.previous());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // In shuffle mode moves follow shuffleOrder [2, 0, 1]. Current index 2 sits at slot 0, so
        // previous wraps to slot 2 (index 1). From there automatic next wraps to slot 0 (index 2),
        // then moves to slot 1 (index 0).
        assertEquals(1, playlist.previous());
        assertEquals(2, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    }
}

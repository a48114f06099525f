/*
 * Drives the player screen and AudioService under Robolectric. ShadowMediaPlayer reports every
 * source as DURATION long and ready at once, and TestHost binds the service and opens the screen.
 * deliver loops over the playlist manager's started intents and feeds those meant for AudioService
 * into the single bound instance until a round starts none. idle advances the main looper's clock
 * so progress updates, the pause blink and the end of a track all happen on schedule. Rows 0, 1
 * and 2 hold Tone A, Tone C and Tone E, which the tests check through the screen's views and the
 * service's state.
 */
package com.bririlia.songandlrics.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * With 5000 ms per track, time_total reads "0:05", and idling DURATION + 100 ms is enough to
     * pass the end of any track.
     */
    private static final int DURATION = 5000;

    private Application app;
    private AudioService service;
    private ActivityController<Audio490540> controller;
    private Audio490540 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes the duration and a preparation delay of 0, so preparing completes
        // without any looper time passing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = TestHost.bindServices();
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    private void start() {
        controller = TestHost.startScreen();
        screen = controller.get();
        deliver();
    }

    /** Runs the services the app started: the playlist manager's intents, and the player's. */
    private void deliver() {
        List<Intent> intents;
        // Handling one intent can start more, so the loop repeats until a round starts nothing;
        // intents for other services are dropped.
        while (!(intents = TestHost.runPlaylistManager()).isEmpty()) {
            for (Intent intent : intents) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                    service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void idle(long millis) {
        // idleFor moves the looper clock forward, running every delayed post due within that span
        // before deliver runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    private void tap(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 so view holders exist; without a layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        deliver();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String sharedText() {
        // Each call consumes the next started activity, so each share must be followed by its own
        // sharedText.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Makes a bundled track fail as MediaPlayer takes it. */
    private void unplayable(String file) throws IOException {
        // The exception is keyed on the asset's data source and persists for the rest of the test,
        // so every later attempt to play that file fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getAssets().openFd("audio/" + file)),
                new IOException("unplayable"));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        start();
        tap(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        // 2100 ms floors to 2 seconds, so the label reads "0:02".
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayAgainNextPreviousAndStopGoThroughTheService() {
        start();
        tap(0);
        idle(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, time_current blinks: it is hidden after 500 ms and shown again after
        // another 500.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // About a second played before the pause, so resuming must continue from at least 1000 ms,
        // not from 0.
        assertTrue(service.getCurrentPosition() >= 1000);
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Stop must reset the label to "0:00" and bring back the play button.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        start();
        tap(2);
        // Row 2 is the last track, so in the starting repeat mode its end stops playback.
        idle(DURATION + 100);
        assertEquals(AudioService.State.Stopped, service.getState());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Under ONE_TRACK the same row starts over, so the index stays 2 and the position is back
        // under a second.
        tap(2);
        idle(DURATION + 100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);

        // A second click changes the mode again, so the end of Tone E now moves on to Tone A and
        // playback continues.
        click(R.id.indicator_repeat);
        idle(DURATION);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone A", service.getNowPlayingText());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        start();
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // The order is forced to [2, 0, 1]: Tone E at index 2 is followed by index 0 (Tone A),
        // next goes to index 1 (Tone C) and previous returns to Tone A.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        tap(2);
        idle(DURATION + 100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
        click(R.id.next);
        assertEquals("Tone C", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", service.getNowPlayingText());
    }

    @Test
    public void seekBarDragSeeksAndThePositionBroadcastMovesTheBar() {
        start();
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true makes the screen treat this as a drag, so it seeks the service to 3000 ms.
        // The bar and the "0:03" label are then set by the service's position broadcast.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        deliver();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shareSendsThePlayingTrackOrTheAppNameAndGoToCurrentTrackToasts() {
        start();
        menu(R.id.share);
        // With nothing played yet, the shared text falls back to the app name.
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Tone C", sharedText());

        RoboMenuItem rowShare = new RoboMenuItem(0);
        rowShare.setGroupId(4);
        // The context item targets row 0, so it shares Tone A even while Tone C is playing.
        screen.onContextItemSelected(rowShare);
        assertEquals("Listening to Tone A", sharedText());

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        Audio490540_PlaylistManager.setPlaylist(null);
        // The AutoPlayTrack extra 2 must start Tone E as soon as the service is bound, with no
        // tap.
        screen = Robolectric.buildActivity(Audio490540.class,
                new Intent(app, Audio490540.class).putExtra("AutoPlayTrack", 2)).setup().get();
        deliver();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void recreatedScreenKeepsTheStatusText() {
        start();
        tap(0);
        // After recreate, the new screen instance must show the playing title again once intents
        // are delivered.
        controller.recreate();
        screen = controller.get();
        deliver();
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void loadedOrExpandedCopyOfThePlayingListIsTakenWithItsTrack() {
        start();
        tap(1);
        Playlist playing = service.getPlaylist();
        // Reloading the same file gives the manager a new Playlist object. The service must adopt
        // it and keep the current index 1, and a refresh from the menu must do the same.
        Robolectric.buildIntentService(Audio490540_PlaylistManager.class,
                Audio490540_PlaylistManager.createLoadIntent(app, "Audio490540_playlist.json"))
                .create().handleIntent();
        assertSame(Audio490540_PlaylistManager.getPlaylist(), service.getPlaylist());
        assertNotSame(playing, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        menu(R.id.refresh);
        assertSame(Audio490540_PlaylistManager.getPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void remoteItemIsStreamedFromItsUri() throws IOException {
        // The server has no contexts; it only needs to own a real port for the uri. The media info
        // provider answers 7000 ms for that uri alone and null for every other source.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(uri))
                    ? new ShadowMediaPlayer.MediaInfo(7000, 0) : null);
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            item.type = AudioItem.Type.LIVE_STREAM;
            Playlist.Builder list = new Playlist.Builder(app);
            list.items = Collections.singletonList(item.build());
            // Next and previous are sent before any playlist is set; the later play must still
            // work.
            service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
            service.onStartCommand(new Intent(service.getPreviousAction()), 0, 1);
            service.setPlaylist(list.build());
            service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
            deliver();
            assertEquals(AudioService.State.Playing, service.getState());
            assertTrue(service.isStreaming());
            assertEquals(7000, service.getDuration());
            // The item has no title, so the now-playing text is its uri.
            assertEquals(uri, service.getNowPlayingText());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unplayableTrackStopsAndTheScreenShowsTheError() throws IOException {
        start();
        unplayable("tone_c.wav");
        tap(1);
        // The failing track leaves the service stopped, and the error text replaces the title.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Tone C", text(R.id.track_title));

        unplayable("tone_e.wav");
        tap(0);
        // Tone C still fails from before, and after Tone A ends the error shown names Tone E.
        idle(DURATION + 100);
        assertEquals("Unable to play Tone E", text(R.id.track_title));
    }

    @Test
    public void playingOnSkipsUnplayableTracksUntilAllFailedInARow() throws IOException {
        start();
        click(R.id.indicator_repeat);
        // Two clicks set the mode that plays on past the last track; after Tone A ends, the
        // unplayable Tone C is skipped and Tone E plays.
        click(R.id.indicator_repeat);
        unplayable("tone_c.wav");
        tap(0);
        idle(DURATION + 100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone E", service.getNowPlayingText());

        unplayable("tone_a.wav");
        unplayable("tone_e.wav");
        // With all three tracks unplayable, every attempt fails in a row, so playback stops with
        // Tone E's error.
        idle(DURATION);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Tone E", text(R.id.track_title));
    }
}

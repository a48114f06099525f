package com.bririlia.songandlrics.wahyudev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part in tests: starts the launcher screen and runs the playlist manager's
 * intents that the app started, as Android would.
 */
final class TestHost {

    private TestHost() {
    }

    /** Starts the screen on a fresh process state and lets the manager build the bundled playlist. */
    static ActivityController<Audio490540> startScreen() {
        Audio490540_PlaylistManager.setPlaylist(null);
        ActivityController<Audio490540> controller =
                Robolectric.buildActivity(Audio490540.class).setup();
        runPlaylistManager();
        return controller;
    }

    /**
     * Drops the process-wide local broadcast manager, so that no receiver left registered by an
     * earlier test's screen hears this test's broadcasts, as in a new process.
     */
    static void resetBroadcasts() {
        try {
            java.lang.reflect.Field instance =
                    android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Answers the screen's two bindService calls as the host does, on fresh local broadcasts: the
     * cache service's binder for any bind, the player service's for its START intent.
     */
    static AudioService bindServices() {
        resetBroadcasts();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        return bindAudioService();
    }

    /**
     * Creates the player service and answers the screen's bindService (its START intent) with it,
     * as the host does.
     */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("com.bririlia.songandlrics.wahyudev.audio.action.START", null, app,
                AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(null));
        return service;
    }

    /**
     * Handles every started Audio490540_PlaylistManager intent until none is left, idling the main
     * looper between them, and gives back the other started services' intents in order.
     */
    static List<Intent> runPlaylistManager() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio490540_PlaylistManager.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(Audio490540_PlaylistManager.class, intent)
                        .create().handleIntent();
            } else {
                others.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }
}

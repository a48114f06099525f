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

/*
 * Resolves the app's own MAIN/LAUNCHER activity through the package manager, builds that activity
 * with Robolectric from the launcher intent, and prints what the screen shows: the action-bar
 * title, the now-playing line, and the text of each laid-out track row. TestHost.bindServices runs
 * before the activity is built, and TestHost.runPlaylistManager runs only after setup.
 */
package com.bririlia.songandlrics.wahyudev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (Robolectric): the manifest's MAIN/LAUNCHER activity, then prints what
 * its screen shows. Run with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Restricting the query to the app's package keeps launcher entries of other packages out
        // of the result.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        TestHost.bindServices();
        // Takes the first match; if no launcher activity resolves, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // Makes the intent explicit, so the built activity receives the same intent with exactly
        // the resolved component.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        TestHost.runPlaylistManager();

        System.out.println("=== " + info.activityInfo.name + " ===");
        System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + "  [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + "]");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views, so the loop would
        // print nothing. The fixed 480×800 bounds decide how many rows exist and get printed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // allText ends each child's text with a newline; trimming and replacing the newlines
            // puts each row on one output line.
            System.out.println("Track " + (i + 1) + ": "
                    + ScreenStartTest.allText(list.getChildAt(i)).trim().replace('\n', ' '));
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

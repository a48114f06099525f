/*
 * Starts the Audio490540 screen after TestHost.bindServices and checks what it shows before
 * anything plays. The checks cover the title, the play/pause state, empty track and time fields,
 * and one child in the ad layout. A list is also checked: it holds every title from the
 * Audio490540_track_titles array, in array order. allText is shared with Launch for reading a
 * row's text.
 */
package com.bririlia.songandlrics.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    @Test
    public void startShowsControlsBundledTracksAndNoTrack() {
        TestHost.bindServices();
        Audio490540 screen = TestHost.startScreen().get();

        assertEquals("Songs", screen.getSupportActionBar().getTitle().toString());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // The RecyclerView creates its child rows only during layout; the 480×800 bounds must hold
        // every bundled row for getChildAt(i) to cover all titles.
        list.layout(0, 0, 480, 800);
        String[] titles = screen.getResources().getStringArray(R.array.Audio490540_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // contains allows other text in the row besides the title.
            assertTrue(allText(list.getChildAt(i)).contains(titles[i]));
        }
    }

    private static String text(Audio490540 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Collects the visible text under a view depth-first. A TextView, Buttons included, returns
     * its own text. A ViewGroup appends each child's text followed by a newline, so a row holding
     * TextViews "A" and "B" gives "A\nB\n". Any other view gives an empty string.
     */
    static String allText(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                text.append(allText(group.getChildAt(i))).append('\n');
        }
        return text.toString();
    }
}

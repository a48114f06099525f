/*
 * Gives every screen a shared setup: onCreate lays out the screen through the subclass's
 * setContentView() and, when isToolbarEnabled() says so, makes the layout's toolbar view the
 * support action bar. setToolbarTitle then writes to that action bar, or to the window title when
 * there is none. ParentChecker reads getParentClassNamesArray() to tell whether some parent
 * screen's class can be loaded.
 */
package com.bririlia.songandlrics.wahyudev;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and, when the
 * toolbar is enabled, makes the layout's Toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of a screen's parent screens is a class of this app.
     */
    public static class ParentChecker {
        /**
         * Returns true on the first listed name, other than the screen's own class, that
         * Class.forName can load; names that fail to load are passed over, so an empty array, or
         * one naming only unknown classes and the screen itself, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    if (!className.equals(activity.getClass().getName())) {
                        Class.forName(className);
                        return true;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, or findViewById finds
        // nothing and no action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);
}

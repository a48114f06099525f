/*
 * Reads the app's label, preferring a given string resource and otherwise asking the package
 * manager.
 */
package com.bririlia.songandlrics.wahyudev;

import android.content.Context;

/**
 * The app's label.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getLabelResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource, which
        // sends getLabel to the package manager.
        return context.getApplicationInfo().labelRes;
    }

    /** The label from the given resource, or the one the package manager gives when it is 0 or -1. */
    static String getLabel(Context context, int labelId) {
        if (labelId > 0)
            return context.getString(labelId);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

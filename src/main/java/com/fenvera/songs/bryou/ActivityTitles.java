/*
 * Looks up a screen title: the label the manifest gives one of the app's activities, chosen by its
 * place in a resource array, or else the app's own label.
 */
package com.fenvera.songs.bryou;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the activity at that index of R.array.activity_000_classes, or the app's label
     * for -1 or an activity that cannot be found.
     */
    static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // Array entries are class names relative to the package, so an entry "Audio587999"
                // becomes the package name followed by ".Audio587999".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reached both for an index out of range and after a failed lookup.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}

package com.mivorio.dev476632.app478969;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Looks up the app's activities, listed by simple class name in R.array.activity_000_classes.
 */
public class SettingsHelper {

    /**
     * Index of the calling activity's simple class name in the list, or -1.
     */
    public static int getCategoryId(Context context) {
        String name = context.getClass().getSimpleName();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The label of the activity at that index; the app's label if it has none.
     */
    public static String getCategoryName(Context context, int id) {
        String label = getActivityLabel(context, id);
        if (label.length() == 0) {
            PackageManager pm = context.getPackageManager();
            label = context.getApplicationInfo().loadLabel(pm).toString();
        }
        return label;
    }

    /**
     * The manifest label of the activity at that index, or "" for an invalid index or an
     * activity the manifest does not declare.
     */
    public static String getActivityLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(
                    new ComponentName(packageName, packageName + "." + classes[index]), 0);
            return info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

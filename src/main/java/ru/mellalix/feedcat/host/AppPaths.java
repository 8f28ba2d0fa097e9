/*
 * Holds the app's private files directory, returned with a trailing slash for joining file names.
 */
package ru.mellalix.feedcat.host;

import android.content.Context;

public class AppPaths {
    private String dirPath;

    AppPaths(Context context) {
        dirPath = context.getFilesDir().getPath();
    }

    public String getDirPath() {
        return dirPath + "/";
    }
}

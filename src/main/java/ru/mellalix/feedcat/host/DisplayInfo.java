/*
 * Reports screen measurements taken from the activity's default display. getScreenHeight reads the
 * display metrics through the window service once and caches both width and height, with 0 meaning
 * not yet read. getDensity queries the display again on every call.
 */
package ru.mellalix.feedcat.host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

@SuppressWarnings("unused")
public class DisplayInfo {
    /**
     * Sizes captured once at construction from Display.getSize.
     */
    private int screenWidth;
    private int screenHeight;
    private int cachedWidth = 0;
    private int cachedHeight = 0;

    private Activity activity;
    private Context context;

    DisplayInfo(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        Display display = this.activity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
    }

    public int getScreenHeight() {
        // A zero cache counts as unread, so a display reporting 0 height would be queried on every
        // call.
        if (cachedHeight != 0) {
            return cachedHeight;
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        cachedWidth = dm.widthPixels;
        cachedHeight = dm.heightPixels;

        return cachedHeight;
    }

    /**
     * The screen's density in dpi.
     */
    public int getDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.densityDpi;
    }
}

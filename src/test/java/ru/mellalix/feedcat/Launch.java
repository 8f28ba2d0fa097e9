/*
 * Runs the app's start-up once under Robolectric with no ANDROID_ID set, then prints either the
 * error text on screen or the URL the WebView was last given.
 */
package ru.mellalix.feedcat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity in Robolectric as the device does, hands the URL that the
 * WebView was given to its WebViewClient, and prints what the screen then shows.
 * Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Screen screen = new Screen(null);
        // error() is null when no error view is in the layout, so a non-null value means an error
        // is on screen.
        System.out.println(screen.error() != null ? "FeedCat shows the error: " + screen.error()
                : "FeedCat shows the page: " + screen.loadedUrl());
    }
}

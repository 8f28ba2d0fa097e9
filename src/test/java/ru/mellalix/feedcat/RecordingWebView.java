/*
 * A Robolectric shadow for WebView that stores the argument of the last setInitialScale call and
 * whether timers were paused last. Tests reach it through Shadow.extract on the activity's
 * WebView.
 */
package ru.mellalix.feedcat;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView drops the initial scale and timer calls: this shadow keeps them.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * The last percentage passed in, or 0 if the activity never set one.
     */
    int initialScale;
    /**
     * Set true by pauseTimers and false by resumeTimers, so it shows only the most recent call.
     */
    boolean timersPaused;

    @Implementation
    protected void setInitialScale(int scaleInPercent) {
        initialScale = scaleInPercent;
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }
}

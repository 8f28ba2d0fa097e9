/*
 * Launches MainActivity through Robolectric's ActivityController under an optional ANDROID_ID and
 * exposes its WebView. It acts as the device WebView's side, passing URLs straight to the
 * WebViewClient. open() reports the last loaded URL as a started page, and send() delivers a page
 * message as a navigation. The other helpers read state back: the generated page file, view
 * visibility, the error text and, through reflection, the MediaPlayers held by SoundPlayer.
 * await() runs the main looper until a condition holds, which is how results from background work
 * become visible.
 */
package ru.mellalix.feedcat;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.mellalix.feedcat.host.AppHost;
import ru.mellalix.feedcat.web.SoundPlayer;

/**
 * MainActivity launched as the device launches it. It plays the device WebView's part: the URL
 * that the WebView is given, and each message that a page sends, go to its WebViewClient.
 */
class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView surface;

    Screen(String androidId) {
        // Without a MediaInfo for a data source, ShadowMediaPlayer fails on it. Giving an empty
        // one for any source lets every sound load.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        if (androidId != null) {
            // Set before the activity is built, so anything it reads while starting up sees the
            // test's value.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, androidId);
        }
        // setup() takes the activity through create, start, resume and visible before the views
        // are looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        surface = activity.findViewById(R.id.surface);
        // Tests must call open() again each time the activity loads a new page they want started,
        // as in the back-button test.
        open();
    }

    /** The WebView starts loading the URL it was last given. */
    void open() {
        shadowOf(surface).getWebViewClient().onPageStarted(surface, loadedUrl(), null);
    }

    /** A page navigates to a message URL. */
    void send(String message) {
        // The client's return value is ignored; only the side effects on the activity matter.
        shadowOf(surface).getWebViewClient().shouldOverrideUrlLoading(surface, message);
    }

    static String backaction(String action, int score) throws Exception {
        // For example, backaction("saveScore", 50) gives "nnd2de::backaction::PARAMS::" followed
        // by the URL-encoded {"action":"saveScore","data":{"playscore":50}}.
        return "nnd2de::backaction::PARAMS::" + URLEncoder.encode(
                "{\"action\":\"" + action + "\",\"data\":{\"playscore\":" + score + "}}", "UTF-8");
    }

    String loadedUrl() {
        return shadowOf(surface).getLastLoadedUrl();
    }

    static String pagePath(String url) {
        return url.substring("file:///".length(), url.indexOf('?'));
    }

    String page() throws Exception {
        return new String(Files.readAllBytes(Paths.get(pagePath(loadedUrl()))), "UTF-8");
    }

    boolean shown(int id) {
        View view = activity.findViewById(id);
        // An id missing from the layout counts as not shown.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The text of the error on screen, or null. */
    String error() {
        TextView errorText = activity.findViewById(R.id.errorText);
        // Null when no errorText view is attached, which is how tests see that an error has gone.
        return errorText == null ? null : errorText.getText().toString();
    }

    @SuppressWarnings("unchecked")
    MediaPlayer player(String id) throws Exception {
        // Reads the private field host of MainActivity and then SoundPlayer's private players map.
        // Renaming either field breaks this. An unknown id gives null.
        Field host = MainActivity.class.getDeclaredField("host");
        host.setAccessible(true);
        SoundPlayer sound = ((AppHost) host.get(activity)).getWebController().getSound();
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Map<String, MediaPlayer>) players.get(sound)).get(id);
    }

    /** Runs the main looper until done holds, as background tasks post their results to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // A ten-second wall-clock limit keeps a condition that never holds from hanging the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives background threads time to post results, and idle() then runs
            // whatever reached the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

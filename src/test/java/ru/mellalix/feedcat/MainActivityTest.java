/*
 * Drives MainActivity's message handling with "nnd2de::" URLs sent through Screen to the
 * WebViewClient. The tests then check the loaded page file, the visible views, the ad banner and
 * the music players. RecordingWebView is installed as the WebView shadow, so scale and timer calls
 * can be checked. Each test starts a new activity with no ANDROID_ID set.
 */
package ru.mellalix.feedcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import com.google.android.gms.ads.AdView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    @Test
    public void startShowsMainPageWithItsStrings() throws Exception {
        Screen screen = new Screen(null);

        assertTrue(screen.loadedUrl().startsWith("file:///"));
        assertTrue(screen.loadedUrl().contains("/main.html?"));
        String page = screen.page();
        assertTrue(page.contains(screen.activity.getString(R.string.ready_feed_cat)));
        assertFalse(page.contains("{{"));
        // At start the preloader animation shows and the game banner stays hidden.
        assertTrue(screen.shown(R.id.anim));
        assertFalse(screen.shown(R.id.adViewGame));
    }

    @Test
    public void loadBuildsPageWithParamsAndUnknownPageShowsError() throws Exception {
        Screen screen = new Screen(null);
        String mainPath = Screen.pagePath(screen.loadedUrl());

        // The message form is "load::<page>::params::<value>". Here m_cat_02 ends up in the state
        // page as an android_asset PNG URL.
        screen.send("nnd2de::load::state::params::m_cat_02");
        assertTrue(screen.loadedUrl().contains("/state.html?"));
        assertTrue(screen.page().contains("file:///android_asset/m_cat_02.png"));
        // Loading a new page deletes the file written for the previous one.
        assertFalse(new File(mainPath).exists());

        // An unknown page name shows error_unknown_load once "loaded" arrives, and the preloader
        // root stays visible.
        screen.send("nnd2de::load::nowhere::params::");
        screen.send("nnd2de::loaded");
        assertEquals(screen.activity.getString(R.string.error_unknown_load), screen.error());
        assertTrue(screen.shown(R.id.root));
    }

    @Test
    public void loadedHidesPreloaderAndPlaysPageMusic() throws Exception {
        Screen screen = new Screen(null);
        // "loaded" hides the preloader and starts the MAIN track. Without the show-ads suffix, the
        // banner stays hidden.
        screen.send("nnd2de::loaded");
        assertFalse(screen.shown(R.id.root));
        assertTrue(screen.player("MAIN").isPlaying());
        assertFalse(screen.shown(R.id.adViewGame));

        screen.send("nnd2de::load::state::params::m_cat_01");
        // After loading the state page, its STATE track replaces MAIN, and the "::show-ads" suffix
        // shows the banner.
        screen.send("nnd2de::loaded::show-ads");
        assertFalse(screen.player("MAIN").isPlaying());
        assertTrue(screen.player("STATE").isPlaying());
        assertTrue(screen.shown(R.id.adViewGame));
    }

    @Test
    public void soundPlaysThatMeowAndIgnoresUnknownIds() throws Exception {
        Screen screen = new Screen(null);
        // Sound ids map to upper-case player keys: meow3 gives MEOW3. An unknown id such as meow9
        // is ignored with no error and leaves MEOW3 playing.
        screen.send("nnd2de::sound::meow3::play");
        assertTrue(screen.player("MEOW3").isPlaying());
        assertFalse(screen.player("MEOW2").isPlaying());

        screen.send("nnd2de::sound::meow9::play");
        assertNull(screen.error());
        assertTrue(screen.player("MEOW3").isPlaying());
    }

    @Test
    public void adsShowAndHide() {
        Screen screen = new Screen(null);
        AdView banner = screen.activity.findViewById(R.id.adViewGame);

        screen.send("nnd2de::show-ads");
        assertTrue(screen.shown(R.id.adViewGame));
        // The stub AdView keeps the request, which shows that an ad was asked for.
        assertNotNull(banner.getLastRequest());

        screen.send("nnd2de::hide-ads");
        assertFalse(screen.shown(R.id.adViewGame));
    }

    @Test
    public void closeFinishes() {
        Screen screen = new Screen(null);
        screen.send("nnd2de::close");
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void restartReloadsLastPage() {
        Screen screen = new Screen(null);
        screen.send("nnd2de::load::state::params::m_cat_01");
        String statePage = screen.loadedUrl();
        // Loading a different URL shows that restart reloads the state page itself, not whatever
        // the WebView holds.
        screen.surface.loadUrl("about:blank");

        screen.send("nnd2de::restart");
        assertEquals(statePage, screen.loadedUrl());
    }

    @Test
    public void backLeavesStateForMainThenFinishes() {
        Screen screen = new Screen(null);
        screen.send("nnd2de::load::state::params::m_cat_01");

        // Back on the state page loads the main page instead of finishing. open() hands that new
        // URL to the client; back on the main page then finishes.
        screen.activity.onBackPressed();
        assertFalse(screen.activity.isFinishing());
        screen.open();
        assertTrue(screen.loadedUrl().contains("/main.html?"));

        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void pauseAndResume() throws Exception {
        Screen screen = new Screen(null);
        screen.send("nnd2de::loaded");
        RecordingWebView web = Shadow.extract(screen.surface);

        // Pause stops the WebView timers and the music, and resume restarts both.
        screen.controller.pause();
        assertTrue(web.timersPaused);
        assertFalse(screen.player("MAIN").isPlaying());

        screen.controller.resume();
        assertFalse(web.timersPaused);
        assertTrue(screen.player("MAIN").isPlaying());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pageScaleFollowsDensity() {
        Screen screen = new Screen(null);
        RecordingWebView web = Shadow.extract(screen.surface);
        // At xhdpi (density 2.0), the activity is expected to set an initial scale of 41 percent.
        assertEquals(41, web.initialScale);
    }
}

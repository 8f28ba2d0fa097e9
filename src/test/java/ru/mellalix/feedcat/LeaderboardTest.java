/*
 * Runs the leaderboard flow end to end under Robolectric against a LeaderboardServer on a loopback
 * port. The static block points the app at that port before any test runs. Each test gets a fresh
 * server, and players are seeded through register. Screen launches MainActivity under a chosen
 * ANDROID_ID and sends it backaction messages. Because server answers reach the main looper from
 * background work, checks wait on Screen.await. Rows are read from the R.id.list layout, where row
 * art tells the player's own row from the others.
 */
package ru.mellalix.feedcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.ads.AdView;

import leaderboard.LeaderboardServer;
import ru.mellalix.feedcat.host.Storage;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    /**
     * Picked once when the class loads, so the system property and every test's server share one
     * port.
     */
    private static final int PORT = freePort();

    static {
        // Set in a static block so the property is in place before any test builds a Screen.
        System.setProperty("feedcat.base_url", "http://127.0.0.1:" + PORT + "/FTC/cloud/?a=");
    }

    private LeaderboardServer server;

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed before returning, so
     * only the number is kept.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws Exception {
        // A new server per test, started by its constructor, so players seeded in one test never
        // show up in another.
        server = new LeaderboardServer(PORT);
    }

    @After
    public void stopServer() {
        // Frees PORT so the next test's server can bind the same port.
        server.stop();
    }

    private void register(String uid, String name, int score) throws Exception {
        // Calls the server's answer directly, in process and not over HTTP, to seed a player
        // before the app asks for anything.
        server.answer(new JSONObject().put("action", "addUID").put("uid", uid).put("uName", name).put("score", score));
    }

    /** An unregistered player posts a score and gets the register form. */
    private static Screen registerForm() throws Exception {
        // No player is seeded under uid "me" here, so posting a score ends on the register form.
        Screen screen = new Screen("me");
        screen.send(Screen.backaction("postScore", 30));
        Screen.await(() -> screen.shown(R.id.regForm));
        return screen;
    }

    private static String row(Screen screen, int index, int field) {
        LinearLayout list = screen.activity.findViewById(R.id.list);
        // Reads one text field of the index-th row. It throws if the list has fewer rows.
        return ((TextView) list.getChildAt(index).findViewById(field)).getText().toString();
    }

    private static int rowArt(Screen screen, int index) {
        LinearLayout list = screen.activity.findViewById(R.id.list);
        // The shadow reports which drawable resource made the row's background, which tells
        // line_bottom_light from line_bottom_light_active.
        return shadowOf(list.getChildAt(index).getBackground()).getCreatedFromResId();
    }

    @Test
    public void saveScoreKeepsBiggestAndBadJsonShowsError() throws Exception {
        Screen screen = new Screen(null);
        screen.send(Screen.backaction("saveScore", 50));
        // BIGGESTSCORE keeps the larger value: 50 and then 20 leaves "50".
        screen.send(Screen.backaction("saveScore", 20));
        assertEquals("50", Storage.getValue(screen.activity, "BIGGESTSCORE"));

        // "%7B" decodes to "{", so the params become "{broken", which is not valid JSON.
        screen.send("nnd2de::backaction::PARAMS::%7Bbroken");
        // The error is still expected after five simulated seconds. This is past the three seconds
        // after which the network and server errors are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(screen.activity.getString(R.string.save_data_corrupted), screen.error());
    }

    @Test
    public void postScoreWithoutNetworkShowsErrorForThreeSeconds() throws Exception {
        Screen screen = new Screen("me");
        ConnectivityManager connectivity = (ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        screen.send(Screen.backaction("postScore", 10));
        // Checked without await, so the no-connection error appears synchronously and the
        // leaderboard never opens.
        assertEquals(screen.activity.getString(R.string.no_internet_connection), screen.error());
        assertFalse(screen.shown(R.id.leaderboard));

        // Three simulated seconds later, the error and the preloader root are both gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.error());
        assertFalse(screen.shown(R.id.root));
    }

    @Test
    public void guestSeesRatingsWithOwnRowHighlighted() throws Exception {
        register("u1", "Tom", 90);
        register("me", "Mia", 40);
        Screen screen = new Screen("me");

        // A playscore of -1 opens the leaderboard without showing a score of the player's own
        // (yourScore stays hidden).
        screen.send(Screen.backaction("postScore", -1));
        assertTrue(screen.shown(R.id.leaderboard));
        // The stub AdView records the request, so a non-null value shows the leaderboard asked for
        // an ad.
        assertNotNull(((AdView) screen.activity.findViewById(R.id.adViewLeader)).getLastRequest());
        Screen.await(() -> screen.shown(R.id.leaderList));

        assertEquals("Tom", row(screen, 0, R.id.name));
        // Tom's 90 ranks above Mia's 40. Only the row whose uid matches the ANDROID_ID "me" gets
        // the active background.
        assertEquals(R.drawable.line_bottom_light, rowArt(screen, 0));
        assertEquals("2.", row(screen, 1, R.id.num));
        assertEquals("Mia", row(screen, 1, R.id.name));
        assertEquals(R.drawable.line_bottom_light_active, rowArt(screen, 1));
        assertFalse(screen.shown(R.id.yourScore));
    }

    @Test
    public void scoreIsSentForRegisteredPlayerAndOthersGetRegisterForm() throws Exception {
        register("u1", "Tom", 50);
        register("me", "Mia", 10);
        Screen screen = new Screen("me");
        screen.send(Screen.backaction("postScore", 70));
        Screen.await(() -> screen.shown(R.id.leaderList));
        // Mia's 70 beats Tom's 50, so she moves to row 0 with 70. This shows the posted score was
        // stored as her best.
        assertEquals("Mia", row(screen, 0, R.id.name));
        assertEquals("70", row(screen, 0, R.id.score));

        // A second Screen with an unregistered ANDROID_ID gets the register form instead of a
        // score update.
        Screen stranger = new Screen("stranger");
        stranger.send(Screen.backaction("postScore", 70));
        Screen.await(() -> stranger.shown(R.id.regForm));
    }

    @Test
    public void registerNeedsLongFreeNickname() throws Exception {
        register("u1", "Taken", 50);
        Screen screen = registerForm();
        EditText nickname = screen.activity.findViewById(R.id.nickname);
        String nicknameError = screen.activity.getString(R.string.nickname_error);

        nickname.setText("Mia");
        screen.activity.findViewById(R.id.doReg).performClick();
        // The three-letter "Mia" is rejected synchronously with nickname_error, while the
        // four-letter "Mia1" later passes.
        assertEquals(nicknameError, String.valueOf(nickname.getError()));

        // The old error is cleared so that the await below waits for a new one from the server.
        nickname.setError(null);
        nickname.setText("Taken");
        screen.activity.findViewById(R.id.doReg).performClick();
        // "Taken" belongs to u1, so the server refuses it and the app sets an error on the field
        // while the form stays open.
        Screen.await(() -> nickname.getError() != null);
        assertTrue(screen.shown(R.id.regForm));

        nickname.setText("Mia1");
        screen.activity.findViewById(R.id.doReg).performClick();
        Screen.await(() -> !screen.shown(R.id.regForm));
        // Mia1 is registered with the 30 posted by registerForm, so she sits below Taken's 50 and
        // her row is highlighted.
        assertEquals("Taken", row(screen, 0, R.id.name));
        assertEquals("Mia1", row(screen, 1, R.id.name));
        assertEquals(R.drawable.line_bottom_light_active, rowArt(screen, 1));
    }

    @Test
    public void closeButtonsHideRegisterFormAndLeaderboard() throws Exception {
        Screen screen = registerForm();

        // backReg closes only the register form and leaves the leaderboard open; applyBtn then
        // closes the leaderboard.
        screen.activity.findViewById(R.id.backReg).performClick();
        assertFalse(screen.shown(R.id.regForm));
        assertTrue(screen.shown(R.id.leaderboard));

        screen.activity.findViewById(R.id.applyBtn).performClick();
        assertFalse(screen.shown(R.id.leaderboard));
    }

    @Test
    public void backClosesRegisterFormThenLeaderboard() throws Exception {
        Screen screen = registerForm();

        // Back closes one layer at a time: first the form, then the leaderboard. It never finishes
        // the activity while either is open.
        screen.activity.onBackPressed();
        assertFalse(screen.shown(R.id.regForm));
        assertTrue(screen.shown(R.id.leaderboard));

        screen.activity.onBackPressed();
        assertFalse(screen.shown(R.id.leaderboard));
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void serverErrorShowsItsDescriptionForAWhile() throws Exception {
        Screen screen = new Screen(null);
        // With no ANDROID_ID set, the request carries no uid. The server's "No uid given" is then
        // shown word for word.
        screen.send(Screen.backaction("postScore", 5));
        Screen.await(() -> screen.error() != null);
        assertEquals("No uid given", screen.error());

        // Server errors are cleared after three simulated seconds, like the no-connection error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.error());
    }
}

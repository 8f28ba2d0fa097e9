/*
 * Loads the game's sounds from the assets into prepared MediaPlayers keyed by name ("MAIN",
 * "STATE", "MEOW1" and so on), then plays, pauses and resumes them by key. The two music tracks
 * loop at reduced volume, and the meow effects play once. pauseAll stops and rewinds everything
 * that is playing. rememberAndPause and resumePaused form a pair: the first records which players
 * were running as a string of keys, and the second restarts them from where they stopped.
 */
package ru.mellalix.feedcat.web;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

import ru.mellalix.feedcat.host.AppHost;

public class SoundPlayer {
    /**
     * Maps each key to its player; only the constructor fills it, and keys whose load never ran
     * are absent.
     */
    private Map<String, MediaPlayer> players = null;
    /**
     * Keys of the players paused by rememberAndPause, each followed by "||"; resumePaused empties
     * it.
     */
    private String pausedKeys = "";

    public SoundPlayer(AppHost hostController) {
        players = new HashMap<>();
        // One try covers every load, so the first failure skips all later sounds, while players
        // already put in the map stay usable.
        try {
            // Main song
            MediaPlayer mediaPlayer = new MediaPlayer();
            AssetFileDescriptor descriptor = hostController.getContext().getAssets().openFd("main.ogg");
            mediaPlayer.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength()
            );
            // MediaPlayer no longer needs the caller's descriptor once setDataSource returns, so
            // it can be closed before prepare.
            descriptor.close();

            // prepare is synchronous and blocks while the asset is made ready, so construction
            // does all loading up front.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            // The two music tracks play at 0.65 volume on both channels; the effects keep the
            // default.
            mediaPlayer.setVolume(0.65f, 0.65f);
            players.put("MAIN", mediaPlayer);

            // State song
            MediaPlayer mediaPlayer1 = new MediaPlayer();
            AssetFileDescriptor descriptor1 = hostController.getContext().getAssets().openFd("state.ogg");
            mediaPlayer1.setDataSource(
                    descriptor1.getFileDescriptor(),
                    descriptor1.getStartOffset(),
                    descriptor1.getLength()
            );
            descriptor1.close();
            mediaPlayer1.prepare();
            mediaPlayer1.setLooping(true);
            mediaPlayer1.setVolume(0.65f, 0.65f);
            players.put("STATE", mediaPlayer1);

            // Meow songs
            MediaPlayer mediaPlayer2 = new MediaPlayer();
            AssetFileDescriptor descriptor2 = hostController.getContext().getAssets().openFd("meow1.ogg");
            mediaPlayer2.setDataSource(
                    descriptor2.getFileDescriptor(),
                    descriptor2.getStartOffset(),
                    descriptor2.getLength()
            );
            descriptor2.close();
            mediaPlayer2.prepare();
            // Effects do not loop, so each playSound call gives a single meow.
            mediaPlayer2.setLooping(false);
            players.put("MEOW1", mediaPlayer2);

            MediaPlayer mediaPlayer3 = new MediaPlayer();
            AssetFileDescriptor descriptor3 = hostController.getContext().getAssets().openFd("meow2.ogg");
            mediaPlayer3.setDataSource(
                    descriptor3.getFileDescriptor(),
                    descriptor3.getStartOffset(),
                    descriptor3.getLength()
            );
            descriptor3.close();
            mediaPlayer3.prepare();
            mediaPlayer3.setLooping(false);
            players.put("MEOW2", mediaPlayer3);

            MediaPlayer mediaPlayer4 = new MediaPlayer();
            AssetFileDescriptor descriptor4 = hostController.getContext().getAssets().openFd("meow3.ogg");
            mediaPlayer4.setDataSource(
                    descriptor4.getFileDescriptor(),
                    descriptor4.getStartOffset(),
                    descriptor4.getLength()
            );
            descriptor4.close();
            mediaPlayer4.prepare();
            mediaPlayer4.setLooping(false);
            players.put("MEOW3", mediaPlayer4);

            MediaPlayer mediaPlayer5 = new MediaPlayer();
            AssetFileDescriptor descriptor5 = hostController.getContext().getAssets().openFd("meow3.ogg");
            mediaPlayer5.setDataSource(
                    descriptor5.getFileDescriptor(),
                    descriptor5.getStartOffset(),
                    descriptor5.getLength()
            );
            descriptor5.close();
            mediaPlayer5.prepare();
            mediaPlayer5.setLooping(false);
            players.put("MEOW3", mediaPlayer5).release();

            MediaPlayer mediaPlayer6 = new MediaPlayer();
            AssetFileDescriptor descriptor6 = hostController.getContext().getAssets().openFd("meow4.ogg");
            mediaPlayer6.setDataSource(
                    descriptor6.getFileDescriptor(),
                    descriptor6.getStartOffset(),
                    descriptor6.getLength()
            );
            descriptor6.close();
            mediaPlayer6.prepare();
            mediaPlayer6.setLooping(false);
            players.put("MEOW4", mediaPlayer6);

            MediaPlayer mediaPlayer7 = new MediaPlayer();
            AssetFileDescriptor descriptor7 = hostController.getContext().getAssets().openFd("meow5.ogg");
            mediaPlayer7.setDataSource(
                    descriptor7.getFileDescriptor(),
                    descriptor7.getStartOffset(),
                    descriptor7.getLength()
            );
            descriptor7.close();
            mediaPlayer7.prepare();
            mediaPlayer7.setLooping(false);
            players.put("MEOW5", mediaPlayer7);

            MediaPlayer mediaPlayer8 = new MediaPlayer();
            AssetFileDescriptor descriptor8 = hostController.getContext().getAssets().openFd("meow6.ogg");
            mediaPlayer8.setDataSource(
                    descriptor8.getFileDescriptor(),
                    descriptor8.getStartOffset(),
                    descriptor8.getLength()
            );
            descriptor8.close();
            mediaPlayer8.prepare();
            mediaPlayer8.setLooping(false);
            players.put("MEOW6", mediaPlayer8);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Players are rewound after pausing, so a later start plays from the beginning, unlike
     * rememberAndPause.
     */
    public void pauseAll() {
        for (Map.Entry<String, MediaPlayer> entry: players.entrySet()) {
            if (entry.getValue().isPlaying()) {
                entry.getValue().pause();
                entry.getValue().seekTo(0);
            }
        }
    }

    /**
     * Unknown keys are ignored. A sound that is already playing is rewound first, so a repeated
     * call restarts it. An effect that has finished plays again from the start.
     */
    public void playSound(String id) {
        if (!players.containsKey(id)) {
            return;
        }

        if (players.get(id).isPlaying()) {
            players.get(id).pause();
            players.get(id).seekTo(0);
        }

        players.get(id).start();
    }

    /**
     * Only players that are playing right now are recorded, and they keep their position for
     * resumePaused. A second call before resuming appends the keys again, which is harmless
     * because resumePaused only tests containment.
     */
    public void rememberAndPause() {
        for (Map.Entry<String, MediaPlayer> entry: players.entrySet()) {
            if (entry.getValue().isPlaying()) {
                pausedKeys += entry.getKey() + "||";
                entry.getValue().pause();
            }
        }
    }

    /**
     * Matching is a substring test on pausedKeys, so each player whose key appears is started
     * once; the record is then cleared even if nothing matched.
     */
    public void resumePaused() {
        for (Map.Entry<String, MediaPlayer> entry: players.entrySet()) {
            if (pausedKeys.contains(entry.getKey())) {
                entry.getValue().start();
            }
        }

        pausedKeys = "";
    }
}

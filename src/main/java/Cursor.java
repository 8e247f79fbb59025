/*
 * Plays looped MIDI music, one track per number, through a single Player kept between calls. play
 * loads the track unless it is already loaded, seeks to the saved position, applies the shared
 * volume and starts. stop records the position in milliseconds before stopping, so a later play of
 * the same track resumes there, while reset also clears the position and closes the player. Every
 * step swallows exceptions, so a failing device leaves the music silent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Music player: MIDI track n is /res/music<n>.mid, looped. */
public final class Cursor {

    // 0..100
    public static int volume = 80;
    // Resume point in ms; 0 = start
    public int position;

    private GameState game;
    private Player player;
    private int track = -1;

    public Cursor(GameState game) {
        this.game = game;
    }

    public void load(int track) {
        try {
            // The same track is already loaded, so the player and its position are kept.
            if (player != null && this.track == track) {
                return;
            }
            close();
            InputStream in = Cursor.class.getResourceAsStream("/res/music" + track + ".mid");
            // A missing resource leaves player null, and play then returns without sound.
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            this.track = track;
        } catch (Exception e) {
        }
    }

    public void play(int track) {
        try {
            if (!GameScreen.soundEnabled) {
                return;
            }
            load(track);
            if (player == null) {
                return;
            }
            // position is in ms but setMediaTime takes microseconds: 1500 ms becomes 1,500,000.
            player.setMediaTime(position * 1000L);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                // Media time is in microseconds; dividing by 1000 stores ms, e.g. 2,340,000
                // becomes 2340.
                position = (int) (player.getMediaTime() / 1000);
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void reset() {
        try {
            stop();
            position = 0;
            close();
        } catch (Exception e) {
        }
    }

    private void close() {
        if (player != null) {
            player.close();
            player = null;
            // track -1 makes the next load build a new player, even for the same number.
            track = -1;
        }
    }
}

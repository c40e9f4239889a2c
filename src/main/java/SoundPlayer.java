/*
 * Loops one MIDI resource through an MMAPI Player. Each play first closes any player already held.
 * Pause and resume act on the held player and ignore any exception.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music, /music.mid, over and over.
 */
public final class SoundPlayer {

    private Player player;

    public final void play() {
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            // A loop count of -1 repeats the music without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            System.out.println("music err");
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Before play, or after stop, player is null. The exception that raises is caught, so the call
     * does nothing.
     */
    public final void pause() {
        try {
            player.stop();
        } catch (Exception e) {}
    }

    public final void resume() {
        try {
            player.start();
        } catch (Exception e) {}
    }
}

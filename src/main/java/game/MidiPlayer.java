/*
 * Plays MIDI tracks on a background thread that start launches. Callers post a track number with
 * requestTrack. Every 50 ms the loop in run copies Engine's sound flag into enabled, publishes
 * currentTrack to Engine.currentMusic and plays any pending request. Track numbers 0 to 14 index
 * the players array and are mapped to resource ids for loading. loadPlayer closes earlier players
 * before it prefetches a new one. The player thread and callers share these static fields without
 * locking.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MidiPlayer implements Runnable {

    static boolean running = false;
    /**
     * A value of -1 means no request is waiting.
     */
    static int pendingTrack = -1;
    static Engine engine;
    static boolean enabled = false;

    private static Player[] players = new Player[15];
    private static int playerCount;
    private static int currentTrack;

    public final void start(final Engine engine) {
        MidiPlayer.engine = engine;
        MidiPlayer.running = true;

        new Thread(this).start();
    }

    public static void requestTrack(final int track) {
        // A new request is dropped while an earlier one is still waiting, so the first request
        // wins until run consumes it.
        if (pendingTrack == -1) {
            pendingTrack = track;
        }
    }

    private static byte[] readTrack(final int index) {
        return Engine.loadResource(index);
    }

    public final void run() {
        while (running) {
            enabled = Engine.soundEnabled;
            Engine.currentMusic = currentTrack;

            if (pendingTrack != -1) {
                playTrack(pendingTrack);
                pendingTrack = -1;
            }

            Thread.yield();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {

            }
        }

    }

    /** Maps a track number to the resource holding its MIDI data, or -1. */
    private static int mapSoundId(final int id) {
        // Track numbers outside 0 to 14 give -1, and loadPlayer then loads nothing; tracks 11 and
        // 12 share one resource.
        switch (id) {
            case 0:
                return 156;

            case 1:
                return 155;

            case 2:
                return 157;

            case 3:
                return 154;

            case 4:
                return 153;

            case 5:
                return 165;

            case 6:
                return 168;

            case 7:
                return 159;

            case 8:
                return 166;

            case 9:
                return 160;

            case 10:
                return 162;

            case 11:
                return 167;

            case 12:
                return 167;

            case 13:
                return 161;

            case 14:
                return 158;

            default:
                return -1;
        }
    }

    public static void stopAll() {
        // The count and current track are reset before the players are closed, so stopTrack does
        // nothing afterwards.
        playerCount = 0;
        currentTrack = -1;

        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }

        System.gc();
    }

    private static Player createPlayer(final int n, final String s) {
        Player player = null;
        // If Manager.createPlayer throws, null is returned; the realize call in loadPlayer then
        // fails, and its catch leaves the slot empty.
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readTrack(n));

        try {
            player = Manager.createPlayer(byteArrayInputStream, s);
            byteArrayInputStream.close();
        } catch (Exception ex) {
        }

        return player;
    }

    private static void loadPlayer(final int index) {
        final int resource;
        if ((resource = mapSoundId(index)) == -1) {
            return;
        }
        // A player already loaded for this track is reused as it is.
        if (players[index] != null) {
            return;
        }

        try {
            // only one prefetched player is kept at a time
            if (playerCount >= 1) {
                for (int i = 0; i < players.length; ++i) {
                    if (players[i] != null) {
                        players[i].close();
                        players[i] = null;

                        // Closing stops once the count drops below one; with a count of 1, only
                        // the first non-null player found is closed.
                        if (--playerCount < 1) {
                            break;
                        }
                    }
                }
            }

            System.gc();

            players[index] = createPlayer(resource, "audio/midi");

            // Realizing and prefetching here acquire the player's resources before playTrack calls
            // start.
            players[index].realize();
            players[index].prefetch();

            // The count is raised only after both steps succeed; on failure the catch closes the
            // half-made player.
            ++playerCount;
        } catch (Exception ex) {
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
            }
        }
    }

    private static void playTrack(final int track) {

        // Nothing plays while sound is off or when the track is -1.
        if (enabled && track != -1) {
            // track 7 is not interrupted while it is playing
            if (players != null && players.length > 7 && players[7] != null && players[7].getState() == Player.STARTED) {
                return;
            }

            // The running track is stopped first, because loading the new track may close its
            // player.
            stopTrack();

            try {
                if (currentTrack != -1) {
                    currentTrack = -1;
                }

                if (players[track] == null) {
                    loadPlayer(track);
                }

                if (players[track] != null) {
                    // If the player has no volume control, the cast result is null and the call
                    // below throws; the catch then leaves the track unstarted.
                    final VolumeControl volumeControl = (VolumeControl) players[track].getControl("VolumeControl");
                    // 100 is the top of VolumeControl's 0 to 100 level range.
                    volumeControl.setLevel(100);

                    players[track].start();
                    currentTrack = track;
                    // The engine's sound request is cleared only when a track has actually
                    // started.
                    Engine.soundRequest = -1;
                }

            } catch (Exception ex) {
            }
        }
    }

    public static void stopTrack() {
        // With no current track there is nothing to stop.
        if (currentTrack < 0) {
            return;
        }

        try {
            players[currentTrack].stop();
            currentTrack = -1;

        } catch (Exception ex) {
        }
    }

    public static boolean isPlaying(final int n) {
        // -1 and tracks that were never loaded count as not playing.
        if (n == -1 || players[n] == null) {
            return false;
        }

        if (players[n].getState() == Player.STARTED) {
            return true;
        }

        return false;
    }

    /** Returns the current track if it is one of tracks 0 to 4 and still playing, else -1. */
    public static int getCurrentTrack() {
        if (currentTrack > 4 || currentTrack == -1 || players[currentTrack] == null) {
            return -1;
        }

        if (players[currentTrack].getState() != Player.STARTED) {

            return -1;
        }

        return currentTrack;
    }
}

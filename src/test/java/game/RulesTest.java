/*
 * Checks the rules the pool game's jobs rest on: sprite draw order, animation sequences, sprite
 * parsing and clipping, probe tracing, colour tables and music tracks. Each test first boots and
 * chooses pool through Boot. Tests that replace SpriteInstance.buckets swap in a fresh three-slot
 * array under the engine lock and restore it in finally. The running frame loop therefore neither
 * draws the test's sprites nor loses its own.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The rules the pool game's jobs rest on. */
public class RulesTest {

    @Before
    public void start() throws Exception {
        Boot.start();
        Boot.choosePool();
    }

    /**
     * A registered, non-looping type-81 sprite at (10, 10). Colour, priority and layer are the
     * parameters, so overlapping boxes show which one draws last.
     */
    private static SpriteInstance box(final int colour, final int priority, final int layer) {
        final SpriteInstance s = new SpriteInstance();
        s.configure(81, 10, 10, 0, 0, colour, priority, layer, false);
        s.looping = false;
        s.register();
        return s;
    }

    private static int top() {
        final Image img = Image.createImage(30, 30);
        SpriteInstance.drawAll(img.getGraphics(), false);
        // Pixel (15, 13) lies where every box drawn here overlaps, so it shows the colour of the
        // last sprite drawn.
        return Boot.rgb(img, 15, 13);
    }

    @Test
    public void spritesDrawByLayerThenPriority() {
        synchronized (GameApp.engine) {
            final SpriteInstance[] saved = SpriteInstance.buckets;
            SpriteInstance.buckets = new SpriteInstance[3];
            try {
                final SpriteInstance blue = box(0x0000FF, 2, 1);
                box(0xFF0000, 1, 1);
                // Blue at priority 2 covers red at priority 1 in the same layer. Green, added
                // later at the same priority, stays under blue. White in layer 2 covers all, even
                // at priority 0, so layer decides before priority.
                assertEquals(0x0000FF, top());
                box(0x00FF00, 2, 1);
                assertEquals(0x0000FF, top());
                final SpriteInstance white = box(0xFFFFFF, 0, 2);
                assertEquals(0xFFFFFF, top());
                white.unregister();
                assertFalse(white.isRegistered());
                assertEquals(0x0000FF, top());
                // After blue.setOrder(0, -1), green is the colour on top.
                blue.setOrder(0, -1);
                assertEquals(0x00FF00, top());
            } finally {
                SpriteInstance.buckets = saved;
            }
        }
    }

    @Test
    public void sequencesSwitchAndStop() {
        synchronized (GameApp.engine) {
            final SpriteInstance[] saved = SpriteInstance.buckets;
            SpriteInstance.buckets = new SpriteInstance[3];
            try {
                final SpriteInstance sp = new SpriteInstance(12, 13);
                sp.setSequence(0);
                sp.register();
                SpriteInstance.drawAll(null, false);
                // The sprite has 2 frames, so one draw after setSequence(0) reaches the last
                // frame.
                assertTrue(sp.isLastFrame());
                sp.nextSequence = 0;
                SpriteInstance.drawAll(null, false);
                // A pending nextSequence takes effect on the next draw, restarts at frame 0 and is
                // cleared to -1.
                assertEquals(0, sp.frame);
                assertEquals(-1, sp.nextSequence);
                sp.looping = false;
                for (int i = 0; i < 12; i++) {
                    SpriteInstance.drawAll(null, false);
                }
                // With looping off, twelve more draws stop on frame 1 instead of wrapping back to
                // 0.
                assertEquals(1, sp.frame);
            } finally {
                SpriteInstance.buckets = saved;
            }
        }
    }

    @Test
    public void spriteFramesOf128EntriesAndClipsOutsideDrawNothing() {
        // The sizes add up to 5 + 7 + 2 + 512 + 3 = 529 bytes. data[13] = 128 entries of 4 bytes
        // each gives the 512-byte frame checked below.
        final byte[] data = new byte[5 + 7 + 2 + 128 * 4 + 3];
        data[0] = (byte) 200;
        data[2] = data[3] = data[4] = 1;
        data[13] = (byte) 128;
        data[data.length - 3] = 2; // the region after the frame
        data[data.length - 1] = 9;
        final Sprite s = Sprite.getInstance(data);
        assertEquals(512, s.frameData[0].length);
        assertArrayEquals(new byte[] {2, 0, 9}, s.regionData[0]);
        // The hand-built sprite was cached under id 200, and clearing that slot keeps it out of
        // later lookups.
        Sprite.cache[200] = null;
        // a part right of the clip, with the intersecting clip on
        final SpriteInstance sp = new SpriteInstance(12, 13);
        final Image img = Image.createImage(30, 30);
        final Graphics g = img.getGraphics();
        g.setClip(0, 0, 20, 20);
        Engine.intersectClip = true;
        try {
            sp.animation.draw(sp, 1, 24, 10, 0, g);
        } finally {
            Engine.intersectClip = false;
        }
        // With the clip at 0..20 and intersection on, a part placed at x 24 draws nothing, so (17,
        // 12) keeps the new image's white.
        assertEquals(0xFFFFFF, Boot.rgb(img, 17, 12));
    }

    /**
     * Reuses the player's probe. Positions are shifted left by 14 bits, so 74 becomes 1212416, and
     * y is negated. Direction comes from the engine's sin and cos of angle.
     */
    private static Probe ray(final int x, final int y, final int angle) {
        final Probe p = Engine.player.probe;
        p.x = x << 14;
        p.y = -(y << 14);
        p.dir[0] = Engine.sin(angle);
        p.dir[1] = Engine.cos(angle);
        p.power = 0x12C000;
        return p;
    }

    @Test
    public void traceFindsBallsAndCushionsOrMisses() {
        synchronized (GameApp.engine) {
            Probe p = ray(74, 186, 0);
            assertTrue(Probe.trace(p, 1000, true) >= 0);
            assertSame(Engine.balls[1].probe, Probe.hit);
            assertSame(Probe.hit, Probe.hitPoint);
            // In the 14-bit fixed point, 16384 is 1.0, so the hit ball heads along +y within 200.
            assertEquals(16384, Probe.hitPoint.dir[1], 200);
            assertTrue(p.power < 16384);
            assertEquals(0, Engine.balls[1].probe.power);
            // a cut: the cue ball turns square to the target's path and keeps power
            p = ray(77, 186, 0);
            Probe.trace(p, 1000, false);
            final Probe t = Probe.hitPoint;
            // The dot product shifted back by 14 bits is near 0, so the two directions are
            // perpendicular.
            assertEquals(0, p.dir[0] * t.dir[0] + p.dir[1] * t.dir[1] >> 14, 300);
            assertTrue(p.power > 16384 && t.power > 16384);
            // The target ball is set back to rest so the cushion trace below is not affected by
            // it.
            t.power = 0;
            // the right cushion bounces and halves the power
            p = ray(74, 186, 64);
            Probe.trace(p, 1000, true);
            assertEquals(8, Probe.hit.type);
            assertNull(Probe.hitPoint);
            assertEquals(-16384, p.dir[0], 10);
            // The reflected x direction is -16384, and the power is halved: 0x12C000 is 1228800,
            // and half of it is 614400, which is 0x96000.
            assertEquals(0x96000, p.power);
            // nothing within the steps
            Probe.reset();
            // A limit of 10 steps ends before the cushion, so -1 is returned and no hit is
            // recorded.
            assertEquals(-1, Probe.trace(ray(74, 186, 64), 10, true));
            assertNull(Probe.hit);
        }
    }

    @Test
    public void colourTablesComeFromResource112() {
        // Clearing the entry forces loadTables to read it again. The fourth value comes from byte
        // offset 3 * 24 = 72 of colorData.
        SpriteInstance.colors[3] = null;
        SpriteInstance.loadTables(3);
        final int[] c = SpriteInstance.colors[3];
        assertEquals(Engine.readInt(Engine.colorData, 3 * 24), c[3]);
        assertEquals(0xB0FF90, c[3]);
        assertEquals(0x306020, c[1]);
        assertEquals(3, SpriteInstance.values[3][9]);
        SpriteInstance.loadTables(3);
        // A second load keeps the existing array, so the tables are only built while the entry is
        // null.
        assertSame(c, SpriteInstance.colors[3]);
    }

    @Test
    public void tracksMapToResourcesAndTrack7IsNotInterrupted() throws Exception {
        Boot.startMusic();
        MidiPlayer.requestTrack(1);
        assertTrue(Boot.waitFor(() -> MidiPlayer.getCurrentTrack() == 1));
        assertFalse(MidiPlayer.isPlaying(0));
        // an id with no track stops the music
        MidiPlayer.requestTrack(15);
        // Id 15 has no track, so requesting it only stops track 1.
        assertTrue(Boot.waitFor(() -> !MidiPlayer.isPlaying(1)));
        final Field f = MidiPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        // Slot 7 of the private players array gets a started player for resource 156.
        // requestTrack(0) then has to leave it running and not start track 0.
        final Player[] players = (Player[]) f.get(null);
        final Player seven = Manager.createPlayer(new ByteArrayInputStream(Engine.loadResource(156)), "audio/midi");
        seven.start();
        players[7] = seven;
        try {
            MidiPlayer.requestTrack(0);
            Thread.sleep(300);
            assertFalse(MidiPlayer.isPlaying(0));
            assertTrue(MidiPlayer.isPlaying(7));
        } finally {
            players[7] = null;
            seven.close();
        }
    }
}

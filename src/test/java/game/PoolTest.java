/*
 * Drives the pool game headless as a user would, through the jukebox and through keys fed to the
 * engine, then checks the engine's static state and pixels in painted images. Before each test,
 * Boot starts the emulator once and chooses pool. If the game is aiming, the back key is sent, and
 * UP is pressed until the menu selection is 0, so each test's key sequence starts from the menu's
 * first row. Tests that touch state the frame loop also uses hold the GameApp.engine lock, and the
 * music test begins from a known track through Boot.startMusic.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import BRBO.Launcher;
import jukebox.CMIDlet;

/** The pool game's jobs, driven through the jukebox and the engine's keys. */
public class PoolTest {

    /**
     * Tests leave the game in different states, so everything is reset here. Each Boot.key call
     * also runs a tick, so the selection has already changed when the while loop checks it again.
     */
    @Before
    public void openMenu() throws Exception {
        Boot.start();
        Boot.choosePool();
        if (Engine.aiming) {
            Boot.key(Engine.KEY_BACK, 0);
        }
        while (Engine.selection != 0) {
            Boot.key(0, Canvas.UP);
        }
    }

    /**
     * Asserts that each sprite is registered as its type is read. The array comparisons that use
     * this therefore also prove every element is on the draw list.
     */
    private static int[] types(final SpriteInstance[] list) {
        final int[] t = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            assertTrue(list[i].isRegistered());
            t[i] = list[i].type;
        }
        return t;
    }

    @Test
    public void jukeboxRoundTrip() throws Exception {
        // BACK on the menu leads to the jukebox List, and choosing pool again must bring back the
        // canvas in the MENU state.
        assertTrue(Boot.waitFor(() -> Boot.current() == Launcher.canvas));
        Boot.key(Engine.KEY_BACK, 0);
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof List));
        Boot.choosePool();
        assertTrue(Boot.waitFor(() -> Boot.current() == Launcher.canvas));
        assertEquals(Engine.MENU, Game.instance.states[Game.instance.stateIndex]);
        // a pause and resume (a call) keeps the game on screen
        final MIDletAccess app = MIDletBridge.getMIDletAccess(CMIDlet.instance);
        // callSerially runs its runnable on the display's event thread after the events already
        // queued. Once shown[0] is set, any screen change queued by startApp has taken effect.
        app.pauseApp();
        app.startApp();
        final boolean[] shown = new boolean[1];
        Display.getDisplay(CMIDlet.instance).callSerially(() -> shown[0] = true);
        assertTrue(Boot.waitFor(() -> shown[0]));
        assertSame(Launcher.canvas, Boot.current());
        // a resource that fails to load leads back to the jukebox
        assertNull(Engine.image(404));
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof List));
    }

    @Test
    public void frameLoopTicksAndPaints() throws Exception {
        // Clearing Engine.screen under the lock, then seeing the counter rise by more than 3 and
        // screen set again, shows the loop both ticks and paints with no tick from the test.
        final int c = Engine.counter;
        synchronized (GameApp.engine) {
            Engine.screen = null;
        }
        assertTrue(Boot.waitFor(() -> Engine.counter > c + 3 && Engine.screen != null));
    }

    @Test
    public void pointerSpriteParsesAndAnimates() {
        // Resource 12 gives 2 points and 2 frames. The short at offset 4 of its offsets is 8.
        final Sprite s = Sprite.getInstance(Engine.load(12));
        assertEquals(2, s.pointCount);
        assertEquals(2, s.frameCount);
        assertEquals(8, Engine.readShort(s.offsets, 4));
        assertEquals(3, s.frameData[1][0]);
        final Image img = Image.createImage(40, 20);
        synchronized (GameApp.engine) {
            final SpriteInstance sp = Engine.pointer;
            assertEquals(3, sp.type);
            sp.setSequence(0);
            final StringBuffer frames = new StringBuffer();
            // drawAll with null graphics only advances the animations. The recorded frames stay at
            // 1 for four draws, at 0 for four, then return to 1.
            for (int i = 0; i < 9; i++) {
                SpriteInstance.drawAll(null, false);
                frames.append(sp.frame);
            }
            assertEquals("111100001", frames.toString());
            sp.frame = 0;
            sp.setPosition(10, 5);
            sp.drawParts(0, 10, 5, img.getGraphics());
            Engine.pointer2.drawParts(0, 30, 5, img.getGraphics());
        }
        assertEquals(0xFFD040, Boot.rgb(img, 12, 8));
        assertEquals(0xFFD040, Boot.rgb(img, 26, 8));
        // A new mutable image starts white, so x 32 shows that pointer2 left that pixel untouched.
        assertEquals(0xFFFFFF, Boot.rgb(img, 32, 8));
    }

    @Test
    public void menuShowsItsElementsAndKeysWork() {
        // The element types in draw-list order. Two trailing 3s match the pointer type checked
        // above.
        assertArrayEquals(new int[] {92, 78, 16, 82, 93, 79, 77, 41, 39, 39, 39, 90, 81, 3, 3}, types(Engine.menu));
        final Image img = Boot.paint();
        assertEquals(0xFFFFFF, Boot.rgb(img, Engine.panelRect[0] + 5, Engine.panelRect[1] + 30));
        assertEquals(0x444466, Boot.rgb(img, 2, Engine.separator.posY + 8));
        Boot.key(0, Canvas.DOWN);
        // DOWN moves the separator to the second row, at posY 262.
        assertEquals(262, Engine.separator.posY);
        final boolean sound = Engine.soundEnabled;
        Boot.key(0, Canvas.RIGHT);
        assertEquals(!sound, Engine.soundEnabled);
        // The sound row's sprite shows the new setting: L_OFF if sound was on before RIGHT, L_ON
        // if it was off.
        assertEquals(sound ? Engine.L_OFF : Engine.L_ON, Engine.sound.sequence);
        Boot.key(0, Canvas.LEFT);
        Boot.key(0, Canvas.DOWN);
        final int c = Engine.colorIndex;
        Boot.key(0, Canvas.RIGHT);
        // The colour index wraps over 4 values: from 3, RIGHT gives 0.
        assertEquals((c + 1) % 4, Engine.colorIndex);
        assertEquals(SpriteInstance.colors[Engine.colorIndex][3], Engine.colorBox.nextSequence);
        Boot.key(0, Canvas.DOWN);
        Boot.key(0, Canvas.FIRE);
        assertEquals(Engine.AIMING, Game.instance.states[Game.instance.stateIndex]);
    }

    @Test
    public void tableShowsItsElementsAndKeysWork() {
        // FIRE on row 0 opens the table, so the table's sprites are checked.
        Boot.key(0, Canvas.FIRE);
        final int[] t = types(Engine.table);
        assertArrayEquals(new int[] {60, 43, 43, 43, 43, 43, 43, 55}, java.util.Arrays.copyOf(t, 8));
        assertArrayEquals(new int[] {24, 83, 27, 89, 61}, java.util.Arrays.copyOfRange(t, 24, 29));
        final Image img = Boot.paint();
        final SpriteInstance apex = Engine.balls[1].sprite;
        assertEquals(Engine.palette[1], Boot.rgb(img, apex.posX + 3, apex.posY + 3));
        assertEquals(SpriteInstance.colors[Engine.colorIndex][3], Boot.rgb(img, Engine.originX + 74, 250));
        final int x = Engine.cursorPos[0];
        Engine.needsRefresh = false;
        Boot.key(0, Canvas.LEFT);
        assertTrue(Engine.cursorPos[0] < x && Engine.needsRefresh);
        final int s = Engine.power = 8192;
        Boot.key(0, Canvas.UP);
        assertEquals(s + 1024, Engine.power);
        // The precedence is (205 * power) >> 14. With power 8192 + 1024 = 9216, that is 1889280 >>
        // 14 = 115, the frame of table[26].
        assertEquals(205 * Engine.power >> 14, Engine.table[26].frame);
        Boot.key(Engine.KEY_BACK, 0);
        assertEquals(Engine.MENU, Game.instance.states[Game.instance.stateIndex]);
    }

    @Test
    public void aimGuideShowsRingAndTarget() {
        Boot.key(0, Canvas.FIRE);
        Engine.angle = 0;
        // Angle 0 from the player's start locks onto the apex ball, balls[1], and the ring is
        // painted at the player's screen position.
        Engine.aim();
        final Image img = Boot.paint();
        assertTrue(Engine.hasLock);
        assertSame(Engine.balls[1].probe, Engine.target);
        assertEquals(Engine.ringColor, Boot.rgb(img, Engine.originX + Engine.playerX, Engine.originY + Engine.playerY));
        Engine.angle = 64;
        // At angle 64 the lock holds but no ball is targeted, and playerX becomes 126.
        Engine.aim();
        Boot.paint();
        assertTrue(Engine.hasLock);
        assertNull(Engine.target);
        assertEquals(126, Engine.playerX);
    }

    @Test
    public void musicFollowsScreenAndSound() throws Exception {
        Boot.startMusic();
        Boot.key(0, Canvas.FIRE);
        // Each screen change queues a request that is handled elsewhere. Waiting for soundRequest
        // to return to -1 makes sure the next key is not sent while an older request is still
        // pending.
        assertTrue(Boot.waitFor(() -> MidiPlayer.isPlaying(Engine.TABLE_TRACK) && Engine.soundRequest == -1));
        Boot.key(Engine.KEY_BACK, 0);
        assertTrue(Boot.waitFor(() -> MidiPlayer.isPlaying(Engine.MENU_TRACK) && Engine.soundRequest == -1));
        Boot.key(0, Canvas.DOWN);
        Boot.key(0, Canvas.RIGHT);
        assertFalse(Engine.soundEnabled);
        // Turning sound off is checked without waiting, so the track has to stop within the key's
        // own tick.
        assertFalse(MidiPlayer.isPlaying(Engine.MENU_TRACK));
        Boot.key(0, Canvas.RIGHT);
        assertTrue(Boot.waitFor(() -> MidiPlayer.isPlaying(Engine.MENU_TRACK)));
    }
}

/*
 * Holds the pool game's whole state in static fields and runs its two screens, the menu and the
 * aiming table. The constructor loads labels and palette from numbered resources, builds both
 * sprite lists and racks the sixteen balls. It then shows the menu and sets GameApp.ready last, so
 * the canvas ignores paint and keys until setup is done. keyPressed only stores a key; tick
 * consumes it and updates rows, sound, colour, angle or power, while paint draws the current
 * screen.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import BRBO.Launcher;

/** The pool game: its resources, its state and its two screens, the menu and the table. */
public final class Engine {

    /** Game states: the menu and the table while aiming. */
    static final int MENU = 1;
    /**
     * Both go on the Game state stack; setState treats MENU as the bottom and any other value as a
     * push.
     */
    static final int AIMING = 9;

    /** Music tracks (see MidiPlayer.mapSoundId). */
    static final int MENU_TRACK = 0;
    static final int TABLE_TRACK = 1;

    /** Label indexes in resource 10. */
    static final int L_TITLE = 0, L_HELP = 1, L_PLAY = 2, L_SOUND = 3, L_ON = 4, L_OFF = 5, L_BALLS = 6;

    /** The left soft key, where the phone puts Back. */
    static final int KEY_BACK = -6;

    /**
     * Y of the three menu rows (play, sound, ball colour); tick places the separator and both
     * pointers from it.
     */
    private static final int[] ROW_Y = {240, 262, 284};
    /**
     * Ball kind for each rack slot after the cue ball, row by row from the apex; slot 5, the
     * middle of the third row, gets kind 8.
     */
    private static final int[] RACK = {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15};

    /** Loaded slots (byte[] or Image) and the slots kept loaded. */
    private static final Hashtable cache = new Hashtable();
    private static final Hashtable retained = new Hashtable();
    static byte[] colorData;

    static Graphics screen;
    static boolean intersectClip;
    static int[] clipBuffer = new int[4];
    static int[] palette = new int[16];
    /**
     * Indexes into the SpriteInstance tables chosen by colorIndex; its length of 4 is how many
     * choices the colour row cycles through.
     */
    static int[] paletteMap = {0, 1, 2, 3};
    static int colorIndex;
    static int highlightColor = 0xFFFF80;
    static int ringColor = 0x707070;
    static int ringSize = 8;
    static int originX = 46;
    static int originY = 0;
    static int[] panelRect = new int[4];
    static String[] labels;
    static int[] frameIcons = {};
    private static Font font;

    static int counter;
    static int seed;
    /**
     * Shot power in 14-bit fixed point, starting at half of 16384; tick keeps it within 0..16384.
     */
    static int power = 8192;
    static int[] cursorPos = new int[2];
    static int xOffset;
    static boolean paused;
    static boolean showAll = true;
    static boolean flashed;
    static int zoom;
    static boolean aiming;
    static boolean needsRefresh;
    static boolean hasLock;
    static Probe target;
    static int lockX, lockY, aimX, aimY, playerX, playerY, shift;
    static Ball player;
    static Ball[] balls = new Ball[16];
    static Pocket[] pockets = new Pocket[6];

    static boolean soundEnabled = true;
    static int soundRequest = -1;
    static int currentMusic = -1;

    /** Aim angle (256 steps a turn), menu row, the key waiting for the next tick. */
    static int angle;
    static int selection;
    private static int keyCode, keyAction;
    private static boolean keyWaiting;

    private static final int[] SINES = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // 14-bit fixed point: index 64, a quarter turn, stores 16384, and index 192 stores
            // -16384.
            SINES[i] = (int) (Math.sin(i * Math.PI / 128) * 16384);
        }
    }

    static SpriteInstance[] menu;
    static SpriteInstance[] table;
    static SpriteInstance separator, sound, colorBox, pointer, pointer2;

    /**
     * Game.instance comes first because setState, called near the end, writes to its state stack.
     */
    Engine() {
        Game.instance = new Game();
        // Labels are the lines of resource 10, indexed by the L_ constants; a line is kept only if
        // a newline follows it.
        labels = split(new String(load(10)));
        final byte[] pal = load(11);
        for (int i = 0; i < 16; i++) {
            palette[i] = readInt(pal, i << 2);
        }
        seed = (int) System.currentTimeMillis() & 0xFFFF;
        SpriteInstance.loadTables(paletteMap[colorIndex]);

        separator = sprite(41, 0, 0, 0, 0, -1, 0, 1);
        sound = sprite(90, 180, ROW_Y[1], 1, L_ON, 1, 1, 2);
        colorBox = sprite(81, 173, ROW_Y[2], 0, 0, 0, 1, 2);
        colorBox.looping = false;
        pointer = new SpriteInstance(12, 13);
        pointer.configure(-99, 40, 0, -99, 0, -99, 2, 2, false);
        pointer.setSequence(0);
        pointer2 = new SpriteInstance(12, 13);
        pointer2.configure(-99, 214, 0, -99, 0, -99, 2, 2, false);
        pointer2.setSequence(0);
        pointer2.setFlag(true, (byte) SpriteInstance.FLAG_FLIP_X);
        // Order matters: tick addresses the three row labels as menu[8], menu[9] and menu[10].
        menu = new SpriteInstance[] {
            sprite(92, 0, 0, 0, 0, -1, 0, 0), sprite(78, 0, 0, 0, 0, -1, 3, 0), sprite(16, 5, 92, 0, 0, -1, 4, 0),
            sprite(82, 0, 0, 0, 0, -1, 0, 1), sprite(93, 120, 6, 0, L_TITLE, 0, 1, 1),
            sprite(79, 14, 100, 150, L_HELP, 120, 1, 1), sprite(77, 232, 62, 0, 1, -1, 2, 1), separator,
            sprite(39, 60, ROW_Y[0], 0, L_PLAY, 1, 0, 2), sprite(39, 60, ROW_Y[1], 0, L_SOUND, 1, 0, 2),
            sprite(39, 60, ROW_Y[2], 0, L_BALLS, 1, 0, 2), sound, colorBox, pointer, pointer2};

        for (int i = 0; i < 6; i++) {
            // x is 19 for the first three and 129 for the rest; y is 16 + 227 * (i % 3) / 2,
            // giving 16, 129 and 243.
            pockets[i] = new Pocket(i < 3 ? 19 : 129, 16 + 227 * (i % 3) / 2);
        }
        final Vector v = new Vector();
        v.addElement(sprite(60, originX + 19, originY + 16, 110, 227, -1, 0, 0));
        for (int i = 0; i < 6; i++) {
            // Back from fixed point to pixels, undoing the y negation; pocket 1 lands at (65,
            // 129).
            v.addElement(sprite(43, originX + (pockets[i].xFix >> 14), originY + (-pockets[i].yFix >> 14), 0, 0, -1, 3, 0));
        }
        final SpriteInstance hud = sprite(55, 0, 262, 240, 58, -1, 4, 0);
        hud.looping = false;
        v.addElement(hud);
        for (int i = 0; i < 16; i++) {
            final Ball b = balls[i] = new Ball();
            int x = 74;
            int y = 186;
            int kind = 0;
            if (i > 0) {
                int row = 0;
                // Row r holds balls r(r+1)/2 + 1 through (r+1)(r+2)/2, so ball 4 is the first ball
                // of row 2.
                while ((row + 1) * (row + 2) / 2 < i) {
                    row++;
                }
                // Balls in a row sit 7 px apart, and each row starts 3.5 px further left: ball 2
                // gets 141 >> 1 = 70 and ball 3 gets 155 >> 1 = 77, around the apex at 74.
                x = (148 - row * 7 + (i - 1 - row * (row + 1) / 2) * 14) >> 1;
                y = 72 - row * 6;
                kind = RACK[i - 1];
            }
            // Probes are 14-bit fixed point with y negated, since table y grows upwards; sprites
            // keep screen pixels.
            b.probe.x = x << 14;
            b.probe.y = -(y << 14);
            b.probe.kind = kind;
            b.probe.owner = b.sprite;
            b.sprite.configure(-1, originX + x - 3, originY + y - 3, 0, 0, -1, kind < 9 ? 1 : 2, 0, true);
            v.addElement(b.sprite);
        }
        player = balls[0];
        v.addElement(sprite(24, originX + 74, originY + 186, 0, 0, -1, 0, 1));
        v.addElement(sprite(83, 0, 0, 0, 0, -1, 1, 1));
        v.addElement(sprite(27, 222, 30, 0, 0, -1, 0, 2));
        v.addElement(sprite(89, 0, 0, 0, 0, -1, 1, 2));
        v.addElement(sprite(61, 110, 280, 0, 0, -1, 2, 2));
        table = new SpriteInstance[v.size()];
        v.copyInto(table);

        // aim runs first so cursorPos matches angle 0; ready is set only after every list exists.
        aim();
        setState(MENU);
        new MidiPlayer().start(this);
        GameApp.ready = true;
    }

    private static SpriteInstance sprite(final int type, final int x, final int y, final int frame, final int sequence,
            final int next, final int priority, final int layer) {
        final SpriteInstance sp = new SpriteInstance();
        sp.configure(type, x, y, frame, sequence, next, priority, layer, false);
        return sp;
    }

    private static String[] split(final String s) {
        final Vector v = new Vector();
        int start = 0;
        for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
            v.addElement(s.substring(start, end));
        }
        final String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** Pushes the table or goes back to the menu, showing that screen's sprites and asking for its music. */
    static void setState(final int state) {
        final Game game = Game.instance;
        if (state == MENU) {
            game.stateIndex = 0;
        } else {
            ++game.stateIndex;
        }
        game.states[game.stateIndex] = state;
        aiming = state == AIMING;
        needsRefresh = aiming;
        flashed = false;
        final SpriteInstance[] list = state == MENU ? menu : table;
        // The three buckets are set to null before the new list registers, so the other screen's
        // sprites are not left in them.
        SpriteInstance.buckets[0] = SpriteInstance.buckets[1] = SpriteInstance.buckets[2] = null;
        for (int i = 0; i < list.length; i++) {
            list[i].register();
        }
        requestMusic();
    }

    /** Asks for the current screen's track while sound is on. */
    public static void requestMusic() {
        // -1 means no track; tick forwards any other value to MidiPlayer on every tick.
        soundRequest = soundEnabled ? (aiming ? TABLE_TRACK : MENU_TRACK) : -1;
    }

    /**
     * Angle 0 gives (0, 16384), straight up the table since table y grows upwards; angle 64 gives
     * (16384, 0), to the right.
     */
    static void aim() {
        cursorPos[0] = sin(angle);
        cursorPos[1] = cos(angle);
        needsRefresh = true;
    }

    /**
     * Only one key is kept: a second press before the next tick replaces the first.
     */
    public final synchronized void keyPressed(final int code, final int action) {
        keyCode = code;
        keyAction = action;
        keyWaiting = true;
    }

    final synchronized void tick() {
        ++counter;
        xOffset = counter >> 2;
        // Action 0 matches none of the Canvas game actions, so a tick without a key only advances
        // the counters and refreshes the sprites.
        final int action = keyWaiting ? keyAction : 0;
        final boolean back = keyWaiting && keyCode == KEY_BACK;
        keyWaiting = false;
        if (!aiming) {
            if (back) {
                MidiPlayer.stopAll();
                soundRequest = -1;
                Launcher.release();
            } else if (action == Canvas.UP || action == Canvas.DOWN) {
                // Adding 2 modulo 3 moves up one row with wrap: UP from row 0 gives 2, and DOWN
                // from 2 gives 0.
                selection = (selection + (action == Canvas.UP ? 2 : 1)) % 3;
            } else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && selection == 1) {
                soundEnabled = !soundEnabled;
                requestMusic();
                if (!soundEnabled) {
                    MidiPlayer.stopAll();
                }
            } else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && selection == 2) {
                // Adding length - 1 steps back: with 4 entries, LEFT from 0 gives 3.
                colorIndex = (colorIndex + (action == Canvas.LEFT ? paletteMap.length - 1 : 1)) % paletteMap.length;
                SpriteInstance.loadTables(paletteMap[colorIndex]);
            } else if (action == Canvas.FIRE && selection == 0) {
                setState(AIMING);
            }
            separator.posY = ROW_Y[selection];
            pointer.posY = pointer2.posY = ROW_Y[selection] + 2;
            for (int i = 0; i < 3; i++) {
                menu[8 + i].nextSequence = i == selection ? 0 : 1;
            }
            sound.sequence = soundEnabled ? L_ON : L_OFF;
            sound.looping = selection == 1;
            colorBox.nextSequence = SpriteInstance.colors[paletteMap[colorIndex]][3];
            colorBox.frame = (short) (selection == 2 ? 1 : 0);
        } else if (back) {
            setState(MENU);
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // Two of 256 steps per press, so 128 presses make a full turn; & 255 wraps 0 - 2 to
            // 254.
            angle = angle + (action == Canvas.LEFT ? -2 : 2) & 255;
            aim();
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            power = Math.max(0, Math.min(16384, power + (action == Canvas.UP ? 1024 : -1024)));
            needsRefresh = true;
        }
        SpriteInstance.drawAll(null, false);
        if (soundRequest != -1) {
            MidiPlayer.requestTrack(soundRequest);
        }
    }

    /** Draws the frame: the table's backdrop and rails, the sprites, then the balls. */
    public final synchronized void paint(final Graphics g) {
        screen = g;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (aiming) {
            SpriteInstance.drawBackdrop();
            g.setColor(0x6A4020);
            // A brown 148 x 262 area at the table origin, under the sprites.
            g.fillRect(originX, originY, 148, 262);
        }
        // Two passes, false then true, so the second pass draws over the first; the balls come
        // last, over both.
        SpriteInstance.drawAll(g, false);
        SpriteInstance.drawAll(g, true);
        if (aiming) {
            for (int i = 0; i < 16; i++) {
                SpriteInstance.drawBall(g, balls[i].probe.kind, balls[i].sprite.posX, balls[i].sprite.posY, 7);
            }
        }
    }

    private static byte[] read(final String name) {
        try {
            // A missing resource gives a null stream, and reading it throws into the catch, so a
            // failure ends in reportError and null.
            final InputStream in = Engine.class.getResourceAsStream(name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            for (int r; (r = in.read(buf)) != -1;) {
                out.write(buf, 0, r);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            GameApp.reportError("Can't load " + name);
            return null;
        }
    }

    /** Bytes of resource {@code slot}, cached until released. */
    static byte[] load(final int slot) {
        final Integer key = new Integer(slot);
        byte[] data = (byte[]) cache.get(key);
        // Failed reads are not cached, so a missing slot is tried again on the next call.
        if (data == null && (data = read("/" + slot + ".dat")) != null) {
            cache.put(key, data);
        }
        return data;
    }

    /** Image of resource {@code slot}, cached until released. */
    static Image image(final int slot) {
        final Integer key = new Integer(slot);
        // Byte arrays and images share one table under the same Integer key, so each slot number
        // is read through only one of load and image.
        Image img = (Image) cache.get(key);
        if (img == null) {
            try {
                img = Image.createImage("/" + slot + ".png");
                cache.put(key, img);
            } catch (Exception e) {
                GameApp.reportError("Can't load image " + slot);
            }
        }
        return img;
    }

    /** Raw bytes of resource {@code index} (MIDI tracks), not cached. */
    static byte[] loadResource(final int index) {
        return read("/" + index + ".mid");
    }

    static void retain(final int slot) {
        retained.put(new Integer(slot), Boolean.TRUE);
    }

    static void unload(final int slot) {
        retained.remove(new Integer(slot));
    }

    /** Drops cached slot {@code slot}, or with -1 every cached slot that is not retained. */
    static void release(final int slot) {
        for (final Enumeration e = cache.keys(); e.hasMoreElements();) {
            final Integer key = (Integer) e.nextElement();
            // With -1, every slot that is not retained goes; with any other number, only that slot
            // goes, retained or not.
            if (slot == -1 ? !retained.containsKey(key) : key.intValue() == slot) {
                cache.remove(key);
            }
        }
    }

    static int readShort(final byte[] b, final int off) {
        // Big-endian unsigned 16 bits: bytes 0x12 and 0xF0 give 0x12F0, never a negative value.
        return (b[off] & 255) << 8 | b[off + 1] & 255;
    }

    static int readInt(final byte[] b, final int off) {
        return readShort(b, off) << 16 | readShort(b, off + 2);
    }

    /** Sine and cosine of a 256-step angle, 14-bit fixed point. */
    static int sin(final int a) {
        return SINES[a & 255];
    }

    static int cos(final int a) {
        return SINES[a + 64 & 255];
    }

    /** The angle whose sine and cosine point along (x, y). */
    static int angleOf(final int y, final int x) {
        // Keeps the angle whose (sin, cos) has the largest dot product with (x, y); ties keep the
        // lower angle, and (0, 0) gives 0; y comes first, so angleOf(0, 5) returns 64.
        int best = 0;
        for (int a = 1; a < 256; a++) {
            if (x * sin(a) + y * cos(a) > x * sin(best) + y * cos(best)) {
                best = a;
            }
        }
        return best;
    }

    /** {@code colour} darkened to {@code level} of 255. */
    static int blend(final int colour, final int level) {
        // Each channel is scaled on its own: level 128 turns 0xFF8040 into 0x804020, and 255
        // leaves the colour unchanged.
        return ((colour >> 16 & 255) * level / 255) << 16 | ((colour >> 8 & 255) * level / 255) << 8
                | (colour & 255) * level / 255;
    }

    static void setMotion(final int[] motion, final int x, final int y) {
        motion[0] = x;
        motion[1] = y;
    }

    /** Puts the probe on its ball, pointing along the aim, with the shot's power when {@code flag}. */
    static void prepareProbe(final Probe p, final boolean flag) {
        // Reverses the rack placement: the sprite corner + 3 is the centre, which is then taken
        // relative to the table origin, shifted to fixed point and negated for y.
        p.x = p.owner.posX + 3 - originX << 14;
        p.y = -(p.owner.posY + 3 - originY << 14);
        p.dir[0] = cursorPos[0];
        p.dir[1] = cursorPos[1];
        p.power = flag ? power : 0;
        Probe.ray = p;
    }

    static void setFont(final int n) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, n >= 4 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    private static int anchor(final int a) {
        // 0 means left; any other value is used as the horizontal anchor itself, always together
        // with TOP.
        return (a == 0 ? Graphics.LEFT : a) | Graphics.TOP;
    }

    /** Plain text painter: white. {@code a} is the horizontal anchor, 0 for left. */
    static void drawString(final Graphics g, final String s, final int x, final int y, final int a) {
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor(a));
    }

    /** Alternative text painter: yellow on a shadow. */
    static void drawStringAlt(final Graphics g, final String s, final int x, final int y, final int a) {
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor(a));
        g.setColor(0xFFD040);
        g.drawString(s, x, y, anchor(a));
    }

    /** Small text centred on {@code x} in colour {@code a}. */
    static void drawText(final Graphics g, final String s, final int x, final int y, final int a) {
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(a);
        g.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /** Plain text wrapped at spaces into the {@code w} x {@code h} box at (x, y). */
    static void drawWrapped(final Graphics g, final String s, final int x, int y, final int w, final int h,
            final int n) {
        setFont(n);
        // bottom is the last y at which a whole line still fits in the box; lines past it are not
        // drawn.
        final int bottom = y + h - font.getHeight();
        for (int start = 0; start < s.length() && y <= bottom; y += font.getHeight()) {
            int end = s.indexOf(' ', start);
            // The line grows space by space while the text up to the next space, or to the end,
            // fits in w; a first word wider than w is still drawn whole.
            for (int next; end >= 0; end = next) {
                next = s.indexOf(' ', end + 1);
                if (font.substringWidth(s, start, (next < 0 ? s.length() : next) - start) > w) {
                    break;
                }
            }
            // When no space was chosen, the rest of the string goes on this line.
            if (end < 0) {
                end = s.length();
            }
            drawString(g, s.substring(start, end), x, y, 0);
            start = end + 1;
        }
    }

    /** Pattern {@code n}: a fill of {@code colour} with darker lines every fourth row. */
    static void fillPatternColor(final Graphics g, final int x, final int y, final int w, final int h,
            final int colour, final int n) {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
        // Each channel loses an eighth, masked so no bit crosses into the next channel: green
        // 0x1C7A3A gets lines of 0x196B33.
        g.setColor(colour - (colour >> 3 & 0x1F1F1F));
        for (int i = n; i < h; i += 4) {
            g.drawLine(x, y + i, x + w, y + i);
        }
    }

    static void fillPattern(final Graphics g, final int x, final int y, final int w, final int h, final int n) {
        fillPatternColor(g, x, y, w, h, 0x1C7A3A, n);
    }

    /** Grey ({@code level} of 255) stripes on the screen from (x, y), inside the current clip. */
    static void fillBar(final int level, final int x, final int y) {
        // level * 0x10101 copies level into all three channels; this draws on the Graphics last
        // passed to paint.
        fillPatternColor(screen, x, y, 240, 320, level * 0x10101, 1);
    }

    /** A pocket centred on (x, y). */
    static void drawPocket(final Graphics g, final int x, final int y) {
        g.setColor(0);
        g.fillArc(x - 7, y - 7, 14, 14, 0, 360);
    }

    /** The player's group in the HUD: 0 solids, 1 stripes. */
    static void drawIcon(final Graphics g, final int n) {
        // Group 0 draws kind 1 and any other group draws kind 9, 14 px wide at (10, 278).
        SpriteInstance.drawBall(g, n == 0 ? 1 : 9, 10, 278, 14);
    }
}

/*
 * Holds the animated and specially drawn screen elements: each instance sits in one of three
 * static linked lists, one per layer, sorted by priority, and the static drawAll walks those
 * lists. Called with a null Graphics, drawAll advances frame timers; called with a real Graphics,
 * it computes a per-type value and hands it to drawByType. drawByType either runs a dedicated
 * routine for that type number or falls back to drawParts, which reads frame tables from
 * Sprite.cache. configure and setOrder re-sort a sprite by unlinking it and linking it again. The
 * colour tables and the aim trace share static state with Engine, such as panelRect, the probe
 * fields and colorData.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite's layer changes only in setOrder, which unlinks it first, so an instance sits in at
 * most one bucket list at a time.
 */
final class SpriteInstance {

    /** Animation descriptor loaded via {@link Sprite#getInstance}. */
    Sprite animation;

    /** Draw type, animation flip flags and current frame. */
    int type;
    /**
     * Bits FLAG_FLIP_X and FLAG_FLIP_Y, read only by drawParts to mirror the whole frame.
     */
    byte flags;
    /**
     * For default types this indexes the current sequence row of regionData; special types reuse
     * it as a plain value, such as a width, a bar height or an icon index.
     */
    short frame;

    /**
     * Index into buckets, so it must be 0, 1 or 2.
     */
    private int layer;
    /**
     * Sort key inside a bucket; lists are kept in ascending order and drawn from the head, so
     * lower values are painted first and end up underneath.
     */
    private int priority;
    
    int posX;
    int posY;
    
    /**
     * Row of regionData for animated types; special types reuse it as a label index or a height.
     */
    int sequence;

    /** Queued next sequence; set to -1 when no transition is pending. */
    int nextSequence = -1;
    /**
     * Ticks each frame stays on screen, taken from the low 7 bits of the frame's frameSizes entry.
     */
    byte frameDelay = 1;
    /**
     * For animated types, true wraps to frame 0 after the last frame and false holds the last
     * frame; special types read it as an on/off switch.
     */
    boolean looping = true;
    
    /**
     * Selects which pass of drawAll draws this sprite: overlay sprites only in the flag pass, the
     * others only in the normal pass.
     */
    boolean overlay;
    /**
     * One-shot show request for overlay sprites, set by insert and drawCounter and cleared when
     * drawAll paints the sprite.
     */
    boolean drawn;
    
    /**
     * Counts ticks on the current frame; compared against frameDelay in advanceFrame.
     */
    byte frameTimer;
    
    Image image;
    
    /**
     * Link to the following sprite in the same bucket list.
     */
    private SpriteInstance next;

    static int maxAlpha = 255;

    /** Colour tables filled by {@link #loadTables}. */
    static int[][] colors = new int[10][];
    /**
     * Parallel to colors; row layout is set by loadTables.
     */
    static int[][] values = new int[10][];

    static final int FLAG_FLIP_X = 0x01;
    static final int FLAG_FLIP_Y = 0x02;

    /**
     * Heads of the three layer lists; drawAll paints them in index order 0, 1, 2.
     */
    static SpriteInstance[] buckets = new SpriteInstance[3];

    /**
     * Leaves animation null; resetFrame then sets a delay of 0.
     */
    SpriteInstance() {
    }

    /**
     * Loads with no frame slot and with flag true, so the resources are unloaded again once the
     * animation and image are fetched.
     */
    SpriteInstance(int slot, int imageSlot) {
        loadAnimation(slot, imageSlot, -1, true);
    }

    /**
     * Only slot, imageSlot, frameSlot and flag reach loadAnimation.
     */
    SpriteInstance(int slot, int imageSlot, int frameSlot, int p3, boolean flag, int p5) {
        loadAnimation(slot, imageSlot, frameSlot, flag);
    }

    /**
     * The value -99 means "keep the current value" for type, frame, sequence and nextSequence,
     * while the position is always overwritten. Negative priority or layer values are kept too,
     * through setOrder. For example, configure(-99, 10, 20, -99, 3, -99, -1, -1, false) moves the
     * sprite to (10, 20), sets sequence 3 and leaves everything else except overlay as it was.
     */
    final void configure(int type, int posX, int posY, int frame, int sequence, int nextSequence,
                   int priority, int layer, boolean overlay) {
        if (type != -99) {
            this.type = type;
        }
        this.posX = posX;
        this.posY = posY;
        if (frame != -99) {
            this.frame = (short) frame;
        }
        if (sequence != -99) {
            this.sequence = sequence;
        }
        if (nextSequence != -99) {
            this.nextSequence = nextSequence;
        }
        // Runs before overlay is assigned, so when a registered sprite is re-linked here, insert
        // still sees the old overlay value when it decides whether to set drawn.
        setOrder(priority, layer);
        this.overlay = overlay;
    }

    /**
     * A slot of -1 means none for the image and frame resources. Every used slot is retained
     * before the load. When flag is set, they are unloaded afterwards in the reverse order, after
     * the image has already been fetched into the image field.
     */
    private void loadAnimation(int slot, int imageSlot, int frameSlot, boolean flag) {
        if (slot != -1) {
            Engine.retain(slot);
        }
        if (imageSlot != -1) {
            Engine.retain(imageSlot);
        }
        if (frameSlot != -1) {
            Engine.retain(frameSlot);
        }
        Engine.release(-1);
        animation = Sprite.getInstance(Engine.load(slot));
        // The animation's cache slot becomes the type. Such sprites therefore go through
        // drawByType's default branch, unless that number matches one of the special cases.
        type = animation.slot;
        if (imageSlot != -1) {
            image = Engine.image(imageSlot);
        }
        if (flag) {
            if (frameSlot != -1) {
                Engine.unload(frameSlot);
            }
            if (imageSlot != -1) {
                Engine.unload(imageSlot);
            }
            if (slot != -1) {
                Engine.unload(slot);
            }
            Engine.release(-1);
        }
    }

    /**
     * Called once per tick by drawAll. A queued nextSequence takes effect at once at frame 0.
     * Otherwise the frame advances only when frameTimer reaches frameDelay. Column 0 of a
     * regionData row holds the frame count, and columns 1 onwards hold frame ids.
     */
    private void advanceFrame() {
        frameTimer++;
        if (nextSequence != -1) {
            sequence = nextSequence;
            frame = 0;
            frameTimer = 0;
            nextSequence = -1;
        } else if (frameTimer >= frameDelay) {
            frameTimer = 0;
            frame++;
            // With 4 frames, frame 3 steps to 4, which equals the count. Looping wraps it to 0,
            // while non-looping steps back to 3, so the last frame is held.
            if (frame >= (Sprite.cache[animation.slot].regionData[sequence][0] & 0xff)) {
                if (looping) {
                    frame = 0;
                } else {
                    frame--;
                }
            }
        }
        // Recomputed on every tick, not only on a frame change. The frame id is doubled because
        // frameSizes holds two bytes per frame: the delay is in the even byte and the part count
        // in the odd byte.
        frameDelay = (byte) (Sprite.cache[animation.slot].frameSizes[
                (Sprite.cache[animation.slot].regionData[sequence][1 + frame] & 0xff) << 1] & 0x7f);
    }

    /**
     * resetFrame sets frameTimer equal to frameDelay, so the next advanceFrame pushes the timer
     * past the delay and moves straight to frame 1.
     */
    final void setSequence(int index) {
        sequence = index;
        nextSequence = -1;
        resetFrame();
        looping = true;
    }

    final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Searches only the list of the sprite's current layer.
     */
    final boolean isRegistered() {
        return contains(this, layer);
    }

    final void register() {
        insert(this, layer);
    }

    final void unregister() {
        remove(this);
    }

    final void setFlag(boolean on, byte flag) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    /**
     * The sprite must be unlinked before priority or layer change. remove finds the list through
     * the stored layer, and insert only sorts on entry. A sprite that was not registered just has
     * its fields updated and stays out of the lists.
     */
    final void setOrder(int priority, int layer) {
        boolean was;
        if (was = isRegistered()) {
            unregister();
        }
        if (priority >= 0) {
            this.priority = priority;
        }
        if (layer >= 0) {
            this.layer = layer;
        }
        if (was) {
            register();
        }
    }

    /**
     * Compares against the frame count minus one; with 5 frames it is true only at frame 4.
     */
    final boolean isLastFrame() {
        if (frame == (Sprite.cache[this.animation.slot].regionData[sequence][0] & 0xff) - 1) {
            return true;
        }
        return false;
    }

    /**
     * Works with a null animation, giving a delay of 0, so it is usable for sprites built with the
     * empty constructor.
     */
    private void resetFrame() {
        frame = 0;
        frameDelay = animation != null
                ? (byte) (Sprite.cache[this.animation.slot].frameSizes[
                        (Sprite.cache[this.animation.slot].regionData[sequence][1 + frame] & 0xff) << 1] & 0x7f)
                : (byte) 0;
        // Starting the timer at the delay makes the next advanceFrame step the frame immediately.
        frameTimer = frameDelay;
    }

    /**
     * Draws a shaded ball of palette colour {@code colorIdx}, {@code size} px
     * across; indices above 8 get a coloured band on a base of colour 0.
     */
    static void drawBall(Graphics g, int colorIdx, int cx, int cy, int size) {
        g.setClip(cx, cy, size, size + 5);
        int invColor = 0xFFFFFF - Engine.palette[colorIdx];
        int shift = colorIdx > 8 ? 2 : 3;
        int shade = 0xFF0000 & (0xFF0000 & invColor) >> shift
                | 0x00FF00 & (0x00FF00 & invColor) >> shift
                | 0x0000FF & (0x0000FF & invColor) >> shift;
        if (colorIdx > 8) {
            g.setColor(Engine.palette[0]);
        } else {
            g.setColor(Engine.palette[colorIdx]);
        }
        g.fillArc(cx, cy, size, size, 0, 360);
        if (colorIdx > 8) {
            // The coloured band is a 7-row strip centred on the ball's middle, redrawn over the
            // colour-0 base.
            g.setClip(cx, cy + (size >> 1) - 3, size, 7);
            g.setColor(Engine.palette[colorIdx]);
            g.fillArc(cx, cy, size, size, 0, 360);
        }
        g.setColor(Engine.palette[colorIdx] + shade);
        g.fillArc(cx + 1, cy + 1, size - 6, size - 6, 0, 360);
        g.setColor(Engine.palette[colorIdx] + (shade << 1));
        g.fillArc(cx + 2, cy + 2, size - 10, size - 10, 0, 360);
    }


    /**
     * Type 61 &mdash; when looping, a pulsing red ring with the frame number;
     * otherwise the icon selected by {@code frame}.
     */
    private void drawCounter(int x, int y, Graphics g) {
        g.setClip(x, y, 20, 20);
        if (looping) {
            drawn = true;
            int colour = Engine.blend(0xFF0000, 255 - (Engine.counter & 0xF) * 16);
            g.setClip(0, 0, 240, 320);
            g.setColor(colour);
            g.drawArc(x - 1, y - 1, 21, 21, 0, 360);
            Engine.drawText(g, Integer.toString(frame), x + 10, y + 2, 0);
            return;
        }
        g.drawImage(Engine.image(Engine.frameIcons[frame]), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Type 78 &mdash; black bars above and below the middle of the screen. */
    private static void drawBlackBars(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 92);
        g.fillRect(0, 227, 240, 93);
    }

    /**
     * Type 77 &mdash; white thought bubble; {@code sequence} selects growing
     * bubbles, dots or an image inside.
     *
     * @param frame step value; selects how much is drawn.
     * @param cx    screen x of the anchor.
     * @param cy    screen y of the anchor.
     */
    private void drawThought(int frame, int cx, int cy, Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 240, 320);
        if (sequence == 0) {
            switch (frame) {
            case 2:
            case 3:
                g.fillArc(cx - 90, cy - 30, 55, 40, 0, 360);
            case 1:
                g.fillArc(cx - 45, cy + 5, 10, 8, 0, 360);
            case 0:
                g.fillArc(cx - 30, cy + 10, 5, 4, 0, 360);
                break;
            default:
                break;
            }
        } else if (sequence == 1) {
            g.setColor(0xFFFFFF);
            g.fillArc(cx - 90, cy - 30, 55, 40, 0, 360);
            g.fillArc(cx - 45, cy + 5, 10, 8, 0, 360);
            g.fillArc(cx - 30, cy + 10, 5, 4, 0, 360);
            g.setColor(0x000000);
            // The count cycles 1, 2, 3 with frame % 3; frame 4 gives 4 % 3 = 1, so two dots are
            // drawn, at cx-71 and cx-63.
            for (int i = 0; i <= frame % 3; i++) {
                g.fillArc(cx - 71 + i * 8, cy - 10, 4, 4, 0, 360);
            }
        } else if (sequence == 2) {
            g.setColor(0xFFFFFF);
            g.fillArc(cx - 90, cy - 30, 55, 40, 0, 360);
            g.fillArc(cx - 45, cy + 5, 10, 8, 0, 360);
            g.fillArc(cx - 30, cy + 10, 5, 4, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawImage(Engine.image(24), cx - 70, cy - 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Type 16 &mdash; panel with image, a framed white box whose bounds are
     * stored in {@code Engine.panelRect}, and a barcode strip.
     */
    private static void drawPanel(int x, int y, Graphics g) {
        g.setClip(x, y, 230, 134);
        g.setColor(0x23006C);
        g.fillRoundRect(x, y, 230, 134, 12, 12);
        g.drawImage(Engine.image(98), x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, 230, 134);
        // panelRect holds x, y, width and height of the white box, at offset 170, 8 inside the
        // panel.
        Engine.panelRect[0] = x + 170;
        Engine.panelRect[1] = y + 8;
        Engine.panelRect[2] = 55;
        Engine.panelRect[3] = 70;
        g.setColor(0x000000);
        g.fillRect(Engine.panelRect[0] - 2, Engine.panelRect[1] - 2,
                Engine.panelRect[2] + 4, Engine.panelRect[3] + 4);
        g.setColor(0xFFFFFF);
        g.fillRect(Engine.panelRect[0], Engine.panelRect[1],
                Engine.panelRect[2], Engine.panelRect[3]);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 175, y + 110, 49, 15);
        g.setColor(0x000000);
        // Draws fifteen bars at offsets 2, 5, …, 44. The first two are always 2 px wide, and from
        // offset 8 on the width is 1 or 2, depending on bit 0 of 0xFF7FFF divided by offset plus
        // Engine.seed.
        for (int i = 2; i < 47; i += 3) {
            if (i > 7 && (1 & 0xFF7FFF / (i + Engine.seed)) != 0) {
                g.fillRect(x + 175 + i, y + 110 + 1, 1, 13);
            } else {
                g.fillRect(x + 175 + i, y + 110 + 1, 2, 13);
            }
        }
    }

    /**
     * Type 27 &mdash; vertical fill bar whose visible height is {@code scale}.
     *
     * @param scale fill value in {@code [0,205]}; visible bar height in px.
     * @param x     screen x of the bar.
     * @param y     screen y of the bar top.
     */
    private static void drawBar(int scale, int x, int y, Graphics g) {
        // Clipping to the lower scale rows makes the bar fill upward from its bottom. Scale 100
        // gives hidden 105, so rows y+105 to y+204 of image 69 show.
        int hidden = 205 - scale;
        g.setClip(x, y + hidden, 9, 205 - hidden);
        g.drawImage(Engine.image(69), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Type 24 &mdash; aiming line of 175 px from {@code (cx, cy)} in direction
     * {@code angle}; extra offset lines make it thicker depending on the angle.
     *
     * @param angle direction, 256 steps per turn.
     */
    private static void drawRay(int angle, int cx, int cy, Graphics g) {
        int dx0 = 0;
        int dy0 = 0;
        int dx1 = 0;
        int dy1 = 0;
        int dup = 0;
        if (angle < 10 || angle > 245) {
            dy0 = 1;
        } else if (angle < 52) {
            dup = 1;
            dx0 = 1;
            dy0 = 1;
            dx1 = 1;
        } else if (angle < 74) {
            dx0 = 1;
        } else if (angle < 117) {
            dup = 1;
            dx0 = 1;
            dy0 = -1;
            dy1 = -1;
        } else if (angle < 138) {
            dy0 = -1;
        } else if (angle < 181) {
            dup = 1;
            dx0 = -1;
            dy0 = -1;
            dx1 = -1;
        } else if (angle < 202) {
            dx0 = -1;
        } else {
            dup = 1;
            dx0 = -1;
            dy0 = 1;
            dy1 = 1;
        }
        // Adding 128, half of the 256 steps, turns the ray to point the opposite way. The >> 14
        // scales the sin and cos products back to pixels.
        angle += 128;
        int ex = cx + (Engine.sin(angle) * 175 >> 14);
        int ey = cy - (Engine.cos(angle) * 175 >> 14);
        g.setClip(0, 0, 240, 320);
        // Needs loadTables to have filled the row for this palette index; entry 3 holds data[0] of
        // that palette record.
        g.setColor(colors[Engine.paletteMap[Engine.colorIndex]][3]);
        g.drawLine(cx + dx0, cy + dy0, ex + dx0, ey + dy0);
        if (dup != 0) {
            g.drawLine(cx + dx1, cy + dy1, ex + dx1, ey + dy1);
        }
        g.drawLine(cx, cy, ex, ey);
    }

    /**
     * Type 93 &mdash; draws label {@code sequence} in font 4; {@code nextSequence}
     * of 1 selects the plain text painter, anything else the alternative one.
     */
    private void drawLabel(int cx, int cy, Graphics g) {
        String label = "";
        if (Engine.labels[sequence] != null && Engine.labels[sequence].length() > 0) {
            label = new StringBuffer().append(label).append(Engine.labels[sequence]).toString();
            if (nextSequence == 1) {
                Engine.setFont(4);
                Engine.drawString(g, label, cx, cy, 1);
                return;
            }
            Engine.setFont(4);
            Engine.drawStringAlt(g, label, cx, cy, 1);
        }
    }

    /**
     * Type 39 &mdash; draws label {@code sequence} with {@code frame} as the
     * painter argument in the current font.
     */
    private void drawTextWide(int cx, int cy, Graphics g) {
        String label = "";
        if (Engine.labels[sequence] != null && Engine.labels[sequence].length() > 0) {
            label = new StringBuffer().append(label).append(Engine.labels[sequence]).toString();
            if (nextSequence == 1) {
                Engine.drawString(g, label, cx, cy, frame);
                return;
            }
            Engine.drawStringAlt(g, label, cx, cy, frame);
        }
    }

    /**
     * Type 79 &mdash; word-wrapped text of label {@code sequence}, using
     * {@code frame} and {@code nextSequence} as layout values.
     */
    private void drawTextBox(int x, int y, Graphics g) {
        if (Engine.labels[sequence] != null && Engine.labels[sequence].length() > 0) {
            Engine.drawWrapped(g, Engine.labels[sequence], x, y, frame, nextSequence, 4);
        }
    }

    /** Type 43 &mdash; a pocket at the sprite position. */
    private static void drawPocket(int x, int y, Graphics g) {
        g.setClip(0, 0, 240, 320);
        Engine.drawPocket(g, x, y);
    }

    /** Type 60 &mdash; pattern fill of {@code frame} x {@code sequence} px. */
    private void drawImageFrame(int x, int y, Graphics g) {
        g.setClip(x, y, frame, sequence);
        Engine.fillPattern(g, x, y, frame, sequence, 0);
    }

    /**
     * Type 55 &mdash; when looping, a full-width pattern fill clipped to the
     * sprite area; otherwise a white pattern fill of {@code frame} x
     * {@code sequence} px.
     */
    private void drawFrameAlt(int x, int y, Graphics g) {
        g.setClip(x, y, frame, sequence);
        if (looping) {
            Engine.fillPattern(g, 0, y, 240, sequence, 0);
        } else {
            Engine.fillPatternColor(g, x, y, frame, sequence, 0xFFFFFF, 0);
        }
    }

    /**
     * Type 81 &mdash; colour box of colour {@code nextSequence} with side arrows
     * (flashing when {@code frame} is 1) and a lock mark when looping.
     */
    private void drawSwitch(Graphics g) {
        g.setClip(posX, posY - 1, 15, 11);
        g.setColor(nextSequence);
        g.fillRect(posX, posY - 1, 14, 10);
        g.setColor(0x333399);
        g.drawRect(posX, posY - 1, 14, 10);
        if (frame == 1) {
            g.setColor((Engine.counter & 1) != 0 ? 0x333399 : 0xFF0000);
        }
        drawSwitchIcon(g, posX, posY - 1);
        if (looping) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.fillRect(posX + 4, posY + 4, 7, 4);
            g.drawArc(posX + 5, posY + 1, 4, 3, 0, 360);
        }
    }

    /** Small arrow heads left and right of a 14 px wide box at {@code (x, y)}. */
    private static void drawSwitchIcon(Graphics g, int x, int y) {
        g.setClip(x - 5 - 2, y + 5 - 2, x - 7, y + 5);
        g.drawLine(x - 5, y + 5 - 2, x - 5, y + 5 + 2);
        g.drawLine(x - 5 - 1, y + 5 - 1, x - 5 - 1, y + 5 + 1);
        g.drawLine(x - 5 - 2, y + 5, x - 5 - 2, y + 5);
        g.setClip(x + 14 + 5, y + 5 - 2, x + 14 + 7, y + 5);
        g.drawLine(x + 14 + 5, y + 5 - 2, x + 14 + 5, y + 5 + 2);
        g.drawLine(x + 14 + 5 + 1, y + 5 - 1, x + 14 + 5 + 1, y + 5 + 1);
        g.drawLine(x + 14 + 5 + 2, y + 5, x + 14 + 5 + 2, y + 5);
    }

    /** Type 83 &mdash; while aiming, prepares the player's probe and draws the aim guide. */
    private void drawAimGuide(Graphics g) {
        if (Engine.aiming) {
            Probe.reset();
            Engine.prepareProbe(Engine.player.probe, true);
            sequence = 1;
            drawTrace(g, looping);
        }
    }

    /**
     * Draws a horizontal band at {@code posY} with lines at its top and bottom.
     *
     * @param bg     fill colour of the band.
     * @param accent colour of the top and bottom lines.
     */
    final void drawSeparator(Graphics g, int bg, int accent) {
        g.setClip(0, posY - 4, 240, 14);
        g.setColor(bg);
        g.fillRect(0, posY - 3, 240, 13);
        g.setColor(accent);
        g.drawLine(0, posY - 3, 240, posY - 3);
        g.drawLine(0, posY + 9, 240, posY + 9);
    }

    /**
     * Draws diagonal lines every 2 px over the whole screen.
     *
     * @param colour line colour.
     */
    private static void drawGrid(Graphics g, int colour) {
        int extent = Math.max(240, 320);
        g.setClip(0, 0, 240, 320);
        g.setColor(colour);
        for (int i = 0; i <= extent; i += 2) {
            g.drawLine(0, i, i, 0);
        }
        for (int i = extent; i >= 0; i -= 2) {
            g.drawLine(extent, i, i, extent);
        }
    }

    /**
     * Type 90 &mdash; label as for type 39 with side arrows, flashing when
     * looping.
     */
    private void drawCursor(Graphics g, int frame) {
        drawTextWide(posX, posY, g);
        if (looping) {
            g.setColor((Engine.counter & 1) != 0 ? 0x333399 : 0xFF0000);
        } else {
            g.setColor(0x333399);
        }
        drawSwitchIcon(g, posX - 7, posY - 1);
    }

    /**
     * Default draw &mdash; renders every detail part of animation frame
     * {@code frame} using the engine's frame table.
     */
    final void drawParts(int frame, int x, int y, Graphics g) {
        int partCount = Sprite.cache[animation.slot].frameSizes[(frame << 1) + 1] & 0xff;
        for (int p = 0; p < partCount; p++) {
            byte dx = Sprite.cache[this.animation.slot].frameData[frame][(p << 2) + 0];
            byte dy = Sprite.cache[this.animation.slot].frameData[frame][(p << 2) + 1];
            int detailRef = Sprite.cache[this.animation.slot].frameData[frame][(p << 2) + 2] & 0xff;
            byte partFlags = Sprite.cache[this.animation.slot].frameData[frame][(p << 2) + 3];
            // Bit 1 mirrors horizontally and bit 2 vertically in the call to animation.draw.
            int mirror = 0;

            int drawX;
            if ((flags & FLAG_FLIP_X) != 0) {
                drawX = x - dx - (Sprite.cache[this.animation.slot].pointData[detailRef * 3 + 1] & 0xff);
                if ((partFlags & 1) == 0) {
                    mirror = 1;
                }
            } else {
                drawX = x + dx;
                if ((partFlags & 1) != 0) {
                    mirror = 1;
                }
            }

            int drawY;
            if ((flags & FLAG_FLIP_Y) != 0) {
                drawY = y - dy - (Sprite.cache[this.animation.slot].pointData[detailRef * 3 + 2] & 0xff);
                if ((partFlags & 2) == 0) {
                    mirror |= 2;
                }
            } else {
                drawY = y + dy;
                if ((partFlags & 2) != 0) {
                    mirror |= 2;
                }
            }
            animation.draw(this, detailRef, drawX, drawY, mirror, g);
        }
    }

    /** Master dispatch &mdash; routes to the type-specific draw routine or
     *  falls back to the default parts renderer. */
    private void drawByType(int frame, Graphics g) {
        switch (type) {
        case -1:
            break;
        case 24:
            drawRay(frame, posX, posY, g);
            break;
        case 27:
            drawBar(frame, posX, posY, g);
            break;
        case 43:
            drawPocket(posX, posY, g);
            break;
        case 60:
            drawImageFrame(posX, posY, g);
            break;
        case 55:
            drawFrameAlt(posX, posY, g);
            break;
        case 61:
            drawCounter(posX, posY, g);
            break;
        case 77:
            drawThought(frame, posX, posY, g);
            break;
        case 78:
            drawBlackBars(g);
            break;
        case 93:
            drawLabel(posX, posY, g);
            break;
        case 90:
            drawCursor(g, frame);
            break;
        case 41:
            drawSeparator(g, 0x444466, 0x9999CC);
            break;
        case 92:
            drawGrid(g, 0x404040);
            break;
        case 89:
            Engine.drawIcon(g, this.frame);
            break;
        case 81:
            drawSwitch(g);
            break;
        case 82:
            // Type 82 clips 15-row strips directly above and below the box stored by drawPanel,
            // and fills each one.
            g.setClip(Engine.panelRect[0], Engine.panelRect[1] - 15,
                    Engine.panelRect[2], 15);
            Engine.fillBar(170, 0, 0);
            g.setClip(Engine.panelRect[0], Engine.panelRect[1] + Engine.panelRect[3],
                    Engine.panelRect[2], 15);
            Engine.fillBar(170, 0, 0);
            break;
        case 83:
            drawAimGuide(g);
            break;
        case 16:
            drawPanel(posX, posY, g);
            break;
        case 79:
            drawTextBox(posX, posY, g);
            break;
        case 39:
            drawTextWide(posX, posY, g);
            break;
        default:
            drawParts(frame, posX, posY, g);
            break;
        }
    }

    /**
     * Returns false for null, and otherwise does a linear identity scan of that layer's list.
     */
    private static boolean contains(SpriteInstance sprite, int layer) {
        if (sprite == null) {
            return false;
        }
        for (SpriteInstance s = buckets[layer]; s != null; s = s.next) {
            if (sprite == s) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the list in ascending priority. A new sprite goes before existing entries of equal
     * priority, and a sprite already in the list is left as it is. With priorities 1, 3, 5,
     * inserting a 3 gives 1, 3 (new), 3, 5. Overlay sprites are marked drawn so that the next
     * overlay pass shows them once.
     */
    private static void insert(SpriteInstance sprite, int layer) {
        if (sprite == null) {
            return;
        }
        for (SpriteInstance s = buckets[layer]; s != null; s = s.next) {
            if (sprite == s) {
                return;
            }
        }
        if (sprite.overlay) {
            sprite.drawn = true;
        }
        if (buckets[layer] == null) {
            sprite.next = null;
            buckets[layer] = sprite;
        } else if (buckets[layer].next == null) {
            if (sprite.priority <= buckets[layer].priority) {
                sprite.next = buckets[layer];
                buckets[layer] = sprite;
            } else {
                buckets[layer].next = sprite;
                sprite.next = null;
            }
        } else {
            if (sprite.priority <= buckets[layer].priority) {
                sprite.next = buckets[layer];
                buckets[layer] = sprite;
                return;
            }
            SpriteInstance prev = buckets[layer];
            for (SpriteInstance next = buckets[layer].next; next != null;
                    next = next.next) {
                if (sprite.priority <= next.priority) {
                    prev.next = sprite;
                    sprite.next = next;
                    return;
                }
                prev = next;
            }
            prev.next = sprite;
            sprite.next = null;
        }
    }

    /**
     * Relies on sprite.layer still naming the list it was inserted into; setOrder guarantees this.
     * If the sprite is not found, the lists are unchanged.
     */
    private static void remove(SpriteInstance sprite) {
        int layer = sprite.layer;
        SpriteInstance cur;
        if ((cur = buckets[layer]) == sprite) {
            buckets[layer] = sprite.next;
            sprite.next = null;
            return;
        }
        for (; cur != null; cur = cur.next) {
            if (cur.next == sprite) {
                cur.next = sprite.next;
                sprite.next = null;
                return;
            }
        }
    }

    /**
     * With a null {@code g} advances the animations of the visible sprites;
     * otherwise draws them layer by layer. {@code flag} selects the overlay
     * pass.
     */
    static void drawAll(Graphics g, boolean flag) {
        // Markers are drawn before the layers, so layer sprites paint over them.
        drawHighlights(g, flag);
        for (int b = 0; b < 3; b++) {
            SpriteInstance sp = buckets[b];
            for (; sp != null; sp = sp.next) {
                int draw = 1;
                if (flag) {
                    if (sp.overlay) {
                        if (g != null) {
                            if (!Engine.showAll && !sp.drawn) {
                                draw = 0;
                            } else {
                                sp.drawn = false;
                            }
                        }
                    } else {
                        draw = 0;
                    }
                } else if (sp.overlay) {
                    draw = 0;
                }
                if (draw != 0) {
                    if (g == null) {
                        switch (sp.type) {
                        case 43:
                            break;
                        case 60:
                            break;
                        case 55:
                            break;
                        case 16:
                            break;
                        case 79:
                            break;
                        case 78:
                            break;
                        case 77:
                            break;
                        case 24:
                            break;
                        case 81:
                            break;
                        case 27:
                            // Maps Engine.power onto the 0..205 bar range; 16384 gives 205 and
                            // 8192 gives 102.
                            sp.frame = (short) (205 * Engine.power >> 14);
                            break;
                        case 39:
                            break;
                        case 41:
                            break;
                        case 92:
                            break;
                        case 84:
                            break;
                        case 93:
                            break;
                        case 89:
                            break;
                        case 61:
                            break;
                        case 90:
                            break;
                        case -1:
                            break;
                        case 82:
                            break;
                        case 83:
                            break;
                        default:
                            if (!Engine.paused) {
                                sp.advanceFrame();
                            }
                            break;
                        }
                    } else {
                        int cached;
                        switch (sp.type) {
                        case 27:
                            cached = 205 * Engine.power >> 14;
                            break;
                        case 24:
                            cached = Engine.angleOf(Engine.cursorPos[1],Engine.cursorPos[0]);
                            break;
                        case 90:
                            cached = 0;
                            break;
                        case 43:
                            cached = 0;
                            break;
                        case 60:
                            cached = 0;
                            break;
                        case 55:
                            cached = 0;
                            break;
                        case -1:
                            cached = 0;
                            break;
                        case 16:
                            cached = 0;
                            break;
                        case 79:
                            cached = 0;
                            break;
                        case 78:
                            cached = 0;
                            break;
                        case 77:
                            cached = Engine.xOffset;
                            break;
                        case 81:
                            cached = 0;
                            break;
                        case 83:
                            cached = 0;
                            break;
                        case 39:
                            cached = 0;
                            break;
                        case 41:
                            cached = 0;
                            break;
                        case 92:
                            cached = 0;
                            break;
                        case 93:
                            cached = 0;
                            break;
                        case 84:
                            cached = 0;
                            break;
                        case 89:
                            cached = 0;
                            break;
                        case 61:
                            cached = 0;
                            break;
                        case 82:
                            cached = 0;
                            break;
                        default:
                            // The current frame id, read from the sequence row at column 1 +
                            // frame.
                            cached = Sprite.cache[sp.animation.slot].regionData[sp.sequence][1 + sp.frame] & 0xff;
                            break;
                        }
                        sp.drawByType(cached, g);
                    }
                }
            }
        }
    }

    /**
     * Draws a marker dot for each visible layer-0 sprite of priority 1 or 2,
     * cut out where an entry of {@code Engine.pockets} lies close to it.
     * Type 0 sprites are shown only on the screen graphics or in states 20 and 21.
     */
    private static void drawHighlights(Graphics g, boolean flag) {
        if (g == null || buckets == null || buckets[1] == null) {
            return;
        }
        SpriteInstance sp = buckets[0];
        for (; sp != null; sp = sp.next) {
            if (sp.priority != 1 && sp.priority != 2) {
                continue;
            }
            int draw = 1;
            if (flag) {
                if (sp.overlay) {
                    if (Engine.showAll || sp.drawn) {
                        draw = 1;
                    } else {
                        draw = 0;
                    }
                } else {
                    draw = 0;
                }
            } else if (sp.overlay) {
                draw = 0;
            }
            if (sp.type == 0) {
                if (g != Engine.screen && Game.instance.states[Game.instance.stateIndex] != 21
                        && Game.instance.states[Game.instance.stateIndex] != 20) {
                    draw = 0;
                } else if (g == Engine.screen && !Engine.flashed
                        && Game.instance.states[Game.instance.stateIndex] == 9) {
                    Engine.flashed = true;
                    draw = 1;
                }
            }
            if (draw != 0) {
                // Limits markers to a 110x227 area offset 19, 16 from the play-area origin.
                g.setClip(Engine.originX + 19, Engine.originY + 16, 110, 227);
                g.setColor(Engine.highlightColor);
                g.fillArc(sp.posX - 1, sp.posY - 1, 8, 8, 0, 360);
                for (int i = 0; i < 6; i++) {
                    // Pocket positions are 14-bit fixed point with y pointing up, hence the
                    // negation. A pocket within 14 px on both axes has a black 14 px disc, clipped
                    // to the marker's 8x8 box, cut out of the marker.
                    if (Math.abs(sp.posX - (Engine.originX + (Engine.pockets[i].xFix >> 14))) < 14
                            && Math.abs(sp.posY - (Engine.originY + (-Engine.pockets[i].yFix >> 14))) < 14) {
                        g.setClip(sp.posX - 1, sp.posY - 1, 8, 8);
                        g.setColor(0);
                        g.fillArc(Engine.originX + (Engine.pockets[i].xFix >> 14) - 7 + 1,
                                Engine.originY + (-Engine.pockets[i].yFix >> 14) - 7 + 1, 14, 14, 0,
                                360);
                    }
                }
            }
        }
    }

    /** Draws the two backdrop images left and right of the play area origin. */
    static void drawBackdrop() {
        Engine.screen.setClip(0, 0, 240, 320);
        Image left = Engine.image(20);
        Image right = Engine.image(21);
        Engine.screen.drawImage(left, Engine.originX - 92, Engine.originY, Graphics.TOP | Graphics.LEFT);
        Engine.screen.drawImage(right, Engine.originX + 148 - 1, Engine.originY, Graphics.TOP | Graphics.LEFT);
    }

    /** Resets the player's probe state before a trace. */
    private static void resetProbe() {
        Engine.shift = 0;
        Engine.player.probe.offsetX = 0;
        Engine.player.probe.offsetY = 0;
        Engine.setMotion(Engine.player.probe.motion, 0, 0);
        Engine.player.probe.travel = 0;
        if (Engine.player.probe.power != 0) {
            Engine.player.probe.power = 0x12C000;
        }
    }

    /**
     * When a refresh is pending, traces from the player's probe and stores the
     * end, aim and lock points. With {@code update} set, draws the guide lines
     * and, if something was hit, the ring at the end point.
     */
    private static void drawTrace(Graphics g, boolean update) {
        if (Engine.needsRefresh) {
            int hits = 0;
            int loops = 0;
            Engine.hasLock = false;
            resetProbe();
            g.setClip(0, 0, 240, 320);
            Probe.pending = 1;
            while (Probe.pending != 0 && hits < 1) {
                Probe.pending = 0;
                if (Probe.trace(Probe.ray, 1000, true) >= 0) {
                    if (Probe.hit.type == 1) {
                        Engine.target = Probe.hitPoint;
                        // The lock point lies 18 units along the target's direction vector beyond
                        // its position, converted from 14-bit fixed point.
                        Engine.lockX = Engine.target.x + Engine.target.dir[0] * 18 >> 14;
                        Engine.lockY = -(Engine.target.y + Engine.target.dir[1] * 18) >> 14;
                    } else {
                        Engine.target = null;
                    }
                    if (Probe.hit.type == 1 || Probe.hit.type == 8 || Probe.hit.type == 16) {
                        Engine.hasLock = true;
                    } else {
                        hits = 1;
                    }
                    hits++;
                }
            }
            Engine.needsRefresh = false;
            Engine.playerX = Engine.player.probe.x >> 14;
            Engine.playerY = -Engine.player.probe.y >> 14;
            Probe p;
            // 16384 is 1.0 in 14-bit fixed point; below that, the aim point collapses onto the
            // trace end.
            if ((p = Engine.player.probe).power > 16384) {
                Engine.aimX = p.x + p.dir[0] * 18 >> 14;
                Engine.aimY = -(p.y + p.dir[1] * 18) >> 14;
                Engine.aimY++;
            } else {
                Engine.aimX = Engine.playerX;
                Engine.aimY = Engine.playerY;
            }
        }
        if (update) {
            g.setClip(0, 0, 240, 320);
            int cx = Engine.playerX - 4 + Engine.originX;
            int cy = Engine.playerY - 4 + Engine.originY - 1;
            g.setColor(Engine.palette[0]);
            g.drawLine(Engine.player.sprite.posX, Engine.player.sprite.posY, Engine.playerX + Engine.originX,
                    Engine.playerY + Engine.originY);
            if (Engine.hasLock) {
                g.setColor(Engine.palette[0]);
                g.drawLine(Engine.aimX + Engine.originX, Engine.aimY + Engine.originY, Engine.playerX + Engine.originX,
                        Engine.playerY + Engine.originY);
                Probe pr;
                if ((pr = Engine.target) != null) {
                    int paletteIdx = pr.kind;
                    // At zoom 1, kinds below 8 are drawn in palette colour 1 and kinds above 8 in
                    // colour 3. For example, kind 5 becomes 1, kind 12 becomes 3, and kind 8 keeps
                    // its own colour.
                    if (Engine.zoom == 1 && paletteIdx != 8) {
                        paletteIdx = paletteIdx < 8 ? 1 : 3;
                    }
                    if (paletteIdx <= 15 && update) {
                        g.setColor(Engine.palette[paletteIdx]);
                        g.drawLine(Engine.lockX + Engine.originX, Engine.lockY + Engine.originY, pr.owner.posX,
                                pr.owner.posY);
                    }
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(Engine.ringColor);
                g.fillArc(cx, cy, Engine.ringSize, Engine.ringSize, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawArc(cx, cy, Engine.ringSize, Engine.ringSize, 0, 360);
            }
        }
        // Cleared on every call, whether or not a refresh ran.
        Engine.player.probe.power = 0;
    }

    /**
     * Fills {@code colors} and {@code values} for {@code palIndex} from six
     * ints read out of resource 112, unless both are already loaded.
     */
    static void loadTables(int palIndex) {
        if (colors[palIndex] != null && values[palIndex] != null) {
            return;
        }
        if (Engine.colorData == null) {
            Engine.retain(112);
            Engine.release(-1);
            Engine.colorData = Engine.load(112);
        }
        int cell = palIndex * 24;
        int[] data = new int[6];
        for (int i = 0; i < 6; i++) {
            data[i] = Engine.readInt(Engine.colorData, cell);
            cell += 4;
        }
        colors[palIndex] = new int[10];
        values[palIndex] = new int[10];
        colors[palIndex][0] = 0x02;
        values[palIndex][0] = 0x02;
        colors[palIndex][1] = data[4];
        values[palIndex][1] = data[5];
        colors[palIndex][2] = 0x64;
        values[palIndex][2] = 0x64;
        colors[palIndex][3] = data[0];
        values[palIndex][3] = data[1];
        colors[palIndex][4] = 0x02;
        values[palIndex][4] = 0x02;
        colors[palIndex][5] = data[4];
        values[palIndex][5] = data[5];
        colors[palIndex][6] = 0x46;
        values[palIndex][6] = 0x46;
        colors[palIndex][7] = data[2];
        values[palIndex][7] = data[3];
        colors[palIndex][8] = 0x02;
        values[palIndex][8] = 0x02;
        colors[palIndex][9] = data[4];
        values[palIndex][9] = data[5];
    }


}

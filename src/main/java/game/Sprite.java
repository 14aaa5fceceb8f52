package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite parsed from a packed byte array; parsed sprites are cached by the id in the first byte.
 */
final class Sprite {

    /** Parsed sprites indexed by id. */
	static Sprite[] cache = new Sprite[95];
    /**
     * Id from byte 0 of the data; also this sprite's index in the cache.
     */
    int slot;
    
    short pointCount;
    
    short frameCount;
    
    /** Regionlar soni */
    short regionCount;
	
    /** Three bytes per point; bytes 1 and 2 hold the width and height. */
    byte[] pointData;
    
    /** Four bytes per point: source x and source y as two shorts. */
    byte[] offsets;
    
    /** Two bytes per frame; the second one is the number of four-byte entries in the frame. */
    byte[] frameSizes;
    
    /**
     * Four bytes per part in each frame: signed x and y offset, point index and mirror bits.
     */
    byte[][] frameData;

    /** Each region starts with its length byte. */
    byte[][] regionData;

    /** Shaxsiy konstruktori. */
    private Sprite() {
    }
    static Sprite getInstance(final byte[] data) {
        int i;
        // The cache doubles, or grows to id + 1 when doubling is not enough: length 95 with id 200
        // gives 201 slots, with id 100 gives 190.
        if ((i = (data[0] & 255)) >= Sprite.cache.length) {
            final int size = Sprite.cache.length << 1;
            final Sprite[] array = new Sprite[(i < size) ? size : i + 1];
            System.arraycopy(Sprite.cache, 0, array, 0, Sprite.cache.length);
            Sprite.cache = array;
        }
        // Only the first request for an id parses; later calls with the same first byte return the
        // cached sprite, whatever the rest of the array holds.
        if (Sprite.cache[i] == null) {
            // Stored before parse, because parse reads its frame sizes back through the cache.
            Sprite.cache[i] = new Sprite();
            Sprite.cache[i].parse(data);
        }
        return Sprite.cache[i];
    }

    /**
     * Draws the w x h part of the sprite image at (px, py) to (x, y), clipped to the target area.
     * Bit 1 of flags mirrors horizontally, bit 2 vertically.
     */
    private static void drawRegion(final SpriteInstance sprite, int x, int y, int px, int py, int w, int h, int flags, final Graphics g) {
		// Without mirroring, the source x moves by the cut amount. When mirrored, the source x is
		// taken from the right edge, so shrinking w is enough. x = -3, w = 10 gives x = 0, w = 7,
		// px + 3.
		if (x < 0) { if ((w += x) <= 0) return; if ((flags & 1) == 0) px -= x; x = 0; }
		if (y < 0) { if ((h += y) <= 0) return; if ((flags & 2) == 0) py -= y; y = 0; }

        final Image image;
        int imageWidth;
        int imageHeight;
        if (Engine.intersectClip) {
            Engine.clipBuffer[0] = g.getClipX();
            Engine.clipBuffer[1] = g.getClipY();
            Engine.clipBuffer[2] = g.getClipWidth();
            Engine.clipBuffer[3] = g.getClipHeight();

            final int ctx = x + w;
            final int cty = y + h;
            final int ctw = Engine.clipBuffer[0] + Engine.clipBuffer[2];
            final int cth = Engine.clipBuffer[1] + Engine.clipBuffer[3];
            final int cx = (x > Engine.clipBuffer[0]) ? x : Engine.clipBuffer[0];
            final int cy = (y > Engine.clipBuffer[1]) ? y : Engine.clipBuffer[1];
            final int cw = (ctx < ctw) ? (ctx - cx) : (ctw - cx);
            final int ch = (cty < cth) ? (cty - cy) : (cth - cy);
            g.setClip(cx, cy, cw, ch);
            if (g.getClipWidth() == 0 || g.getClipHeight() == 0) {
                return;
            }
        }
        else {
            g.setClip(x, y, w, h);
        }

        image = sprite.image;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        int srcY;
        int srcX;
        int transform;
        // Transforms 2, 1 and 3 are the MIDP mirror, vertical flip and 180-degree rotation;
        // mirrored source coordinates count from the opposite edge.
        if ((flags & 0x1) != 0x0) {
            srcX = imageWidth - w - px;
            transform = 2;
        }
        else {
            srcX = px;
            transform = 0;
        }
        if ((flags & 0x2) != 0x0) {
            srcY = imageHeight - h - py;
            transform |= 0x1;
        }
        else {
            srcY = py;
        }

        // The whole image is placed so that (srcX, srcY) lands on (x, y); the clip shows only the
        // w x h part. Anchor 20 is TOP | LEFT.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - srcX, y - srcY, 20);
    }

    final void draw(final SpriteInstance sprite, final int frame, final int x, final int y, final int flip, final Graphics g) {
        // Here frame is a point index: source x and y at 4 * frame, size at 3 * frame + 1 and + 2.
        drawRegion(sprite, x, y, Engine.readShort(cache[this.slot].offsets, frame << 2), Engine.readShort(cache[this.slot].offsets, (frame << 2) + 2), this.cache[this.slot].pointData[frame * 3 + 1] & 0xff, this.cache[this.slot].pointData[frame * 3 + 2] & 0xff, flip, g);
    }

    /**
     * Layout: byte 0 id, byte 2 point count, byte 3 frame count, byte 4 region count,
     * then the points, the frames and the regions.
     */
    private void parse(final byte[] buf) {
        this.slot = buf[0] & 0xFF;
        this.pointCount = (short)(buf[2] & 0xFF);
        this.frameCount = (short)(buf[3] & 0xFF);
        this.regionCount = (short)(buf[4] & 0xFF);
        // points data
        this.pointData = new byte[this.pointCount * 3];
        // offset ma'lumotlari
        this.offsets = new byte[this.pointCount << 2];

        int xi = 5;
        // Each point takes seven bytes, so with two points the frames start at byte 19.
        for (int i = 0; i < this.pointCount; ++i) {
            this.pointData[i * 3] = buf[xi++];
            this.pointData[i * 3 + 1] = buf[xi++];
            this.pointData[i * 3 + 2] = buf[xi++];
            final int z = i << 2;
            System.arraycopy(buf, xi, this.offsets, z, 4);
            xi += 4;
        }
        int pos = xi;

        this.frameData = new byte[this.frameCount][];
        this.frameSizes = new byte[this.frameCount << 1];
        for (int i2 = 0; i2 < this.frameCount; ++i2) {
            final byte first = buf[pos];
            this.frameSizes[i2 << 1] = buf[pos++];
            this.frameSizes[(i2 << 1) + 1] = buf[pos++];
            // the high bit of the first byte marks four extra bytes that are skipped
            if ((first & 0x80) != 0x0) {
                pos += 4;
            }
            int n = 4 * (cache[this.slot].frameSizes[(i2 << 1) + 1] & 0xff);
            this.frameData[i2] = new byte[n];
            final int entries = this.frameSizes[(i2 << 1) + 1] & 0xFF;
            n = 0;
            while (n < entries) {
                System.arraycopy(buf, pos, this.frameData[i2], n << 2, 4);
                pos += 4;
                ++n;
            }
        }

        // regionlar

        this.regionData = new byte[this.regionCount][];
        xi = 0;
        while (xi < this.regionCount) {
            // The length byte counts the bytes after it and is copied too. regionData[r][0] is
            // therefore the entry count, and the entries start at index 1.
            final int length = 1 + (buf[pos] & 0xff);
            this.regionData[xi] = new byte[length];
            System.arraycopy(buf, pos, this.regionData[xi], 0, length);
            pos += length;
            ++xi;
        }
    }
}

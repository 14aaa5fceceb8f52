package game;

/** A ball's body on the table: position and direction in 14-bit fixed point, table y growing upwards. */
final class Probe {

    /** Where a ball's centre meets the cushions: 3.5 px inside the play area (19..129, 16..243). */
    static final int LEFT = 45 << 13, RIGHT = 251 << 13, TOP = -(39 << 13), BOTTOM = -(479 << 13);

    /** Two balls touch when their centres are less than 7 px apart. */
    static final long REACH = (7L << 14) * (7L << 14);

    /** The cushions as a contact. */
    static final Probe cushion = new Probe(8);

    static int pending;
    static Probe ray;
    static Probe hit;
    static Probe hitPoint;

    int x;
    int y;
    int[] dir = new int[2];
    int power;
    int[] motion = new int[2];
    int offsetX;
    int offsetY;
    int travel;
    int type;
    int kind;
    SpriteInstance owner;

    Probe(final int type) {
        this.type = type;
    }

    static void reset() {
        pending = 0;
        hit = null;
        hitPoint = null;
    }

    /**
     * Moves {@code p} a pixel a step along its direction until it touches a ball or a cushion, at most
     * {@code steps} steps. Returns the step of the contact, or -1. At a ball, {@code hitPoint} is the ball with
     * {@code dir} its path; {@code p} turns off the line of centres keeping the part of its power that it does
     * not pass on. At a cushion it bounces and keeps half. With {@code flag} (aim guide) the ball hit is not set
     * moving.
     */
    static int trace(final Probe p, final int steps, final boolean flag) {
        for (int i = 0; i < steps; i++) {
            p.x += p.dir[0];
            p.y += p.dir[1];
            // dir has length 16384, so every step moves 1 px.
            p.travel += 16384;
            for (int b = 0; b < Engine.balls.length; b++) {
                final Probe o = Engine.balls[b].probe;
                // long, so the squares do not overflow.
                final long dx = o.x - p.x;
                final long dy = o.y - p.y;
                // o != p skips the moving ball itself.
                if (o != p && dx * dx + dy * dy < REACH) {
                    final double len = Math.sqrt(dx * dx + dy * dy);
                    // The unit line of centres from p to o, length 16384.
                    o.dir[0] = (int) (dx * 16384 / len);
                    o.dir[1] = (int) (dy * 16384 / len);
                    // The part of p's direction along that line: 16384 means head-on, about 11585
                    // means 45 degrees.
                    final int along = p.dir[0] * o.dir[0] + p.dir[1] * o.dir[1] >> 14;
                    if (!flag) {
                        // o takes power times along: everything head-on, about 0.71 at 45 degrees.
                        // With flag, only o's power is left unchanged.
                        o.power = (int) ((long) p.power * along >> 14);
                    }
                    p.dir[0] -= along * o.dir[0] >> 14;
                    p.dir[1] -= along * o.dir[1] >> 14;
                    // Head-on, rest is 0 and p keeps zero power and a zero direction.
                    final int rest = (int) Math.sqrt(p.dir[0] * p.dir[0] + p.dir[1] * p.dir[1]);
                    p.power = (int) ((long) p.power * rest >> 14);
                    if (rest > 0) {
                        p.dir[0] = p.dir[0] * 16384 / rest;
                        p.dir[1] = p.dir[1] * 16384 / rest;
                    }
                    hit = hitPoint = o;
                    return i;
                }
            }
            // The side is checked first, so a corner reverses only x.
            final boolean side = p.x < LEFT || p.x > RIGHT;
            if (side || p.y > TOP || p.y < BOTTOM) {
                p.dir[side ? 0 : 1] = -p.dir[side ? 0 : 1];
                // Each cushion halves the power.
                p.power >>= 1;
                hit = cushion;
                hitPoint = null;
                return i;
            }
        }
        return -1;
    }
}

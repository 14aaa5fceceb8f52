package game;

/** A pocket: its centre on the table in 14-bit fixed point, y growing upwards. */
final class Pocket {

    final int xFix;
    final int yFix;

    Pocket(final int x, final int y) {
        xFix = x << 14;
        // Negated so that y grows upwards. For example, 16 gives -(16 << 14) = -262144.
        yFix = -(y << 14);
    }
}

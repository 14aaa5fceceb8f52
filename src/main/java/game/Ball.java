package game;

/** A ball on the table: its body and its sprite. */
final class Ball {

    /**
     * Type 1 marks a ball; the cushion contact is type 8.
     */
    final Probe probe = new Probe(1);
    final SpriteInstance sprite = new SpriteInstance();
}

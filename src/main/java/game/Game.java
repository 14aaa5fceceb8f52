package game;

/** The stack of game states; the top one is the current state. */
final class Game {

    static Game instance;

    /**
     * Slot 0 always holds the menu; setState only pushes or resets to 0.
     */
    final int[] states = new int[4];
    int stateIndex;
}

/*
 * Holds one shared flag, exitRequested, false until code sets it.
 */
package unnamed;

public final class AppState {
   public static boolean exitRequested = false;
}

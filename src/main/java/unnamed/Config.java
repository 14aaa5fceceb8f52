/*
 * Holds one global integer, version, initialised to 299.
 */
package unnamed;

public final class Config {
   public static int version = 299;
}

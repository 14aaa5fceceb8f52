/*
 * Shared texts: an image folder, error wording, a button label and the save's record store name.
 */
package unnamed;

public final class Strings {
   public static String imagePath = "/bejeweled/";
   public static String errorPrefix = "Error while loading ";
   public static String errorTitle = "Error";
   public static String okLabel = "OK";
   public static String saveName = "lotsave";
}

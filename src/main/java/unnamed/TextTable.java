/*
 * Reads the UTF-8 file once, when the class loads, into a table from numbers to texts. getText
 * looks a number up and returns an empty string when it has none.
 */
package unnamed;

import java.util.Hashtable;

// the texts, lines "number text" of /lot/texts.txt
public final class TextTable {
   public static final TextTable instance = new TextTable();
   private Hashtable texts = new Hashtable();

   private TextTable() {
      try {
         String all = new String(DrawUtil.readFile("/lot/texts.txt"), "UTF-8");
         int start = 0;
         while(start < all.length()) {
            int end = all.indexOf('\n', start);
            if(end < 0) {
               end = all.length();
            }

            String line = all.substring(start, end).trim();
            int space = line.indexOf(' ');
            // A line such as "12 Sofa" maps 12 to "Sofa". A line without a space after its first
            // character is skipped. A key that isn't a number throws, which ends the reading but
            // keeps the lines already read.
            if(space > 0) {
               this.texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
            }

            start = end + 1;
         }
      } catch (Exception e) {
         GameEngine.log("TT: ", e);
      }
   }

   public String getText(int i) {
      String text = (String)this.texts.get(new Integer(i));
      return text == null ? "" : text;
   }

   // an object's name
   public String nameAt(int i) {
      return getText(i);
   }
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TreeNode {
   public TreeNode up;
   public TreeNode down;
   public TreeNode left;
   public TreeNode right;
   public Vector children;
   public int depth;
   public Image image;
   public int offsetX;
   public int offsetY;
   public int cost;
   public int width;
   public int height;
   public int rank;
   public boolean visited;
   public int anchor;
   public int center;
   public boolean leaf;

   public TreeNode(boolean leaf) {
      this.leaf = leaf;
      this.children = new Vector();
   }

   // center minus half the distance from the anchor
   public final int positionAt(int position) {
      return this.center - (position < this.anchor?this.anchor - position >> 1:position - this.anchor >> 1);
   }
}

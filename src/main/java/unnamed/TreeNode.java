/*
 * A node with four neighbour links, a child list and image placement data (offset, size, pivot,
 * mirroring, position). depthAt gives a depth that falls by one for every two columns away from
 * the node's x, so distant columns sort as nearer.
 */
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
   public int width;
   public int height;
   public int pivotX;
   public int pivotY;
   public boolean mirrored;
   public int x;
   public int y;
   public boolean leaf;

   public TreeNode(boolean leaf) {
      this.leaf = leaf;
      this.children = new Vector();
   }

   // the depth at column x: y less half the distance from the node's x
   public final int depthAt(int x) {
      // Example: a node at x 10 and y 50 gives 47 at column 16 and 48 at column 5.
      return this.y - (x < this.x?this.x - x >> 1:x - this.x >> 1);
   }
}

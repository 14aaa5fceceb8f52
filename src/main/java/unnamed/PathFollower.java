/*
 * Searches best-first from start toward goal, each time expanding the open cell with the lowest
 * cost plus Manhattan distance to the goal, for at most limit cells. Through Cell.create, a change
 * of direction costs 2 steps, not 1. The found route, start to goal, is then read with hasNext,
 * current and skipNode. If the goal is not reached, the route stays empty.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// a route over free tiles from start to goal, found searching at most limit tiles
public final class PathFollower {
   private static final int[][] STEPS = new int[][]{{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
   private Vector route = new Vector();
   private int index;

   public PathFollower(Cell start, Cell goal, int limit) {
      Vector open = new Vector();
      Hashtable seen = new Hashtable();
      open.addElement(start);
      while(!open.isEmpty() && limit-- > 0) {
         // the open tile with the least cost plus distance to the goal
         int best = 0;
         int bestScore = Integer.MAX_VALUE;
         for(int i = 0; i < open.size(); ++i) {
            Cell c = (Cell)open.elementAt(i);
            int score = c.cost + Math.abs(c.x - goal.x) + Math.abs(c.y - goal.y);
            if(score < bestScore) {
               bestScore = score;
               best = i;
            }
         }

         Cell cell = (Cell)open.elementAt(best);
         open.removeElementAt(best);
         if(cell.matches(goal)) {
            // Walking parent links back and inserting at the front puts start first and goal last.
            for(; cell != null; cell = cell.parent) {
               this.route.insertElementAt(cell, 0);
            }

            return;
         }

         for(int i = 0; i < 4; ++i) {
            Cell next = Cell.create(cell, cell.x + STEPS[i][0], cell.y + STEPS[i][1], true, STEPS[i][0], STEPS[i][1]);
            // The key packs x above y: (3, 5) gives 196613.
            Integer key = new Integer((next.x << 16) + next.y);
            Cell old = (Cell)seen.get(key);
            // A neighbour is queued only if MapView does not block it and no route to it at equal
            // or lower cost was recorded.
            if(!MapView.instance.isBlocked(next.x, next.y) && (old == null || old.cost > next.cost)) {
               seen.put(key, next);
               open.addElement(next);
            }
         }
      }
   }

   public boolean hasNext() {
      return this.index < this.route.size();
   }

   public Cell current() {
      return (Cell)this.route.elementAt(this.index);
   }

   public void skipNode() {
      ++this.index;
   }
}

package unnamed;

// a tile of a route: entered from parent facing (dx, dy); turning on the way costs a step more
public final class Cell {
   public Cell parent;
   public int x;
   public int y;
   public int dx;
   public int dy;
   public boolean facing;
   public int cost;

   public static Cell create(Cell parent, int x, int y, boolean facing, int dx, int dy) {
      Cell cell = new Cell();
      cell.parent = parent;
      cell.x = x;
      cell.y = y;
      cell.facing = facing;
      cell.dx = dx;
      cell.dy = dy;
      if(parent != null) {
         // A step costs 1, or 2 when the parent is facing and the direction changes; the start
         // cell costs 0.
         cell.cost = parent.cost + (parent.facing && (parent.dx != dx || parent.dy != dy) ? 2 : 1);
      }

      return cell;
   }

   public boolean matches(Cell cell) {
      // Only the position counts, not the direction or the cost.
      return cell != null && this.x == cell.x && this.y == cell.y;
   }
}

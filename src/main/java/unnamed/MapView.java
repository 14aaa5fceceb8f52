package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Isometric map of one level. Entities are registered by guid in a 100 by 100 grid, and every cell
 * an entity covers refers to it. The point camX + 120, camY + 160 is the screen center used for
 * the cursor, picking and centering.
 */
public final class MapView extends BaseView
{
	// ── Static fields ──────────────────────────────────────────────────────
	public static MapView instance;

	// ── Camera (public) ────────────────────────────────────────────────────
	public int camX;    // camera X offset in screen pixels
	public int camY;    // camera Y offset in screen pixels

	// ── Entity registry ────────────────────────────────────────────────────
	Hashtable objects;

	// ── Collision grid ─────────────────────────────────────────────────────
	private Object[][] grid;

	// ── Level ──────────────────────────────────────────────────────────────
	private int         levelId;

	// ── Camera / scroll state ──────────────────────────────────────────────
	private int  lastCamX;
	private int  lastCamY;

	// ── HUD tooltip text offset ────────────────────────────────────────────
	private int    textOffset;

	// ── Camera scroll velocity ─────────────────────────────────────────────
	private int    velX;
	private int    velY;

	// ── State flags ────────────────────────────────────────────────────────
	/** set once input has been processed; until then the camera follows the player */
	private boolean     moved;

	// ── Hover tooltip (object-hint panel) ──────────────────────────────────
	/** entity currently hovered, null if none */
	private GameEntity  hoverTarget;
	/** whether object-panel hover is active */
	private boolean     hoverShown;
	/** time the hover was last started or refreshed */
	private long        hoverStart;
	/** how long the hover stays without a refresh, in ms */
	private long        hoverDuration;
	/** vertical bob offset of the hover marker */
	private int         bobOffset;
	/** current direction of the bob */
	private boolean     bobDown;

	// ── First-frame flag ───────────────────────────────────────────────────
	private boolean firstFrame = true;

	// ── Factory ────────────────────────────────────────────────────────────
	/** Creates the shared map view instance. */
	public static final void create(int id, int layer, int levelId, HostContext host)
	{
		// Replaces the shared instance that PathFollower and Pedestrian reach through
		// MapView.instance.
		instance = new MapView(id, layer, levelId, host);
	}

	// ── Constructor ────────────────────────────────────────────────────────
	private MapView(int id, int layer, int levelId, HostContext host)
	{
		super(id, host, layer);
		this.levelId = levelId;

		this.setSize(30, 40);
		this.camY = 0;
		this.camX = 0;
		// The registry and grid must exist before loadLevel, since addObject writes both.
		this.objects = new Hashtable();
		this.grid = new Object[100][100];
		this.moved = false;
		initAssets();      // static init
		this.loadLevel();
	}

	// ── Object registry ────────────────────────────────────────────────────
	/** Registers an entity and places it on the grid.
	 *  <p>Returns false if the entity cannot be placed.</p>
	 */
	public final boolean addObject(GameEntity entity)
	{
		int[] pos = entity.getPosition();
		int[] dim = entity.getOffset();
		entity.refresh();

		// collision check
		if (!this.canPlace(entity, pos[0], pos[1], true))
		{
			// Forced placement pushes aside blocked cells that hold a Pedestrian; any other
			// blocker makes the add fail.
			return false;
		}

		int i;
		// Entities with dataIndex 16 skip the solid-tile test.
		if (entity.dataIndex != 16)
		{
			for (i = 0; i < dim[0]; ++i)
			{
				for (int j = 0; j < dim[1]; ++j)
				{
					if (!isSolid(pos[0] + i, pos[1] + j))
					{
						continue;
					}
					return false;
				}
			}
		}

		// mark grid cells
		i = 0;
		// Every footprint cell gets the same reference, so getObject on any of them finds the
		// entity. All of them must lie inside the 100 by 100 grid.
		while (i < dim[0])
		{
			for (int j = 0; j < dim[1]; ++j)
			{
				grid[pos[0] + i][pos[1] + j] = entity;
			}
			i++;
		}

		// Keyed by guid; removeObject and getObjectById look entities up the same way.
		Integer key = new Integer(entity.guid);
		objects.put(key, entity);
		entity.attachLayer(this);

		// The player-controlled pedestrian becomes the game's player, and the camera jumps to it.
		if ((entity instanceof Pedestrian) && ((Pedestrian)entity).playerControlled)
		{
			Game.instance.player = (Pedestrian)entity;
			this.centerOn(Game.instance.player);
		}
		return true;
	}

	/** Unregisters an entity and clears its grid cells. */
	public final boolean removeObject(GameEntity entity)
	{
		int[] pos = entity.getPosition();
		int[] dim = entity.getOffset();

		// Cells are cleared before the registry lookup, so they end up empty even when false is
		// returned.
		for (int i = 0; i < dim[0]; ++i)
		{
			for (int j = 0; j < dim[1]; ++j)
			{
				grid[pos[0] + i][pos[1] + j] = null;
			}
		}

		Integer key = new Integer(entity.guid);
		Object removed = objects.remove(key);
		if (removed == null)
		{
			return false;
		}

		entity.detachLayer(this);
		return true;
	}

	/** Clears the occupied tile (x, y) and puts the entity on its own tile.
	 *  <p>Fails if (x, y) was empty, or if the entity's tile is taken and not forced.</p>
	 */
	public final boolean placeObject(GameEntity entity, int x, int y, boolean force)
	{
		// (x, y) is the tile being left: callers set posX/posY first, then pass the old tile. Only
		// single tiles change, never a whole footprint.
		boolean empty = (grid[x][y] == null);
		grid[x][y] = null;

		// The old tile was empty, so nothing is placed and the new tile stays as it was.
		if (empty)
		{
			return false;
		}

		// target must be free unless forced
		if ((!force) && (grid[entity.posX][entity.posY] != null))
		{
			return false;
		}

		// place at target
		grid[entity.posX][entity.posY] = entity;
		return true;
	}

	/** Returns the entity occupying tile (x, y), or null. */
	public final GameEntity getObject(int x, int y)
	{
		// No bounds check; callers test isInside or the grid size first.
		return (GameEntity)grid[x][y];
	}

	// ── Render ─────────────────────────────────────────────────────────────
	/** Renders the world and then the scroll arrows. */
	public final void paint(Graphics g)
	{
		renderWorld(g);
		paintBorder(g);
	}

	/** Renders the tiles, the player overlay and the cursor. */
	private void renderWorld(Graphics g)
	{
		// snap on the first frame, then rescroll once the camera moved more than 4 px
		if (firstFrame)
		{
			firstFrame = false;
			snapCamera(this.camX, this.camY);
		}
		else if ((Math.abs(this.camX - this.lastCamX) > 4)
		      || (Math.abs(this.camY - this.lastCamY) > 4))
		{
			// The last position is kept only when a rescroll happens, so small moves add up until
			// one axis drifts more than 4 px.
			scrollCamera(this.camX, this.camY);
			this.lastCamX = this.camX;
			this.lastCamY = this.camY;
		}

		drawTiles(g);

		// draw the player's overlay unless flag 0x4000000 is set
		for (Enumeration e = objects.elements(); e.hasMoreElements(); )
		{
			GameEntity ent = (GameEntity)e.nextElement();
			// Only the player gets the overlay, and not while game flag 0x4000000 is set; the same
			// flag stops picking.
			if (ent != Game.instance.player
			|| (Game.instance.gameFlags & 0x4000000) != 0)
			{
				continue;
			}
			// compute screen pos via tileToScreen + camera offset
			int[] sc = DrawUtil.tileToScreen(ent.posX, ent.posY);
			sc[0] -= this.camX;
			sc[1] -= this.camY;
			((Pedestrian)ent).drawThought(sc[0], sc[1], g);
		}

		// draw the cursor when nothing is hovered
		if (this.hoverTarget == null)
		{
			// 0x78, 160 is 120, 160, the screen point that camX + 120, camY + 160 maps to.
			Resources.sprites.drawFrame(g, 0, 0x78, 160, false, 0);
		}
	}

	// ── Collision / placement ──────────────────────────────────────────────
	/** Checks if an entity could be placed at (x,y); pushes actors if forced. */
	private boolean canPlace(GameEntity entity, int x, int y, boolean force)
	{
		int[] dim;
		// A null entity is tested as a single 1 by 1 tile.
		if (entity != null)
		{
			dim = entity.getOffset();
		}
		else
		{
			dim = new int[2];
			dim[0] = 1;
			dim[1] = 1;
		}

		for (int ix = 0; ix < dim[0]; ++ix)
		{
			for (int iy = 0; iy < dim[1]; ++iy)
			{
				if (this.isBlocked(x + ix, y + iy))
				{
					if (!force)
					{
						return false;
					}
					// Pushes made for earlier cells stay even if a later cell makes this return
					// false.
					if (!this.pushActor(x + ix, y + iy))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/** Called by canPlace when forced — pushes an actor out of the way.
	 *  <p>Returns true if the actor was successfully moved.</p>
	 */
	private boolean pushActor(int x, int y)
	{
		GameEntity actor = getObject(x, y);
		if (actor instanceof Pedestrian)
		{
			// The actor's own tile is blocked by itself, so the search settles on another tile
			// near it. placeObject then clears (x, y) and puts the actor on the found tile.
			int[] free = this.findFreeSpot(x, y, actor);
			((Pedestrian)actor).setPosX(free[0]);
			((Pedestrian)actor).setPosY(free[1]);
			return this.placeObject(actor, x, y, false);
		}
		return false;
	}

	/** BFS search for a free tile near (startX, startY).
	 *  <p>Returns int[]{freeX, freeY}.</p>
	 */
	public final int[] findFreeSpot(int startX, int startY, GameEntity entity)
	{
		Vector toVisit = new Vector();
		Hashtable visited = new Hashtable();
		// tiles are packed as (x << 16) + y
		if (this.isInside(startX, startY))
		{
			// Example: tile (3, 5) packs to 3 * 65536 + 5 = 196613. y comes back with & 0xFFFF,
			// which holds for the 0..99 grid.
			toVisit.addElement(new Integer((startX << 16) + startY));
		}

		// Returns only when a tile passes canPlace. Neighbours are queued left, right, up, down,
		// so ties favour that order.
		while (true)
		{
			Integer pos = (Integer)toVisit.elementAt(0);
			toVisit.removeElementAt(0);
			// A tile can be queued more than once; Integer equality makes later copies skip here.
			if (visited.get(pos) == null)
			{
				int px = pos.intValue();
				int py = px & 0xFFFF;
				px = px >> 16;

				if (this.canPlace(entity, px, py, false))
				{
					int[] result;
					(result = new int[2])[0] = px;
					result[1] = py;
					return result;
				}

				if (this.isInside(px - 1, py))
					toVisit.addElement(new Integer((px - 1 << 16) + py));
				if (this.isInside(px + 1, py))
					toVisit.addElement(new Integer((px + 1 << 16) + py));
				if (this.isInside(px, py - 1))
					toVisit.addElement(new Integer((px << 16) + py - 1));
				if (this.isInside(px, py + 1))
					toVisit.addElement(new Integer((px << 16) + py + 1));

				visited.put(pos, pos);
			}
		}
	}

	// ── Tick / update ──────────────────────────────────────────────────────
	public final void update(int delta)
	{
		// Input runs before the expiry check, so a refresh from picking this frame counts.
		this.updateInput(delta);
		this.updateBob(delta);
		this.expireHover();
		// moved turns true the first time updatePlayer runs; after that, only the keys move the
		// camera.
		if (!this.moved)
		{
			this.centerOn(Game.instance.player);
		}
	}

	// ── Main mode: player movement and object picking ──────────────────────
	private final void updateInput(int delta)
	{
		// skipInput stops both player movement and picking.
		if (!Resources.skipInput)
		{
			this.updatePlayer(delta);
			if ((Game.instance.gameFlags & 0x4000000) == 0)
			{
				this.pickNearestObject();
			}
		}
	}

	// ── Hover tooltip ──────────────────────────────────────────────────────
	/** Paints the name of the hovered entity and its marker. */
	public final void paintTooltip(Graphics g)
	{
		if (hoverTarget == null)
		{
			return;
		}
		g.setFont(Resources.font);

		if (hoverShown)
		{
			// object-panel style hint
			int[] screenPos = hoverScreenPos(hoverTarget);
			if (screenPos != null)
			{
				String name = hoverTarget.name;
				g.setFont(Resources.titleFont);
				g.setColor(0x000000);
				// Anchors 0x14 and 0x11 are TOP|LEFT and TOP|HCENTER. The black copy, one pixel
				// right and below, is the shadow.
				g.drawString(name, 5, Layout.titleY + 1, 0x14);
				g.setColor(0xFBED05);
				g.drawString(name, 4, Layout.titleY, 0x14);
				// 0x21 is HCENTER|BOTTOM, so the marker sits on the entity's top edge, shifted by
				// the bob.
				Resources.sprites.drawFrame(g, 1, screenPos[0], screenPos[1] + bobOffset, false, 0x21);
			}
		}
		else
		{
			// HUD text
			int tx = 120 + textOffset;
			int ty = 160 + textOffset;
			g.drawString(hoverTarget.name, tx, ty, 0x11);
		}
	}

	// ── Hover marker animation ─────────────────────────────────────────────
	/** Oscillates bobOffset between -3 and 3. */
	private final void updateBob(int delta)
	{
		int dir = bobDown ? -1 : 1;
		// Integer division: delta 50 gives 3 px, but under 17 ms the step is 0 (60 * 16 / 1000).
		int step = (dir * 60 * delta) / 1000;  // 60 px per second
		bobOffset += step;
		// Reaching 4 flips the direction and clamps, so after each update the offset is within
		// -3..3.
		if (Math.abs(bobOffset) >= 4)
		{
			bobDown = !bobDown;
			bobOffset = Math.max(-3, Math.min(3, bobOffset));
		}
	}

	/** If the hover timer expired, clear hover state. */
	private final void expireHover()
	{
		// With a 100 ms window, the hover drops unless picking refreshes it almost every frame.
		if (hoverTarget != null && System.currentTimeMillis() > (hoverStart + hoverDuration))
		{
			hoverTarget = null;
			hoverDuration = 0L;
			hoverShown = false;
		}
	}

	/** Handles the keys: on fire, dispatches to {@link #handleHoverAction} or
	 *  sends the player to the tile under the camera; otherwise the direction
	 *  keys accelerate the camera, which scrolls while it stays in bounds.
	 */
	private void updatePlayer(int delta)
	{
		int dx = 0;
		int dy = 0;

		KeyState ks = KeyState.instance;
		// Fire keys act only on a fresh press (state 2), never while held.
		if (ks.getState(0x100) == 2 || ks.getState(0x200) == 2)
		{
			// A hover action comes first. A move is queued only after input has been processed
			// once, while the player is not waiting and game flag 0x20 is clear.
			if (!handleHoverAction() && this.moved && !Game.instance.player.waiting
			&& (Game.instance.gameFlags & 0x20) == 0)
			{
				int[] camTile = this.getCameraTile();
				Game.instance.player.queueMove(camTile[0], camTile[1]);
			}
		}
		else
		{
			// Mask 0xA accepts both pressed (2) and held (8). Down overrides up, and right
			// overrides left.
			if ((ks.getState(0x01) & 0xA) != 0)
				dy = -1;
			if ((ks.getState(0x02) & 0xA) != 0)
				dy = 1;
			if ((ks.getState(0x04) & 0xA) != 0)
				dx = -1;
			if ((ks.getState(0x08) & 0xA) != 0)
				dx = 1;
		}

		// Runs on every frame, fire frames included, where it clears the arrows.
		MapView.setDirFlags(dx, dy);

		// acceleration
		int accelMult = (velX == 0 && velY == 0) ? 6 : 1;
		// From rest the first step is 6, which is full speed at once. Holding a direction adds 1
		// up to the clamp. Reversing from 6 gives |6 - 1| = 5, not above 6, so speed drops to -1
		// and builds from there. Releasing sets the axis to 0.
		int ddx = dx * accelMult;
		if (Math.abs(velX + ddx) > Math.abs(velX))
			velX += ddx;
		else
			velX = ddx;

		int ddy = dy * accelMult;
		if (Math.abs(velY + ddy) > Math.abs(velY))
			velY += ddy;
		else
			velY = ddy;

		velX = Math.max(-6, Math.min(6, velX));
		velY = Math.max(-6, Math.min(6, velY));

		// move camera if position is in-bounds
		if (velX != 0 || velY != 0)
		{
			// The move is taken only if the new center tile stays inside the map; otherwise
			// neither axis moves.
			int[] nextCam = DrawUtil.screenToTile(camX + 120 + velX, camY + 160 + velY);
			if (this.isInside(nextCam[0], nextCam[1]))
			{
				camX += velX;
				camY += velY;
			}
		}
		moved = true;
	}

	// ── Picking (nearest object behind cursor) ─────────────────────────────
	/** Picks the nearest object under the camera center.
	 *  <p>Iterates neighbour tiles, hit-tests against each entity's render bounds.</p>
	 */
	private void pickNearestObject()
	{
		GameEntity bestA = null;
		GameEntity bestB = null;

		int[] camTile = getCameraTile();
		int px = camX + 120;
		int py = camY + 160;

		// center of camera in iso space
		int[] isoCenter = DrawUtil.tileToScreen(camTile[0], camTile[1]);
		isoCenter[0] = 120 + camX;
		isoCenter[1] = 160 + camY;
		isoCenter[1] <<= 1;

		// neighbour offsets
		byte[][] neighbours = new byte[][]{
			{ 2, 2}, { 2, 1}, { 1, 2}, { 1, 1}, { 2, 0}, { 0, 2}, { 1, 0},
			{ 0, 1}, { 0, 0}, { 1,-1}, {-1, 1}, {-1, 0}, { 0,-1}, {-1,-1},
		};

		// Offsets are tested in the order listed, and the first tight hit ends the scan, so
		// earlier offsets win.
		for (int n = 0; n < neighbours.length; ++n)
		{
			int tx = neighbours[n][0] + camTile[0];
			int ty = neighbours[n][1] + camTile[1];

			// Neighbour tiles can fall off the grid near its edges.
			if (tx < 0 || ty < 0 || tx >= grid.length || ty >= grid[0].length)
			continue;

			GameEntity obj = null;
			if (this.isInside(tx, ty))
			obj = getObject(tx, ty);

			if (obj == null || obj == Game.instance.player || obj.renderState == null)
			continue;

			// bounds check in iso space
			TreeNode node = obj.renderState;
			int width  = node.width;
			int height = node.height;
			int left   = node.x - (node.mirrored ? width - node.pivotX : node.pivotX);
			int top    = node.y - node.pivotY;

			// tight hit test
			if (px >= left && px <= left + width
			&&  py >= top  && py <= top  + height)
			{
				bestA = obj;
				break;
			}

			// loose hit test — first match wins
			if (bestB == null)
			{
				// Widening by 16 and shifting the point by 8 gives an 8 px margin on every side:
				// px from left - 8 to left + width + 8. Only the first loose hit is kept, and any
				// later tight hit beats it.
				width  += 16;
				height += 16;
				int lx = px + 8;
				int ly = py + 8;
				if (lx >= left && lx <= left + width
				&&  ly >= top  && ly <= top  + height)
				{
					bestB = obj;
				}
			}
		}

		if (bestA == null) bestA = bestB;
		if (bestA != null) showHover(bestA);
	}

	// ── Input handling: hover confirm / object pick ────────────────────────
	/** Handles a fire press while a hover is shown.
	 *  <p>Returns true if hover action was handled, false otherwise.</p>
	 */
	private boolean handleHoverAction()
	{
		boolean handled = false;

		if (hoverShown)
		{
			// Fire on a locked target drops the hover and still counts as handled, so no move is
			// queued.
			if (Game.instance.isLocked(hoverTarget.guid))
			{
				hoverShown = false;
				hoverTarget = null;
				return true;
			}
			Game.instance.interact(hoverTarget);
			handled = true;
		}
		return handled;
	}

	// ── Hover show / hide ──────────────────────────────────────────────────
	/** Shows or refreshes the hover tooltip for entity. */
	private final void showHover(GameEntity entity)
	{
		if (entity != hoverTarget)
		{
			// Entities sharing the player's dataIndex, and guids 39 to 55, are never hovered.
			if (entity.dataIndex == Game.instance.player.dataIndex
					|| (entity.guid > 38 && entity.guid < 56))
				return;

			if (Game.instance.isLocked(entity.guid))
			{
				return;
			}

			hoverTarget = entity;
			hoverStart = System.currentTimeMillis();
			hoverDuration = 100L;
			hoverShown = true;

			int[] screenPos = hoverScreenPos(hoverTarget);
			if (screenPos != null)
			{
				bobOffset = 0;
				bobDown = false;
			}
		}
		else if (entity != null)
		{
			// Refresh hover
			hoverStart = System.currentTimeMillis();
			hoverDuration = 100L;
		}
	}

	/** Computes the top-center screen position of an entity's render bounds, minus camera. */
	private int[] hoverScreenPos(GameEntity entity)
	{
		TreeNode node = entity.renderState;
		int width  = node.width;
		// Mirrored sprites measure the pivot from the right. Width 40 and pivotX 10 give left = x
		// - 10, or x - 30 when mirrored.
		int left   = node.x - (node.mirrored ? width - node.pivotX : node.pivotX);
		int top    = node.y - node.pivotY;
		int cx = left + width / 2;

		int[] ret = new int[2];
		ret[0] = cx - camX;
		ret[1] = top - camY;
		return ret;
	}

	// ── Level loading ──────────────────────────────────────────────────────
	/** Loads the level's entities and adds them to the map. */
	public final void loadLevel()
	{
		try
		{
			// Any failure is printed and ends loading; entities added before it stay.
			byte[]	data	= DrawUtil.readLevel(levelId);
			Vector	robjs	= GameEntity.parseObjects(data);

			// Add entities
			for (Enumeration e = robjs.elements(); e.hasMoreElements(); )
			{
				GameEntity ent = (GameEntity)e.nextElement();
				// Entities that fail addObject are dropped without notice.
				if (!addObject(ent))
				{
					// entities that cannot be placed are skipped
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// ── Camera centering helper ────────────────────────────────────────────
	/** Centers the camera on an entity, applying a pedestrian's animation offset. */
	private final void centerOn(GameEntity entity)
	{
		int[] sc = DrawUtil.tileToScreen(entity.posX, entity.posY);
		if (entity instanceof Pedestrian)
		{
			int[] animOff = ((Pedestrian)entity).getSpriteOffset();
			sc[0] += animOff[0];
			sc[1] += animOff[1];
		}
		// Puts the entity on the screen point where the cursor is drawn.
		sc[0] -= 120;
		sc[1] -= 160;

		this.camX = sc[0];
		this.camY = sc[1];
	}

	/** Returns the iso tile under the camera center. */
	private int[] getCameraTile()
	{
		return DrawUtil.screenToTile(camX + 120, camY + 160);
	}

	// ── Collision helpers ──────────────────────────────────────────────────
	/** Returns true if tile (x, y) cannot be entered. */
	public final boolean isBlocked(int x, int y)
	{
		// Outside the map is always blocked. Inside, a tile is free only if it holds no entity and
		// isWall returns true.
		if (isInside(x, y))
		{
			if (grid[x][y] == null && isWall(x, y))
			{
				return false;
			}
		}
		return true;
	}

	// ── Flood-fill region scan ─────────────────────────────────────────────
	/** Recursive flood fill collecting the connected region cells of a given type. */
	public final void collectRegion(byte type, int x, int y, Vector cells)
	{
		// guard
		if (!isInside(x, y))
		{
			return;
		}

		// Bit 0x80 marks a region tile and the low 7 bits are its type, so only types 0..127 can
		// match.
		byte raw = getTileFlags(x, y);
		// mask bit 0x80 (region flag)
		if ((raw & 0x80) == 0)
		{
			return;
		}
		byte ktype = (byte)(raw & ~0x80);
		// compare type
		if (ktype != type)
		{
			return;
		}

		// dedup check — look for existing cell at (x, y)
		for (int i = 0; i < cells.size(); ++i)
		{
			Cell cell = (Cell)cells.elementAt(i);
			if (cell.x == x && cell.y == y)
			{
				return;  // already visited
			}
		}

		// add cell
		Cell c = Cell.create(null, x, y, false, 1, 0);
		// The duplicate check above is linear, and recursion depth grows with the size of the
		// region.
		cells.addElement(c);


		// recurse on neighbours
		collectRegion(type, x + 1, y, cells);
		collectRegion(type, x - 1, y, cells);
		collectRegion(type, x,     y + 1, cells);
		collectRegion(type, x,     y - 1, cells);
	}

	// ── getObjectById ──────────────────────────────────────────────────────
	/** Looks up a GameEntity by its event ID, or null. */
	public final GameEntity getObjectById(int id)
	{
		// -1 stands for no object.
		if (id == -1)
		{
			return null;
		}
		Integer key = new Integer(id);
		return (GameEntity)objects.get(key);
	}

	// ── Draw / static helpers ──────────────────────────────────────────────

	/** Loads the shared resources. */
	private static void initAssets()
	{
		Resources.load();
	}

	/** Draws the four scroll arrows at the screen edges, highlighting the active directions. */
	private static void paintBorder(Graphics g)
	{
		// An active direction adds 4 to the base frame: top 3 to 7, bottom 4 to 8, left 5 to 9,
		// right 6 to 10. The top and bottom arrows are centered in the 0xF0 (240) px width.
		int spriteW = Resources.sprites.frameWidth(7);
		int spriteH = Resources.sprites.frameHeight(7);
		int dstX     = (0xF0 - spriteW) / 2 + 2;
		int dstY2    = (0x110 - spriteW) / 2 + 2;

		// top
		Resources.sprites.drawFrame(g, 3 + ((dirFlags & 1) << 2), dstX, 6, false, 0);
		// right
		Resources.sprites.drawFrame(g, 6 + ((dirFlags & 8) >> 1),
			0xF0 - spriteH - 1, dstY2, false, 0);
		// bottom
		Resources.sprites.drawFrame(g, 4 + ((dirFlags & 2) << 1),
			dstX, 0x110 - spriteH - 1 - 10, false, 0);
		// left
		Resources.sprites.drawFrame(g, 5 + (dirFlags & 4), 1, dstY2, false, 0);
	}

	/** Sets the global direction flags for arrow rendering. */
	private static void setDirFlags(int dx, int dy)
	{
		// Bits are 1 up, 2 down, 4 left, 8 right, as paintBorder reads them.
		dirFlags = 0;
		if (dy < 0)
		{
			dirFlags |= 1;
		}
		if (dy > 0)
		{
			dirFlags |= 2;
		}
		if (dx < 0)
		{
			dirFlags |= 4;
		}
		if (dx > 0)
		{
			dirFlags |= 8;
		}
	}

	// ── Static fields ──────────────────────────────────────────────────────
	/** Directional flags for the arrow overlay. */
	public static byte dirFlags;

}

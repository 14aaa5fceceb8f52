/*
 * Keeps a wrapping back buffer of 8x8-pixel cells for a layered tile map and draws it, with
 * sprites, to the screen. setSize allocates the buffer and setView fills it. scrollTo moves the
 * view and re-renders only the strip of cells that scrolls in. Each cell is built by renderRegion,
 * which draws tile pieces and non-leaf sprites back to front and records the cell's highest depth
 * in priorityMap. drawTiles blits the buffer in up to four wrapped pieces, draws the leaf sprites
 * in the order sortSprites gives, then re-renders cells over any sprite that has something of
 * higher depth in front of it; addSprite, removeSprite, sortSprites and drawTiles synchronize on
 * the object.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileScroller
{
	/**
	 * Incremented once per renderRegion call.
	 */
	public int paintCount = 0;

	/**
	 * Coverage bits of an edge tile; renderRegion ORs them into its 4-bit covered mask, shifted to
	 * match the half of the cell the piece fills.
	 */
	public abstract int cornerMask(int tile);
	/**
	 * Coverage bits of a tile; renderRegion keeps only the bits of the part the piece occupies
	 * (mask 1, 6 or 8).
	 */
	public abstract int oppositeMask(int tile);
	/**
	 * Bits that must all be covered already for an edge piece to be skipped; renderRegion calls it
	 * before checking for -1, so it must accept -1.
	 */
	public abstract int edgeMask(int tile);
	/**
	 * Returns an edge tile index or -1; the index shifted left 3 is the source y of its 8-pixel
	 * strip in altTilesImage.
	 */
	public abstract int findEdgeTile(int x, int y, int level, int side);
	/**
	 * Returns the tile index at a map position and level, or -1 for none; renderRegion asks for
	 * three positions per level.
	 */
	public abstract int tileIndexAt(int x, int y, int level);
	
	
	/**
	 * Renders the 8x8 cell at map cell (tileX, tileY) onto graphics at (screenX, screenY), using
	 * only tile pieces and non-leaf sprites whose depth exceeds minPriority. Pieces are gathered
	 * from highest depth down so coverage can end the search early, then drawn from lowest depth
	 * up with sprites interleaved; with storeDepth the highest depth met is saved in priorityMap.
	 */
	public final void renderRegion(Graphics graphics, int screenX, int screenY, int tileX, int tileY, int minPriority, boolean storeDepth)
	{
		int spriteCount = 0;
		int max_z = Integer.MIN_VALUE;
		this.paintCount++;
		for(TreeNode sprite = this.firstSprite; sprite != null; sprite = sprite.down)
		{
			int spriteDepth;
			// Picks non-leaf sprites whose depth at the cell's centre column (tileX*8+4) exceeds
			// minPriority and whose pivot-adjusted box overlaps the pixel range [tileX*8,
			// tileX*8+8) by [tileY*8, tileY*8+8).
			if (!sprite.leaf && (spriteDepth = sprite.depthAt((tileX << 3) + 4)) > minPriority && 
			   sprite.x +   sprite.width    -   sprite.pivotX > tileX << 3 			&& 
			   sprite.y + (sprite.height    -   sprite.pivotY  )  > tileY << 3 			&& 
			   sprite.x -   sprite.pivotX                      < (tileX + 1) << 3	&& 
			   sprite.y -   sprite.pivotY                        < (tileY + 1) << 3)
			{
				this.visibleSprites[spriteCount++] = sprite;
				if (spriteDepth > max_z)
				{
					max_z = spriteDepth;
				}
			}
		}

		// Bubble sort into descending depth, so the lowest-depth sprite ends at
		// visibleSprites[spriteCount-1] and is the first one popped when drawing.
		for(int pass = spriteCount - 1; pass > 0; --pass)
		{
			for(int k = 0; k < pass; ++k)
			{
				if (this.visibleSprites[k].depthAt((tileX << 3) + 4) < this.visibleSprites[k + 1].depthAt((tileX << 3) + 4))
				{
					TreeNode swap = this.visibleSprites[k];
					this.visibleSprites[k] = this.visibleSprites[k + 1];
					this.visibleSprites[k + 1] = swap;
				}
			}
		}

		// each draw command is eight ints: depth, image type, source x, source y, width, height, destination x, destination y
		int commandCount = 0;
		// Diagonal map coordinates of the cell; odd picks the one-pixel horizontal offset of the
		// tile pieces. For tileX=4, tileY=3: diagA=5, diagB=1, odd=0.
		int diagA = (tileX >> 1) + tileY;
		int diagB = -(tileX >> 1) + tileY;
		int odd = tileX & 1;
		// Four bits for parts of the cell already hidden by a piece of higher depth; 15 means
		// fully hidden, so lower levels cannot show and the loop breaks.
		int covered = 0;
		// Depth of the first piece; each level lowers it by 8 in two steps of 4. With diagA=5 and
		// diagB=1 it starts at (15+10)*4+2 = 102.
		int layerDepth = ((9 + diagA + 1) + (9 + diagB)) * 4 + 2;

		for(int level = 9; level >= 0 && layerDepth > minPriority; --level)
		{
			int tile;
			// A 7x4 piece of tilesImage in the lower half of the cell, from the tile one step
			// further along diagA; skipped once bit 1 is covered.
			if ((tile = this.tileIndexAt(diagA + level + 1, diagB + level, level)) != -1 && (covered & 1) != 1 && layerDepth > minPriority)
			{
				this.drawCommands[commandCount++] = layerDepth;
				this.drawCommands[commandCount++] = 0;
				this.drawCommands[commandCount++] = 7 * odd;
				this.drawCommands[commandCount++] = tile << 3;
				this.drawCommands[commandCount++] = 7;
				this.drawCommands[commandCount++] = 4;
				this.drawCommands[commandCount++] = screenX + (1 - odd);
				this.drawCommands[commandCount++] = screenY + 4;
				if (layerDepth > max_z)
				{
					max_z = layerDepth;
				}

				// Only bit 1 of the tile's mask is taken, since this piece fills only that part.
				covered |= this.oppositeMask(tile) & 1;
				if (covered == 15)
				{
					break;
				}
			}

			// Edge pieces and the tile pieces after them sit 4 below the first piece's depth.
			layerDepth -= 4;
			// Full 8x8 piece of altTilesImage; drawn unless every bit edgeMask names is already
			// covered.
			int edgeTile = this.findEdgeTile(diagA + level + odd, diagB + level - odd, level, 1 - odd);
			int mask = this.edgeMask(edgeTile);
			if (edgeTile != -1 && (covered & mask) != mask && layerDepth > minPriority)
			{
				this.drawCommands[commandCount++] = layerDepth;
				this.drawCommands[commandCount++] = 1;
				this.drawCommands[commandCount++] = 0;
				this.drawCommands[commandCount++] = edgeTile << 3;
				this.drawCommands[commandCount++] = 8;
				this.drawCommands[commandCount++] = 8;
				this.drawCommands[commandCount++] = screenX;
				this.drawCommands[commandCount++] = screenY;
				if (layerDepth > max_z)
				{
					max_z = layerDepth;
				}

				covered |= this.cornerMask(edgeTile);
				if (covered == 15)
				{
					break;
				}
			}

			// Full-height 7x8 piece of the tile at this level, shifted by odd; it can add only
			// bits 2 and 4 (mask 6).
			if ((tile = this.tileIndexAt(diagA + level + odd, diagB + level - odd, level)) != -1 && (covered & 6) != 6 && layerDepth > minPriority)
			{
				this.drawCommands[commandCount++] = layerDepth;
				this.drawCommands[commandCount++] = 0;
				this.drawCommands[commandCount++] = 7 * (1 - odd);
				this.drawCommands[commandCount++] = tile << 3;
				this.drawCommands[commandCount++] = 7;
				this.drawCommands[commandCount++] = 8;
				this.drawCommands[commandCount++] = screenX + odd;
				this.drawCommands[commandCount++] = screenY;
				if (layerDepth > max_z)
				{
					max_z = layerDepth;
				}

				covered |= this.oppositeMask(tile) & 6;
				if (covered == 15)
				{
					break;
				}
			}

			// The remaining pieces of this level sit another 4 lower.
			layerDepth -= 4;
			// Top 4 rows of an edge tile from the level below, drawn into the lower half; its
			// masks are shifted right 2 to line up with that half.
			edgeTile = this.findEdgeTile(diagA + level, diagB + level - 1, level - 1, odd);
			mask = this.edgeMask(edgeTile) >> 2;
			if (edgeTile != -1 && (covered & mask) != mask && layerDepth > minPriority)
			{
				this.drawCommands[commandCount++] = layerDepth;
				this.drawCommands[commandCount++] = 1;
				this.drawCommands[commandCount++] = 0;
				this.drawCommands[commandCount++] = edgeTile << 3;
				this.drawCommands[commandCount++] = 8;
				this.drawCommands[commandCount++] = 4;
				this.drawCommands[commandCount++] = screenX;
				this.drawCommands[commandCount++] = screenY + 4;
				if (layerDepth > max_z)
				{
					max_z = layerDepth;
				}

				covered |= this.cornerMask(edgeTile) >> 2;
				if (covered == 15)
				{
					break;
				}
			}

			// Bottom 4 rows (source row |4) of an edge tile at this level, drawn into the upper
			// half; its low mask bits move left 2 into bits 4 and 8.
			edgeTile = this.findEdgeTile(diagA + level, diagB + level - 1, level, odd);
			mask = this.edgeMask(edgeTile) << 2 & 12;
			if (edgeTile != -1 && (covered & mask) != mask && layerDepth > minPriority)
			{
				this.drawCommands[commandCount++] = layerDepth;
				this.drawCommands[commandCount++] = 1;
				this.drawCommands[commandCount++] = 0;
				this.drawCommands[commandCount++] = edgeTile << 3 | 4;
				this.drawCommands[commandCount++] = 8;
				this.drawCommands[commandCount++] = 4;
				this.drawCommands[commandCount++] = screenX;
				this.drawCommands[commandCount++] = screenY;
				if (layerDepth > max_z)
				{
					max_z = layerDepth;
				}

				covered |= this.cornerMask(edgeTile) << 2 & 12;
				if (covered == 15)
				{
					break;
				}
			}

			// Bottom 4 rows of the tile at (diagA+level, diagB+level-1) drawn into the upper half;
			// only bit 8 can be added.
			if ((tile = this.tileIndexAt(diagA + level, diagB + level - 1, level)) != -1 && (covered & 8) != 8 && layerDepth > minPriority)
			{
				this.drawCommands[commandCount++] = layerDepth;
				this.drawCommands[commandCount++] = 0;
				this.drawCommands[commandCount++] = 7 * odd;
				this.drawCommands[commandCount++] = tile << 3 | 4;
				this.drawCommands[commandCount++] = 7;
				this.drawCommands[commandCount++] = 4;
				this.drawCommands[commandCount++] = screenX + (1 - odd);
				this.drawCommands[commandCount++] = screenY;
				if (layerDepth > max_z)
				{
					max_z = layerDepth;
				}

				covered |= this.oppositeMask(tile) & 8;
				if (covered == 15)
				{
					break;
				}
			}
		}

		// priorityMap is indexed by the cell's buffer position, so screenX and screenY must be
		// buffer coordinates here; drawTiles passes false because it draws to the screen.
		if (storeDepth)
		{
			this.priorityMap[(screenX >> 3) + (screenY >> 3) * this.tileColumns] = max_z;
		}

		// The clip matters only for sprites, which may reach past the cell; tile pieces already
		// lie inside it.
		if (spriteCount > 0)
		{
			graphics.setClip(screenX, screenY, 8, 8);
		}

		// Popping from the end draws the lowest depth first, so pieces of higher depth paint over
		// it.
		while(commandCount > 0)
		{
			int destY = this.drawCommands[--commandCount];
			int destX = this.drawCommands[--commandCount];
			int srcHeight = this.drawCommands[--commandCount];
			int srcWidth = this.drawCommands[--commandCount];
			int srcY = this.drawCommands[--commandCount];
			int srcX = this.drawCommands[--commandCount];
			int imageType = this.drawCommands[--commandCount];
			int commandDepth = this.drawCommands[--commandCount];

			// Before each piece, draws every remaining sprite whose depth is below the piece's;
			// the position maps world pixels to the cell's target, screenX + spriteLeft - tileX*8,
			// with transform 2 when mirrored.
			while(spriteCount > 0 && this.visibleSprites[spriteCount - 1].depthAt((tileX << 3) + 4) < commandDepth)
			{
				TreeNode sprite;
				int spriteLeft = (sprite = this.visibleSprites[--spriteCount]).x - sprite.pivotX;
				int spriteTop = sprite.y - sprite.pivotY;
				DrawUtil.drawRegion(graphics, sprite.image, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height, sprite.mirrored ? 2 : 0, screenX - ((tileX << 3) - spriteLeft), screenY - ((tileY << 3) - spriteTop), 20);
			}
			
			DrawUtil.drawRegion(graphics, imageType == 0 ? this.tilesImage : this.altTilesImage, srcX, srcY, srcWidth, srcHeight, 0, destX, destY, 20);
		}

		// Sprites whose depth is not below any piece are drawn last, on top.
		while(spriteCount > 0)
		{
			TreeNode sprite;
			int spriteLeft = (sprite = this.visibleSprites[--spriteCount]).x - sprite.pivotX;
			int spriteTop = sprite.y - sprite.pivotY;
			DrawUtil.drawRegion(graphics, sprite.image, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height, sprite.mirrored ? 2 : 0, screenX - ((tileX << 3) - spriteLeft), screenY - ((tileY << 3) - spriteTop), 20);
		}

		// The restored clip covers pixelWidth x pixelHeight, leaving the buffer's extra 8-pixel
		// margin clipped out.
		graphics.setClip(0, 0, this.pixelWidth, this.pixelHeight);
	}

	/**
	 * Buffer is two cells larger than asked each way, a one-cell margin around the view since
	 * setView puts bufferX 8 pixels left of viewX. For 18x20 requested: 20x22 cells, 160x176
	 * pixels, 440 priorityMap entries. Nothing is rendered here; setView fills it.
	 */
	public final void setSize(int tileWidth, int tileHeight)
	{
		tileWidth += 2;
		this.tileColumns = tileWidth;
		tileHeight += 2;
		this.tileRows = tileHeight;
		this.pixelWidth = this.tileColumns << 3;
		this.pixelHeight = this.tileRows << 3;
		// Old references are dropped before the new image is allocated.
		this.clearBuffers();
		// 8 pixels wider and taller than the area cells are rendered into.
		this.backBuffer = DrawUtil.createImage(this.pixelWidth + 8, this.pixelHeight + 8);
		this.bufferGraphics = this.backBuffer.getGraphics();
		this.priorityMap = new int[this.tileColumns * this.tileRows];
	}

	/**
	 * After this, drawing or scrolling needs setSize again.
	 */
	public final void clearBuffers()
	{
		this.backBuffer = null;
		this.bufferGraphics = null;
		this.priorityMap = null;
	}

	
	/**
	 * Re-renders every cell touched by a rectangle in buffer pixel coordinates that may wrap past
	 * the right and bottom edges; whole cells are rendered even when only part lies inside.
	 */
	private void redrawRect(int screenX, int screenY, int width, int height)
	{
		// Coordinates down to minus one buffer size are brought back into range.
		if (screenX < 0)
		{
			screenX += this.pixelWidth;
		}

		if (screenY < 0)
		{
			screenY += this.pixelHeight;
		}

		// Buffer cell where the wrap starts; Java % can be negative, so it is corrected below.
		int startColumn = (this.bufferX >> 3) % this.tileColumns;
		int startRow = (this.bufferY >> 3) % this.tileRows;
		if (startColumn < 0)
		{
			startColumn += this.tileColumns;
		}

		if (startRow < 0)
		{
			startRow += this.tileRows;
		}

		// While scrolling part way through a cell, scrollTo refreshes the incoming column and row
		// a share at a time: the first splitRow rows of column startColumn, and the first
		// splitColumn columns of row startRow, already show the next wrap. Example: bufferX&7 = 1
		// with tileRows = 20 gives splitRow = 2.
		int splitRow = (this.bufferX & 7) * this.tileRows >> 3;
		int splitColumn = (this.bufferY & 7) * this.tileColumns >> 3;
		// World cell at buffer cell 0 of the current wrap; cells before the wrap start hold the
		// next wrap, so tileColumns or tileRows is added for them.
		int columnBase = (this.bufferX >> 3) - startColumn;
		int rowBase = (this.bufferY >> 3) - startRow;
		int rowY = screenY;

		while(height > 0)
		{
			int rowStep;
			// Steps stop at cell edges: rowY=13 with height 20 takes 3, 8, 8, then 1.
			if ((rowStep = 8 - (rowY & 7)) > height)
			{
				rowStep = height;
			}

			int columnX = screenX;
			int columnStep;

			for(int remaining = width; remaining > 0; remaining -= columnStep)
			{
				if ((columnStep = 8 - (columnX & 7)) > remaining)
				{
					columnStep = remaining;
				}

				int tileColumn = columnBase + (columnX >> 3);
				int tileRow = rowBase + (rowY >> 3);
				if (columnX >> 3 < startColumn || columnX >> 3 == startColumn && rowY >> 3 < splitRow)
				{
					tileColumn += this.tileColumns;
				}

				if (rowY >> 3 < startRow || rowY >> 3 == startRow && columnX >> 3 < splitColumn)
				{
					tileRow += this.tileRows;
				}

				// -1024 as minPriority passes any piece deeper than that, and storeDepth records
				// the cell's maximum for drawTiles.
				renderRegion(this.bufferGraphics, columnX & -8, rowY & -8, tileColumn, tileRow, -1024, true);
				// Wraps back to the buffer's left edge after the last column.
				if ((columnX += columnStep) >= this.pixelWidth)
				{
					columnX -= this.pixelWidth;
				}
			}

			if ((rowY += rowStep) >= this.pixelHeight)
			{
				rowY -= this.pixelHeight;
			}

			height -= rowStep;
		}
	}

	/**
	 * Re-renders a world-pixel rectangle: clamps it to the span from 16 pixels before the view to
	 * pixelWidth past it, returns if nothing is left, then wraps it into buffer coordinates. With
	 * pixelWidth 160 and viewX 100, x=50 width=80 becomes x=84 width=46.
	 */
	public final void invalidateRect(int x, int y, int width, int height)
	{
		if (x < this.viewX - 16)
		{
			width -= this.viewX - 16 - x;
			x = this.viewX - 16;
		}

		if (x + width > this.viewX + this.pixelWidth)
		{
			width = this.viewX + this.pixelWidth - x;
		}

		if (width <= 0)
		{
			return;
		}

		if (y < this.viewY - 16)
		{
			height -= this.viewY - 16 - y;
			y = this.viewY - 16;
		}

		if (y + height > this.viewY + this.pixelHeight)
		{
			height = this.viewY + this.pixelHeight - y;
		}

		if (height <= 0)
		{
			return;
		}
		
		// % gives values down to minus one buffer size for negative positions; redrawRect adds the
		// size back.
		redrawRect(x % this.pixelWidth, y % this.pixelHeight, width, height);
	}

	
	/**
	 * Jumps to a new position and re-renders the whole buffer, as no earlier content is reused.
	 */
	public final void setView(int viewX, int viewY)
	{
		this.viewX = viewX;
		this.viewY = viewY;
		this.bufferX = viewX - 8;
		this.bufferY = viewY - 8;
		redrawRect(0, 0, this.pixelWidth, this.pixelHeight);
	}

	/**
	 * Moves the view toward the target in steps that stop at multiples of 8, so the buffer origin
	 * crosses at most one cell edge per step; horizontal movement finishes before vertical.
	 */
	public final void scrollTo(int targetX, int targetY)
	{
		int step;
		int start;
		int end;
		int edge;
		while(this.viewX > targetX)
		{
			// Distance back to the last multiple of 8 strictly below viewX: 13 gives 5, 16 gives
			// 8; capped by the remaining distance.
			if ((step = this.viewX - (this.viewX - 1 & -8)) > this.viewX - targetX)
			{
				step = this.viewX - targetX;
			}

			this.viewX -= step;
			this.bufferX -= step;
			// Each pixel of step re-renders tileRows/8 of the incoming column's rows, rounded to
			// whole cells; start and end are pixel rows. bufferX 8 to 7 with tileRows 20 gives 136
			// to 160, rows 17 to 19.
			start = (this.bufferX & 7) * this.tileRows & -8;
			end = ((this.bufferX & 7) + step) * this.tileRows & -8;
			edge = this.bufferX & -8;
			// Left scroll updates bufferX before sampling and right scroll after, so in both
			// directions the redrawn rows are exactly those that crossed splitRow, and redrawRect
			// maps them to the new world column.
			this.redrawRect(edge % this.pixelWidth, start, 8, end - start);
		}

		while(this.viewX < targetX)
		{
			// Distance to the next multiple of 8 strictly above viewX: 13 gives 3, 16 gives 8.
			if ((step = (this.viewX + 8 & -8) - this.viewX) > targetX - this.viewX)
			{
				step = targetX - this.viewX;
			}

			this.viewX += step;
			start = (this.bufferX & 7) * this.tileRows & -8;
			end = ((this.bufferX & 7) + step) * this.tileRows & -8;
			edge = this.bufferX & -8;
			this.bufferX += step;
			this.redrawRect(edge % this.pixelWidth, start, 8, end - start);
		}

		while(this.viewY > targetY)
		{
			if ((step = this.viewY - (this.viewY - 1 & -8)) > this.viewY - targetY)
			{
				step = this.viewY - targetY;
			}

			this.viewY -= step;
			this.bufferY -= step;
			// Same as horizontal with rows and columns swapped: a share of the incoming row's
			// columns per pixel.
			start = (this.bufferY & 7) * this.tileColumns & -8;
			end = ((this.bufferY & 7) + step) * this.tileColumns & -8;
			edge = this.bufferY & -8;
			this.redrawRect(start, edge % this.pixelHeight, end - start, 8);
		}

		while(this.viewY < targetY)
		{
			if ((step = (this.viewY + 8 & -8) - this.viewY) > targetY - this.viewY)
			{
				step = targetY - this.viewY;
			}

			this.viewY += step;
			start = (this.bufferY & 7) * this.tileColumns & -8;
			end = ((this.bufferY & 7) + step) * this.tileColumns & -8;
			edge = this.bufferY & -8;
			this.bufferY += step;
			this.redrawRect(start, edge % this.pixelHeight, end - start, 8);
		}
	}

	
	public Image tilesImage;					// image of all tiles
	public Image altTilesImage;					// image used by the edge tile draw commands

	private int tileRows;						// number of tile rows in the buffer (two more than requested)
	private int tileColumns;					// number of tile columns in the buffer (two more than requested)
	private int pixelWidth;						// width of the buffer, in pixels
	private int pixelHeight;					// height of the buffer, in pixels
	private int bufferX;						// x position of the buffer's origin, one tile left of viewX
	private int bufferY;						// y position of the buffer's origin, one tile above viewY
	public  int viewX;							// x position of the view
	public  int viewY;							// y position of the view
	private Image backBuffer;					// double buffer image
	private Graphics bufferGraphics;			// double buffer graphics context
	private int[] priorityMap;					// A map matching the board's layout; holds the max priority from the tile renders
	public  int[] drawCommands		= new int[256];			// A list of all the commands for the tile drawing code

	public  TreeNode[] visibleSprites	= new TreeNode[64];		// sprites overlapping the tile being rendered
	private TreeNode firstSprite;				// beginning of the linked list of tree-nodes
	private Vector spriteList = new Vector();	// draw order of the visible leaf tree-nodes

	/**
	 * Pushes the sprite onto the head of the up/down list. Non-leaf sprites are baked into the
	 * buffer by renderRegion, so with redraw their area is re-rendered; leaf sprites are drawn
	 * each frame by drawTiles.
	 */
	public final synchronized void addSprite(TreeNode sprite, boolean redraw)
	{
		if (this.firstSprite != null)
		{
			this.firstSprite.up = sprite;
		}

		sprite.down = this.firstSprite;
		sprite.up = null;
		this.firstSprite = sprite;
		if (redraw && !sprite.leaf)
		{
			this.invalidateRect(sprite.x - sprite.pivotX, sprite.y - sprite.pivotY, sprite.width, sprite.height);
		}

	}

	// remove a sprite from the linked list
	public final synchronized void removeSprite(TreeNode sprite, boolean redraw)
	{
		// A null up marks the head, so firstSprite moves to the next sprite; the removed sprite's
		// own links stay as they were.
		if (sprite.down != null)
		{
			sprite.down.up = sprite.up;
		}

		if (sprite.up == null)
		{
			this.firstSprite = sprite.down;
		}
		else
		{
			sprite.up.down = sprite.down;
		}

		if (redraw && !sprite.leaf)
		{
			this.invalidateRect(sprite.x - sprite.pivotX, sprite.y - sprite.pivotY, sprite.width, sprite.height);
		}

	}

	// compares two overlapping sprites by their depth at the middle of their horizontal overlap
	private static int compareDepth(TreeNode nodeA, TreeNode nodeB)
	{
		// Edges are inclusive (right and bottom minus 1), so boxes that only touch do not overlap.
		int aLeft =   nodeA.x               -   nodeA.pivotX;	// left edge
		int aRight =   nodeA.x + (nodeA.width -   nodeA.pivotX) -1;	// right edge
		int aTop =   nodeA.y               -   nodeA.pivotY;		// top edge
		int aBottom =   nodeA.y + (  nodeA.height -   nodeA.pivotY) -1;	// bottom edge
		int bLeft =   nodeB.x               -   nodeB.pivotX;	// left edge
		int bRight =   nodeB.x + (nodeB.width -   nodeB.pivotX) -1;	// right edge
		int bTop =   nodeB.y               -   nodeB.pivotY;		// top edge
		int bBottom =   nodeB.y + (  nodeB.height -   nodeB.pivotY) -1;	// bottom edge
		if (aRight < bLeft || bRight < aLeft || aBottom < bTop || bBottom < aTop)
		{
			return 0;
		}
		else
		{
			int midX;
			// Uses the inner span when one box contains the other, otherwise their overlap. A
			// spanning 0..9 and B 5..20 gives (5+9)>>1 = 7.
			if (aLeft >= bLeft && aRight <= bRight)
			{
				midX = aLeft + aRight;
			}
			else if (aLeft <= bLeft && aRight >= bRight)
			{
				midX = bLeft + bRight;
			}
			else if (aRight < bRight)
			{
				midX = bLeft + aRight;
			}
			else
			{
				midX = aLeft + bRight;
			}

			midX >>= 1;
			int depthA = nodeA.depthAt(midX);
			int depthB = nodeB.depthAt(midX);
			// -1 means nodeA has the lower depth at midX and goes first; 0, for equal depth or no
			// overlap, adds no ordering.
			if (depthA < depthB)
			{
				return -1;
			}
			else
			{
				return depthA > depthB ? 1 : 0;
			}
		}
	}

	// sort the sprites and put the coorect ones in spriteList
	public final synchronized void sortSprites()
	{
		// clear the draw order
		this.spriteList.removeAllElements();
		// Visible leaf sprites are chained through left by prepending, opposite to the firstSprite
		// order; depth is reused as the count of sprites that must be drawn first.
		TreeNode visible = null;

		for(TreeNode node = this.firstSprite; node != null; node = node.down)
		{
			int left = node.x - node.pivotX;
			int right = node.x + (node.width - node.pivotX);
			int top = node.y - node.pivotY;
			int bottom = node.y + (node.height - node.pivotY);

			// Visible means overlapping the area from the view origin of buffer size minus 16
			// pixels.
			if (node.leaf 	&& 
				right > this.viewX 							&& 
				left < this.viewX + this.pixelWidth  - 16	&& 
				bottom > this.viewY 							&& 
				top < this.viewY + this.pixelHeight - 16)
			{
				node.children.removeAllElements();
				node.depth = 0;
				node.left = visible;
				visible = node;
			}
		}

		// Each pair is compared once; an edge runs from the lower-depth sprite to the higher, so n
		// sprites take n(n-1)/2 comparisons.
		for(TreeNode first = visible; first != null; first = first.left)
		{
			for(TreeNode second = first.left; second != null; second = second.left)
			{
				int order;
				if ((order = compareDepth(first, second)) < 0)
				{
					first.children.addElement(second);
					++second.depth;
				}

				if (order > 0)
				{
					second.children.addElement(first);
					++first.depth;
				}
			}
		}

		// Kahn-style topological sort: sprites with no predecessors queue first, linked through
		// right.
		TreeNode queueHead = null;
		TreeNode queueTail = null;

		for(TreeNode node = visible; node != null; node = node.left)
		{
			if (node.depth == 0)
			{
				if (queueHead != null)
				{
					queueTail.right = node;
				}
				else
				{
					queueHead = node;
				}
				queueTail = node;
			}
		}

		// Each popped sprite goes to spriteList and releases its dependents; a sprite whose count
		// never reaches zero, as in a cycle of comparisons, is never added and not drawn this
		// frame.
		while(queueHead != null)
		{
			TreeNode current = queueHead;
			queueHead = queueHead.right;
			current.right = null;
			this.spriteList.addElement(current);

			for(int index = 0; index < current.children.size(); ++index)
			{
				TreeNode dependent = (TreeNode) current.children.elementAt(index);
				if (--dependent.depth == 0)
				{
					if (queueHead != null)
					{
						queueTail.right = dependent;
					}
					else
					{
						queueHead = dependent;
					}

					queueTail = dependent;
				}
			}
			
		}

	}

	/**
	 * Draws one frame: the back buffer, leaf sprites in sorted order, then tile cells lying in
	 * front of each sprite.
	 */
	public final synchronized void drawTiles(Graphics g)
	{
		// World pixel p lives at buffer pixel p mod buffer size, so the buffer is drawn at minus
		// the view offset and repeated right and below across the seam; % can be negative, hence
		// the corrections.
		int offsetY = this.viewY % this.pixelHeight;
		int offsetX = this.viewX % this.pixelWidth;
		if (offsetY < 0)
		{
			offsetY += this.pixelHeight;
		}

		if (offsetX < 0)
		{
			offsetX += this.pixelWidth;
		}

		// At most two copies per axis, since the visible area is 16 pixels smaller than the
		// buffer.
		for(int drawY = -offsetY; drawY < this.pixelHeight - 16; drawY += this.pixelHeight)
		{
			for(int drawX = -offsetX; drawX < this.pixelWidth - 16; drawX += this.pixelWidth)
			{
				DrawUtil.drawImage(g, this.backBuffer, drawX, drawY, 20);
			}
		}

		this.sortSprites();
		// The draw order of the sprites
		Enumeration order = this.spriteList.elements();

		while(order.hasMoreElements())
		{
			TreeNode sprite;
			if ((sprite = (TreeNode)order.nextElement()).leaf)
			{
				int left = sprite.x - sprite.pivotX;
				int right = sprite.x + (sprite.width - sprite.pivotX);
				int top = sprite.y - sprite.pivotY;
				int bottom = sprite.y + (sprite.height - sprite.pivotY);
				if (right > this.viewX && bottom > this.viewY && left < this.viewX + this.pixelWidth - 16 && top < this.viewY + this.pixelHeight - 16)
				{
					DrawUtil.drawRegion(g, sprite.image, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height, sprite.mirrored ? 2 : 0, sprite.x - sprite.pivotX - this.viewX, sprite.y - sprite.pivotY - this.viewY, 20);
					// Cell-aligned world bounds; right-1 and bottom-1 keep a sprite ending on a
					// cell edge out of the next cell.
					int firstColumn = left & -8;
					int lastColumn = right - 1 & -8;
					int firstRow = top & -8;
					int lastRow = bottom - 1 & -8;

					for(int column = firstColumn; column <= lastColumn; column += 8)
					{
						if (column > this.viewX - 8 && column < this.viewX + this.pixelWidth - 16)
						{
							int wrappedColumn;
							if ((wrappedColumn = (column >> 3) % this.tileColumns) < 0)
							{
								wrappedColumn += this.tileColumns;
							}

							// Sampled at the cell's centre column, as renderRegion does.
							int spriteDepth = sprite.depthAt(column + 4);

							for(int row = firstRow; row <= lastRow; row += 8)
							{
								if (row > this.viewY - 8 && row < this.viewY + this.pixelHeight - 16)
								{
									int wrappedRow;
									if ((wrappedRow = (row >> 3) % this.tileRows) < 0)
									{
										wrappedRow += this.tileRows;
									}

									// If the cell holds something of higher depth than the sprite,
									// it is re-rendered straight to the screen with minPriority =
									// spriteDepth, so only pieces in front are drawn over the
									// sprite; storeDepth false leaves priorityMap unchanged.
									if (spriteDepth < this.priorityMap[wrappedColumn + wrappedRow * this.tileColumns])
									{
										this.renderRegion(g, column - this.viewX, row - this.viewY, column >> 3, row >> 3, spriteDepth, false);
									}
								}
							}
						}
					}
				}
			}
		}

	}
}

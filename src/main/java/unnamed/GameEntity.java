/*
 * A map object built from a binary record, holding a grid position, a quarter-turn rotation and a
 * TreeNode that is drawn on a TileScroller layer. loadData fills a footprint offset, path points,
 * hit points and sprite blocks, and every getter rotates the stored points with BaseView.rotate on
 * each call. Position and rotation changes set a dirty flag, and layoutNode recomputes the screen
 * anchor only then. advance steps the main, bar and marker animations and re-lays out their nodes,
 * but bars and markers need a layer from attachLayer first. parseObjects builds entities from
 * text, and the route methods wrap PathFollower.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameEntity {
    /**
     * Seven resource ids, one for each entry of sheetFrames, in the same order; setBarsVisible
     * picks one by slot, so mode 2 through 8 in setAnimation selects index 0 through 6.
     */
    private static final int[] resourceIds = {
        34850,
        34852,
        34857,
        34855,
        34853,
        34856,
        34849
    };
    /**
     * Raised by each constructor before it is read, so the first entity gets instanceId 1.
     */
    public static int instanceCount;
    /**
     * The three sheets are static and shared by every entity; loadResources fills them once.
     */
    private static ResourceImage sheetMain;
    private static ResourceImage[] sheetFrames;
    private static ResourceImage sheetMarkers;
    public String name;
    /**
     * Fifteen ints. Index 0 is a bit set for setFlags, clearFlags and hasFlag, index 9 holds the
     * hit id that attachTo looks for (-1 until set), and index 8 receives attachTo's result.
     */
    public int[] flags;
    /**
     * One owner per path point, where -1 marks a free slot.
     */
    public int[] slotOwners;
    public int guid;
    public int instanceId;
    public TreeNode renderState;
    public Animation animation;
    public TileScroller layer;
    public int dataIndex;
    public int posX;
    public int posY;
    /**
     * Last rotation pushed to the animation; -1 forces the next setRotation to push its frame
     * again.
     */
    private int lastFrame;
    public int rotation;
    private PathFollower route;
    /**
     * Time summed by advance, tested by reachedProgress and progressFraction, and cleared by
     * resetProgress.
     */
    private int progress;
    private int variant;
    private int offsetX;
    private int offsetY;
    private byte[][] spriteData;
    private int extra;
    private int movedTotal = 0;
    private int anchorX;
    private int anchorY;
    private int anchorDx;
    private int anchorDy;
    /**
     * Set by moveTo and setRotation; layoutNode recomputes the anchors only while it is true, then
     * clears it.
     */
    private boolean dirty;
    private int[] pathX;
    private int[] pathY;
    private int[] pathTypes;
    private int[] hitX;
    private int[] hitY;
    private int[] hitIds;
    private TreeNode barBack;
    private TreeNode barFront;
    private Animation barBackAnim;
    private Animation barFrontAnim;
    private Animation markerAnim;
    private Vector markers;

    /**
     * Each sheet loads only while it is still null, and exceptions are swallowed, so a failed
     * sheet stays null and is retried by the next constructor.
     */
    private static void loadResources() {
        try {
            if (sheetMain == null) {
                sheetMain = new ResourceImage(34858, 0, true);
            }
            if (sheetFrames == null) {
                sheetFrames = new ResourceImage[7];
                for (int i = 0; i < 7; i++) {
                    sheetFrames[i] = new ResourceImage(resourceIds[i], 0, true);
                }
            }
            if (sheetMarkers == null) {
                sheetMarkers = new ResourceImage(34540, 0, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * loadData must run before the path arrays and the animation are used, and it runs only when
     * dataIndex is not -1. Entities without data get no slots and no animation, so layoutNode
     * parks their node off screen.
     */
    public GameEntity(int guid, int dataIndex, int posX, int posY, boolean leaf, int nameIndex) {
        this.name = KeyState.names.nameAt(nameIndex);
        this.dataIndex = dataIndex;
        this.guid = guid;
        this.instanceId = ++instanceCount;
        this.rotation = 0;
        this.lastFrame = -1;
        this.posX = posX;
        this.posY = posY;
        if (dataIndex != -1) {
            loadData(dataIndex);
        }
        this.flags = new int[15];
        this.flags[9] = -1;
        this.renderState = new TreeNode(leaf);
        if (hasData()) {
            int pathLength = getPathLength();
            this.slotOwners = new int[pathLength];
            for (int i1 = 0; i1 < pathLength; i1++) {
                this.slotOwners[i1] = -1;
            }
            // Tries animation ids 0 to 10 in order and stops at the first that yields an
            // animation. Mode 0 also hides bars and markers, which do nothing here because none
            // exist yet.
            for (int i1 = 0; this.animation == null && i1 < 11; i1++) {
                setAnimation(i1, true, 0);
            }
            this.animation.attachNode(this.renderState, true);
            this.dirty = true;
        }
        loadResources();
        layoutNode();
    }

    public String toString() {
        return new StringBuffer().append("\"").append(this.name).append("\"(guid=").append(this.guid).append(" instance=").append(this.instanceId).append(")").toString();
    }

    public final void refresh() {
        getOffset();
        int pathLength = getPathLength();
        for (int i = 0; i < pathLength; i++) {
            getPathPoint(i);
        }
    }

    public final void setPosX(int i) {
        moveTo(i, this.posY);
    }

    public final void setPosY(int i) {
        moveTo(this.posX, i);
    }

    /**
     * Re-applies the current rotation, then the new one, lays out and re-adds the node to the
     * layer, so layer must already be set.
     */
    public final void applyRotation(int i) {
        setRotation(this.rotation);
        setRotation(i);
        layoutNode();
        refreshLayer();
    }

    /**
     * Normalises to 0..3: for example -1 % 4 is -1, plus 4 gives 3, and 6 gives 2. The layout is
     * marked dirty every time, but the frame is pushed only when it differs from lastFrame.
     */
    public final void setRotation(int i) {
        this.rotation = i % 4;
        if (this.rotation < 0) {
            this.rotation += 4;
        }
        this.dirty = true;
        if (this.rotation != this.lastFrame) {
            if (this.animation != null) {
                this.animation.setFrame(this.rotation);
            }
            this.lastFrame = this.rotation;
        }
    }

    /**
     * Returns the lowest corner of the footprint. For each rotated offset component that is
     * negative, the position shifts back by that extent minus one. For example, with a rotated x
     * offset of -3, pos x becomes posX - 2.
     */
    public final int[] getPosition() {
        int[] pos = {this.posX, this.posY};
        int[] offset;
        BaseView.rotate(offset = new int[]{this.offsetX, this.offsetY}, this.rotation);
        if (offset[0] < 0) {
            pos[0] += offset[0] + 1;
        }
        if (offset[1] < 0) {
            pos[1] += offset[1] + 1;
        }
        return pos;
    }

    /**
     * The rotated footprint extent along each axis, with its sign dropped.
     */
    public final int[] getOffset() {
        int[] offset;
        BaseView.rotate(offset = new int[]{this.offsetX, this.offsetY}, this.rotation);
        offset[0] = Math.abs(offset[0]);
        offset[1] = Math.abs(offset[1]);
        return offset;
    }

    public final boolean isAt(int x, int y) {
        if (this.posX == x && this.posY == y) {
            return true;
        }
        return false;
    }

    /**
     * 0 when no data was loaded, because pathX is then null.
     */
    public final int getPathLength() {
        return this.pathX == null ? 0 : this.pathX.length;
    }

    /**
     * A path point relative to posX/posY, rotated to the current rotation. The result is a new
     * array on each call.
     */
    public final int[] getPathPoint(int i) {
        int[] point;
        (point = new int[2])[0] = this.pathX[i];
        point[1] = this.pathY[i];
        BaseView.rotate(point, this.rotation);
        return point;
    }

    public final int getHitCount() {
        return this.hitX.length;
    }

    public final int getHitId(int i) {
        return this.hitIds[i];
    }

    public final int[] getHitPoint(int i) {
        int[] point;
        (point = new int[2])[0] = this.hitX[i];
        point[1] = this.hitY[i];
        BaseView.rotate(point, this.rotation);
        return point;
    }

    /**
     * Two passes over the hit points with a matching id, using absolute map cells. The first
     * accepts a cell inside the map that holds the entity whose instanceId equals instance. If
     * none does, the second restarts at 0 and accepts the first matching cell that is not blocked.
     * Returns the index, or -1 if both passes fail.
     */
    public final int findHitIndex(int id, int instance) {
        int found = 0;
        int index = 0;
        int hitCount = getHitCount();
        while (found == 0 && index < hitCount) {
            if (this.hitIds[index] == id) {
                int[] point = getHitPoint(index);
                point[0] += this.posX;
                point[1] += this.posY;
                GameEntity other;
                if (MapView.instance.isInside(point[0], point[1]) && (other = MapView.instance.getObject(point[0], point[1])) != null && other.instanceId == instance) {
                    found = 1;
                }
            }
            if (found == 0) {
                index++;
            }
        }
        if (found == 0) {
            index = 0;
        }
        while (found == 0 && index < hitCount) {
            if (this.hitIds[index] == id) {
                int[] point = getHitPoint(index);
                point[0] += this.posX;
                point[1] += this.posY;
                if (!MapView.instance.isBlocked(point[0], point[1])) {
                    found = 1;
                }
            }
            if (found == 0) {
                index++;
            }
        }
        if (found != 0) {
            return index;
        }
        return -1;
    }

    public final void setFlags(int i) {
        this.flags[0] |= i;
    }

    public final void clearFlags(int i) {
        // i ^ -1 is the bitwise complement, so clearFlags(4) ANDs flags[0] with ~4 and leaves
        // every other bit unchanged.
        this.flags[0] &= i ^ -1;
    }

    public final boolean hasFlag(int i) {
        if ((this.flags[0] & i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The target comes from MapView.findFreeSpot. The start cell carries the facing (1,0) rotated
     * to the current rotation. The route is kept only if the follower has a next step, otherwise
     * it is cleared.
     */
    public final void planRoute(int x, int y) {
        int[] target = MapView.instance.findFreeSpot(x, y, this);
        int[] dir;
        BaseView.rotate(dir = new int[]{1, 0}, this.rotation);
        Cell start = Cell.create(null, this.posX, this.posY, true, dir[0], dir[1]);
        Cell goal = Cell.create(null, target[0], target[1], false, 1, 0);
        PathFollower follower;
        if ((follower = new PathFollower(start, goal, 180)).hasNext()) {
            this.route = follower;
        } else {
            this.route = null;
        }
    }

    public final boolean hasRoute() {
        if (this.route != null) {
            return true;
        }
        return false;
    }

    public final void clearRoute() {
        this.route = null;
    }

    /**
     * If the entity already stands on the current node, that node is skipped first. Throws when no
     * route exists, when the route is done, or when the next cell is blocked, so callers must
     * catch. Returns the step relative to the position: at (4,5) with next cell (5,5) it gives
     * (1,0).
     */
    public final int[] nextRouteStep() throws Exception {
        if (this.route == null) {
            throw new Exception("No path on call to GetNextRouteDirection");
        }
        if (Cell.create(null, this.posX, this.posY, false, 1, 0).matches(this.route.current())) {
            this.route.skipNode();
        }
        if (!this.route.hasNext()) {
            throw new Exception("Path complete");
        }
        Cell next;
        int x = (next = this.route.current()).x;
        int y = next.y;
        if (MapView.instance.isBlocked(x, y)) {
            throw new Exception("Failed due to moving obstacle");
        }
        int[] step = {next.x, next.y};
        step[0] -= this.posX;
        step[1] -= this.posY;
        return step;
    }

    /**
     * step may return a different Animation, so the main and back-bar results replace the fields.
     * progress and movedTotal grow even for entities without data.
     */
    public void advance(int i) {
        if (hasData()) {
            if (this.animation != null) {
                this.animation = this.animation.step(i);
            }
            if (this.barBackAnim != null) {
                this.barBackAnim = this.barBackAnim.step(i);
                this.barFrontAnim.step(i);
            }
            if (this.markerAnim != null) {
                this.markerAnim.step(i);
            }
            layoutNode();
            updateBars();
        }
        this.progress += i;
        this.movedTotal += i;
    }

    public final boolean reachedProgress(int i) {
        if (this.progress >= i) {
            return true;
        }
        return false;
    }

    /**
     * Position within the current period of length i, scaled to 0..255. For example, progress 150
     * with i 100 gives 50 * 256 / 100 = 128. An i of 0 throws ArithmeticException.
     */
    public final int progressFraction(int i) {
        return (this.progress % i) * 256 / i;
    }

    public final void resetProgress() {
        this.progress = 0;
    }

    public final boolean hasData() {
        if (this.dataIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * False when the slot is free (-1) or already held by owner; true only when another owner
     * holds it.
     */
    public final boolean isSlotTakenByOther(int slot, int owner) {
        boolean taken = true;
        if (this.slotOwners[slot] == -1 || this.slotOwners[slot] == owner) {
            taken = false;
        }
        return taken;
    }

    /**
     * First slot held by owner, or -1 if there is none.
     */
    public final int findSlot(int owner) {
        int found = -1;
        for (int slot = 0; slot < getPathLength(); slot++) {
            if (this.slotOwners[slot] == owner) {
                found = slot;
                break;
            }
        }
        return found;
    }

    /**
     * Searches this entity's hit points for the other entity's wanted id (flags[9]) and stores the
     * found index, or -1, in the other entity's flags[8].
     */
    public final boolean attachTo(GameEntity other) {
        int hit = findHitIndex(other.flags[9], other.instanceId);
        other.flags[8] = hit;
        if (hit != -1) {
            return true;
        }
        return false;
    }

    public final void refreshLayer() {
        this.layer.removeSprite(this.renderState, true);
        this.layer.addSprite(this.renderState, true);
    }

    /**
     * Must come before refreshLayer, setBarsVisible(true, ...) or markers, which all use
     * this.layer.
     */
    public final void attachLayer(TileScroller layer) {
        this.layer = layer;
        layer.addSprite(this.renderState, true);
    }

    /**
     * Bars and markers are removed while layer is still set, because their removal goes through
     * this.layer.
     */
    public final void detachLayer(TileScroller scroller) {
        setBarsVisible(false, 0);
        setMarkersVisible(false);
        this.layer = null;
        scroller.removeSprite(this.renderState, true);
    }

    /**
     * Draws the renderState image region at (x, y), passing transform code 2 when the node is
     * mirrored and 0 otherwise.
     */
    public final void paint(Graphics graphics, int x, int y) {
        TreeNode node = this.renderState;
        DrawUtil.drawSprite(graphics, node.image, node.offsetX, node.offsetY, node.width, node.height, node.mirrored ? 2 : 0, x, y, 20);
    }

    /**
     * While dirty, converts the footprint's low corner and far corner to screen coordinates. The
     * difference becomes anchorDx/anchorDy, with 2 taken off y, and the anchor is the far corner,
     * with 8 taken off y. Pivots are shifted only when attachNode reports a change, so they are
     * not added again on every frame.
     */
    public void layoutNode() {
        boolean changed = false;
        if (this.animation != null) {
            changed = this.animation.attachNode(this.renderState, this.dirty);
        }
        if (this.dirty) {
            int[] offset = getOffset();
            int[] pos;
            int[] origin = DrawUtil.toScreen((pos = getPosition())[0], pos[1]);
            int[] target = DrawUtil.toScreen(this.posX + offset[0], this.posY + offset[1]);
            this.anchorDx = target[0] - origin[0];
            this.anchorDy = target[1] - (origin[1] + 2);
            this.anchorX = origin[0] + this.anchorDx;
            this.anchorY = origin[1] + this.anchorDy - 8;
            this.dirty = false;
        }
        if (this.animation != null) {
            this.renderState.x = this.anchorX;
            this.renderState.y = this.anchorY;
            // Animation types 9 and 10 place y 100 lower, and on a reported change their pivotY
            // also moves by 100.
            if (this.animation.animType == 9 || this.animation.animType == 10) {
                this.renderState.y += 100;
            }
            if (changed) {
                this.renderState.pivotX += this.anchorDx;
                this.renderState.pivotY += this.anchorDy;
                if (this.animation.animType == 9 || this.animation.animType == 10) {
                    this.renderState.pivotY += 100;
                    return;
                }
                return;
            }
            return;
        }
        // With no animation, the node is parked at Integer.MAX_VALUE on both axes.
        this.renderState.x = Integer.MAX_VALUE;
        this.renderState.y = Integer.MAX_VALUE;
    }

    /**
     * Both bar nodes sit at the anchor plus half of anchorDx/anchorDy, plus 102 on y. Each pivot
     * is shifted only when its own attachNode call reports a change.
     */
    private void updateBars() {
        if (this.barBack != null) {
            boolean backChanged = this.barBackAnim.attachNode(this.barBack, false);
            boolean frontChanged = this.barFrontAnim.attachNode(this.barFront, false);
            int halfW = this.anchorDx >> 1;
            int halfH = this.anchorDy >> 1;
            this.barBack.x = this.anchorX + halfW;
            this.barBack.y = this.anchorY + halfH + 2 + 100;
            this.barFront.x = this.anchorX + halfW;
            this.barFront.y = this.anchorY + halfH + 2 + 100;
            if (backChanged) {
                this.barBack.pivotX += this.anchorDx;
                this.barBack.pivotY += this.anchorDy + 24 + 100;
            }
            if (frontChanged) {
                this.barFront.pivotX += this.anchorDx;
                this.barFront.pivotY += this.anchorDy + 24 + 100;
            }
        }
        if (this.markerAnim != null) {
            updateMarkers();
        }
    }

    /**
     * Modes 2 and 6 force animId -1, which drops the animation. When play is false, the current
     * animation is stopped and must exist. The same type is restarted instead of recreated. A new
     * animation resets lastFrame so setRotation pushes its frame. Modes -1 and 0 hide bars and
     * markers, 2 to 8 show bars with sheet mode - 2, and 1 shows markers. Returns whether an
     * animation is now playing.
     */
    public final boolean setAnimation(int animId, boolean play, int mode) {
        if (mode == 2 || mode == 6) {
            animId = -1;
        }
        if (!play) {
            this.animation.stop();
        } else {
            if (this.animation != null && this.animation.animType == animId) {
                this.animation.restart();
            } else if (animId == -1) {
                this.animation = null;
            } else {
                this.animation = DrawUtil.createSpriteAnim(this.instanceId, this.spriteData, animId, this.variant, this.extra);
                this.lastFrame = -1;
                setRotation(this.rotation);
            }
            if (mode == -1 || mode == 0) {
                setBarsVisible(false, mode - 2);
                setMarkersVisible(false);
            } else if (mode >= 2 && mode < 9) {
                setBarsVisible(true, mode - 2);
            } else if (mode == 1) {
                setMarkersVisible(true);
            }
        }
        if (this.animation != null && this.animation.isPlaying()) {
            return true;
        }
        return false;
    }

    public final boolean isAnimating() {
        if (this.animation != null && this.animation.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * slot is used only when the bars are created. Calling again with another slot while they are
     * visible changes nothing, and both directions need a layer once nodes exist. Example: mode 5
     * gives slot 3.
     */
    public final void setBarsVisible(boolean visible, int slot) {
        if (visible && this.barBack == null) {
            this.barBack = new TreeNode(true);
            this.layer.addSprite(this.barBack, false);
            this.barFront = new TreeNode(true);
            this.layer.addSprite(this.barFront, false);
            this.barBackAnim = DrawUtil.createAnimation(this.instanceId, sheetMain, 500, true, 0);
            this.barFrontAnim = DrawUtil.createAnimation(this.instanceId, sheetFrames[slot], 500, true, 0);
        } else if (!visible && this.barBack != null) {
            this.layer.removeSprite(this.barBack, false);
            this.layer.removeSprite(this.barFront, false);
            this.barBack = null;
            this.barBackAnim = null;
            this.barFrontAnim = null;
            this.barFront = null;
        }
    }

    /**
     * Forced off when there is no layer. Turning markers on only creates the vector and the
     * animation; the marker nodes are added later by updateMarkers during advance.
     */
    public final void setMarkersVisible(boolean visible) {
        if (this.layer == null) {
            visible = false;
        }
        if (visible) {
            if (this.markerAnim == null) {
                this.markers = new Vector();
                this.markerAnim = DrawUtil.createAnimation(this.instanceId, sheetMarkers, 150, true, 0);
            }
        } else if (this.markerAnim != null) {
            Enumeration enumeration = this.markers.elements();
            while (enumeration.hasMoreElements()) {
                this.layer.removeSprite((TreeNode) enumeration.nextElement(), false);
            }
            this.markers = null;
            this.markerAnim = null;
        }
    }

    /**
     * Decodes the bytes with the platform default charset. Entities are appended as they are
     * parsed, so an escaped exception returns those built so far.
     */
    public static Vector parseObjects(byte[] data) {
        Vector objects = new Vector();
        try {
            parseLines(new String(data), objects);
        } catch (Exception e) {
        }
        return objects;
    }

    // Splits the text into space-separated lines; each "NEWOBJECT type x y" line creates an entity.
    private static void parseLines(String text, Vector out) {
        Vector tokens = new Vector();
        StringBuffer buffer = new StringBuffer();
        GameEntity current = null;
        // The inner loop moves i past each character, and the for loop's i++ then skips the line
        // break. A "\r\n" pair therefore yields an empty line, which is ignored.
        for (int i = 0; i < text.length(); i++) {
            tokens.removeAllElements();
            char c;
            while (i < text.length() && (c = text.charAt(i)) != '\n' && c != '\r') {
                i++;
                // Each space closes a token, so double spaces make an empty token. "NEWOBJECT  12
                // 3 4" then fails in Integer.valueOf and the line is dropped.
                if (c != ' ') {
                    buffer.append(c);
                } else {
                    tokens.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
            }
            if (buffer.length() != 0) {
                tokens.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            int tokenIndex = 0;
            String first;
            if (tokens.size() > 0) {
                tokenIndex++;
                first = (String) tokens.elementAt(0);
            } else {
                first = "";
            }
            String keyword = first;
            try {
                if (keyword.equals("NEWOBJECT")) {
                    // The pending entity is committed when the next NEWOBJECT line starts, before
                    // the new line is parsed, so a malformed line loses only itself.
                    if (current != null) {
                        out.addElement(current);
                        current = null;
                    }
                    int typeId = Integer.valueOf((String) tokens.elementAt(tokenIndex++)).intValue();
                    // Indexed before the range check, so a typeId below 7 gives a negative index.
                    // The exception is caught and the line is skipped.
                    int slot = Game.types.typeSlots[typeId - 7];
                    int x = Integer.valueOf((String) tokens.elementAt(tokenIndex++)).intValue();
                    int y = Integer.valueOf((String) tokens.elementAt(tokenIndex)).intValue();
                    // 123 + (typeId - 7), except that a result of 154 (typeId 38) becomes 84. For
                    // example, typeId 12 gives 128.
                    int nameIndex = 123 + (typeId - 7) == 154 ? 84 : 123 + (typeId - 7);
                    // Types 10 and 18 are always created, turned 1 if placeable and 0 otherwise.
                    // Other types from 7 to 38 are created only when placeable, with type 30
                    // turned 2. Types 39 to 42 are always created at 0, and any other type leaves
                    // current null.
                    if (typeId >= 7 && typeId <= 38) {
                        if (typeId != 10 && typeId != 18) {
                            if (Game.types.isPlaceable(typeId)) {
                                current = new GameEntity(typeId, slot, x, y, false, nameIndex);
                                if (typeId == 30) {
                                    current.setRotation(2);
                                } else {
                                    current.setRotation(0);
                                }
                                current.layoutNode();
                            }
                        } else {
                            current = new GameEntity(typeId, slot, x, y, false, nameIndex);
                            if (!Game.types.isPlaceable(typeId)) {
                                current.setRotation(0);
                            } else {
                                current.setRotation(1);
                            }
                            current.layoutNode();
                        }
                    }
                    if (typeId >= 39 && typeId <= 42) {
                        (current = new GameEntity(typeId, slot, x, y, false, nameIndex)).setRotation(0);
                        current.layoutNode();
                    }
                }
            } catch (Exception e) {
                current = null;
            }
        }
        // The last pending entity has no following NEWOBJECT line to commit it.
        if (current != null) {
            out.addElement(current);
        }
    }

    // Header: 4 skipped bytes, then variant, offset x/y and the path point count.
    private void loadData(int index) {
        try {
            byte[] data = DrawUtil.loadResource(index);
            int pos = 0;
            // pos is advanced in step with the fixed reads at offsets 4 to 7, so it is 8 when the
            // path list starts.
            pos += 4;
            pos++;
            this.variant = DrawUtil.readInt(0, data, 4, 1, false);
            pos++;
            this.offsetX = DrawUtil.readInt(0, data, 5, 1, false);
            pos++;
            this.offsetY = DrawUtil.readInt(0, data, 6, 1, false);
            pos++;
            int pathCount = DrawUtil.readInt(0, data, 7, 1, false);
            this.pathX = new int[pathCount];
            this.pathY = new int[pathCount];
            this.pathTypes = new int[pathCount];
            // Each path point is three bytes: x, y and type. x and y are taken as Java signed
            // bytes, so they range from -128 to 127.
            for (int i2 = 0; i2 < pathCount; i2++) {
                byte xByte = data[pos++];
                byte yByte = data[pos++];
                int type = DrawUtil.readInt(0, data, pos++, 1, false);
                this.pathX[i2] = xByte;
                this.pathY[i2] = yByte;
                this.pathTypes[i2] = type;
            }
            int hitCount = DrawUtil.readInt(0, data, pos++, 1, false);
            this.hitX = new int[hitCount];
            this.hitY = new int[hitCount];
            this.hitIds = new int[hitCount];
            // Hit points use the same three-byte layout, with an id in place of the type.
            for (int i2 = 0; i2 < hitCount; i2++) {
                byte xByte = data[pos++];
                byte yByte = data[pos++];
                int id = DrawUtil.readInt(0, data, pos++, 1, false);
                this.hitX[i2] = xByte;
                this.hitY[i2] = yByte;
                this.hitIds[i2] = id;
            }
            int spriteCount = DrawUtil.readInt(0, data, pos++, 1, false);
            this.spriteData = new byte[spriteCount][];
            for (int i2 = 0; i2 < spriteCount; i2++) {
                // Block length is 1 + 4 × the first byte, then 4 × the byte that follows. For
                // example, 2 then 3 gives header 9, read at pos+9, header 10, frameBytes 12, size
                // 22. The whole block, headers included, is copied.
                int header = 1 + (DrawUtil.readInt(0, data, pos + 0, 1, false) * 4);
                int frameBytes = DrawUtil.readInt(0, data, pos + (header++), 1, false) * 4;
                int size = header + frameBytes;
                this.spriteData[i2] = new byte[size];
                System.arraycopy(data, pos, this.spriteData[i2], 0, size);
                pos += size;
            }
            this.extra = 0;
            // An optional trailing flag byte; when its low bit is set, a 4-byte value follows into
            // extra. An exception earlier leaves the fields parsed up to that point.
            if (pos < data.length && (DrawUtil.readInt(0, data, pos++, 1, false) & 1) == 1) {
                this.extra = DrawUtil.readInt(0, data, pos, 4, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the layout dirty only when the cell actually changes.
     */
    private void moveTo(int x, int y) {
        if (this.posX != x || this.posY != y) {
            this.posX = x;
            this.posY = y;
            this.dirty = true;
        }
    }

    /**
     * Centres the marker sheet's frame on the current animation's frame, using a size of 0 when
     * there is no animation. The single marker node is placed at renderState x, y + 1, and its
     * pivot is shifted so it draws at the centred origin.
     */
    private void updateMarkers() {
        int[] size;
        (size = new int[2])[0] = this.animation != null ? this.animation.getWidth() : 0;
        size[1] = this.animation != null ? this.animation.getHeight() : 0;
        int[] origin;
        (origin = new int[2])[0] = this.renderState.x - this.renderState.pivotX;
        origin[1] = this.renderState.y - this.renderState.pivotY;
        int markerW = sheetMarkers.frameWidth(0);
        int markerH = sheetMarkers.frameHeight(0);
        origin[0] = (origin[0] + (size[0] / 2)) - ((markerW * 1) / 2);
        origin[1] = (origin[1] + (size[1] / 2)) - ((markerH * 1) / 2);
        // The two loops keep exactly one marker node in both the vector and the layer.
        while (this.markers.size() < 1) {
            TreeNode marker = new TreeNode(true);
            this.markers.addElement(marker);
            this.layer.addSprite(marker, false);
        }
        while (this.markers.size() > 1) {
            TreeNode marker = (TreeNode) this.markers.firstElement();
            this.markers.removeElement(marker);
            this.layer.removeSprite(marker, false);
        }
        int baseY = origin[1];
        Enumeration enumeration = this.markers.elements();
        for (int row = 0; row < 1; row++) {
            int baseX = origin[0];
            for (int col = 0; col < 1; col++) {
                TreeNode marker = (TreeNode) enumeration.nextElement();
                this.markerAnim.attachNode(marker, true);
                marker.x = this.renderState.x;
                marker.y = this.renderState.y + 1;
                marker.pivotX += this.renderState.x - baseX;
                marker.pivotY += this.renderState.y - baseY;
            }
        }
    }
}

/*
 * Runs one scrolling level. initLevel reads the level byte and the tile size from the shared asset
 * sheet, then builds the pickup cells, a ground map of push tiles and the parallax obstacles.
 * After that, handleInput, update and render are called each frame, and each branches on the
 * game's menuMode (0 before start, 1 play, 2 results, 3 options). During play the sprite drifts
 * right and down, ground tiles push it, pickups change the score and spawn short-lived effect
 * entities, and the camera follows it. release drops every level array, so initLevel has to run
 * again before update or render touch this controller.
 */
package game;

import app.ui.FixedMath;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class LevelController {
    private MainGame game;
    /**
     * Shared asset store from the game; shapes, objects and frames are fetched from it by numeric
     * id.
     */
    private TileMap spriteSheet;
    /**
     * Horizontal offsets of the top and bottom background strips, kept below 17 in render; despite
     * its name bgOffsetY is also an x offset.
     */
    private int bgOffsetX, bgOffsetY;
    /**
     * Parity of the level byte; 0 selects sheet 24 for obstacles and the strip background,
     * otherwise sheet 38.
     */
    private int variant;
    /**
     * One row per parallax layer listing obstacle frame ids; a random index equal to the row
     * length stands for an empty gap.
     */
    private short[][] spawnTable;
    /**
     * Obstacle y positions, indexed by frame id minus 2.
     */
    private int[] laneOffsets;
    /**
     * Frames counted since the player left the ready prompt; play begins at 30.
     */
    private int waitTicks;
    private int score;
    private int targetScore;
    private ChannelState player;
    /**
     * Array built by RenderUtil; [4] and [5] are used as the map width and height in pixels, and
     * [0], [1], [6], [7] give the camera position.
     */
    private int[] viewport;
    /**
     * cells[0][column][row] holds a TileCell or null; kind 3 cells are pickups, kind 2 cells are
     * ground push tiles.
     */
    private Object[][][] cells;
    private int prevCameraX;
    /**
     * Fixed-point fraction of camera movement applied to each layer.
     */
    private int[] layerSpeeds;
    /**
     * Accumulated fixed-point scroll of each layer, subtracted from obstacle x when drawing.
     */
    private int[] layerOffsets;
    private int frameCount;
    private int stepCount;
    /**
     * obstacles[layer][slot] holds {x, y, frame}; frame -1 marks an empty slot that is skipped in
     * render.
     */
    private int[][][] obstacles;
    /**
     * Same indexing as cells[0]; 0 means no push, otherwise the ground tile's variant plus 1.
     */
    private byte[][] groundMap;
    private Vector entities;
    /**
     * Fixed-point push strength applied by ground tiles.
     */
    private int maxSpeed;
    private int tileSize;
    /**
     * Largest (lowest on screen) y the player may reach.
     */
    private int horizonY;
    /**
     * Height of the playing field for this tile size, distinct from the device's
     * game.screenHeight.
     */
    private int screenHeight;
    /**
     * Smallest y the player may reach; hitting it also zeroes vertical drift.
     */
    private int floorY;
    /**
     * Set to 5 or 6 by input during play and reset to -1 after each play step.
     */
    private int pendingAction;
    
    public LevelController(MainGame game) {
        this.game = game;
        this.spriteSheet = this.game.assets;
    }
    
    /**
     * Must run before update or render; fills every array they read and leaves the game in
     * menuMode 0 with the ready prompt showing.
     */
    public final void initLevel() {
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        this.game.startPreview(0);
        this.maxSpeed = 4096;
        this.pendingAction = -1;
        // One byte per selectable level picks the cell object, the parity variant and the target
        // score.
        byte level = this.game.levelData[this.game.selectedLevel];
        // The first value of shape 17 is the tile size; only the value is kept, so the shape is
        // unloaded right after.
        this.tileSize = this.spriteSheet.getShape(17)[0][0];
        if (this.tileSize == 16) {
            this.horizonY = 250;
            this.screenHeight = 320;
            this.floorY = 40;
        } else {
            this.horizonY = 187;
            this.screenHeight = 240;
            this.floorY = 30;
        }
        this.spriteSheet.unloadShape(17);
        // Odd levels give 1, even levels 0.
        this.variant = level & 1;
        this.cells = this.spriteSheet.getObject(level + 7);
        // Alternate the animation phase of pickup tiles in a checkerboard pattern
        for (int col = 0; col < this.cells[0].length; col++) {
            for (int row = 0; row < this.cells[0][col].length; row++) {
                // The phase is ((col + row) & 1) * 3, because + binds tighter than &, so
                // neighbouring pickups start 3 frames apart, e.g. cell (2,3) gets 3 and (2,4) gets
                // 0.
                if (this.cells[0][col][row] != null && ((TileCell)this.cells[0][col][row]).kind == 3) {
                    ((TileCell)this.cells[0][col][row]).phase = (col + row & 1) * 3;
                }
            }
        }
        // World size is the cell count times tileSize, e.g. 100 columns of 16 px give a 1600 px
        // wide map.
        this.viewport = RenderUtil.createViewport(0, 0, this.game.screenWidth, this.game.screenHeight, this.cells[0].length * this.tileSize, this.cells[0][0].length * this.tileSize);
        // Player starts 10 px from the left, halfway down the map.
        this.player = new ChannelState(10, this.viewport[5] / 2, this.game);
        // Centres the camera on the player before the first frame is drawn.
        RenderUtil.scrollViewport(this.viewport, FixedMath.toInt(this.player.x) - this.game.screenWidth / 2, FixedMath.toInt(this.player.y) - this.game.screenHeight / 2);
        if (this.variant == 0) {
            this.generateObstacles();
        } else {
            this.variant = 0;
            this.generateObstacles();
        }
        // Each ground tile covers a 2x2 block of cells in the map
        this.groundMap = new byte[this.cells[0].length][this.cells[0][0].length];
        // Index order matches cells[0], so the first index is the column used by update.
        for (int row = 0; row < this.groundMap.length; row++) {
            for (int col = 0; col < this.groundMap[row].length; col++) {
                if (this.cells[0][row][col] != null && ((TileCell)this.cells[0][row][col]).kind == 2) {
                    int row2 = row + 1;
                    int col2 = col + 1;
                    // At the last row or column the partner index is clamped onto itself, so an
                    // edge tile marks only 2 or 1 entries instead of 4.
                    if (row2 > this.groundMap.length - 1) {
                        row2 = this.groundMap.length - 1;
                    }
                    if (col2 > this.groundMap[row].length - 1) {
                        col2 = this.groundMap[row].length - 1;
                    }
                    // Stores variant + 1 so that 0 can mean "no ground tile".
                    this.groundMap[row][col] = (byte)(((TileCell)this.cells[0][row][col]).variant + 1);
                    this.groundMap[row2][col] = (byte)(((TileCell)this.cells[0][row][col]).variant + 1);
                    this.groundMap[row][col2] = (byte)(((TileCell)this.cells[0][row][col]).variant + 1);
                    this.groundMap[row2][col2] = (byte)(((TileCell)this.cells[0][row][col]).variant + 1);
                }
            }
        }
        this.entities = new Vector();
        this.prevCameraX = 0;
        this.score = 0;
        this.frameCount = 0;
        this.game.menuMode = 0;
        // Shape 18 holds one target score per level byte; reaching it counts as a win.
        this.targetScore = this.spriteSheet.getShape(18)[0][level];
        this.waitTicks = 0;
        this.game.playTune(2);
        // ready keeps the level on its prompt until handleInput sees a start key.
        this.game.ready = true;
    }
    
    /**
     * Clears references so the level can be reclaimed; any later update or render needs a fresh
     * initLevel.
     */
    public final void release() {
        if (this.entities != null) {
            this.entities.removeAllElements();
            this.entities = null;
        }
        this.game.clearPreview();
        this.player = null;
        this.viewport = null;
        this.cells = null;
        this.spawnTable = null;
        this.laneOffsets = null;
        this.obstacles = null;
        this.groundMap = null;
        this.layerSpeeds = null;
        this.layerOffsets = null;
    }
    
    public final void handleInput() {
        switch (this.game.menuMode) {
            case 0:
                if (this.game.ready) {
                    // Any of these keys leaves the prompt; update then counts waitTicks up to 30
                    // before switching to play.
                    if (this.game.keyCode == 7 || this.game.keyCode == 1 || this.game.keyCode == 15) {
                        this.game.ready = false;
                    }
                    break;
                }
                // Key 2 pauses only after the prompt has been dismissed.
                if (this.game.keyCode == 2) {
                    this.game.pauseGame();
                }
                break;
            case 1:
                if (this.game.keyCode == 2) {
                    this.game.pauseGame();
                    break;
                }
                // Both mode and pendingAction last one play step, since update resets mode to 0
                // after moving the player.
                switch (this.game.keyCode) {
                    case 5:
                    case 14:
                        // Mode 1 drops the base forward speed from 2 to 0.
                        this.player.mode = 1;
                        this.pendingAction = 5;
                        break;
                    case 6:
                    case 16:
                        // Mode 2 raises the base forward speed from 2 to 5.
                        this.player.mode = 2;
                        this.pendingAction = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                break;
            case 3:
                this.game.handleMenuKey(0);
                break;
            default:
                break;
        }
    }

    /**
     * Advances effect entities in every mode, then runs the countdown, one play step or the
     * results hand-off depending on menuMode.
     */
    public final void update() {
        // Entity layout is {type, frame, x, y, vertical speed}; after a removal i is stepped back
        // so the next element is not skipped.
        for (int i = 0; i < this.entities.size(); i++) {
            int[] entity = this.getEntity(i);
            // Types 4 and 7 stay in place and are dropped once their animation in sheet 26 has
            // shown every frame.
            if (entity[0] == 7 || entity[0] == 4) {
                entity[1]++;
                if (entity[1] > this.spriteSheet.getSegmentLength(26, entity[0]) - 1) {
                    this.removeEntity(i);
                    i--;
                }
            } else {
                entity[1]++;
                // Other types rise and fall: speed starts at -5 and grows by 1, so y moves -5, -4,
                // …, 0, 1, peaking 15 px up after five frames.
                entity[3] += entity[4];
                entity[4]++;
                // Removed once below the bottom of the visible screen.
                if (entity[3] - this.getCameraY() > this.game.screenHeight) {
                    this.removeEntity(i);
                    i--;
                }
            }
        }
        switch (this.game.menuMode) {
            case 0:
                if (!this.game.ready) {
                    this.waitTicks++;
                    // Play starts on the 30th counted frame after the prompt is dismissed.
                    if (this.waitTicks >= 30) {
                        this.game.menuMode = 1;
                    }
                    break;
                }
                break;
            case 1:
                // Push is recomputed from the tiles under the player every step and stays 0 when
                // none apply.
                this.player.windX = 0;
                this.player.windY = 0;
                // Converts the player's bounding box from pixels to the inclusive range of tiles
                // it overlaps.
                int startCol = (FixedMath.toInt(this.player.x) + this.player.left) / this.tileSize;
                int endCol = (FixedMath.toInt(this.player.x) + this.player.right) / this.tileSize;
                int startRow = (FixedMath.toInt(this.player.y) + this.player.top) / this.tileSize;
                int endRow = (FixedMath.toInt(this.player.y) + this.player.bottom) / this.tileSize;
                for (int row = startRow; row <= endRow; row++) {
                    for (int col = startCol; col <= endCol; col++) {
                        // Skips tiles outside the map so a box partly off the edge causes no
                        // out-of-range access.
                        if (col >= 0 && col < this.cells[0].length && row >= 0 && row < this.cells[0][0].length) {
                            if (this.cells[0][col][row] != null) {
                                switch (((TileCell)this.cells[0][col][row]).kind) {
                                    case 3:
                                        switch (((TileCell)this.cells[0][col][row]).variant) {
                                            case 0:
                                                // Variant 0 is a penalty: 150 points off, with a
                                                // type 4 effect at the tile.
                                                this.score -= 150;
                                                this.spawnEntity(col * this.tileSize, row * this.tileSize, 4);
                                                break;
                                            case 1:
                                                this.score += 10;
                                                this.spawnEntity(col * this.tileSize, row * this.tileSize, 5);
                                                break;
                                            case 2:
                                                this.score += 30;
                                                this.spawnEntity(col * this.tileSize, row * this.tileSize, 6);
                                                break;
                                            case 3:
                                                this.score += 100;
                                                this.spawnEntity(col * this.tileSize, row * this.tileSize, 7);
                                                break;
                                        }
                                        // The pickup is removed from the map so it scores only
                                        // once and is no longer drawn.
                                        this.cells[0][col][row] = null;
                                        break;
                                }
                                // Score never goes negative, e.g. 100 - 150 becomes 0 rather than
                                // -50.
                                if (this.score < 0) {
                                    this.score = 0;
                                }
                            }
                            // Ground values 1, 4, 7 push upward, 2, 5, 8 push left and 3, 6, 9
                            // push right; when several overlapped tiles apply, the last one
                            // checked sets each axis.
                            switch (this.groundMap[col][row]) {
                                case 1:
                                case 4:
                                case 7:
                                    this.player.windY = -this.maxSpeed;
                                    break;
                                case 2:
                                case 5:
                                case 8:
                                    this.player.windX = -this.maxSpeed;
                                    break;
                                case 3:
                                case 6:
                                case 9:
                                    this.player.windX = this.maxSpeed;
                                    break;
                            }
                        }
                    }
                }
                if (this.player.windX != 0) {
                    // A push changes the horizontal drift by twice maxSpeed per step.
                    this.player.offsetX += this.player.windX << 1;
                } else if (this.player.offsetX != 0) {
                    // Without a push the drift decays to 0, by 1 px per step when positive and by
                    // 2 px per step when negative, without overshooting.
                    if (this.player.offsetX > 0) {
                        this.player.offsetX -= FixedMath.toFixed(1);
                        if (this.player.offsetX < 0) {
                            this.player.offsetX = 0;
                        }
                    } else {
                        this.player.offsetX += FixedMath.toFixed(1) << 1;
                        if (this.player.offsetX > 0) {
                            this.player.offsetX = 0;
                        }
                    }
                }
                if (this.player.windY != 0) {
                    // Pushing upward while at or below the horizon first resets vertical drift to
                    // -2 px, giving an immediate lift.
                    if (this.player.y >= FixedMath.toFixed(this.horizonY) && this.player.windY < 0) {
                        this.player.offsetY = FixedMath.toFixed(-2);
                    }
                    this.player.offsetY += this.player.windY;
                } else if (this.player.offsetY != 0) {
                    if (this.player.offsetY > 0) {
                        this.player.offsetY -= FixedMath.toFixed(1);
                        if (this.player.offsetY < 0) {
                            this.player.offsetY = 0;
                        }
                    } else {
                        this.player.offsetY += FixedMath.toFixed(1);
                        if (this.player.offsetY > 0) {
                            this.player.offsetY = 0;
                        }
                    }
                }
                // Horizontal drift is kept within 0 to 10 px, so a leftward push can only slow the
                // player; vertical drift is kept within ±10 px.
                if (this.player.offsetX > FixedMath.toFixed(10)) {
                    this.player.offsetX = FixedMath.toFixed(10);
                }
                if (this.player.offsetX < 0) {
                    this.player.offsetX = 0;
                }
                if (this.player.offsetY > FixedMath.toFixed(10)) {
                    this.player.offsetY = FixedMath.toFixed(10);
                }
                if (this.player.offsetY < -FixedMath.toFixed(10)) {
                    this.player.offsetY = -FixedMath.toFixed(10);
                }
                // Adds the mode's base speed to the drift in whole pixels to choose the facing
                // frame.
                int dirX = 0;
                switch (this.player.mode) {
                    case 0:
                        dirX = FixedMath.toInt(this.player.offsetX) + 2;
                        break;
                    case 1:
                        dirX = FixedMath.toInt(this.player.offsetX);
                        break;
                    case 2:
                        dirX = FixedMath.toInt(this.player.offsetX) + 5;
                        break;
                }
                int dirY = FixedMath.toInt(this.player.offsetY) + 2;
                // limitA picks the sprite frame: 2 at the default speed, 0 when faster and 1 when
                // slower, e.g. mode 2 with no drift gives 5 and frame 0.
                if (dirX == 2) {
                    this.player.limitA = 2;
                } else if (dirX > 2) {
                    this.player.limitA = 0;
                } else {
                    this.player.limitA = 1;
                }
                // limitB moves one state per step toward 1 when level, 2 when drifting down and 0
                // when drifting up, passing through 3 or 4 between 0 and 1 and 5 or 6 between 1
                // and 2, e.g. 0→3→1→5→2.
                if (dirY == 2) {
                    switch (this.player.limitB) {
                        case 0:
                            this.player.limitB = 3;
                            break;
                        case 2:
                            this.player.limitB = 6;
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            this.player.limitB = 1;
                            break;
                    }
                } else if (dirY > 2) {
                    switch (this.player.limitB) {
                        case 0:
                            this.player.limitB = 3;
                            break;
                        case 1:
                            this.player.limitB = 5;
                            break;
                        case 3:
                        case 4:
                            this.player.limitB = 1;
                            break;
                        case 5:
                        case 6:
                            this.player.limitB = 2;
                            break;
                    }
                } else {
                    switch (this.player.limitB) {
                        case 1:
                            this.player.limitB = 4;
                            break;
                        case 2:
                            this.player.limitB = 6;
                            break;
                        case 3:
                        case 4:
                            this.player.limitB = 0;
                            break;
                        case 5:
                        case 6:
                            this.player.limitB = 1;
                            break;
                    }
                }
                // Smaller tile sets move at three quarters of the speed
                switch (this.player.mode) {
                    case 0:
                        if (this.tileSize == 16) {
                            this.player.x += this.player.offsetX + FixedMath.toFixed(2);
                        } else {
                            // At other tile sizes the same step is scaled by 3/4, e.g. a 4 px step
                            // becomes 3 px.
                            this.player.x += (this.player.offsetX + FixedMath.toFixed(2)) * 3 / 4;
                        }
                        break;
                    case 1:
                        if (this.tileSize == 16) {
                            this.player.x += this.player.offsetX + FixedMath.toFixed(0);
                        } else {
                            this.player.x += (this.player.offsetX + FixedMath.toFixed(0)) * 3 / 4;
                        }
                        break;
                    case 2:
                        if (this.tileSize == 16) {
                            this.player.x += this.player.offsetX + FixedMath.toFixed(5);
                        } else {
                            this.player.x += (this.player.offsetX + FixedMath.toFixed(5)) * 3 / 4;
                        }
                        break;
                }
                if (this.tileSize == 16) {
                    // The player also sinks by a base 2 px each step, on top of the vertical
                    // drift.
                    this.player.y += this.player.offsetY + FixedMath.toFixed(2);
                } else {
                    this.player.y += (this.player.offsetY + FixedMath.toFixed(2)) * 3 / 4;
                }
                if (this.player.x < 0) {
                    this.player.x = 0;
                }
                // Clamps the player to the map's left edge, floorY, the map width and horizonY;
                // touching floorY also cancels upward drift.
                if (this.player.y < FixedMath.toFixed(this.floorY)) {
                    this.player.y = FixedMath.toFixed(this.floorY);
                    this.player.offsetY = 0;
                }
                if (this.player.x > FixedMath.toFixed(this.viewport[4])) {
                    this.player.x = FixedMath.toFixed(this.viewport[4]);
                }
                if (this.player.y > FixedMath.toFixed(this.horizonY)) {
                    this.player.y = FixedMath.toFixed(this.horizonY);
                }
                this.player.step++;
                // Resetting the mode means speed input must arrive again every step to keep taking
                // effect.
                this.player.mode = 0;
                // The camera x is saved before scrolling so the parallax delta below is this
                // step's movement.
                this.prevCameraX = this.getCameraX();
                int camX = FixedMath.toInt(this.player.x) - (this.game.screenWidth >> 1);
                int camY = FixedMath.toInt(this.player.y) - (this.game.screenHeight >> 1);
                // Keeps the camera from showing anything below the playing field's height.
                if (camY > this.screenHeight - this.game.screenHeight) {
                    camY = this.screenHeight - this.game.screenHeight;
                }
                RenderUtil.scrollViewport(this.viewport, camX, camY);
                if (this.variant == 0) {
                    // Scroll each parallax layer by its own fraction of the camera movement
                    int deltaX = FixedMath.toFixed(this.getCameraX() - this.prevCameraX);
                    // Layer speeds 0.5, 0.7, 0.8 and 1.25 make a 4 px camera move shift the layers
                    // by 2, 2.8, 3.2 and 5 px.
                    for (int i = 0; i < 4; i++) {
                        this.layerOffsets[i] += FixedMath.mul(deltaX, this.layerSpeeds[i]);
                    }
                    for (int layer = 0; layer < this.obstacles.length; layer++) {
                        for (int obs = 0; obs < this.obstacles[layer].length; obs++) {
                            int screenX = 0;
                            // An obstacle's right edge is its x plus a bounds value from the
                            // sheet; an empty slot uses x alone.
                            if (this.obstacles[layer][obs][2] == -1) {
                                screenX = this.obstacles[layer][obs][0] - FixedMath.toInt(this.layerOffsets[layer]);
                            } else {
                                screenX = this.obstacles[layer][obs][0] + this.spriteSheet.getBoundsValue(24, this.obstacles[layer][obs][2], 0, 2) - FixedMath.toInt(this.layerOffsets[layer]);
                            }
                            // Once scrolled off the left edge, respawn after the previous obstacle
                            if (screenX < 0) {
                                // A result equal to the table length gives an empty gap instead of
                                // a frame.
                                int spawnType = this.game.randomRange(0, this.spawnTable[layer].length);
                                // Slots in a layer form a ring, so slot 0 follows the last slot.
                                int prevIdx = obs - 1;
                                if (prevIdx < 0) {
                                    prevIdx = this.obstacles[layer].length - 1;
                                }
                                // An empty gap is placed half to one screen width after the
                                // previous slot and keeps its old y.
                                if (spawnType == this.spawnTable[layer].length) {
                                    this.obstacles[layer][obs][0] = this.obstacles[layer][prevIdx][0] + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                                    this.obstacles[layer][obs][2] = -1;
                                } else {
                                    // A real obstacle is placed after the previous slot plus that
                                    // slot's extent, plus half to one screen width.
                                    if (this.obstacles[layer][prevIdx][2] == -1) {
                                        this.obstacles[layer][obs][0] = this.obstacles[layer][prevIdx][0] + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                                    } else {
                                        this.obstacles[layer][obs][0] = this.obstacles[layer][prevIdx][0] + this.spriteSheet.getBoundsValue(24, this.obstacles[layer][prevIdx][2], 0, 2) + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                                    }
                                    // A new obstacle never starts inside the visible area, so it
                                    // appears from the right edge.
                                    if (this.obstacles[layer][obs][0] < this.game.screenWidth + FixedMath.toInt(this.layerOffsets[layer])) {
                                        this.obstacles[layer][obs][0] = this.game.screenWidth + FixedMath.toInt(this.layerOffsets[layer]);
                                    }
                                    // Frame ids in the spawn table start at 2, since the lane
                                    // table is read at frame minus 2.
                                    this.obstacles[layer][obs][1] = this.laneOffsets[this.spawnTable[layer][spawnType] - 2];
                                    this.obstacles[layer][obs][2] = this.spawnTable[layer][spawnType];
                                }
                            }
                        }
                    }
                } else {
                    int deltaX = FixedMath.toFixed(this.getCameraX() - this.prevCameraX);
                    for (int i = 0; i < 3; i++) {
                        this.layerOffsets[i] += FixedMath.mul(deltaX, this.layerSpeeds[i]);
                    }
                    for (int layer = 0; layer < this.obstacles.length; layer++) {
                        for (int obs = 0; obs < this.obstacles[layer].length; obs++) {
                            int screenX = 0;
                            if (this.obstacles[layer][obs][2] == -1) {
                                screenX = this.obstacles[layer][obs][0] - FixedMath.toInt(this.layerOffsets[layer]);
                            } else {
                                screenX = this.obstacles[layer][obs][0] + this.spriteSheet.getBoundsValue(38, this.obstacles[layer][obs][2], 0, 2) - FixedMath.toInt(this.layerOffsets[layer]);
                            }
                            if (screenX < 0) {
                                int spawnType = this.game.randomRange(0, this.spawnTable[layer].length);
                                int prevIdx = obs - 1;
                                if (prevIdx < 0) {
                                    prevIdx = this.obstacles[layer].length - 1;
                                }
                                if (spawnType == this.spawnTable[layer].length) {
                                    this.obstacles[layer][obs][0] = this.obstacles[layer][prevIdx][0] + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                                    this.obstacles[layer][obs][2] = -1;
                                } else {
                                    if (this.obstacles[layer][prevIdx][2] == -1) {
                                        this.obstacles[layer][obs][0] = this.obstacles[layer][prevIdx][0] + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                                    } else {
                                        this.obstacles[layer][obs][0] = this.obstacles[layer][prevIdx][0] + this.spriteSheet.getBoundsValue(38, this.obstacles[layer][prevIdx][2], 0, 2) + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                                    }
                                    if (this.obstacles[layer][obs][0] < this.game.screenWidth + FixedMath.toInt(this.layerOffsets[layer])) {
                                        this.obstacles[layer][obs][0] = this.game.screenWidth + FixedMath.toInt(this.layerOffsets[layer]);
                                    }
                                    this.obstacles[layer][obs][1] = this.laneOffsets[this.spawnTable[layer][spawnType] - 2];
                                    this.obstacles[layer][obs][2] = this.spawnTable[layer][spawnType];
                                }
                            }
                        }
                    }
                }
                // Reaching the last map column ends the level on the next update.
                if (FixedMath.toInt(this.player.x) >= this.tileSize * (this.groundMap.length - 1)) {
                    this.game.menuMode = 2;
                }
                this.pendingAction = -1;
                this.stepCount++;
                break;
            case 2:
                // Writes this level's score into the game; level 4 also adds it to the running
                // total and records it separately.
                this.game.bestScore = this.score;
                if (this.game.selectedLevel == 4) {
                    this.game.score += this.score;
                    this.game.dumboScore = this.score;
                }
                // A score equal to the target counts as a win.
                if (this.score >= this.targetScore) {
                    this.game.won = 1;
                } else {
                    this.game.won = 0;
                }
                // Returns before frameCount++, so the results step does not advance animations.
                this.game.loadScreen(14);
                return;
            default:
                break;
        }
        this.frameCount++;
    }
    
    /**
     * Draws back to front: background strips, obstacles, visible cells, player, score bar,
     * effects, then the prompt, countdown or options overlay.
     */
    public final void render(Graphics g) {
        // Background strips are 17 px wide; two extra cover the partial strips at both ends.
        int numTiles = this.game.screenWidth / 17 + 2;
        if (this.variant == 0) {
            this.bgOffsetX = FixedMath.toInt(this.layerOffsets[0]);
            this.bgOffsetY = FixedMath.toInt(this.layerOffsets[2]);
            // Taking the offset modulo 17 lets the same strips repeat forever, e.g. an offset of
            // 40 draws strips at -6, 11, 28 and onward.
            this.bgOffsetX %= 17;
            this.bgOffsetY %= 17;
            for (int i = 0; i < numTiles; i++) {
                // The top strip sits at the field's top and the bottom strip at the field's
                // height, both moved by the camera's y.
                this.spriteSheet.drawFrame(g, 24, 0, 0, -this.bgOffsetX + i * 17, -this.getCameraY());
                this.spriteSheet.drawFrame(g, 24, 1, 0, -this.bgOffsetY + i * 17, this.screenHeight - this.getCameraY());
            }
        }
        for (int layer = 0; layer < this.obstacles.length; layer++) {
            for (int obs = 0; obs < this.obstacles[layer].length; obs++) {
                // Empty slots hold no frame and are skipped.
                if (this.obstacles[layer][obs][2] == -1) {
                    continue;
                }
                int screenX = this.obstacles[layer][obs][0] - FixedMath.toInt(this.layerOffsets[layer]);
                int screenY = this.obstacles[layer][obs][1] - this.getCameraY();
                if (this.variant == 0) {
                    this.spriteSheet.drawFrame(g, 24, this.obstacles[layer][obs][2], 0, screenX, screenY);
                } else {
                    this.spriteSheet.drawFrame(g, 38, this.obstacles[layer][obs][2], 0, screenX, screenY);
                }
            }
        }
        int minCol = 0;
        int maxCol = 0;
        int minRow = 0;
        int maxRow = 0;
        // Visible tile range with one tile of margin on each side, clamped to the map so cells[0]
        // is never indexed out of range.
        int startCol = this.getCameraX() / this.tileSize - 1;
        int startRow = this.getCameraY() / this.tileSize - 1;
        int endCol = startCol + this.game.screenWidth / this.tileSize + 2;
        int endRow = startRow + this.game.screenHeight / this.tileSize + 2;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol > this.viewport[4] / this.tileSize - 1) {
            endCol = this.viewport[4] / this.tileSize - 1;
        }
        if (endRow > this.viewport[5] / this.tileSize - 1) {
            endRow = this.viewport[5] / this.tileSize - 1;
        }
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                if (this.cells[0][col][row] != null) {
                    // Because + binds tighter than >>, (tileSize + tileSize) >> 1 equals tileSize,
                    // so this is col * tileSize minus the camera.
                    int drawX = col * (this.tileSize + this.tileSize >> 1) - this.getCameraX();
                    int drawY = row * (this.tileSize + this.tileSize >> 1) - this.getCameraY();
                    // Adding the per-cell phase to frameCount keeps neighbouring pickups out of
                    // step.
                    this.spriteSheet.drawObject(g, 1, this.cells[0][col][row], this.frameCount + ((TileCell)this.cells[0][col][row]).phase, drawX, drawY);
                }
            }
        }
        // limitA selects the frame set and the step counter advances its animation.
        this.spriteSheet.drawFrame(g, 27, this.player.limitA, this.player.step, FixedMath.toInt(this.player.x) - this.getCameraX(), FixedMath.toInt(this.player.y) - this.getCameraY());
        // Score bar height follows the font size so the text fits with 6 px spare.
        MainGame.drawPanel(g, 0, 0, this.game.screenWidth, 6 + MainGame.fontSize(1), 71);
        String scoreStr = "" + this.score;
        RenderUtil.setTextStyle(MainGame.fontSize(0), MainGame.fontSize(1));
        // Right-aligns the score 10 px from the screen edge, drawn in white.
        int scoreX = this.game.screenWidth - RenderUtil.measureText(scoreStr, 37) - 10;
        RenderUtil.setFillColor(g, 16777215);
        RenderUtil.drawText(g, scoreStr, scoreX, 2, 0, -1);
        RenderUtil.drawText(g, MainGame.gamenames[GameCanvas.getInstance().selectedLevel], 2, 2, 0, -1);
        RenderUtil.setTextFlag(false);
        this.renderEntities(g);
        switch (this.game.menuMode) {
            case 0:
                if (this.game.ready) {
                    this.game.drawTarget(g);
                } else {
                    this.game.drawTimer(g, 30, this.waitTicks);
                }
                break;
            case 3:
                this.game.drawOptionsPage(g, 0);
                break;
        }
        // The footer is drawn only during play or during the countdown after the prompt is
        // dismissed.
        if ((this.game.ready || this.game.menuMode != 0) && this.game.menuMode != 1) {
            return;
        }
        this.game.drawFooter(g, 2, 0, 0);
    }
    
    /**
     * Fills the spawn table, lane heights, layer speeds and the first obstacle placement; update
     * recycles the slots later.
     */
    private void generateObstacles() {
        this.layerOffsets = new int[4];
        this.spawnTable = this.spriteSheet.getShape(10);
        this.laneOffsets = new int[10];
        this.laneOffsets[0] = this.screenHeight;
        this.laneOffsets[1] = this.screenHeight;
        // Lane heights are given for 16 px tiles and scaled to the current size, e.g. 270 stays
        // 270 at tile size 16.
        this.laneOffsets[2] = 270 * this.tileSize / 16;
        this.laneOffsets[3] = 270 * this.tileSize / 16;
        this.laneOffsets[4] = 250 * this.tileSize / 16;
        this.laneOffsets[5] = 240 * this.tileSize / 16;
        this.laneOffsets[6] = 240 * this.tileSize / 16;
        this.laneOffsets[7] = 224;
        this.laneOffsets[8] = 205 * this.tileSize / 16;
        this.laneOffsets[9] = 212 * this.tileSize / 16;
        this.layerSpeeds = new int[4];
        // Layer speeds as fixed-point fractions: 1/2, 7/10, 4/5 and 5/4.
        this.layerSpeeds[0] = FixedMath.toFixed(1) / 2;
        this.layerSpeeds[1] = FixedMath.toFixed(7) / 10;
        this.layerSpeeds[2] = FixedMath.toFixed(4) / 5;
        this.layerSpeeds[3] = FixedMath.toFixed(5) / 4;
        // Per obstacle: x position, y position, frame (-1 for an empty slot)
        this.obstacles = new int[4][3][3];
        for (int layer = 0; layer < this.obstacles.length; layer++) {
            for (int obs = 0; obs < this.obstacles[layer].length; obs++) {
                // Same draw as in update: a result equal to the row length makes an empty slot.
                int spawnType = this.game.randomRange(0, this.spawnTable[layer].length);
                if (spawnType == this.spawnTable[layer].length) {
                    // The first slot of a layer lands anywhere across the screen; later slots
                    // follow the previous one by half to one screen width, without adding its
                    // extent.
                    if (obs == 0) {
                        this.obstacles[layer][obs][0] = this.game.randomRange(0, this.game.screenWidth);
                        this.obstacles[layer][obs][2] = -1;
                    } else {
                        this.obstacles[layer][obs][0] = this.obstacles[layer][obs - 1][0] + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                        this.obstacles[layer][obs][2] = -1;
                    }
                } else if (obs == 0) {
                    this.obstacles[layer][obs][0] = this.game.randomRange(0, this.game.screenWidth);
                    this.obstacles[layer][obs][1] = this.laneOffsets[this.spawnTable[layer][spawnType] - 2];
                    this.obstacles[layer][obs][2] = this.spawnTable[layer][spawnType];
                } else {
                    this.obstacles[layer][obs][0] = this.obstacles[layer][obs - 1][0] + this.game.randomRange(this.game.screenWidth / 2, this.game.screenWidth);
                    this.obstacles[layer][obs][1] = this.laneOffsets[this.spawnTable[layer][spawnType] - 2];
                    this.obstacles[layer][obs][2] = this.spawnTable[layer][spawnType];
                }
            }
        }
    }
    
    /**
     * Camera x is the difference of two viewport entries kept by RenderUtil.scrollViewport;
     * getCameraY uses the matching pair.
     */
    private int getCameraX() {
        return this.viewport[0] - this.viewport[6];
    }
    
    private int getCameraY() {
        return this.viewport[1] - this.viewport[7];
    }
    
    /**
     * Creates a pickup effect at a tile's pixel corner; type 7 starts with no vertical speed,
     * other types with -5 so they pop up before falling.
     */
    private void spawnEntity(int x, int y, int type) {
        int[] entity = new int[5];
        entity[0] = type;
        entity[1] = 0;
        entity[2] = x;
        entity[3] = y;
        if (type == 7) {
            entity[4] = 0;
            this.entities.addElement(entity);
        } else {
            entity[4] = -5;
            this.entities.addElement(entity);
        }
    }
    
    private void removeEntity(int index) {
        this.entities.removeElementAt(index);
    }
    
    private int[] getEntity(int index) {
        return (int[])this.entities.elementAt(index);
    }
    
    private void renderEntities(Graphics g) {
        for (int i = 0; i < this.entities.size(); i++) {
            int[] entity = this.getEntity(i);
            // Half a tile is added so the effect is drawn at the tile's centre rather than its
            // corner.
            this.spriteSheet.drawFrame(g, 26, entity[0], entity[1], entity[2] - this.getCameraX() + (this.tileSize >> 1), entity[3] - this.getCameraY() + (this.tileSize >> 1));
        }
    }
}

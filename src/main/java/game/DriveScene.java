/*
 * Runs one level of a pseudo-3D flying shooter scene, driven by the shared engine's menuMode (0
 * countdown, 1 play, 2 result, 3 options). load turns level shape tables from the TileMap into
 * spawn rows, a path table and a random wrap-around terrain grid; it must run before handleInput,
 * update or render, and release drops that state again. Each play tick, update advances distance
 * along a ring of ten road slices, moves the interpolated camera, and spawns actors from the spawn
 * rows. It also moves fired particles and scores hits that turn actors into debris. render reads
 * the same fields to draw terrain, stripes, particles, actors, debris, the craft and the HUD.
 */
package game;

import java.util.Vector;

import app.ui.FixedMath;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is reassigned by load, so one instance can be loaded again after release.
 */
public final class DriveScene {

    /**
     * Shared owner: supplies screen size, keyCode, menuMode, ready, random numbers and HUD
     * helpers, and receives the level result.
     */
    private MainGame engine;
    /**
     * Taken from engine.assets in the constructor; supplies shape tables by index and draws sprite
     * frames.
     */
    private TileMap sprites;
    /**
     * Eased screen offset for the centre sprite: index 0 is the x offset and index 1 the y offset;
     * the other four slots are never touched.
     */
    private int[] cameraOffset;
    /**
     * Pixel offset added to the centre sprite's y, fixed once in load by projecting a point ahead
     * of the camera.
     */
    private int horizonY;
    /**
     * Slices counted while the path row type is 1 and onTrack is 0; reaching 13 switches onTrack
     * on and rebuilds the slice ring.
     */
    private int skidProgress;
    /**
     * View angles (index 0 and 1) interpolated from carDrift each tick; drawStripes rotates slices
     * by their negation.
     */
    private int[] carPosition;
    /**
     * Running sum of per-tick angle changes, converted to pixels in render to scroll the terrain.
     */
    private int[] carOrigin;
    /**
     * Angle deltas summed from each slice the camera reaches.
     */
    private int[] carDrift;
    /**
     * Heading used to lay new slices: index 1 is yaw, index 0 is pitch, both summed from
     * segmentTable deltas.
     */
    private int[] carOffsetVec;
    /**
     * Fixed-point projection factor for toScreen, equal to the screen half-diagonal.
     */
    private int viewDistance;
    /**
     * Half the terrain grid's pixel size, in fixed point.
     */
    private int mapRadius;
    /**
     * Pixels per degree of carOrigin, so 90 degrees of turning scrolls by mapRadius.
     */
    private int mapScale;
    /**
     * Square grid of cells: [x jitter, y jitter, tile kind 0..10]; kinds pick the sprite group in
     * render.
     */
    private byte[][][] terrain;
    /**
     * Screen offset that centres the terrain grid, in pixels.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Craft sprite pose 0..4, with 2 as neutral.
     */
    private int steerFrame;
    /**
     * Camera position, linearly interpolated between the two nearest slices.
     */
    private int[] cameraPos;
    /**
     * Fixed-point distance travelled; each 10 whole units is one slice.
     */
    private int distance;
    /**
     * Path rows: [0] and [1] are per-slice angle deltas in radians, [2] is how many slices the row
     * lasts, [3] is a type code (0 ends onTrack, 1 lets it start, 2 brakes to the result).
     */
    private int[][] segmentTable;
    /**
     * Ring of ten slices: [0..2] position, [3] and [4] the two deltas used to lay it; sliceHead is
     * the nearest, sliceHead-1 the farthest.
     */
    private int[][] roadSlices;
    private int sliceHead;
    /**
     * Slices passed, starting at 10; its parity alternates the stripe frame pattern.
     */
    private int frameCounter;
    /**
     * Slices laid from the current path row; reaching the row's [2] moves segmentIndex on.
     */
    private int segmentProgress;
    private int segmentIndex;
    /**
     * Fixed-point distance per tick, raised by 1024 a tick up to toFixed(6).
     */
    private int speed;
    /**
     * 0 or 1; firing and spawning happen only while it is 1.
     */
    private int onTrack;
    /**
     * Actors are int[6] {x, y, z, vx, vy, vz}; segments hold int[rows][5] spawn rows; particles
     * int[3] positions; debris int[9].
     */
    private Vector actors;
    private Vector segments;
    private Vector particles;
    private Vector debris;
    /**
     * Ticks since onTrack began, or -1 once a spawn segment is used up; compared with spawn row
     * column 0.
     */
    private int nextSlice;
    private int nextLane;
    private int nextSegment;
    /**
     * Per-index angles in degrees, looked up by the spawn rows' direction index.
     */
    private short[] angleTable;
    /**
     * Shots held, 0..6; nitroProgress fills 0..75 in steps of 5 to earn the next one.
     */
    private int nitroCharges;
    private int nitroProgress;
    /**
     * Countdown ticks in mode 0 after ready clears; 30 starts play.
     */
    private int idleTicks;
    /**
     * Ticks of play, used directly as the centre sprite's frame index.
     */
    private int frameTicks;
    private int score;
    /**
     * Score needed for engine.won to be set to 1, read from shape 19 for the level.
     */
    private int targetScore;
    /**
     * HUD bands: the scene is blanked above hudTopY and below hudBottomY.
     */
    private int hudTopY;
    private int hudBottomY;
    /**
     * Hits since the last missed actor; comboTimer is -1 when hidden, otherwise counts 0..4 while
     * comboScore is shown.
     */
    private int comboCount;
    private int comboTimer;
    private int comboScore;

    public DriveScene(MainGame engine) {
        this.engine = engine;
        this.sprites = this.engine.assets;
    }

    public final void load() {
        this.engine.startPreview(1);
        // The byte from levelData selects the spawn shapes, the path shape (levelIndex + 26) and
        // the targetScore column.
        byte levelIndex = this.engine.levelData[this.engine.selectedLevel];
        this.angleTable = this.sprites.getShape(12)[0];
        this.nextSlice = 0;
        this.nextLane = 0;
        this.nextSegment = 0;
        this.segments = new Vector();

        // Spawn shapes for all levels sit back to back from index 33, so this level's block starts
        // after the counts of all earlier levels; counts {3, 4, ...} and levelIndex 1 give offset
        // 3, base 36, shapes 36..39.
        short[] segmentCounts = this.sprites.getShape(25)[0];
        int offset = 0;
        for (int k = 0; k < levelIndex; k++) {
            offset += segmentCounts[k];
        }
        int base = offset + 33;

        // One int[rows][5] per segment, sized from the raw shape before any row is converted.
        for (int s = 0; s < segmentCounts[levelIndex]; s++) {
            int length = this.sprites.getShape(base + s).length;
            this.segments.addElement(new int[length][5]);
        }

        // Raw rows are {time, magnitude, direction index}; each becomes {spawn tick, direction
        // index, vx, vy, depth}.
        for (int s = 0; s < segmentCounts[levelIndex]; s++) {
            for (int r = 0; r < getSegmentLength(s); r++) {
                short value = this.sprites.getShape(base + s)[r][2];
                setSegmentValue(s, r, 1, value);
                // Direction index to degrees via angleTable, then to fixed-point radians.
                int angle = FixedMath.toRadians(FixedMath.toFixed(this.angleTable[value]));
                int magnitude = FixedMath.toFixed(this.sprites.getShape(base + s)[r][1]);
                // Velocity points toward the centre line: the negated polar vector of magnitude
                // and angle.
                int dx = -FixedMath.mul(magnitude, FixedMath.cos(angle));
                int dy = -FixedMath.mul(magnitude, FixedMath.sin(angle));
                setSegmentValue(s, r, 2, dx);
                setSegmentValue(s, r, 3, dy);
                // Subtracting 35 spawns the actor 35 ticks early; starting it at -35 velocity
                // steps (see spawning in update) puts it on the centre line exactly at the raw
                // time.
                setSegmentValue(s, r, 0, this.sprites.getShape(base + s)[r][0] - 35);
                // Depth grows 6 units per raw time step plus a lead of 50.
                setSegmentValue(s, r, 4, FixedMath.toFixed(6 * this.sprites.getShape(base + s)[r][0] + 50));
            }
        }

        // Raw shapes are unloaded once copied, so a later load reads them again through getShape.
        for (int s = 0; s < segmentCounts[levelIndex]; s++) {
            this.sprites.unloadShape(base + s);
        }

        this.cameraOffset = new int[6];
        int pathIndex = levelIndex + 26;
        this.segmentTable = new int[this.sprites.getShape(pathIndex).length][4];

        for (int i = 0; i < this.segmentTable.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Columns 0 and 1 are degrees turned into fixed-point radians; columns 2 and 3
                // stay raw counts and codes.
                if (j < 2) {
                    this.segmentTable[i][j] = FixedMath.toRadians(FixedMath.toFixed(this.sprites.getShape(pathIndex)[i][j]));
                } else {
                    this.segmentTable[i][j] = this.sprites.getShape(pathIndex)[i][j];
                }
            }
        }

        this.sprites.unloadShape(pathIndex);
        this.skidProgress = 0;
        this.carOrigin = new int[2];
        this.carPosition = new int[3];
        this.carDrift = new int[3];
        this.carOffsetVec = new int[3];

        // Squared half-diagonal in pixels; a 240x320 screen gives 120*120 + 160*160 = 40000,
        // half-diagonal 200.
        int diag = (this.engine.screenWidth / 2) * (this.engine.screenWidth / 2) + (this.engine.screenHeight / 2) * (this.engine.screenHeight / 2);
        // Full diagonal plus one pixel: 2*200 + 1 = 401 in the example.
        int viewHalf = FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(diag)) << 1) + 1;
        // tan(45 degrees) squared is 1, so viewDistance equals the half-diagonal (200 in fixed
        // point), a 90-degree view across the diagonal.
        int scale = MainGame.square(FixedMath.tan(FixedMath.toRadians(FixedMath.toFixed(45))));
        this.viewDistance = FixedMath.sqrt(FixedMath.div(FixedMath.toFixed(diag), scale));

        // Enough 64-pixel cells to cover the diagonal plus margin: 401/64 + 3 = 9 cells per side.
        int size = viewHalf / 64 + 3;
        this.terrain = new byte[size][size][3];
        // 9 cells * 64 = 576 pixels, so mapRadius is 288 in fixed point.
        this.mapRadius = FixedMath.toFixed(this.terrain.length << 6) / 2;

        for (int row = 0; row < this.terrain.length; row++) {
            for (int col = 0; col < this.terrain[row].length; col++) {
                // Jitter moves each tile inside its 64-pixel cell, whose centre is 32 from the
                // edge.
                this.terrain[row][col][0] = (byte)this.engine.randomRange(-32, 31);
                this.terrain[row][col][1] = (byte)this.engine.randomRange(-32, 31);
                // Most cells get a kind 0..4; otherwise 9 or 10, demoted to 5..8 when another 9 or
                // 10 is already near.
                if (this.engine.randomRange(0, 2) < 2) {
                    this.terrain[row][col][2] = (byte)this.engine.randomRange(0, 4);
                } else {
                    this.terrain[row][col][2] = (byte)this.engine.randomRange(9, 10);
                    if (this.terrain[row][col][2] == 9 || this.terrain[row][col][2] == 10) {
                        markNearbyBlocks(row, col);
                    }
                }
            }
        }

        // 288/90 in the example, so one degree of carOrigin scrolls 3.2 pixels.
        this.mapScale = this.mapRadius / 90;
        // Places the grid centre on the screen centre: 120 - 288 = -168 for a 240-wide screen.
        this.scrollX = this.engine.screenWidth / 2 - FixedMath.toInt(this.mapRadius);
        this.scrollY = this.engine.screenHeight / 2 - FixedMath.toInt(this.mapRadius);
        this.cameraPos = new int[3];
        this.distance = 0;
        // Ten straight slices at z 0, 10, ..., 90 in front of the camera.
        this.roadSlices = new int[10][5];

        for (int i = 0; i < 10; i++) {
            this.roadSlices[i][0] = 0;
            this.roadSlices[i][1] = 0;
            this.roadSlices[i][2] = FixedMath.toFixed(i * 10);
            this.roadSlices[i][3] = 0;
            this.roadSlices[i][4] = 0;
        }

        this.sliceHead = 0;
        this.segmentProgress = 0;
        this.segmentIndex = 0;
        this.speed = 0;
        this.onTrack = 0;
        this.nitroCharges = 0;
        this.nitroProgress = 0;
        // Neutral pose; frameCounter starts at 10 so its parity stays consistent as slices are
        // added.
        this.steerFrame = 2;
        this.frameTicks = 0;
        this.frameCounter = 10;
        this.score = 0;

        // Projects the point (0, 10, 50) through the same 20-degree tilt used for actors and
        // stripes; its distance below screen centre becomes horizonY.
        int[] start = new int[3];
        start[0] = 0;
        start[1] = FixedMath.toFixed(10);
        start[2] = FixedMath.toFixed(50);
        int[] drift = new int[3];
        drift[0] = FixedMath.toRadians(FixedMath.toFixed(20));
        rotateVector(start, drift);
        this.horizonY = FixedMath.toInt(toScreen(start, this.viewDistance)[1] - FixedMath.toFixed(this.engine.screenHeight / 2));
        this.actors = new Vector();
        this.particles = new Vector();
        this.debris = new Vector();
        this.idleTicks = 0;
        // Countdown mode with ready set: the scene waits for a start key.
        this.engine.menuMode = 0;
        this.hudTopY = this.sprites.getBoundsValue(6, 12, 0, 3);
        this.hudBottomY = this.engine.screenHeight - 40 + this.sprites.getBoundsValue(7, 2, 0, 3) / 2;
        // Row 0 of shape 19 holds one target per level.
        this.targetScore = this.sprites.getShape(19)[0][levelIndex];
        this.comboCount = 0;
        // -1 hides the combo counter.
        this.comboTimer = -1;
        this.comboScore = 0;
        // Tune 3 starts with the level.
        this.engine.playTune(3);
        this.engine.ready = true;
    }

    /**
     * Demotes cell (cx, cy) to kind 5..8 when any cell in the window of x from cx-3 to cx+2 and y
     * from cy-3 to cy+2 already holds kind 9 or 10; stops at the first match.
     */
    private void markNearbyBlocks(int cx, int cy) {
        int x0 = cx - 3;
        int x1 = cx + 3;
        int y0 = cy - 3;
        int y1 = cy + 3;

        // Upper bounds are exclusive, so the window is six cells wide on each axis.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (x == cx && y == cy) {
                    continue;
                }
                // Out-of-range indices wrap by one grid length, matching the wrap-around drawing
                // in render; with 9 cells an offset of 3 wraps at most once.
                int wx = x;
                int wy = y;
                if (wx < 0) {
                    wx += this.terrain.length;
                }
                if (wx > this.terrain.length - 1) {
                    wx -= this.terrain.length;
                }
                if (wy < 0) {
                    wy += this.terrain[0].length;
                }
                if (wy > this.terrain[0].length - 1) {
                    wy -= this.terrain[0].length;
                }
                // The grid is square, so terrain[0].length serves as the column count for every
                // row.
                if (this.terrain[wx][wy][2] == 9 || this.terrain[wx][wy][2] == 10) {
                    this.terrain[cx][cy][2] = (byte)this.engine.randomRange(5, 8);
                    return;
                }
            }
        }
    }

    /**
     * Drops level state; load must run again before update, render or handleInput.
     */
    public final void release() {
        this.engine.clearPreview();
        this.angleTable = null;
        this.cameraPos = null;
        this.segmentTable = null;
        this.carOrigin = null;
        this.carPosition = null;
        this.carDrift = null;
        this.carOffsetVec = null;
        this.terrain = null;
        this.roadSlices = null;
        this.cameraOffset = null;

        // Vectors are emptied before being dropped; null checks allow release before any load.
        if (this.segments != null) {
            this.segments.removeAllElements();
            this.segments = null;
        }

        if (this.actors != null) {
            this.actors.removeAllElements();
            this.actors = null;
        }

        if (this.particles != null) {
            this.particles.removeAllElements();
            this.particles = null;
        }

        if (this.debris != null) {
            this.debris.removeAllElements();
            this.debris = null;
        }
    }

    public final void handleInput() {
        // Input is read per mode: 0 is the countdown, 1 play, 2 the result tick, 3 the options
        // page.
        switch (this.engine.menuMode) {
            case 0:
                if (this.engine.ready) {
                    // While ready is set, keys 7, 1 or 15 clear it and start the 30-tick countdown
                    // in update; after that key 2 pauses.
                    if (this.engine.keyCode == 7 || this.engine.keyCode == 1 || this.engine.keyCode == 15) {
                        this.engine.ready = false;
                    }
                } else if (this.engine.keyCode == 2) {
                    this.engine.pauseGame();
                }
                return;
            case 1:
                switch (this.engine.keyCode) {
                    case 7:
                        // Firing needs onTrack 1 and at least one charge; other states ignore the
                        // key.
                        if (this.onTrack != 1 || this.nitroCharges <= 0) {
                            return;
                        }

                        int x = this.cameraPos[0];
                        int y = this.cameraPos[1];
                        // The shot starts 6 units ahead of the camera and is appended, so the list
                        // runs from oldest and farthest to newest.
                        int z = this.cameraPos[2] + FixedMath.toFixed(6);
                        int[] particle = new int[3];
                        particle[0] = x;
                        particle[1] = y;
                        particle[2] = z;
                        this.particles.addElement(particle);
                        this.nitroCharges--;
                        return;
                    case 2:
                        this.engine.pauseGame();
                        return;
                    default:
                        return;
                    }
            case 2:
                return;
            case 3:
                // Options keys go to the engine's menu handler for page 1.
                this.engine.handleMenuKey(1);
                return;
        }
    }

    public final void update() {
        switch (this.engine.menuMode) {
            case 0:
                if (!this.engine.ready) {
                    // Counts only after ready clears; render draws the same count as a timer.
                    this.idleTicks++;
                    if (this.idleTicks >= 30) {
                        this.engine.menuMode = 1;
                    }
                }
                return;
            case 1:
                // The combo counter stays visible for ticks 0..4, then hides again.
                if (this.comboTimer >= 0) {
                    this.comboTimer++;
                    if (this.comboTimer > 4) {
                        this.comboTimer = -1;
                    }
                }

                // Slice crossings come from whole units / 10: distance 38 -> 44 gives slices 3 ->
                // 4, one new slice.
                int prevSlice = FixedMath.toInt(this.distance) / 10;
                this.distance += this.speed;
                int curSlice = FixedMath.toInt(this.distance) / 10;
                int sliceDelta;
                if ((sliceDelta = curSlice - prevSlice) > 0) {
                    int steps = sliceDelta;
                    // Each crossed slice recycles the nearest ring slot (sliceHead) into a new
                    // slice laid beyond the farthest one (slot-1).
                    for (int slot = this.sliceHead; slot < this.sliceHead + steps; slot++) {
                        int nextIdx;
                        if ((nextIdx = slot + 1) >= 10) {
                            nextIdx -= 10;
                        }
                        // The camera now reaches slot+1, so that slice's deltas join carDrift.
                        this.carDrift[0] += this.roadSlices[nextIdx][4];
                        this.carDrift[1] += this.roadSlices[nextIdx][3];
                        int prevIdx;
                        if ((prevIdx = slot - 1) < 0) {
                            prevIdx += 10;
                        }

                        // The current path row supplies the turn for this slice; after row [2]
                        // slices the next row takes over.
                        int[] segDelta = new int[2];
                        segDelta[0] = this.segmentTable[this.segmentIndex][0];
                        segDelta[1] = this.segmentTable[this.segmentIndex][1];
                        this.segmentProgress++;
                        if (this.segmentProgress >= this.segmentTable[this.segmentIndex][2]) {
                            this.segmentProgress = 0;
                            this.segmentIndex++;
                        }

                        int[] prevSliceData = this.roadSlices[prevIdx];
                        // New heading is the old heading plus this row's deltas (px yaw, py
                        // pitch).
                        int px = this.carOffsetVec[1] + segDelta[0];
                        int py = this.carOffsetVec[0] + segDelta[1];
                        int[] dst = new int[3];
                        int spacing = FixedMath.toFixed(10);
                        // The new slice is 10 units from the farthest one: y drops by
                        // 10*sin(pitch), and the horizontal 10*cos(pitch) splits into x by
                        // sin(yaw) and z by cos(yaw); with zero angles it lands at prev + (0, 0,
                        // 10).
                        dst[1] = prevSliceData[1] - FixedMath.mul(spacing, FixedMath.sin(py));
                        int scaled = FixedMath.mul(spacing, FixedMath.cos(py));
                        dst[0] = prevSliceData[0] + FixedMath.mul(scaled, FixedMath.sin(px));
                        dst[2] = prevSliceData[2] + FixedMath.mul(scaled, FixedMath.cos(px));
                        this.carOffsetVec[1] += segDelta[0];
                        this.carOffsetVec[0] += segDelta[1];

                        // Stores position in [0..2] and the deltas in [3] and [4], which later
                        // feed carDrift and carPosition.
                        for (int k = 0; k < 5; k++) {
                            if (k < 3) {
                                this.roadSlices[slot][k] = dst[k];
                            } else {
                                this.roadSlices[slot][k] = segDelta[k - 3];
                            }
                        }
                    }

                    // Head moves past the recycled slots; the wrap assumes it stays below 20.
                    this.sliceHead += steps;
                    this.frameCounter += steps;
                    if (this.sliceHead >= 10) {
                        this.sliceHead -= 10;
                    }
                }

                // Camera sits frac tenths of the way from the head slice to the next; frac 4
                // places it 40% along.
                int frac = FixedMath.toInt(this.distance) % 10;
                int head = this.sliceHead;
                int[] cam = this.cameraPos;
                int headNext;
                if ((headNext = head + 1) >= 10) {
                    headNext -= 10;
                }

                for (int i = 0; i < 3; i++) {
                    cam[i] = this.roadSlices[head][i]
                            + (this.roadSlices[headNext][i] - this.roadSlices[head][i]) * frac / 10;
                }

                int oldX = this.carPosition[0];
                int oldY = this.carPosition[1];
                int afterNext;
                if ((afterNext = head + 1) >= 10) {
                    afterNext -= 10;
                }

                // Adds the part of the next slice's turn already covered, so the view turns
                // smoothly between slices.
                this.carPosition[0] = this.carDrift[0] + this.roadSlices[afterNext][4] * frac / 10;
                this.carPosition[1] = this.carDrift[1] + this.roadSlices[afterNext][3] * frac / 10;
                int dx = this.carPosition[0] - oldX;
                int dy = this.carPosition[1] - oldY;
                // Pose eases back to 2 when not turning; turning moves it one step per tick,
                // limited to 1..3 for small changes (|dy| <= 284) and 0..4 for larger ones.
                if (dy == 0) {
                    if (this.steerFrame != 2) {
                        if (this.steerFrame > 2) {
                            this.steerFrame--;
                        } else {
                            this.steerFrame++;
                        }
                    }
                } else if (dy > 0) {
                    this.steerFrame++;
                    if (dy <= 284) {
                        if (this.steerFrame > 3) {
                            this.steerFrame = 3;
                        }
                    } else if (this.steerFrame > 4) {
                        this.steerFrame = 4;
                    }
                } else {
                    this.steerFrame--;
                    if (dy >= -284) {
                        if (this.steerFrame < 1) {
                            this.steerFrame = 1;
                        }
                    } else if (this.steerFrame < 0) {
                        this.steerFrame = 0;
                    }
                }

                // The centre sprite leans against the turn: x follows -dy and y follows dx, each
                // scaled by 200.
                int targetY = -dy * 200;
                int targetX = dx * 200;
                // Each offset moves a quarter of its gap (at least toFixed(1)) per tick and is
                // clamped so it never overshoots; a gap of 8 units closes 2, then 1.5, then steps
                // by 1.
                if (this.cameraOffset[0] != targetY) {
                    if (this.cameraOffset[0] > targetY) {
                        this.cameraOffset[0] -= scaleDown(this.cameraOffset[0] - targetY);
                        if (this.cameraOffset[0] < targetY) {
                            this.cameraOffset[0] = targetY;
                        }
                    } else {
                        this.cameraOffset[0] += scaleDown(targetY - this.cameraOffset[0]);
                        if (this.cameraOffset[0] > targetY) {
                            this.cameraOffset[0] = targetY;
                        }
                    }
                }

                if (this.cameraOffset[1] != targetX) {
                    if (this.cameraOffset[1] > targetX) {
                        this.cameraOffset[1] -= scaleDown(this.cameraOffset[1] - targetX);
                        if (this.cameraOffset[1] < targetX) {
                            this.cameraOffset[1] = targetX;
                        }
                    } else {
                        this.cameraOffset[1] += scaleDown(targetX - this.cameraOffset[1]);
                        if (this.cameraOffset[1] > targetX) {
                            this.cameraOffset[1] = targetX;
                        }
                    }
                }

                // Accelerates each tick except on type-2 rows, which brake below.
                if (this.segmentTable[this.segmentIndex][3] != 2 && this.speed < FixedMath.toFixed(6)) {
                    this.speed += 1024;
                    if (this.speed > FixedMath.toFixed(6)) {
                        this.speed = FixedMath.toFixed(6);
                    }
                }

                // Terrain scroll follows the same per-tick turn as the view.
                this.carOrigin[0] += dx;
                this.carOrigin[1] += dy;
                // On type-1 rows before onTrack, 13 slices must pass; then the ring is rebuilt
                // straight from the origin.
                if (sliceDelta > 0 && this.segmentTable[this.segmentIndex][3] == 1 && this.onTrack == 0 && this.skidProgress < 13) {
                    this.skidProgress += sliceDelta;
                    if (this.skidProgress >= 13) {
                        this.onTrack = 1;

                        for (int i = 0; i < 10; i++) {
                            int row;
                            if ((row = this.sliceHead + i) >= 10) {
                                row -= 10;
                            }

                            for (int k = 0; k < 5; k++) {
                                if (k != 2) {
                                    this.roadSlices[row][k] = 0;
                                } else {
                                    // Slice i sits at z = 10i - frac, so the interpolated camera
                                    // stays at z 0: with frac 4, the head is at -4, the next at 6,
                                    // and the camera at -4 + 10*4/10 = 0.
                                    this.roadSlices[row][k] = FixedMath.toFixed(-frac + i * 10);
                                }
                            }
                        }

                        // Heading, drift and view reset with the ring; nextSlice 0 restarts the
                        // spawn clock. carOrigin is kept, so the terrain does not jump.
                        for (int i = 0; i < 3; i++) {
                            this.cameraPos[i] = 0;
                            this.carPosition[i] = 0;
                            this.carDrift[i] = 0;
                            this.carOffsetVec[i] = 0;
                            this.nextSlice = 0;
                            this.skidProgress = 0;
                        }
                    }
                }

                int debrisIdx = 0;
                while (true) {
                    if (debrisIdx >= this.debris.size()) {
                        break;
                    }

                    int[] piece = getDebris(debrisIdx);
                    // Each debris piece advances one animation frame and drifts by the hit actor's
                    // x,y velocity.
                    piece[3]++;
                    piece[0] += piece[4];
                    piece[1] += piece[5];
                    // Removed after the last frame of sprite group (6, 9); stepping the index back
                    // keeps the shifted next element from being skipped.
                    if (piece[3] > this.sprites.getSegmentLength(6, 9) - 1) {
                        this.debris.removeElementAt(debrisIdx);
                        debrisIdx--;
                    }
                    debrisIdx++;
                }

                int particleIdx = 0;
                while (true) {
                    if (particleIdx >= this.particles.size()) {
                        break;
                    }

                    int hit = 0;
                    int[] particle;
                    // Shots more than 70 units ahead of the camera are dropped; nearer ones are
                    // tested, then moved 20.
                    if ((particle = getParticle(particleIdx))[2] - this.cameraPos[2] <= FixedMath.toFixed(70)) {
                        int actorIdx = 0;
                        while (actorIdx < this.actors.size()) {
                            int[] actor = getActor(actorIdx);
                            int dist;
                            // A hit needs the actor within the next 20 units the shot travels
                            // (shot z <= actor z < shot z + 20) and within 3 units of the centre
                            // line in x,y.
                            if (particle[2] - actor[2] <= 0 && particle[2] + FixedMath.toFixed(20) - actor[2] > 0 && (dist = FixedMath.sqrt(MainGame.square(actor[0]) + MainGame.square(actor[1]))) < FixedMath.toFixed(3)) {
                                // Debris keeps two positions: [0..2] drifts with velocity [4],[5],
                                // and [6..8] stays at the hit point; [3] is the frame.
                                int[] piece = new int[9];
                                piece[0] = actor[0];
                                piece[1] = actor[1];
                                piece[2] = actor[2];
                                piece[3] = 0;
                                piece[4] = actor[3];
                                piece[5] = actor[4];
                                piece[6] = actor[0];
                                piece[7] = actor[1];
                                piece[8] = actor[2];
                                this.debris.addElement(piece);
                                removeActor(actorIdx);
                                hit = 1;
                                this.comboCount++;
                                // Each hit scores 20 times the combo: three hits in a row give 20
                                // + 40 + 60.
                                this.score += 20 * this.comboCount;
                                // The counter appears from the second chained hit.
                                if (this.comboCount > 1) {
                                    this.comboTimer = 0;
                                    this.comboScore = this.comboCount;
                                }
                                // A shot removes at most one actor, then is removed itself.
                                break;
                            }
                            actorIdx++;
                        }

                        if (hit != 0) {
                            removeParticle(particleIdx);
                            particleIdx--;
                        } else {
                            particle[2] += FixedMath.toFixed(20);
                        }
                    } else {
                        removeParticle(particleIdx);
                        particleIdx--;
                    }
                    particleIdx++;
                }

                int actorIdx = 0;
                while (true) {
                    if (actorIdx >= this.actors.size()) {
                        break;
                    }

                    int[] actor;
                    // An actor reaching the camera's depth is missed: it is removed and the combo
                    // resets.
                    if ((actor = getActor(actorIdx))[2] <= this.cameraPos[2]) {
                        removeActor(actorIdx);
                        actorIdx--;
                        this.comboCount = 0;
                    } else {
                        actor[0] += actor[3];
                        actor[1] += actor[4];
                        actor[2] += actor[5];
                    }
                    actorIdx++;
                }

                // Below 6 charges, progress climbs 5 per tick to 75 and the next tick awards a
                // charge, so each charge takes 16 ticks.
                if (this.nitroCharges < 6) {
                    if (this.nitroProgress >= 75) {
                        this.nitroCharges++;
                        this.nitroProgress = 0;
                    } else {
                        this.nitroProgress += 5;
                        if (this.nitroProgress > 75) {
                            this.nitroProgress = 75;
                        }
                    }
                }

                if (this.onTrack == 1) {
                    // When the spawn clock reaches the current row's tick, one actor spawns; rows
                    // sharing a tick spawn on consecutive ticks.
                    if (this.nextSlice >= 0 && this.nextSlice >= getSegmentValue(this.nextSegment, this.nextLane, 0)) {
                        int depth = getSegmentValue(this.nextSegment, this.nextLane, 4);
                        int velX = getSegmentValue(this.nextSegment, this.nextLane, 2);
                        int velY = getSegmentValue(this.nextSegment, this.nextLane, 3);
                        // Starting 35 velocity steps back brings the actor to x,y 0 after 35
                        // ticks; it keeps its depth since vz is 0.
                        int spawnX = -velX * 35;
                        int spawnY = -velY * 35;
                        int[] actor = new int[6];
                        actor[0] = spawnX;
                        actor[1] = spawnY;
                        actor[2] = depth;
                        actor[3] = velX;
                        actor[4] = velY;
                        actor[5] = 0;
                        this.actors.addElement(actor);
                        this.nextLane++;
                        // After a segment's last row the clock stops at -1 until the next onTrack
                        // start resets it.
                        if (this.nextLane > getSegmentLength(this.nextSegment) - 1) {
                            this.nextLane = 0;
                            this.nextSegment++;
                            this.nextSlice = -1;
                        }
                    }

                    if (this.nextSlice >= 0) {
                        this.nextSlice++;
                    }

                    // A type-0 row ends the on-track phase; skidProgress is already 0, so 13 more
                    // slices are needed.
                    if (this.segmentTable[this.segmentIndex][3] == 0) {
                        this.onTrack = 0;
                    }
                }

                // A type-2 row brakes by 1024 per tick and moves to the result mode once speed
                // reaches 0.
                if (this.segmentTable[this.segmentIndex][3] == 2) {
                    this.onTrack = 0;
                    if (this.speed > 0) {
                        this.speed -= 1024;
                        if (this.speed <= 0) {
                            this.engine.menuMode = 2;
                        }
                    } else {
                        this.engine.menuMode = 2;
                    }
                }

                this.frameTicks++;
                return;
            case 2:
                // The result tick copies the score to the engine, adds it to the running total on
                // level 4, sets won from targetScore, then loads screen 14.
                this.engine.bestScore = this.score;
                if (this.engine.selectedLevel == 4) {
                    this.engine.score += this.score;
                    this.engine.spaceScore = this.score;
                }
                if (this.score >= this.targetScore) {
                    this.engine.won = 1;
                } else {
                    this.engine.won = 0;
                }
                this.engine.loadScreen(14);
                return;
            default:
                return;
        }
    }

    public final void render(Graphics graphics) {
        RenderUtil.setDrawColor(graphics, 0);
        graphics.fillRect(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        // carOrigin angles become pixel scroll via scaleDistance; pitch scrolls x and negated yaw
        // scrolls y.
        int ox = this.carOrigin[0];
        int oy = this.carOrigin[1];
        int bx = scaleDistance(oy);
        int by = scaleDistance(-ox);
        // Java % keeps the dividend's sign, so negative results get one grid length added: bx =
        // -70 with 9 cells gives -70/64 = -1, then index 8.
        int tx0;
        if ((tx0 = bx / 64 % this.terrain.length) < 0) {
            tx0 += this.terrain.length;
        }
        int ty0;
        if ((ty0 = by / 64 % this.terrain.length) < 0) {
            ty0 += this.terrain.length;
        }

        // Sub-cell offset: bx = -70 gives offX = 70 % 64 = 6.
        int offX = -bx % 64;
        int offY = -by % 64;

        // The grid is drawn as a torus in four passes so cell (ty0, tx0) is always at the top
        // left: this pass takes rows and columns from the start index on.
        for (int row = ty0; row < this.terrain.length; row++) {
            for (int col = tx0; col < this.terrain[row].length; col++) {
                int x = offX + ((col - tx0) << 6) + 32 + this.terrain[row][col][0] + this.scrollX;
                int y = offY + ((row - ty0) << 6) + 32 + this.terrain[row][col][1] + this.scrollY;
                int sx = projectPoint(0, x, y, true);
                int sy = projectPoint(0, x, y, false);
                // Kinds 0..4 use sprite group 10, 5..8 group 11, 9..10 group 14, each rebased to
                // frame 0.
                if (this.terrain[row][col][2] < 5) {
                    this.sprites.drawFrame(graphics, 6, 10, this.terrain[row][col][2], sx, sy);
                } else if (this.terrain[row][col][2] < 9) {
                    this.sprites.drawFrame(graphics, 6, 11, this.terrain[row][col][2] - 5, sx, sy);
                } else {
                    this.sprites.drawFrame(graphics, 6, 14, this.terrain[row][col][2] - 9, sx, sy);
                }
            }
        }

        // Rows before ty0 are drawn one grid length further down.
        for (int row = 0; row < ty0; row++) {
            for (int col = tx0; col < this.terrain[row].length; col++) {
                int x = offX + ((col - tx0) << 6) + 32 + this.terrain[row][col][0] + this.scrollX;
                int y = offY + ((row + this.terrain.length - ty0) << 6) + 32 + this.terrain[row][col][1] + this.scrollY;
                int sx = projectPoint(0, x, y, true);
                int sy = projectPoint(0, x, y, false);
                if (this.terrain[row][col][2] < 5) {
                    this.sprites.drawFrame(graphics, 6, 10, this.terrain[row][col][2], sx, sy);
                } else if (this.terrain[row][col][2] < 9) {
                    this.sprites.drawFrame(graphics, 6, 11, this.terrain[row][col][2] - 5, sx, sy);
                } else {
                    this.sprites.drawFrame(graphics, 6, 14, this.terrain[row][col][2] - 9, sx, sy);
                }
            }
        }

        // Columns before tx0 are drawn one grid length further right.
        for (int row = ty0; row < this.terrain.length; row++) {
            for (int col = 0; col < tx0; col++) {
                int x = offX + ((col + this.terrain.length - tx0) << 6) + 32 + this.terrain[row][col][0] + this.scrollX;
                int y = offY + ((row - ty0) << 6) + 32 + this.terrain[row][col][1] + this.scrollY;
                int sx = projectPoint(0, x, y, true);
                int sy = projectPoint(0, x, y, false);
                if (this.terrain[row][col][2] < 5) {
                    this.sprites.drawFrame(graphics, 6, 10, this.terrain[row][col][2], sx, sy);
                } else if (this.terrain[row][col][2] < 9) {
                    this.sprites.drawFrame(graphics, 6, 11, this.terrain[row][col][2] - 5, sx, sy);
                } else {
                    this.sprites.drawFrame(graphics, 6, 14, this.terrain[row][col][2] - 9, sx, sy);
                }
            }
        }

        // The corner block shifts both ways.
        for (int row = 0; row < ty0; row++) {
            for (int col = 0; col < tx0; col++) {
                int x = offX + ((col + this.terrain.length - tx0) << 6) + 32 + this.terrain[row][col][0] + this.scrollX;
                int y = offY + ((row + this.terrain.length - ty0) << 6) + 32 + this.terrain[row][col][1] + this.scrollY;
                int sx = projectPoint(0, x, y, true);
                int sy = projectPoint(0, x, y, false);
                if (this.terrain[row][col][2] < 5) {
                    this.sprites.drawFrame(graphics, 6, 10, this.terrain[row][col][2], sx, sy);
                } else if (this.terrain[row][col][2] < 9) {
                    this.sprites.drawFrame(graphics, 6, 11, this.terrain[row][col][2] - 5, sx, sy);
                } else {
                    this.sprites.drawFrame(graphics, 6, 14, this.terrain[row][col][2] - 9, sx, sy);
                }
            }
        }

        // Back to front: stripes 0..3 (farthest slices), particles beyond 50 units, actors,
        // stripes 4..7, debris, then the near particles.
        drawStripes(graphics, this.roadSlices, 0, 0, 4);
        // Returns the index of the first particle within 50 units, or -1; this relies on the list
        // running far to near.
        int particleIdx = drawParticles(graphics, 0, true);
        int actorIdx = 0;
        while (actorIdx < this.actors.size()) {
            int[] actor = getActor(actorIdx);
            int[] cam = this.cameraPos;
            int[] rel = new int[3];
            int[] rot = new int[3];
            rel[0] = actor[0] - cam[0];
            // Objects are drawn 10 units below the camera and tilted 20 degrees about x, the same
            // view transform as the stripes.
            rel[1] = actor[1] - cam[1] + FixedMath.toFixed(10);
            rel[2] = actor[2] - cam[2];
            rot[0] = FixedMath.toRadians(FixedMath.toFixed(20));
            rot[1] = 0;
            rot[2] = 0;
            rotateVector(rel, rot);
            int[] screen = toScreen(rel, this.viewDistance);
            int size;
            // Apparent size is 3*viewDistance/z, clamped to 2..18 pixels; viewDistance 200 at z 50
            // gives 12, frame 5.
            if ((size = FixedMath.toInt(FixedMath.div(FixedMath.mul(FixedMath.toFixed(3), this.viewDistance), rel[2]))) < 2) {
                size = 2;
            } else if (size > 18) {
                size = 18;
            }

            int frame = size / 2 - 1;
            this.sprites.drawFrame(graphics, 6, 8, frame, FixedMath.toInt(screen[0]), FixedMath.toInt(screen[1]));
            actorIdx++;
        }

        drawStripes(graphics, this.roadSlices, 0, 4, 8);
        int debrisIdx = 0;
        while (debrisIdx < this.debris.size()) {
            int[] piece = getDebris(debrisIdx);
            int[] cam = this.cameraPos;
            int[] rel = new int[3];
            rel[0] = piece[0] - cam[0];
            rel[1] = piece[1] - cam[1] + FixedMath.toFixed(10);
            rel[2] = piece[2] - cam[2];
            int[] rot = new int[3];
            rot[0] = FixedMath.toRadians(FixedMath.toFixed(20));
            rot[1] = 0;
            rot[2] = 0;
            rotateVector(rel, rot);
            int[] screen = toScreen(rel, this.viewDistance);
            // The drifting copy uses group 9 and the fixed hit point group 13, sharing frame
            // piece[3].
            this.sprites.drawFrame(graphics, 6, 9, piece[3], FixedMath.toInt(screen[0]), FixedMath.toInt(screen[1]));
            rel[0] = piece[6] - cam[0];
            rel[1] = piece[7] - cam[1] + FixedMath.toFixed(10);
            rel[2] = piece[8] - cam[2];
            rot[0] = FixedMath.toRadians(FixedMath.toFixed(20));
            rot[1] = 0;
            rot[2] = 0;
            rotateVector(rel, rot);
            int[] screen2 = toScreen(rel, this.viewDistance);
            this.sprites.drawFrame(graphics, 6, 13, piece[3], FixedMath.toInt(screen2[0]), FixedMath.toInt(screen2[1]));
            debrisIdx++;
        }

        if (particleIdx > -1) {
            drawParticles(graphics, particleIdx, false);
        }

        // Poses 0..2 use group 7 frame steer; poses 3 and 4 use group 12 frames 1 and 0.
        int steer = this.steerFrame;
        if (steer <= 2) {
            this.sprites.drawFrame(graphics, 7, steer, 0, this.engine.screenWidth / 2, this.engine.screenHeight - 40);
        } else {
            this.sprites.drawFrame(graphics, 12, 4 - steer, 0, this.engine.screenWidth / 2, this.engine.screenHeight - 40);
        }

        int offsetX = FixedMath.toInt(this.cameraOffset[0]);
        int offsetY = FixedMath.toInt(this.cameraOffset[1]);
        // Centre sprite frame is the play tick count, offset by the eased lean and horizonY.
        this.sprites.drawFrame(graphics, 6, 5, this.frameTicks, this.engine.screenWidth / 2 + offsetX, this.engine.screenHeight / 2 + offsetY + this.horizonY);
        // Blanks the HUD bands so scene sprites do not show behind them.
        RenderUtil.setDrawColor(graphics, 0);
        graphics.fillRect(0, 0, this.engine.screenWidth, this.hudTopY);
        graphics.fillRect(0, this.hudBottomY, this.engine.screenWidth, this.engine.screenHeight - this.hudBottomY);

        int iconSpacing = this.sprites.getBoundsValue(6, 3, 0, 2) + 3;
        int barHeight = this.sprites.getBoundsValue(6, 0, 0, 3) + 2;
        int hudMidY = (this.engine.screenHeight + this.hudBottomY) / 2;

        // The fill bar is 48 pixels wide; progress 30 fills 30*48/75 = 19 pixels, and a black
        // rectangle covers the other 29.
        if (this.nitroCharges < 6) {
            this.sprites.drawFrame(graphics, 6, 0, 0, 15, hudMidY);
            this.sprites.drawFrame(graphics, 6, 1, 0, 17, hudMidY);
            RenderUtil.setDrawColor(graphics, 0);
            int barW = this.nitroProgress * 48 / 75;
            graphics.fillRect(barW + 17, hudMidY - barHeight / 2, 48 - barW, barHeight);
            this.sprites.drawFrame(graphics, 6, 2, 0, barW + 17, hudMidY);
        }

        // Six icons, right-aligned 15 pixels from the edge; the first nitroCharges use the filled
        // frame.
        for (int i = 0; i < 6; i++) {
            if (this.nitroCharges > i) {
                this.sprites.drawFrame(graphics, 6, 3, 0, this.engine.screenWidth - iconSpacing * 6 - 15 + i * iconSpacing, hudMidY);
            } else {
                this.sprites.drawFrame(graphics, 6, 4, 0, this.engine.screenWidth - iconSpacing * 6 - 15 + i * iconSpacing, hudMidY);
            }
        }

        MainGame.drawPanel(graphics, 0, 0, this.engine.screenWidth, MainGame.fontSize(1) + 12, 72);
        // Score is right-aligned 10 pixels from the edge in white; the level name sits at the
        // left.
        String scoreText = "" + this.score;
        RenderUtil.setTextStyle(MainGame.fontSize(0), MainGame.fontSize(1));
        int textX = this.engine.screenWidth - RenderUtil.measureText(scoreText, -1) - 10;
        RenderUtil.setFillColor(graphics, 16777215);
        RenderUtil.drawText(graphics, scoreText, textX, 2, 0, -1);
        RenderUtil.drawText(graphics, MainGame.gamenames[GameCanvas.getInstance().selectedLevel], 2, 2, 0, -1);
        RenderUtil.setTextFlag(false);

        switch (this.engine.menuMode) {
            case 0:
                if (this.engine.ready) {
                    this.engine.drawTarget(graphics);
                } else {
                    this.engine.drawTimer(graphics, 30, this.idleTicks);
                }
                break;
            case 1:
                if (this.comboTimer >= 0) {
                    this.engine.drawCounter(graphics, this.engine.screenWidth - 25, this.engine.screenHeight / 2, this.comboScore);
                }
                break;
            case 3:
                this.engine.drawOptionsPage(graphics, 1);
                break;
        }

        // The footer shows during the countdown and play.
        if ((!this.engine.ready && this.engine.menuMode == 0) || this.engine.menuMode == 1) {
            this.engine.drawFooter(graphics, 2, 0, 0);
        }
    }

    /**
     * A quarter of the gap, at least toFixed(1), so easing always reaches its target in a finite
     * number of ticks.
     */
    private static int scaleDown(int value) {
        int scaled;
        if ((scaled = value / 4) < FixedMath.toFixed(1)) {
            scaled = FixedMath.toFixed(1);
        }
        return scaled;
    }

    /**
     * Mode 0 returns x or y unchanged; any other mode rotates (x, y) about the screen centre by
     * that angle.
     */
    private int projectPoint(int mode, int x, int y, boolean horizontal) {
        if (mode == 0) {
            if (horizontal) {
                return x;
            }
            return y;
        }

        if (horizontal) {
            return this.engine.screenWidth / 2
                    + FixedMath.toInt(FixedMath.cos(mode) * (x - this.engine.screenWidth / 2)
                    + FixedMath.sin(mode) * (y - this.engine.screenHeight / 2));
        }
        return this.engine.screenHeight / 2
                + FixedMath.toInt(FixedMath.cos(mode) * (y - this.engine.screenHeight / 2)
                - FixedMath.sin(mode) * (x - this.engine.screenWidth / 2));
    }

    /**
     * Angle to whole degrees, then times the fixed-point mapScale to pixels: 10 degrees with
     * mapScale 3.2 gives 32.
     */
    private int scaleDistance(int value) {
        int sc = FixedMath.toInt(FixedMath.toDegrees(value));
        return FixedMath.toInt(this.mapScale * sc);
    }

    /**
     * Rotates vec in place about each axis with a non-zero angle; the index pairs give the rotated
     * plane (axis 2 turns x,y, axis 1 turns z,x, axis 0 turns y,z). With 20 degrees about x, (0,
     * 10, 50) becomes about (0, -7.7, 50.4).
     */
    private static void rotateVector(int[] vec, int[] angles) {
        int[][] axes = new int[3][2];
        axes[0][0] = 2;
        axes[0][1] = 1;
        axes[1][0] = 0;
        axes[1][1] = 2;
        axes[2][0] = 1;
        axes[2][1] = 0;
        // rotate around z, then y, then x
        for (int axis = 2; axis >= 0; axis--) {
            if (angles[axis] != 0) {
                int first = FixedMath.mul(vec[axes[axis][0]], FixedMath.cos(angles[axis]))
                        + FixedMath.mul(vec[axes[axis][1]], FixedMath.sin(angles[axis]));
                int second = FixedMath.mul(vec[axes[axis][1]], FixedMath.cos(angles[axis]))
                        - FixedMath.mul(vec[axes[axis][0]], FixedMath.sin(angles[axis]));
                vec[axes[axis][0]] = first;
                vec[axes[axis][1]] = second;
            }
        }
    }

    /**
     * Perspective divide: x*angle/z and y*angle/z, then offset to the screen centre, all fixed
     * point; vec[2] must be non-zero. With x 10, z 50 and angle 200 the point lands 40 pixels
     * right of centre.
     */
    private int[] toScreen(int[] vec, int angle) {
        int[] screen = new int[2];
        screen[0] = FixedMath.div(FixedMath.mul(vec[0], angle), vec[2]) + FixedMath.toFixed(this.engine.screenWidth / 2);
        screen[1] = FixedMath.div(FixedMath.mul(vec[1], angle), vec[2]) + FixedMath.toFixed(this.engine.screenHeight / 2);
        return screen;
    }

    private int[] getActor(int i) {
        return (int[])this.actors.elementAt(i);
    }

    private void removeActor(int i) {
        this.actors.removeElementAt(i);
    }

    private int[] getParticle(int i) {
        return (int[])this.particles.elementAt(i);
    }

    private void removeParticle(int i) {
        this.particles.removeElementAt(i);
    }

    private int[] getDebris(int i) {
        return (int[])this.debris.elementAt(i);
    }

    /**
     * stripe 0 is the newest, farthest slice (sliceHead-1); stripe n is n slices nearer.
     */
    private void drawStripes(Graphics graphics, int[][] slices, int slot, int from, int to) {
        for (int stripe = from; stripe < to; stripe++) {
            int sliceIdx;
            if ((sliceIdx = this.sliceHead - 1 - stripe) < 0) {
                sliceIdx += 10;
            }

            int[] point = new int[3];
            int[] offset = new int[3];
            int[] angles = new int[3];
            offset[0] = -this.cameraPos[0];
            offset[1] = -this.cameraPos[1];
            offset[2] = -this.cameraPos[2];
            for (int k = 0; k < 3; k++) {
                point[k] = slices[sliceIdx][k];
                // Negated view angles turn the world against the craft's turn.
                angles[k] = FixedMath.mul(this.carPosition[k], FixedMath.toFixed(-1));
            }

            addVector(point, offset);
            rotateVector(point, angles);
            int shade;
            // Shade comes from depth before the tilt: z/10 - 2, clamped 0..5, so z 45 gives 2.
            if ((shade = FixedMath.toInt(point[2]) / 10 - 2) < 0) {
                shade = 0;
            }
            if (shade > 5) {
                shade = 5;
            }

            offset[0] = 0;
            offset[1] = FixedMath.toFixed(10);
            offset[2] = 0;
            angles[0] = FixedMath.toRadians(FixedMath.toFixed(20));
            angles[1] = 0;
            angles[2] = 0;
            addVector(point, offset);
            rotateVector(point, angles);
            // Only slices in front of the camera are projected.
            if (point[2] > 0) {
                int[] screen = toScreen(point, this.viewDistance);
                // Frames 0..5 and 6..11 alternate by slice parity as frameCounter advances.
                int phase = (this.frameCounter - stripe) % 2;
                this.sprites.drawFrame(graphics, 6, 7, phase * 6 + shade, FixedMath.toInt(screen[0]), FixedMath.toInt(screen[1]));
            }
        }
    }

    /**
     * With check set, stops at the first particle within 50 units and returns its index for a
     * later call; otherwise it draws to the end.
     */
    private int drawParticles(Graphics graphics, int start, boolean check) {
        int idx = start;
        while (idx < this.particles.size()) {
            int[] particle = getParticle(idx);
            if (check && particle[2] - this.cameraPos[2] <= FixedMath.toFixed(50)) {
                return idx;
            }

            drawMarker(graphics, particle, this.cameraPos);
            idx++;
        }
        return -1;
    }

    private void drawMarker(Graphics graphics, int[] point, int[] camera) {
        int[] rel = new int[3];
        rel[0] = point[0] - camera[0];
        rel[1] = point[1] - camera[1] + FixedMath.toFixed(10);
        rel[2] = point[2] - camera[2];
        // Frame is taken from depth before the tilt: (z - 20)/14 clamped 0..4, so z 48 gives 2.
        int frame = (FixedMath.toInt(rel[2]) - 20) / 14;
        int[] rot = new int[3];
        rot[0] = FixedMath.toRadians(FixedMath.toFixed(20));
        rot[1] = 0;
        rot[2] = 0;
        rotateVector(rel, rot);
        int[] screen = toScreen(rel, this.viewDistance);
        if (frame < 0) {
            frame = 0;
        }
        if (frame > 4) {
            frame = 4;
        }
        this.sprites.drawFrame(graphics, 6, 6, frame, FixedMath.toInt(screen[0]), FixedMath.toInt(screen[1]));
    }

    private static void addVector(int[] vec, int[] delta) {
        for (int i = 0; i < 3; i++) {
            vec[i] += delta[i];
        }
    }

    /**
     * Segments hold int[rows][5] spawn rows as built in load.
     */
    private int getSegmentLength(int segment) {
        return ((int[][])this.segments.elementAt(segment)).length;
    }

    private int getSegmentValue(int segment, int row, int column) {
        return ((int[][])this.segments.elementAt(segment))[row][column];
    }

    private void setSegmentValue(int segment, int row, int column, int value) {
        ((int[][])this.segments.elementAt(segment))[row][column] = value;
    }
}

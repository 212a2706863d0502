/*
 * Runs one playable course from load to result. enter pulls the course's two cell layers and
 * timing values from the renderer, builds a blocking grid from them and places the player at the
 * map's horizontal centre near the bottom; it must run before update, step or render, which all
 * use cells, player and viewport, and leave drops them again. update turns key codes into mode
 * changes and into the player's steering index, step moves the player against the blocking grid
 * and tile effects, and render draws the result. game.menuMode is the state all three switch on,
 * and stopX/stopY carry snap positions from hitsWall back to step.
 */
package game;

import app.ui.FixedMath;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

//     Gameplay.
//
//   Main gameplay state.  Update and step loops share the major modes:
//   0 waits for the start timer, 1 is active play, 2 shows the result.
//
public final class LevelScene
{

//     Runtime level state.
    private MainGame  game;
    /**
     * Cell objects are read as TileCell, and each cell in layer 1 is drawn at its cell centre.
     */
    private TileMap renderer;
    /**
     * The moving player; its limit index (0..10, 5 is straight) chooses both its heading and its
     * hitbox set.
     */
    private RoadLayout     player;
    private Object[]  images;
    /**
     * Index 4 and 5 are used as the map's pixel width and height for clamping, and 0, 1, 6 and 7
     * give the camera offset.
     */
    private int[]     viewport;
    /**
     * Indexed [layer][x][y]; layer 0 feeds the tiled background and the blocking grid, and layer 1
     * holds the objects that steer, get collected or block.
     */
    private Object[][][] cells;

//     Blocking map derived from background collision data.
    private byte[][]  blocked;

//     Screen and level bookkeeping.
    private int       offsetY;
    /**
     * Play steps plus 50 per object passed in the look-ahead row; reaching timeLimit ends the run
     * with no bonus.
     */
    private int       elapsedTicks;
    /**
     * Countdown steps after the start key; play begins at 30.
     */
    private int       idleTicks;
    private int       timeLimit;
    private int       bonus;
    private int       targetScore;
    private int       bonusBase;

//     Short-lived pickup/effect objects.
    private Vector    movingItems;
    /**
     * Toggles so that animFrame advances on every second step.
     */
    private int       frameCounter;
    private int       animFrame;
    /**
     * Snap targets in whole pixels, written by hitsWall only when it returns true and read at once
     * by step.
     */
    private int       stopX;
    private int       stopY;

//     Level tile dimension.
    private int       tileSize;

//     Binds the scene to the shared game context and asset renderer.
    public LevelScene(MainGame owner)
    {
        game     = owner;
        renderer = game.assets;
    }

//     Loads the selected course, player, viewport, blocking map, and time data.
    public void enter()
    {
        // Tile size is read from shape 14 before it is unloaded, so it must be read first and kept
        // in its own field.
        game.startPreview(3);

        byte levelIndex = game.levelData[game.selectedLevel];
        tileSize        = renderer.getShape(14)[0][0];
        renderer.unloadShape(14);

        cells = renderer.getObject(levelIndex);

        images = RenderUtil.createTileBuffer(tileSize);

        // The map's pixel size is the layer-0 cell count times tileSize in each axis.
        viewport = RenderUtil.createViewport(0, 0, game.screenWidth, game.screenHeight,
                cells[0].length * tileSize, cells[0][0].length * tileSize);

        // The player starts at the horizontal middle of the map, 30 pixels above its bottom edge,
        // so a run goes upward.
        player = new RoadLayout(viewport[4] / 2,
                       viewport[5] - 30, game);

        // The requested view top sits three quarters of a screen above the player; with a
        // 320-pixel screen that is -240.
        offsetY = -game.screenHeight * 3 / 4;

        RenderUtil.scrollViewport(viewport,
            FixedMath.toInt(player.x) - game.screenWidth/2,
            FixedMath.toInt(player.y) + offsetY);

        RenderUtil.resetTileBuffer(images);

        elapsedTicks = 0;
        idleTicks    = 0;
        bonus        = 0;
        // Row 0 of shape 13 holds the time limit and row 1 the finishing bonus base, both indexed
        // by the course byte.
        timeLimit    = renderer.getShape(13)[0][levelIndex];
        bonusBase    = renderer.getShape(13)[1][levelIndex];

        // Mode 0 with ready set waits for a start key before the countdown.
        game.menuMode = 0;

        movingItems  = new Vector();
        frameCounter = 0;
        animFrame    = 0;

        buildBlockGrid();

        targetScore = renderer.getShape(21)[0][levelIndex];

        game.playTune(5);
        game.ready = true;
    }

//     Builds a per-cell blocking map from background collision cells.
    private void buildBlockGrid()
    {
        // nx and ny are the neighbours right and below, clamped to the last index, so a 2x2 or
        // 2-cell pattern on the last row or column collapses onto the edge cells instead of
        // overflowing.
        blocked = new byte[cells[0].length][cells[0][0].length];

        int nx = 0;
        int ny = 0;

        for (int gx = 0; gx < blocked.length; gx++)
        {
            for (int gy = 0; gy < blocked[gx].length; gy++)
            {
                nx = gx + 1;
                ny = gy + 1;
                if (nx > blocked.length - 1)
                    nx = blocked.length - 1;

                if (ny > blocked[gx].length - 1)
                    ny = blocked[gx].length - 1;

                // Kind 0 on the background layer blocks its own cell.
                if (cells[0][gx][gy] != null
                    && ((TileCell) cells[0][gx][gy]).kind == 0)
                    blocked[gx][gy] = 1;

                // Kind 4 objects block by variant: 5, 6, 7 and 11 block one cell, 0, 3, 8, 9 and
                // 10 block a 2x2 block, 2 blocks the cell and the one below, 1 the cell and the
                // one to its right; other variants block nothing.
                if (cells[1][gx][gy] != null
                    && ((TileCell) cells[1][gx][gy]).kind == 4)
                switch (((TileCell) cells[1][gx][gy]).variant)
                {
                case 11:
                case 7:
                case 6:
                case 5:
                    blocked[gx][gy] = 1;
                    break;

                case 10:
                case 9:
                case 8:
                case 3:
                case 0:
                    blocked[gx][gy] = 1;
                    blocked[nx][gy] = 1;
                    blocked[gx][ny] = 1;
                    blocked[nx][ny] = 1;
                    break;

                case 2:
                    blocked[gx][gy] = 1;
                    blocked[gx][ny] = 1;
                    break;

                case 1:
                    blocked[gx][gy] = 1;
                    blocked[nx][gy] = 1;
                    break;
                }
            }
        }
    }

//     Clears references to level-local helpers after exiting gameplay.
    public void leave()
    {
        // After this, step or render would dereference nulls until enter runs again.
        game.clearPreview();

        player     = null;
        images     = null;
        viewport   = null;
        cells      = null;

        if (movingItems != null)
        {
            movingItems.removeAllElements();
            movingItems = null;
        }

        blocked = null;
    }

//     Handles input and transitions for the current gameplay mode.
    public void update()
    {
        switch (game.menuMode)
        {
        case 0:
            if (game.ready)
            {
                // Keys 7, 1 and 15 clear ready and start the countdown; pausing is only taken once
                // ready is cleared.
                if (game.keyCode == 7 || game.keyCode == 1 || game.keyCode == 15)
                    game.ready = false;
            }
            else
            if (game.keyCode == 2)
                game.pauseGame();
            break;

        case 1:
            if (game.keyCode == 2)
            {
                game.pauseGame();
                break;
            }

            switch (game.keyCode)
            {
            // Each press moves one step along 0..10; baseX goes to 0 on a real change, and at
            // either end the index is held and baseX set to 1 instead.
            case 5:
                player.limit--;
                player.baseX = 0;
                if (player.limit < 0)
                {
                    player.limit = 0;
                    player.baseX = 1;
                }
                break;

            case 6:
                player.limit++;
                player.baseX = 0;
                if (player.limit > 10)
                {
                    player.limit = 10;
                    player.baseX = 1;
                }
                break;
            }
            break;

        case 2:
            // Mode 2 ignores input; step handles the result and leaves the scene.
            return;

        case 3:
            game.handleMenuKey(3);
            break;
        }
    }

//     Advances the active level simulation.
    public void step()
    {
        switch (game.menuMode)
        {
        case 0:
            // With a 30-step countdown, play starts on the 30th step after the start key.
            if (!game.ready && ++idleTicks >= 30)
                game.menuMode = 1;
            break;

        case 1:
            // Each item advances one frame and is dropped once past the last frame of its type's
            // segment; idx-- keeps the element that shifted into this slot from being skipped.
            for (int idx = 0; idx < movingItems.size(); idx++)
            {
                int[] item = getMovingItem(idx);
                item[2]++;
                if (item[2] > renderer.getSegmentLength(3, item[3]) - 1)
                {
                    movingItems.removeElementAt(idx);
                    idx--;
                }
            }

            // tick and turn are recomputed every step, so a push only lasts while the hitbox
            // overlaps a steering tile.
            player.tick    = 0;
            player.turn = 0;

            for (int ti = 0; ti < 2; ti++)
            {
                // The hitbox is two rectangles per limit index, stored as left, top, right and
                // bottom pixel offsets from the player position; they are converted to an
                // inclusive cell range here.
                int leftX   = (FixedMath.toInt(player.x) + player.cells[player.limit][ti][0]) / tileSize;
                int rightX  = (FixedMath.toInt(player.x) + player.cells[player.limit][ti][2]) / tileSize;
                int topY    = (FixedMath.toInt(player.y) + player.cells[player.limit][ti][1]) / tileSize;
                int bottomY = (FixedMath.toInt(player.y) + player.cells[player.limit][ti][3]) / tileSize;

                for (int gy = topY; gy <= bottomY; gy++)
                for (int gx = leftX; gx <= rightX; gx++)
                {
                    if (gx < 0
                        || gx >= cells[1].length
                        || gy < 0
                        || gy >= cells[1][0].length
                        || cells[1][gx][gy] == null)
                        continue;

                    switch (((TileCell) cells[1][gx][gy]).kind)
                    {
                    // Kind 2 tiles push the player: variant 0 gives turn -4, 1 and 4 give +4, 2
                    // and 5 give tick -4, 3 and 6 give +4; turn is added to vertical speed and
                    // tick to horizontal speed below.
                    case 2:
                        switch (((TileCell) cells[1][gx][gy]).variant)
                        {
                        case 0:
                            player.turn = -4;
                            break;

                        case 1:
                        case 4:
                            player.turn = 4;
                            break;

                        case 2:
                        case 5:
                            player.tick = -4;
                            break;

                        case 3:
                        case 6:
                            player.tick = 4;
                            break;
                        }
                        break;

                    // Kind 3 objects touched by the hitbox are removed from the map and replaced
                    // by a type-1 effect at the cell centre.
                    case 3:
                        cells[1][gx][gy] = null;
                        addMovingItem(gx * tileSize + tileSize / 2,
                                    gy * tileSize + tileSize / 2, 1);
                        break;
                    }
                }
            }

            int velocitySin = 0;
            int velocityCos = 0;

            // limit 5 gives stepOffsets[0]; limit 7 and limit 3 both use stepOffsets[2], with the
            // sine negated for 3, so the headings mirror left and right.
            if (player.limit >= 5)
            {
                velocitySin = FixedMath.sin(player.stepOffsets[player.limit - 5]);
                velocityCos = FixedMath.cos(player.stepOffsets[player.limit - 5]);
            }
            else
            {
                velocitySin = -FixedMath.sin(player.stepOffsets[-(player.limit - 5)]);
                velocityCos = FixedMath.cos(player.stepOffsets[-(player.limit - 5)]);
            }

            // Target speed has magnitude 5 in fixed point; counter is the horizontal target and
            // startValue the vertical one, negated so that a positive cosine moves up the map.
            player.counter  = FixedMath.mul(FixedMath.toFixed(5), velocitySin);
            player.startValue  = -FixedMath.mul(FixedMath.toFixed(5), velocityCos);
            player.counter += FixedMath.toFixed(player.tick);
            player.startValue += FixedMath.toFixed(player.turn);

            // Actual horizontal speed (phase) eases toward the target by 1 per step and is clamped
            // so it never overshoots; from 0 toward 3.5 it goes 1, 2, 3, then 3.5.
            if (player.phase != player.counter)
            {
                if (player.counter > player.phase)
                {
                    player.phase += FixedMath.toFixed(1);
                    if (player.counter < player.phase)
                        player.phase = player.counter;
                }
                else
                {
                    player.phase -= FixedMath.toFixed(1);
                    if (player.counter > player.phase)
                        player.phase = player.counter;
                }
            }

            // The same one-unit-per-step easing for the vertical speed held in startOffset.
            if (player.startOffset != player.startValue)
            {
                if (player.startValue > player.startOffset)
                {
                    player.startOffset += FixedMath.toFixed(1);
                    if (player.startValue < player.startOffset)
                        player.startOffset = player.startValue;
                }
                else
                {
                    player.startOffset -= FixedMath.toFixed(1);
                    if (player.startValue > player.startOffset)
                        player.startOffset = player.startValue;
                }
            }

            // resetLimit still holds the previous index, so this catches a heading change that
            // swaps hitboxes into a wall: turning toward straight tests the top edge and snaps y,
            // turning away tests both sides and snaps x.
            if (Math.abs(player.resetLimit - 5) != Math.abs(player.limit - 5))
            {
                if (Math.abs(player.resetLimit - 5) > Math.abs(player.limit - 5))
                {
                    if (hitsWall(1, 0, 0))
                        player.y = FixedMath.toFixed(stopY);
                }
                else
                if (hitsWall(0, 0, 0)
                    || hitsWall(2, 0, 0))
                    player.x = FixedMath.toFixed(stopX);
            }

            player.resetLimit = player.limit;

            // A side hit snaps x to the wall, bounces horizontal speed to 5 away from it, zeroes
            // vertical speed and sets angle 2, which blocks vertical moves until the angle counter
            // expires.
            if (player.phase != 0)
            {
                if (player.phase > 0)
                {
                    if (hitsWall(2, player.phase, player.startOffset))
                    {
                        player.x = FixedMath.toFixed(stopX);
                        player.phase    = FixedMath.toFixed(-5);
                        player.startOffset    = 0;
                        player.angle    = 2;
                    }
                    else
                    if (player.angle != 1)
                        if (tileSize == 24)
                            player.x += player.phase;
                        else
                            player.x += (player.phase << 1) / 3;
                }
                else
                {
                    if (hitsWall(0, player.phase, player.startOffset))
                    {
                        player.x = FixedMath.toFixed(stopX);
                        player.phase = FixedMath.toFixed(5);
                        player.startOffset = 0;
                        player.angle = 2;
                    }
                    else
                    if (player.angle != 1)
                        if (tileSize == 24)
                            player.x += player.phase;
                        else
                            player.x += (player.phase << 1) / 3;
                }
            }

            // Only upward movement is tested against walls; a hit pushes the player down with
            // speed 5, stops sideways speed and sets angle 1, which blocks horizontal moves.
            if (player.startOffset != 0)
            {
                if (player.startOffset < 0)
                {
                    if (hitsWall(1, player.phase, player.startOffset))
                    {
                        player.y = FixedMath.toFixed(stopY);
                        player.startOffset = FixedMath.toFixed(5);
                        player.phase = 0;
                        player.angle = 1;
                    }
                    else
                    if (player.angle != 2)
                        if (tileSize == 24)
                            player.y += player.startOffset;
                        else
                            player.y += (player.startOffset << 1) / 3;
                }
                else
                if (player.angle != 2)
                    if (tileSize == 24)
                        player.y += player.startOffset;
                    else
                        player.y += (player.startOffset << 1) / 3;
            }

            // Clamp to the map, using the viewport's pixel size in fixed point.
            if (player.x < 0)
                player.x = 0;

            if (player.y < 0)
                player.y = 0;

            if (player.x > FixedMath.toFixed(viewport[4]))
                player.x = FixedMath.toFixed(viewport[4]);

            if (player.y > FixedMath.toFixed(viewport[5]))
                player.y = FixedMath.toFixed(viewport[5]);

            // The row 40 pixels below the player is scanned across the whole map width; each
            // kind-3 object still in it becomes a type-2 effect and costs 50 ticks, which is 5 in
            // the timer's left field.
            int lookAhead = (FixedMath.toInt(player.y) + 40) / tileSize;
            if (lookAhead <= cells[0][0].length - 1)
            {
                for (int gx = 0; gx < cells[0].length; gx++)
                    if (cells[1][gx][lookAhead] != null
                        && ((TileCell) cells[1][gx][lookAhead]).kind == 3)
                    {
                        cells[1][gx][lookAhead] = null;
                        addMovingItem(gx * tileSize + tileSize / 2,
                                    lookAhead * tileSize + tileSize / 2, 2);
                        elapsedTicks += 50;
                    }
            }

            // An angle set by a wall hit lasts while index counts from its current value past 3,
            // then both reset.
            if (player.angle != 0 && ++player.index > 3)
            {
                player.index = 0;
                player.angle = 0;
            }

            if (++elapsedTicks >= timeLimit)
            {
                bonus = 0;
                game.menuMode = 2;
                break;
            }

            // baseX set to 0 by a steering key returns to 1 after baseY counts past 1, so it lasts
            // two steps.
            if (player.baseX == 0 && ++player.baseY > 1)
            {
                player.baseY = 0;
                player.baseX = 1;
            }

            // Finishing means the hitbox top (y minus half size) reaches pixel 1 or less; with
            // timeLimit 600, elapsedTicks 400 and bonusBase 100 the bonus is 200*5+100 = 1100.
            if (FixedMath.toInt(player.y) - player.size / 2 <= 1)
            {
                bonus = (timeLimit - elapsedTicks) * 5 + bonusBase;
                game.menuMode = 2;
            }
            break;

        case 2:
            // Runs once on the step after the result is set; the return below skips scrolling
            // because the scene is being replaced.
            game.bestScore = bonus;
            // For course 4 score is reset and then set to this run's bonus, so it ends equal to
            // it.
            if (game.selectedLevel == 4)
            {
                game.score     = 0;
                game.jungleScore = bonus;
                game.score = game.score + bonus;
            }

            // A bonus equal to the target counts as a win; a timeout gives 0, which wins only if
            // the target is 0 or less.
            if (bonus >= targetScore)
                game.won = 1;
            else
                game.won = 0;

            game.loadScreen(14);
            return;
        }

        // Modes 0 and 1 both keep the camera on the player, centred horizontally.
        RenderUtil.scrollViewport(viewport,
            FixedMath.toInt(player.x) - game.screenWidth/2,
            FixedMath.toInt(player.y) + offsetY);

        if (++frameCounter > 1)
        {
            frameCounter = 0;
            animFrame++;
        }
    }

//     Draws the tilemap, moving objects, player, pickup effect, and overlay.
    public void render(Graphics g)
    {
        RenderUtil.drawTiledMap(g, viewport, images, 1, cells[0]);

        // Visible cell range with a one-cell margin on each side, clamped to the map's last row
        // and column so the layer-1 lookup stays in bounds.
        int startX = cameraX() / tileSize - 1;
        int startY = cameraY() / tileSize - 1;
        int endX   = startX + game.screenWidth / tileSize + 2;
        int endY   = startY + game.screenHeight / tileSize + 2;

        if (startX < 0)
            startX = 0;

        if (startY < 0)
            startY = 0;

        if (endX > viewport[4] / tileSize - 1)
            endX = viewport[4] / tileSize - 1;

        if (endY > viewport[5] / tileSize - 1)
            endY = viewport[5] / tileSize - 1;

        for (int gy = startY; gy <= endY; gy++)
        for (int gx = startX; gx <= endX; gx++)
            if (cells[1][gx][gy] != null)
            {
                // Objects are drawn at their cell centre, half a tile in from the cell corner.
                int screenX = gx * tileSize + (tileSize >> 1) - cameraX();
                int screenY = gy * tileSize + (tileSize >> 1) - cameraY();
                renderer.drawObject(g, 1, cells[1][gx][gy],
                                        animFrame, screenX, screenY);
            }

        renderer.drawObject(g, 0, player, animFrame,
            FixedMath.toInt(player.x) - cameraX(),
            FixedMath.toInt(player.y) - cameraY());

        switch (game.menuMode)
        {
        case 0:
            if (game.ready)
                game.drawTarget(g);
            else
                game.drawTimer(g, 30, idleTicks);
            break;

        case 1:
            // Effects only show during play; type-2 effects draw a second frame from segment 3 one
            // tile above the first.
            for (int idx = 0; idx < movingItems.size(); idx++)
            {
                int[] item = getMovingItem(idx);
                renderer.drawFrame(g, 3,
                             item[3], item[2],
                             item[0] - cameraX(), item[1] - cameraY());
                if (item[3] == 2)
                    renderer.drawFrame(g, 3,
                                 3, item[2],
                                 item[0] - cameraX(),
                                 item[1] - cameraY() - tileSize);
            }
            break;
        }

        // The bottom panel is one small-font line plus 4 pixels tall.
        MainGame.drawPanel(g, 0, game.screenHeight - (MainGame.fontSize(1) + 4),
             game.screenWidth, MainGame.fontSize(1) + 4, 74);

        int seconds = 0;
        int centis  = 0;

        // Before play the full limit is shown; after, the remainder never drops below zero. Ticks
        // show as value/10 and value%10, so 600 shows "60:0" and 123 shows "12:3".
        if (game.menuMode == 0)
        {
            seconds = timeLimit / 10;
            centis  = timeLimit % 10;
        }
        else
        {
            int remaining = Math.max(timeLimit - elapsedTicks, 0);
            seconds = remaining / 10;
            centis  = remaining % 10;
        }

        String timerText = "" + seconds + ":" + centis;
        RenderUtil.setTextStyle(MainGame.fontSize(0), MainGame.fontSize(1));

        // Right-aligned: screen width minus the text width, a 10-pixel gap and a width taken from
        // renderer bounds set 11.
        int timerX = game.screenWidth
            - RenderUtil.measureText(timerText, -1)
            - 10
            - renderer.getBoundsValue(11, 2, 0, 2);

        RenderUtil.setFillColor(g, 0xFFFFFF);

        RenderUtil.drawText(g, timerText, timerX,
                         game.screenHeight - MainGame.fontSize(1) - 2 - 1,
                         0, -1);

        RenderUtil.drawText(g, MainGame.gamenames[GameCanvas.getInstance().selectedLevel],
                            2, game.screenHeight - MainGame.fontSize(1) - 2 - 1,
                            0, -1);

        RenderUtil.setTextFlag(false);

        if (game.menuMode == 3)
            game.drawOptionsPage(g, 3);

        // The countdown and play share footer style 2; while waiting for the start key footer
        // style 0 is drawn.
        if ((!game.ready && game.menuMode == 0) || game.menuMode == 1)
            game.drawFooter(g, 2, 0, 0);

        if (game.ready)
            game.drawFooter(g, 0, 0, 0);
    }

//     Returns the viewport offset used when drawing tile layers.
    private int cameraX()
    {
        // The difference of viewport slots 0 and 6; every world x in render subtracts it to get a
        // screen x.
        return viewport[0] - viewport[6];
    }

//     Returns the vertical viewport offset used when drawing tile layers.
    private int cameraY()
    {
        return viewport[1] - viewport[7];
    }

//     Tests whether moving the player by the given offset would touch a
//     blocked cell on the selected edge; records the stop position on a hit.
    private boolean hitsWall(int edge, int stepX, int stepY)
    {
        int leftX      = 0;
        int rightX     = 0;
        int topY       = 0;
        int bottomY    = 0;
        int probeRight = 0;
        int probeLeft  = 0;

        for (int ti = 0; ti < 2; ti++)
        {
            switch (edge)
            {
            default:
                break;

            case 0:
            case 2:
                if (edge == 0)
                    probeLeft  =  (FixedMath.toInt(player.x + stepX) + player.cells[player.limit][ti][0]) / tileSize;
                else
                    probeLeft  =  (FixedMath.toInt(player.x + stepX) + player.cells[player.limit][ti][2]) / tileSize;

                leftX   = probeLeft;
                topY    = (FixedMath.toInt(player.y) + player.cells[player.limit][ti][1]) / tileSize;
                bottomY = (FixedMath.toInt(player.y) + player.cells[player.limit][ti][3]) / tileSize;

                for (int gy = topY; gy <= bottomY; gy++)
                    if (leftX >= 0
                        && leftX < blocked.length
                        && gy >= 0
                        && gy < blocked[0].length
                        && blocked[leftX][gy] == 1)
                    {
                        // On the left edge the box is placed just right of the blocked column:
                        // column 3 with tile size 24 and left offset -10 gives stopX 106, so the
                        // left side lands on pixel 96. On the right it ends one pixel left of the
                        // column: column 5 with right offset 10 gives stopX 109, so the right side
                        // lands on 119.
                        if (edge == 0)
                            stopX = (leftX + 1) * tileSize - player.cells[player.limit][ti][0];
                        else
                            stopX = leftX * tileSize - 1 - player.cells[player.limit][ti][2];
                        return true;
                    }
                break;

            case 1:
                topY    = (FixedMath.toInt(player.y + stepY) + player.cells[player.limit][ti][1]) / tileSize;
                probeLeft  = (FixedMath.toInt(player.x) + player.cells[player.limit][ti][0]) / tileSize;
                probeRight = (FixedMath.toInt(player.x) + player.cells[player.limit][ti][2]) / tileSize;

                for (int gx = probeLeft; gx <= probeRight; gx++)
                    if (topY >= 0
                        && topY < blocked[0].length
                        && gx >= 0
                        && gx < blocked.length
                        && blocked[gx][topY] == 1)
                    {
                        // The top side is placed on the first pixel of the row below the blocked
                        // one.
                        stopY = (topY + 1) * tileSize - player.cells[player.limit][ti][1];
                        return true;
                    }
                break;
            }
        }

        return false;
    }

//     Each item holds x, y, animation frame and type.
    private void addMovingItem(int x, int y, int type)
    {
        // Frame 0 starts the effect; step advances item[2] and removes the item after its last
        // frame.
        int[] item = new int[4];
        item[0] = x;
        item[1] = y;
        item[2] = 0;
        item[3] = type;

        movingItems.addElement(item);
    }

    /**
     * The cast holds because addMovingItem is the only place items are added.
     */
    private int[] getMovingItem(int idx)
    {
        return (int[])movingItems.elementAt(idx);
    }

}

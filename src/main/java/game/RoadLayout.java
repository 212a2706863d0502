/*
 * Builds a road made of 11 rows, each holding two byte quads, from a gap and size taken from shape
 * 15, placed symmetrically around a fixed-point start point. Rows are generated from six evenly
 * spaced offsets passed through FixedMath sin and cos. The remaining fields hold counters, limits
 * and a phase, which start at fixed values here. The argument-free constructor leaves all fields
 * zero or null and exists as a type prototype.
 */
package game;

import app.ui.FixedMath;

public final class RoadLayout {
  public byte[][][] cells;
  private int gap;
  public int size;
  public int angle;
  public int x, y;
  public int[] stepOffsets;                                           //angle offsets list

  public int startValue, startOffset;
  public int limit, resetLimit;
  public int counter, tick;

  public int turn, phase;
  public int baseX, baseY;
  public int index;
  //---------------------------------------------------------------------------
  public RoadLayout() {
  }
  //---------------------------------------------------------------------------
  public RoadLayout(int startX, int startY, MainGame state) {
    // Gap and size are both read from shape 15 before it is unloaded.
    gap = state.assets.getShape(15)[0][0];
    size = state.assets.getShape(15)[0][1];

    state.assets.unloadShape(15);

    // Offsets are evenly spaced 1278 apart and are used only as FixedMath sin/cos arguments.
    stepOffsets = new int[6];
    stepOffsets[0] = 0;
    stepOffsets[1] = 1278;
    stepOffsets[2] = 2556;
    stepOffsets[3] = 3834;
    stepOffsets[4] = 5112;
    stepOffsets[5] = 6390;

    x = FixedMath.toFixed(startX);
    y = FixedMath.toFixed(startY);

    phase = 0;
    startValue = startOffset = -FixedMath.toFixed(5);
    counter = tick = turn = 0;
    limit = resetLimit = 5;
    angle = index = 0;

    // Rows 0 to 4 use offsets 5 down to 1 with a negated x1, and rows 5 to 10 use offsets 0 up to
    // 5, so the rows mirror around row 5; for example, row 0 uses step 5, and row 10 also uses
    // step 5 on the opposite side.
    cells = new byte[11][2][4];
    for(int step, x1, y1, ddx, ddy, i = 0; i < cells.length; i++) {
      if(i >= 5) {
        step = i - 5;
        // x1 and y1 are the row's start point at half the size along the offset; ddx and ddy are
        // the same vector reversed, used as the step between segments.
        x1 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.sin(stepOffsets[step])));
        y1 = FixedMath.toInt(-FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.cos(stepOffsets[step])));
        ddx = FixedMath.toInt(-FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.sin(stepOffsets[step])));
        ddy = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.cos(stepOffsets[step])));
      }
      else {
        step = 5 - i;
        x1 = FixedMath.toInt(-FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.sin(stepOffsets[step])));
        y1 = FixedMath.toInt(-FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.cos(stepOffsets[step])));
        ddx = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.sin(stepOffsets[step])));
        ddy = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(size / 2), FixedMath.cos(stepOffsets[step])));
      }

      // Each of the two segments stores x, y, x, and y+ddy; only one x end is advanced by an extra
      // ddx, and which end it is depends on the side. Values are cast to byte, so anything outside
      // -128 to 127 wraps.
      for(int j = 0; j < cells[i].length; j++)
        if(i >= 5) {
          cells[i][j][0] = (byte) (x1 - gap / 2 + ddx * (j + 1));
          cells[i][j][1] = (byte) (y1 + ddy * j);
          cells[i][j][2] = (byte) (x1 + gap / 2 + ddx * j);
          cells[i][j][3] = (byte) (cells[i][j][1] + ddy);
        }
        else {
          cells[i][j][0] = (byte) (x1 - gap / 2 + ddx * j);
          cells[i][j][1] = (byte) (y1 + ddy * j);
          cells[i][j][2] = (byte) (x1 + gap / 2 + ddx * (j + 1));
          cells[i][j][3] = (byte) (cells[i][j][1] + ddy);
        }
    }

    baseX = 0;
  }
  //---------------------------------------------------------------------------
}

/*
 * Holds per-channel state: a fixed-point position, a bounding box read from shape 16, mode and
 * step counters, two limits and wind components. The argument-free constructor leaves everything
 * zeroed and only serves as a type prototype. The full constructor reads its bounds from the
 * game's assets and then unloads that shape.
 */
package game;

import app.ui.FixedMath;

public final class ChannelState {
  public int windY, windX;
  public int top, left, right, bottom;
  public int offsetX, offsetY;
  public int x, y;
  public int mode, step;
  public int limitA, limitB;

  private byte[] lookup;
  //---------------------------------------------------------------------------
  public ChannelState() {
  }
  //---------------------------------------------------------------------------
  public ChannelState(int mod, int dy, MainGame state) {
    lookup = new byte[7];
    lookup[0] = 0;
    lookup[1] = 1;
    lookup[2] = 2;
    lookup[3] = 3;
    lookup[4] = 3;
    lookup[5] = 4;
    lookup[6] = 4;

    // Position is kept in FixedMath fixed-point form; the starting x is always 10 units, and y
    // comes from the caller.
    x = FixedMath.toFixed(10);
    y = FixedMath.toFixed(dy);
    offsetX = offsetY = 0;
    // All four bounds come from the first row of shape 16 and must be read before the unload
    // below.
    left = state.assets.getShape(16)[0][0];
    top = state.assets.getShape(16)[0][1];
    right = state.assets.getShape(16)[0][2];
    bottom = state.assets.getShape(16)[0][3];

    state.assets.unloadShape(16);

    mode = step = 0;
    limitA = 2;
    limitB = 1;

    windY = windX = 0;
  }
  //---------------------------------------------------------------------------
}

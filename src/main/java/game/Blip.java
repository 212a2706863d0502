/*
 * Holds the state of one firework shell: its position and per-tick step, the slot it flies to, its
 * colour, kind and spawn row, and whether it was hit. The constructor copies the given values and
 * starts it unhit.
 */
package game;

//   One firework shell of GameLevel, flying from its column to its slot.
public final class Blip {
  public int x, y;
  public int dx, dy;
  public int targetSlot;
  public int colorIndex;
  public int kind;
  public int spawnRow;
  public boolean hit;
  //---------------------------------------------------------------------------
  public Blip(int x, int y, int dx, int dy, int targetSlot, int colorIndex, int burstType, int kind, int spawnRow) {
    this.x = x;
    this.y = y;
    this.dx = dx;
    this.dy = dy;
    this.targetSlot = targetSlot;
    this.colorIndex = colorIndex;
    this.kind = kind;
    this.spawnRow = spawnRow;
    this.hit = false;
  }
  //---------------------------------------------------------------------------
}

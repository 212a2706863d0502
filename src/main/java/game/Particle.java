/*
 * Holds the state of one spark: position, velocity, acceleration, colour index and age. The
 * constructor copies the given values into the fields.
 */
package game;

//   One spark of a GameLevel burst.
public final class Particle {
  public int x, y;
  public int velX, velY;
  public int accX, accY;
  public int colorIndex;
  public int age;
  //---------------------------------------------------------------------------
  public Particle(int x, int y, int velX, int velY, int accX, int accY, int colorIndex, int age, int type, int spareA, int spareB) {
    this.x = x;
    this.y = y;
    this.velX = velX;
    this.velY = velY;
    this.accX = accX;
    this.accY = accY;
    this.colorIndex = colorIndex;
    this.age = age;
  }
  //---------------------------------------------------------------------------
}

package game;

import static org.junit.Assert.*;

import app.ui.FixedMath;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// Jungle Cruise (LevelScene, screen 23) as MainGame creates and drives it.
public class JungleTest {
  static Object get(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static LevelScene scene() {
    return (LevelScene) get(Phone.game, "jungleCruise");
  }

  static LevelScene round;

  static int elapsed() {
    return ((Integer) get(round, "elapsedTicks")).intValue();
  }

  static int x(RoadLayout boat) {
    return FixedMath.toInt(boat.x);
  }

  static int y(RoadLayout boat) {
    return FixedMath.toInt(boat.y);
  }

  // Turns the boat one notch towards the heading asked for (0..10, 5 up).
  static void steer(RoadLayout boat, int heading) {
    if (boat.limit != heading) {
      Phone.action(boat.limit > heading ? Canvas.LEFT : Canvas.RIGHT);
    }
  }

  // From the ready screen: FIRE, then the countdown.
  static RoadLayout begin() {
    round = scene();
    Phone.action(Canvas.FIRE);
    while (Phone.game.menuMode == 0) {
      Phone.step();
    }
    return (RoadLayout) get(scene(), "player");
  }

  // Steers into the left bank and stays there until the clock runs out.
  public static void playToLose() {
    RoadLayout boat = begin();
    for (int tick = 0; tick < 2000 && Phone.game.gameState == 23; tick++) {
      steer(boat, 0);
      Phone.step();
    }
  }

  // Plans the cheapest way up in steps of 8 px up and 0, 4 or 8 px aside, clear of
  // banks and rocks (a pickup pays, a current costs), and heads 16 px along it.
  public static void playToWin() {
    RoadLayout boat = begin();
    Object[][][] cells = (Object[][][]) get(scene(), "cells");
    byte[][] blocked = (byte[][]) get(scene(), "blocked");
    int w = blocked.length * 4, h = blocked[0].length * 2;
    double[] step = {1.41, 1.12, 1, 1.12, 1.41};
    for (int tick = 0; tick < 2000 && Phone.game.gameState == 23; tick++) {
      double[][] cost = new double[w][h];
      boolean[][] free = new boolean[w][h];
      for (int r = 0; r < h; r++) {
        for (int c = 0; c < w; c++) {
          free[c][r] = true;
          for (int gx = (c * 4 - 6) / 16; gx <= (c * 4 + 6) / 16; gx++) {
            for (int gy = Math.max(0, r * 8 - 9) / 16; gy <= (r * 8 + 9) / 16 && gy < h / 2; gy++) {
              TileCell t = gx < 0 || gx >= w / 4 ? null : (TileCell) cells[1][gx][gy];
              if (gx < 0 || gx >= w / 4 || blocked[gx][gy] == 1) {
                free[c][r] = false;
              } else if (t != null && t.kind == 2) {
                cost[c][r] += t.variant == 0 ? -0.3 : t.variant == 1 || t.variant == 4 ? 3 : 0.5;
              } else if (t != null && t.kind == 3 && Math.abs(c * 4 - gx * 16 - 8) < 10 && Math.abs(r * 8 - gy * 16 - 8) < 16) {
                cost[c][r] -= 7;
              }
            }
          }
        }
      }
      int[][] next = new int[w][h];
      for (int r = 0; r < h; r++) {
        for (int c = 0; c < w; c++) {
          double best = r <= 1 ? 0 : 1e9;
          for (int k = -2; free[c][r] && r > 1 && k <= 2; k++) {
            boolean way = c + k >= 0 && c + k < w;
            for (int j = Math.min(0, k); way && j <= Math.max(0, k); j++) {
              way = free[c + j][r] && free[c + j][r - 1];
            }
            if (way && cost[c + k][r - 1] + step[k + 2] < best) {
              best = cost[c + k][r - 1] + step[k + 2];
              next[c][r] = c + k;
            }
          }
          cost[c][r] = free[c][r] ? best + cost[c][r] : 1e9;
        }
      }
      int x = x(boat), y = y(boat);
      int c = Math.max(0, Math.min(w - 1, (x + 2) / 4)), r = Math.max(0, Math.min(h - 1, (y + 4) / 8));
      for (int k = 1; k < 5 && cost[c][r] >= 1e8; k++) {
        c += c + k < w && cost[c + k][r] < 1e8 ? k : c - k >= 0 && cost[c - k][r] < 1e8 ? -k : 0;
      }
      for (int k = 0; k < 2 && r > 1; k++) {
        c = next[c][r--];
      }
      double angle = Math.toDegrees(Math.atan2(c * 4 - x, Math.max(8, y - r * 8)));
      steer(boat, Math.max(0, Math.min(10, 5 + (int) Math.round(angle / 9))));
      Phone.step();
    }
  }

  // To the stage intro of Jungle Cruise: from the boot, the main menu or a result.
  static void stage() throws Exception {
    if (Phone.game == null) {
      Phone.boot();
      Phone.until(18, 100);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.until(3, 200);
    }
    boolean menu = Phone.game.gameState == 3;
    Phone.action(Canvas.FIRE);
    if (menu) {
      Phone.until(7, 100);
      for (int i = 0; i < 3; i++) {
        Phone.action(Canvas.DOWN);
      }
      Phone.action(Canvas.FIRE);
    }
    for (int i = 0; i < 100 && Phone.game.gameState != 8; i++) {
      if (Phone.game.gameState == 12) {
        Phone.key(Phone.RIGHT_SOFT);
      }
      Phone.step();
    }
    assertEquals(8, Phone.game.gameState);
  }

  // From the stage intro: difficulty d (LEFT/RIGHT), Start, on to the ready screen.
  static void start(int d) {
    Phone.level(d);
    Phone.action(Canvas.FIRE);
    Phone.until(23, 100);
    assertEquals(d, Phone.game.levelData[3]);
    assertTrue(Phone.game.ready);
    assertEquals(0, Phone.game.menuMode);
  }

  static int shape(int i, int row) {
    return Phone.game.assets.getShape(i)[row][Phone.game.levelData[3]];
  }

  static void result(int won) {
    int time = shape(13, 0), bonus = shape(13, 1), target = shape(21, 0);
    int score = won == 1 ? (time - elapsed()) * 5 + bonus : 0;
    Phone.until(14, 100);
    assertEquals(score, Phone.game.bestScore);
    assertEquals(won, Phone.game.won);
    assertEquals(won == 1, score >= target);
  }

  @Test
  public void aRoundIsWonAndOneLost() throws Exception {
    stage();
    start(0);
    playToWin();
    result(1);
    stage();
    start(1);
    playToLose();
    result(0);
  }

  // A win opens the next difficulty; every one can be won with good steering and
  // lost in a bank until the clock runs out.
  @Test
  public void everyDifficultyCanBeWonAndLost() throws Exception {
    for (int d = 0; d < 7; d++) {
      stage();
      start(d);
      playToLose();
      result(0);
      stage();
      start(d);
      playToWin();
      result(1);
    }
  }

  // With no steering at all: a pickup the boat touches is taken for nothing, one
  // left behind costs 50 ticks; a current up the river speeds the boat, one down
  // it holds the boat back; the boat gets to the top too late to reach the target.
  @Test
  public void pickupsAndCurrents() throws Exception {
    stage();
    start(0);
    RoadLayout boat = begin();
    Object[][][] cells = (Object[][][]) get(round, "cells");
    Vector items = (Vector) get(round, "movingItems");
    int seen = 0;
    double fastest = 0, slowest = -9;
    for (int tick = 0; tick < 2000 && Phone.game.gameState == 23; tick++) {
      int pickups = 0, y = boat.y, before = elapsed();
      for (int pass = 0; pass < 2; pass++) {
        for (int gx = 0; gx < cells[1].length; gx++) {
          for (int gy = 0; gy < cells[1][0].length; gy++) {
            pickups += cells[1][gx][gy] != null && ((TileCell) cells[1][gx][gy]).kind == 3 ? 1 - 2 * pass : 0;
          }
        }
        if (pass == 0) {
          Phone.step();
        }
      }
      if (pickups == 1) {
        int kind = ((int[]) items.lastElement())[3];
        seen |= 1 << kind;
        assertEquals(kind == 1 ? 1 : 51, elapsed() - before);
      }
      if (Phone.game.menuMode == 1) {
        fastest = Math.min(fastest, (boat.y - y) / 8192.0);
        slowest = Math.max(slowest, (boat.y - y) / 8192.0);
      }
    }
    assertEquals(6, seen);
    assertTrue(fastest < -5 && slowest > -1);
    Phone.until(14, 100);
    assertTrue(Phone.game.bestScore > 0);
    assertEquals(0, Phone.game.won);
  }

  // Rocks block the cells they are drawn on; steered into a bank, the boat
  // bounces off it and never gets in.
  @Test
  public void banksAndRocksStopTheBoat() throws Exception {
    stage();
    start(0);
    RoadLayout boat = begin();
    byte[][] blocked = (byte[][]) get(round, "blocked");
    Object[][][] cells = (Object[][][]) get(round, "cells");
    for (int gx = 0; gx < blocked.length; gx++) {
      for (int gy = 0; gy < blocked[0].length; gy++) {
        TileCell t = (TileCell) cells[1][gx][gy];
        if (t != null && t.kind == 4) {
          assertEquals(1, blocked[gx][gy]);
          assertEquals(1, t.variant < 2 ? blocked[gx + 1][gy] : 1);        // two wide
          assertEquals(1, t.variant == 0 ? blocked[gx + 1][gy + 1] : 1);   // 2 x 2
        }
      }
    }
    int bounces = 0;
    for (int tick = 0; tick < 2000 && Phone.game.gameState == 23; tick++) {
      steer(boat, 0);
      Phone.step();
      assertEquals(0, blocked[x(boat) / 16][y(boat) / 16]);
      bounces += boat.angle != 0 ? 1 : 0;
    }
    assertTrue(bounces > 0);
  }

  // The right soft key pauses: the clock stops until Resume; Game Menu and Main
  // Menu leave the round.
  @Test
  public void pauseMenu() throws Exception {
    stage();
    start(0);
    begin();
    Phone.steps(5);
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, Phone.game.menuMode);
    int clock = elapsed();
    Phone.steps(20);
    assertEquals(clock, elapsed());
    Phone.action(Canvas.FIRE);
    Phone.steps(5);
    assertEquals(1, Phone.game.menuMode);
    assertEquals(clock + 5, elapsed());
    for (int row = 3; row <= 4; row++) {
      Phone.key(Phone.RIGHT_SOFT);
      for (int i = 0; i < row; i++) {
        Phone.action(Canvas.DOWN);
      }
      Phone.action(Canvas.FIRE);
      Phone.action(Canvas.FIRE);
      Phone.until(row == 3 ? 8 : 3, 100);
      assertNull(scene());
      if (row == 3) {
        start(0);
        begin();
      }
    }
  }
}

/*
 * Drives Dumbo's Flight, screen 20, through the shared Phone helpers, and reads the round's
 * private fields by reflection to check its rules. ready walks the menus from wherever the game is
 * to Dumbo's ready screen at a chosen difficulty, and play starts the round. The tests then step
 * tick by tick and compare Dumbo's position, the score, the viewport and the result screen, 14,
 * with the numbers the game should produce. playToWin is also used by the four-game run.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DumboTest {
  /**
   * Reads a private field by name. getDeclaredField searches only the object's own runtime class,
   * so a field declared on a superclass is not found and the call throws.
   */
  static Object get(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static LevelController scene() throws Exception {
    return (LevelController) get(Phone.game, "dumboFlight");
  }

  static ChannelState dumbo() throws Exception {
    return (ChannelState) get(scene(), "player");
  }

  /**
   * Positions are fixed point with 13 fraction bits, so shifting right by 13 gives whole units:
   * 81920 becomes 10.
   */
  static int x() throws Exception {
    return dumbo().x >> 13;
  }

  static int y() throws Exception {
    return dumbo().y >> 13;
  }

  static int score() throws Exception {
    return ((Integer) get(scene(), "score")).intValue();
  }

  // From the ready screen: FIRE, then the 30-tick countdown.
  static void play() {
    Phone.action(Canvas.FIRE);
    Phone.steps(30);
    // menuMode 1 is the running round once the countdown is over; 0 is the ready screen and 3 the
    // pause menu.
    assertEquals(1, Phone.game.menuMode);
  }

  // Climbs each updraft to the top (LEFT while it lifts him), then flies fast
  // (RIGHT), a press every tick, until the round is over.
  public static void playToWin() throws Exception {
    play();
    for (int t = 0; Phone.game.gameState == 20; t++) {
      assertTrue("round too long", t < 5000);
      // LEFT only while an updraft acts on him (windY non-zero) and he is still below y 40;
      // everywhere else RIGHT.
      Phone.action(dumbo().windY != 0 && y() > 40 ? Canvas.LEFT : Canvas.RIGHT);
      Phone.step();
    }
  }

  // No keys at all: Dumbo drifts along the lazy path.
  public static void playToLose() {
    play();
    Phone.until(16, 5000);
  }

  // Brings the game from where it is to Dumbo's ready screen at difficulty d.
  static MainGame ready(int d) throws Exception {
    MainGame g = Phone.boot();
    // Each pass presses the key the current screen needs and then steps once, so screens that
    // change get a tick to settle; after 2000 passes the test fails.
    for (int i = 0; !(g.gameState == 20 && g.menuMode == 0 && g.ready); i++) {
      assertTrue("stuck on " + g.gameState, i < 2000);
      switch (g.gameState) {
        case 18:
        case 9:
          Phone.key(Phone.RIGHT_SOFT);
          break;
        case 3:
        case 7:
        case 14:
          Phone.action(Canvas.FIRE);
          break;
        case 8:
          // At the stage intro, choose difficulty d and start.
          Phone.level(d);
          Phone.action(Canvas.FIRE);
          break;
      }
      Phone.step();
    }
    // levelData[0] holds Dumbo's chosen difficulty.
    assertEquals(d, g.levelData[0]);
    return g;
  }

  @Test
  public void aRoundIsWonAndOneLost() throws Exception {
    MainGame g = ready(0);
    playToWin();
    Phone.until(14, 100);
    assertEquals(1, g.won);
    // Reaching getShape(18)[0][0], the difficulty-0 target, counts as a win.
    assertTrue(g.bestScore >= g.assets.getShape(18)[0][0]);
    // the win opened difficulty 1: the stage intro now starts there
    Phone.action(Canvas.FIRE);
    Phone.until(8, 100);
    Phone.action(Canvas.FIRE);
    Phone.until(20, 100);
    // No level key was pressed, so the intro began at the difficulty the win just opened.
    assertEquals(1, g.levelData[0]);
    playToLose();
    Phone.until(14, 100);
    assertEquals(0, g.won);
    assertTrue(g.bestScore < g.assets.getShape(18)[0][1]);
  }

  @Test
  public void aPressSteersForOneTick() throws Exception {
    ready(0);
    Phone.steps(5);
    // On the ready screen Dumbo starts at x 10 and does not move.
    assertEquals(10, x());
    play();
    int[] keys = {0, Canvas.RIGHT, 0, Canvas.LEFT, -6, -4};   // -n: number key n
    // Unsteered he gains 2 in x per tick; RIGHT or 6 adds 3 more, LEFT or 4 stops him in x, and
    // the tick after a press is back to 2. y grows by 2 on every tick.
    int[] moves = {2, 5, 2, 0, 5, 0};
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] < 0) {
        Phone.digit(-keys[i]);
      } else if (keys[i] != 0) {
        Phone.action(keys[i]);
      }
      int x = x(), y = y();
      Phone.step();
      assertEquals(x + moves[i], x());
      assertEquals(y + 2, y());
    }
  }

  @Test
  public void theCameraCentresDumbo() throws Exception {
    MainGame g = ready(0);
    play();
    Phone.step();
    int[] view = (int[]) get(scene(), "viewport");
    // The viewport offset, index 1 less index 7, is Dumbo's y less half the screen height, so he
    // sits at the screen's vertical middle.
    assertEquals(y() - g.screenHeight / 2, view[1] - view[7]);
  }

  @Test
  public void starsAndBubblesAddBombsTakeDownToZeroAndTheTargetWins() throws Exception {
    MainGame g = ready(0);
    play();
    Object[][] cells = ((Object[][][]) get(scene(), "cells"))[0];
    for (int col = 0; col < cells.length; col++) {
      // Clears layer 0 so that only the cells placed here can score.
      Arrays.fill(cells[col], null);
    }
    int[] kinds = {1, 2, 3, 0, 3, 3, 0, 3, 2, 1, 1};
    // Traced: variant 1 adds 10, 2 adds 30, 3 adds 100, and 0 takes 150 but not below 0, so 140
    // drops to 0 and 200 to 50; the run ends on 200.
    int[] scores = {10, 40, 140, 0, 100, 200, 50, 150, 180, 190, 200};
    for (int i = 0; i < kinds.length; i++) {
      TileCell c = new TileCell();
      c.kind = 3;
      c.variant = kinds[i];
      int col = x() / 16, row = y() / 16;
      cells[col][row] = c;
      Phone.step();
      assertEquals(scores[i], score());
      // A cell is used up on the tick Dumbo is on it.
      assertNull(cells[col][row]);
    }
    Phone.until(14, 5000);
    assertEquals(200, g.bestScore);
    // 200 equals the difficulty-0 target, so reaching it exactly wins.
    assertEquals(200, g.assets.getShape(18)[0][0]);
    assertEquals(1, g.won);
  }

  @Test
  public void windLiftsAndPushes() throws Exception {
    ready(0);
    play();
    byte[][] wind = (byte[][]) get(scene(), "groundMap");
    // Value 1 is filled first and must lift him to y 40 within 30 ticks; value 3 then replaces it.
    for (int value = 1; value < 4; value += 2) {
      for (int col = 0; col < wind.length; col++) {
        Arrays.fill(wind[col], (byte) value);
      }
      for (int t = 0; value == 1 && y() > 40; t++) {
        assertTrue("no lift", t < 30);
        Phone.step();
      }
    }
    Phone.steps(11);
    int x = x();
    Phone.step();
    // After 11 ticks in value-3 wind he moves 12 in x per tick, against 2 in still air.
    assertEquals(12, x() - x);
  }

  @Test
  public void pauseMenu() throws Exception {
    MainGame g = ready(0);
    play();
    // The right soft key pauses: menuMode 3, and Dumbo stays put.
    Phone.key(Phone.RIGHT_SOFT);
    int x = x();
    Phone.steps(5);
    assertEquals(3, g.menuMode);
    assertEquals(x, x());
    Phone.action(Canvas.FIRE);
    assertEquals(1, g.menuMode);
    Phone.step();
    assertEquals(x + 2, x());
    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.FIRE);
    // These presses leave musicOn true, and the next FIRE turns it off.
    Phone.action(Canvas.FIRE);
    assertEquals(Boolean.TRUE, get(g, "musicOn"));
    Phone.action(Canvas.FIRE);
    assertEquals(Boolean.FALSE, get(g, "musicOn"));
    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.FIRE);
    // Two DOWN presses and FIRE open page 2; two right soft presses back out to the running round.
    assertEquals(2, get(g, "pageIndex"));
    Phone.key(Phone.RIGHT_SOFT);
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(1, g.menuMode);
    // Rows 3 and 4 of the pause menu. A right soft press after FIRE cancels the question, and FIRE
    // twice confirms. Row 3 leads to the stage intro, 8, and row 4 to screen 3, so a fresh round
    // is started before row 4.
    for (int row = 3; row < 5; row++) {
      Phone.key(Phone.RIGHT_SOFT);
      for (int i = 0; i < row; i++) {
        Phone.action(Canvas.DOWN);
      }
      Phone.action(Canvas.FIRE);
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals(3, g.menuMode);
      Phone.action(Canvas.FIRE);
      Phone.action(Canvas.FIRE);
      Phone.until(row == 3 ? 8 : 3, 100);
      if (row == 3) {
        ready(0);
        play();
      }
    }
  }
}

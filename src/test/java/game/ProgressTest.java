package game;

import static org.junit.Assert.*;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 5: game select, stage intro, result and the saved progress. Sorted by
// name: game select sees Disneyland still locked, the result test's win opens it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
  static MainGame g;

  // Saved at the start: difficulty reached by Dumbo 1, Space Mountain 2,
  // Fireworks 0, Jungle Cruise 1; no best scores; no instructions seen.
  @BeforeClass
  public static void start() throws Exception {
    g = Phone.boot();
    RecordStore rs = RecordStore.openRecordStore("levels", true);
    byte[] reached = {1, 2, 0, 1, 0};
    for (int i = 0; i < 5; i++) {
      rs.addRecord(new byte[] {reached[i], 0, 0, 0}, 0, 4);
    }
    rs.addRecord(new byte[5], 0, 5);
    rs.closeRecordStore();
    Phone.until(18, 100);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.until(3, 200);
  }

  static byte[] saved(int row) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("levels", false);
    byte[] data = rs.getRecord(row + 1);
    rs.closeRecordStore();
    return data;
  }

  static void choose(int game) {
    Phone.until(7, 50);
    for (int i = 0; i < game; i++) {
      Phone.action(Canvas.DOWN);
    }
    Phone.action(Canvas.FIRE);
    Phone.step();
  }

  // Ticks and paints a second MainGame, as the loop would, up to a screen.
  static void run(MainGame m, int state) {
    for (int i = 0; i < 300 && m.gameState != state; i++) {
      m.tick();
      MenuTest.screen(m);
    }
    assertEquals(state, m.gameState);
  }

  static void press(MainGame m, int action) {
    m.keyPressed(action < 0 ? action : m.getKeyCode(action));
  }

  @Test
  public void gameSelectThenInstructionsOnce() throws Exception {
    Phone.until(3, 50);
    Phone.action(Canvas.FIRE);
    Phone.until(7, 50);
    assertEquals("GAME SELECT|DUMBO'S FLIGHT|SPACE MOUNTAIN|FIREWORKS|JUNGLE CRUISE|", MenuTest.screen(g));
    Phone.action(Canvas.UP);
    assertEquals(3, g.selectedLevel);
    Phone.action(Canvas.DOWN);
    assertEquals(0, g.selectedLevel);
    choose(3);
    Phone.until(12, 50);
    assertEquals(1, saved(5)[3]);
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(8, g.gameState);
    Phone.key(Phone.RIGHT_SOFT);
    choose(3);
    Phone.until(8, 50);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.until(7, 50);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.until(3, 50);
  }

  @Test
  public void resultSavesTheWinForTheNextStart() throws Exception {
    Phone.until(3, 50);
    Phone.action(Canvas.FIRE);
    choose(2);
    Phone.until(11, 50);
    Phone.key(Phone.RIGHT_SOFT);
    // A round with no keys runs out: lost.
    Phone.action(Canvas.FIRE);
    Phone.until(22, 50);
    Phone.action(Canvas.FIRE);
    Phone.until(14, 1000);
    assertTrue(MenuTest.screen(g).indexOf("|Try Again!|Score to reach|" + g.assets.getShape(20)[0][0] + "|") > 0);
    assertArrayEquals(new byte[] {0, 0, 0, 0}, saved(2));
    Phone.action(Canvas.FIRE);
    Phone.until(8, 50);
    Phone.action(Canvas.FIRE);
    Phone.until(22, 50);
    Phone.action(Canvas.FIRE);
    Phone.until(16, 1000);
    g.bestScore = 345; // the round's outcome, as the scene sets it: won
    g.won = 1;
    Phone.until(14, 50);
    assertTrue(MenuTest.screen(g).indexOf("|345|New Record!|") > 0);
    assertArrayEquals(new byte[] {1, 1, 89, 0}, saved(2));
    Phone.action(Canvas.FIRE); // to loading, which paints no data while m reloads it
    // A fresh start reads it back: record, Disneyland open, stage intro up to 1.
    MainGame m = new MainGame();
    m.screenWidth = g.screenWidth;
    m.screenHeight = g.screenHeight;
    run(m, 18);
    press(m, Phone.RIGHT_SOFT);
    run(m, 3);
    press(m, Canvas.DOWN);
    press(m, Canvas.FIRE);
    assertTrue(MenuTest.screen(m).indexOf("|Fireworks|345|") > 0);
    press(m, Phone.RIGHT_SOFT);
    press(m, Canvas.FIRE);
    run(m, 7);
    assertTrue(MenuTest.screen(m).endsWith("|DISNEYLAND|"));
    press(m, Canvas.UP);
    assertEquals(4, m.selectedLevel);
    press(m, Canvas.UP);
    press(m, Canvas.UP);
    press(m, Canvas.FIRE);
    run(m, 8);
    press(m, Canvas.RIGHT);
    press(m, Canvas.RIGHT);
    press(m, Canvas.FIRE);
    assertEquals(1, m.levelData[2]);
  }

  @Test
  public void stageIntroOffersUpToTheHighestReached() {
    Phone.until(8, 50);
    Phone.key(Phone.RIGHT_SOFT);
    choose(1);
    Phone.until(10, 50);
    Phone.key(Phone.RIGHT_SOFT);
    assertTrue(MenuTest.screen(g).startsWith("SPACE MOUNTAIN|Start|Instructions|"));
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.FIRE);
    assertEquals(10, g.gameState);
    Phone.key(Phone.RIGHT_SOFT);
    for (int i = 0; i < 3; i++) {
      Phone.action(Canvas.RIGHT);
    }
    Phone.action(Canvas.LEFT);
    Phone.action(Canvas.FIRE);
    assertEquals(1, g.levelData[1]);
    Phone.until(21, 50);
  }
}

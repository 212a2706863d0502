package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

//   Game 4, once every game is past its first difficulty: Jungle Cruise, Space
//   Mountain, Dumbo's Flight and Fireworks in a row, the total kept as its best.
public class DisneylandTest {
  static void next(int screen) {
    Phone.until(14, 100);
    Phone.action(Canvas.FIRE);
    Phone.until(screen, 300);
  }

  @Test
  public void playsTheFourInARowAndALostStageEndsTheRun() throws Exception {
    MainGame g = Phone.boot();
    RecordStore rs = RecordStore.openRecordStore("levels", true);
    for (int i = 0; i < 5; i++) {
      rs.addRecord(new byte[] {1, 0, 0, 0}, 0, 4);
    }
    rs.addRecord(new byte[] {1, 1, 1, 1, 1}, 0, 5);
    rs.closeRecordStore();
    Phone.until(18, 100);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.until(3, 200);
    Phone.action(Canvas.FIRE);
    Phone.until(7, 200);
    for (int i = 0; i < 4; i++) {
      Phone.action(Canvas.DOWN);
    }
    assertEquals(4, g.selectedLevel);
    Phone.action(Canvas.FIRE);
    Phone.until(8, 200);
    Phone.action(Canvas.FIRE);

    Phone.until(23, 300);
    JungleTest.playToWin();
    Phone.until(14, 300);
    assertEquals("Jungle Cruise|" + g.score + "|", MenuTest.screen(g));
    next(21);
    SpaceMountainTest.playToWin();
    next(20);
    DumboTest.playToWin();
    next(22);
    FireworksTest.playToWin();
    Phone.until(14, 300);
    String rows = "Jungle Cruise|" + g.jungleScore + "|Space Mountain|" + g.spaceScore
        + "|Dumbo's Flight|" + g.dumboScore + "|Fireworks|" + g.fireworksScore + "|";
    assertEquals(rows, MenuTest.screen(g));
    int total = g.jungleScore + g.spaceScore + g.dumboScore + g.fireworksScore;
    assertEquals(total, g.score);
    assertEquals(total, g.readValue(ProgressTest.saved(4), 1));
    Phone.action(Canvas.FIRE);
    assertTrue(MenuTest.screen(g).indexOf("|" + total + "|New Record!|") >= 0);
    Phone.action(Canvas.FIRE);
    Phone.until(8, 300);

    // A second run: won Jungle Cruise, lost Space Mountain, back to the
    // stage intro; the next run starts again with Jungle Cruise's target.
    Phone.action(Canvas.FIRE);
    Phone.until(23, 300);
    JungleTest.playToWin();
    next(21);
    SpaceMountainTest.playToLose();
    next(8);
    Phone.action(Canvas.FIRE);
    Phone.until(23, 300);
    assertTrue(MenuTest.screen(g).indexOf("|" + g.assets.getShape(21)[0][0] + "|") >= 0);
  }
}

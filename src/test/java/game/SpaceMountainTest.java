package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

// Space Mountain (DriveScene, screen 21) as MainGame loads and drives it.
public class SpaceMountainTest {

  // Space Mountain reached difficulty 6 (the game reads this after "Sound on?").
  @BeforeClass
  public static void progress() throws Exception {
    Phone.boot();
    RecordStore store = RecordStore.openRecordStore("levels", true);
    store.addRecord(new byte[4], 0, 4);
    store.addRecord(new byte[] {6, 0, 0, 0}, 0, 4);
    store.closeRecordStore();
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static int num(String name) throws Exception {
    return ((Integer) field(field(Phone.game, "spaceMountain"), name)).intValue();
  }

  // From the boot (or any screen) to the ready screen of Space Mountain at a difficulty.
  static void enter(int difficulty) throws Exception {
    if (Phone.game.gameState < 3) {
      Phone.until(18, 100);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.until(3, 200);
      Phone.action(Canvas.FIRE);
      Phone.until(7, 200);
      Phone.action(Canvas.DOWN);
      Phone.action(Canvas.FIRE);
      Phone.until(10, 200);
      Phone.key(Phone.RIGHT_SOFT);
    } else {
      Phone.game.loadScreen(8);
    }
    Phone.until(8, 200);
    Phone.level(difficulty);
    Phone.action(Canvas.FIRE);
    Phone.until(21, 300);
  }

  // From the ready screen: starts the round and plays it to its end, pressing
  // FIRE three ticks before each target meets the sight, but for the targets
  // (counted from 0 as they come) whose bit is set in miss.
  static void play(long miss) throws Exception {
    Phone.action(Canvas.FIRE);
    int target = 0;
    while (true) {
      Phone.step();
      if (Phone.game.gameState != 21) {
        return;
      }
      Vector actors = (Vector) field(field(Phone.game, "spaceMountain"), "actors");
      for (int i = 0; i < actors.size(); i++) {
        int[] a = (int[]) actors.elementAt(i);
        if (a[0] + 3 * a[3] == 0 && a[1] + 3 * a[4] == 0 && (miss >> target++ & 1) == 0) {
          Phone.action(Canvas.FIRE);
        }
      }
    }
  }

  public static void playToWin() throws Exception {
    play(0);
  }

  public static void playToLose() throws Exception {
    play(-1);
  }

  @Test
  public void roundIsLostThenWon() throws Exception {
    enter(0);
    assertEquals(0, Phone.game.menuMode);
    assertTrue(Phone.game.ready);
    playToLose();
    Phone.until(14, 100);
    assertEquals(0, Phone.game.bestScore);
    assertEquals(0, Phone.game.won);
    Phone.key(Phone.LEFT_SOFT);
    Phone.until(8, 100);
    for (int i = 0; i < 6; i++) {
      Phone.action(Canvas.LEFT);
    }
    Phone.action(Canvas.FIRE);
    Phone.until(21, 300);
    playToWin();
    Phone.until(14, 100);
    assertEquals(20 * (1 + 2 + 3 + 4 + 5 + 6 + 7 + 8), Phone.game.bestScore);
    assertEquals(1, Phone.game.won);
  }

  // A target that gets past breaks the row of hits: 20, 40, miss, 20, 40, ...
  @Test
  public void missedTargetBreaksTheCombo() throws Exception {
    enter(0);
    play(1 << 2);
    assertEquals(60 + 300, Phone.game.bestScore);
    assertEquals(1, Phone.game.won);
    enter(0);
    play(1 << 2 | 1 << 5);
    assertEquals(60 + 60 + 60, Phone.game.bestScore);
    assertEquals(0, Phone.game.won);
  }

  // Each difficulty's track and targets play through: won with every shot on time,
  // lost with none; the score to reach grows with the difficulty.
  @Test
  public void everyDifficultyCanBeWonAndLost() throws Exception {
    int last = 0;
    for (int d = 0; d < 7; d++) {
      enter(d);
      playToWin();
      Phone.until(14, 100);
      int target = Phone.game.assets.getShape(19)[0][d];
      assertTrue(target > last);
      last = target;
      assertTrue("difficulty " + d, Phone.game.bestScore >= target);
      assertEquals(1, Phone.game.won);
      enter(d);
      playToLose();
      Phone.until(14, 100);
      assertEquals(0, Phone.game.won);
    }
  }

  // FIRE shoots only on the track and while a charge is ready; charges come
  // back one per 16 ticks, up to 6.
  @Test
  public void fireNeedsTheTrackAndACharge() throws Exception {
    enter(0);
    Phone.action(Canvas.FIRE);
    Phone.steps(30 + 40);
    assertEquals(0, num("onTrack"));
    int charges = num("nitroCharges");
    assertTrue(charges > 0);
    Phone.action(Canvas.FIRE);
    assertEquals(charges, num("nitroCharges"));
    while (num("onTrack") == 0) {
      Phone.step();
    }
    charges = num("nitroCharges");
    for (int i = 0; i <= charges; i++) {
      Phone.action(Canvas.FIRE);
    }
    assertEquals(0, num("nitroCharges"));
    assertEquals(charges, ((Vector) field(field(Phone.game, "spaceMountain"), "particles")).size());
    Phone.steps(16);
    assertEquals(1, num("nitroCharges"));
    Phone.steps(16 * 6);
    assertEquals(6, num("nitroCharges"));
  }

  // The right soft key pauses; Resume, Sound, Help, Game Menu, Main Menu.
  @Test
  public void pauseMenu() throws Exception {
    enter(0);
    Phone.action(Canvas.FIRE);
    Phone.steps(40);
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, Phone.game.menuMode);
    int distance = num("distance");
    Phone.steps(5);
    assertEquals(distance, num("distance"));
    Phone.action(Canvas.FIRE);                      // Resume
    assertEquals(1, Phone.game.menuMode);
    Phone.step();
    assertTrue(num("distance") > distance);

    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.FIRE);                      // Sound: off, so the cursor is on "on"
    Phone.action(Canvas.FIRE);
    assertTrue(Phone.game.isSoundAvailable());
    Phone.action(Canvas.FIRE);
    assertFalse(Phone.game.isSoundAvailable());
    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.DOWN);
    Phone.action(Canvas.FIRE);                      // Help
    assertEquals(2, ((Integer) field(Phone.game, "pageIndex")).intValue());
    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);                      // Game Menu? ...
    Phone.key(Phone.RIGHT_SOFT);                    // ... no
    assertEquals(21, Phone.game.gameState);
    assertEquals(3, Phone.game.menuMode);
    Phone.action(Canvas.FIRE);
    Phone.action(Canvas.FIRE);                      // ... yes
    Phone.until(8, 200);

    enter(0);
    Phone.action(Canvas.FIRE);
    Phone.steps(40);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);                      // Main Menu
    Phone.action(Canvas.FIRE);
    Phone.until(3, 200);
  }
}

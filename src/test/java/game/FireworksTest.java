package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

//   Fireworks (GameLevel, screen 22) as MainGame loads and drives it.
public class FireworksTest {
  static final int NONE = 99;
  static boolean started;

  // From the ready screen (22, menuMode 0, ready): starts the round and plays it
  // to its end (loadScreen(14)), pressing each shell's key as it reaches its slot.
  public static void playToWin() {
    play(0, -1, 0);
  }

  // The same, pressing no key.
  public static void playToLose() {
    play(NONE, -1, 0);
  }

  // Presses the key of each shell `early` ticks before it is at its slot
  // (NONE: not at all), but that of row `odd` `oddEarly` ticks before.
  static void play(int early, int odd, int oddEarly) {
    MainGame g = Phone.game;
    short[][] rows = g.assets.getShape(g.levelData[g.selectedLevel] + 1);
    Phone.action(Canvas.FIRE);
    while (g.menuMode == 0) {
      Phone.step();
    }
    for (int tick = 0; g.gameState == 22; tick++) {
      for (int r = 0; r < rows.length; r++) {
        int e = r == odd ? oddEarly : early;
        if (e != NONE && rows[r][2] + 1 - e == tick) {
          Phone.digit(rows[r][4]);
        }
      }
      Phone.step();
    }
  }

  // To the ready screen of Fireworks at difficulty d, all difficulties open.
  static MainGame toRound(int d) throws Exception {
    MainGame g = Phone.boot();
    if (!started) {
      started = true;
      RecordStore store = RecordStore.openRecordStore("levels", true);
      for (int i = 0; i < 5; i++) {
        store.addRecord(new byte[] {(byte) (i == 2 ? 7 : 0), 0, 0, 0}, 0, 4);
      }
      store.addRecord(new byte[] {0, 0, 1, 0, 0}, 0, 5);
      store.closeRecordStore();
      Phone.until(18, 100);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.until(3, 200);
    }
    while (g.gameState == 22) {
      Phone.step();
    }
    if (g.gameState == 3) {
      Phone.action(Canvas.FIRE);
      Phone.until(7, 200);
      Phone.action(Canvas.DOWN);
      Phone.action(Canvas.DOWN);
    } else {
      Phone.until(14, 200);
    }
    Phone.action(Canvas.FIRE);
    Phone.until(8, 200);
    Phone.level(d);
    Phone.action(Canvas.FIRE);
    Phone.until(22, 200);
    assertEquals(d, g.levelData[2]);
    assertTrue(g.menuMode == 0 && g.ready);
    return g;
  }

  static int target(MainGame g) {
    return g.assets.getShape(20)[0][g.levelData[2]];
  }

  static void assertResult(MainGame g, int score, boolean won) {
    Phone.until(14, 200);
    assertEquals(score, g.bestScore);
    assertEquals(won ? 1 : 0, g.won);
    assertEquals(won, g.bestScore >= target(g));
  }

  @Test
  public void roundIsLostWithoutKeysAndWonWithThem() throws Exception {
    MainGame g = toRound(0);
    playToLose();
    assertResult(g, 0, false);
    toRound(0);
    int n = g.assets.getShape(1).length;
    playToWin();
    // every shell caught in one combo: 20 x (1 + 2 + ... + n)
    assertResult(g, 10 * n * (n + 1), true);
  }

  @Test
  public void lateKeyMissesItsShellAndBreaksTheComboAtOnce() throws Exception {
    MainGame g = toRound(0);
    int n = g.assets.getShape(1).length;
    // row 2's key comes 6 ticks late: it breaks the combo of rows 0-1 at once,
    // row 3 is caught before the missed shell leaves the screen and breaks it
    // again, rows 4.. make the last combo
    play(0, 2, -6);
    assertResult(g, 10 * 2 * 3 + 10 * 1 * 2 + 10 * (n - 4) * (n - 3), true);
  }

  // Colours of the screen around (x, y), r pixels each way.
  static int[] pixels(MainGame g, int x, int y, int r) {
    Image image = Image.createImage(g.screenWidth, g.screenHeight);
    g.paint(image.getGraphics());
    int[] rgb = new int[(2 * r + 1) * (2 * r + 1)];
    image.getRGB(rgb, 0, 2 * r + 1, x - r, y - r, 2 * r + 1, 2 * r + 1);
    return rgb;
  }

  static int count(int[] rgb, int colour) {
    int n = 0;
    for (int i = 0; i < rgb.length; i++) {
      n += (rgb[i] & 0xFFFFFF) == colour ? 1 : 0;
    }
    return n;
  }

  @Test
  public void shellsKeyIsDrawnAtItsSlotAndACatchBursts() throws Exception {
    MainGame g = toRound(0);
    short[] layout = g.assets.getShape(0)[0];
    short[] row = g.assets.getShape(1)[0];
    // the slot's centre, laid out as GameLevel lays it out
    int x = (g.screenWidth - layout[1] * layout[3]) / 2 + layout[1] / 2 + row[3] % layout[3] * layout[1];
    int y = g.screenHeight - layout[4] + row[3] / layout[3] * layout[1];
    Phone.action(Canvas.FIRE);
    while (g.menuMode == 0) {
      Phone.step();
    }
    Phone.steps(row[0] + 1);
    assertEquals(0xFFFFFF, pixels(g, x, y, 0)[0] & 0xFFFFFF);
    Phone.steps(row[2] - row[0]);
    Phone.digit(row[4]);
    Phone.steps(3);
    int[] around = pixels(g, x, y, 15);
    assertEquals(0, count(around, 0xFFFFFF));
    assertTrue(count(around, 0x373737) < around.length - 4);
    while (g.gameState == 22) {
      Phone.step();
    }
    assertResult(g, 20, false);
  }

  @Test
  public void everyDifficultyIsWonWithKeysOneTickOffAndHarderThanTheLast() throws Exception {
    int last = 0;
    for (int d = 0; d < 7; d++) {
      int n = 0;
      // one tick early or late still catches every shell in one combo
      for (int early = -1; early <= 1; early += 2) {
        MainGame g = toRound(d);
        n = g.assets.getShape(1 + d).length;
        play(early, -1, 0);
        assertResult(g, 10 * n * (n + 1), true);
      }
      // and without keys the target (above 0) is not reached
      assertTrue(target(Phone.game) > (d == 0 ? 0 : Phone.game.assets.getShape(20)[0][d - 1]));
      assertTrue(n > last);
      last = n;
    }
  }

  @Test
  public void pauseMenuFreezesTheRoundResumesAndLeavesIt() throws Exception {
    MainGame g = toRound(0);
    Phone.action(Canvas.FIRE);
    Phone.steps(60);
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, g.menuMode);
    Phone.steps(1000);   // longer than the round
    assertEquals(22, g.gameState);
    Phone.action(Canvas.FIRE);   // Resume
    assertEquals(1, g.menuMode);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);   // Game Menu, then yes
    Phone.action(Canvas.FIRE);
    Phone.until(8, 200);
    Phone.action(Canvas.FIRE);
    Phone.until(22, 200);
    Phone.action(Canvas.FIRE);   // the countdown can be paused too
    Phone.key(Phone.RIGHT_SOFT);
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);   // Main Menu, then yes
    Phone.action(Canvas.FIRE);
    Phone.until(3, 200);
  }
}

/*
 * Drives the main menu and its screens through the shared Phone helpers, on one MainGame booted in
 * start with five level records stored and the sound question answered yes. Most tests begin on
 * screen 3, the main menu. They move the highlight with DOWN or UP, select with the FIRE key code
 * or the left soft key, and back out with the right soft key, so each test leaves the game where
 * the next one expects it. screen captures the text one paint draws, which most assertions
 * compare, and tune reads the music player's state.
 */
package game;

import static org.junit.Assert.*;
import java.awt.Graphics2D;
import java.lang.reflect.Field;
import app.ui.ScrollBox;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// Issue 4: the menus, driven with the phone's keys. Sorted by name, so that the
// two tests that end the MIDlet (portal..., quit...) come after the others.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Shared by every test. fire holds the device key code for FIRE, since Phone.key takes raw
   * codes.
   */
  static MainGame g;
  /**
   * Player state read just after the sound question is answered, checked later by
   * soundQuestionYesPlaysNoLeavesOff.
   */
  static int fire, tuneAfterYes;

  // The strings one paint of the screen draws, each followed by '|'.
  static String screen(GameCanvas c) {
    // Final so that the anonymous graphics subclass below can append to it.
    final StringBuffer shown = new StringBuffer();
    J2SEMutableImage img = new J2SEMutableImage(c.screenWidth, c.screenHeight);
    Graphics2D awt = (Graphics2D) img.getImage().getGraphics();
    awt.setClip(0, 0, c.screenWidth, c.screenHeight);
    c.paint(new J2SEDisplayGraphics(awt, img) {
      // Text is recorded in paint order instead of drawn; all other drawing goes to the throwaway
      // image.
      public void drawString(String s, int x, int y, int a) { shown.append(s).append('|'); }
    });
    return shown.toString();
  }

  // -1: no tune loaded; else the player's state (STARTED while it plays).
  static int tune(GameCanvas c) throws Exception {
    // Looked up on GameCanvas itself, since c is a subclass such as MainGame and getDeclaredField
    // does not search superclasses.
    Field f = GameCanvas.class.getDeclaredField("player");
    f.setAccessible(true);
    Player p = (Player) f.get(c);
    return p == null ? -1 : p.getState();
  }

  /**
   * Waits for the main menu, presses DOWN row times and then the select key, and steps once so the
   * chosen screen loads; rows count from the highlight on arrival.
   */
  static void open(int row, int selectKey) {
    Phone.until(3, 100);
    for (int i = 0; i < row; i++) {
      Phone.action(Canvas.DOWN);
    }
    Phone.key(selectKey);
    Phone.step();
  }

  static void shows(String first, String title) {
    String s = screen(g);
    // The title is the last string painted, so it is matched at the end; first is matched at the
    // start.
    assertTrue(s, s.startsWith(first) && s.endsWith(title + "|"));
  }

  @BeforeClass
  public static void start() throws Exception {
    g = Phone.boot();
    fire = g.getKeyCode(Canvas.FIRE);
    RecordStore rs = RecordStore.openRecordStore("levels", true);
    for (int i = 0; i < 5; i++) {
      rs.addRecord(new byte[] {1, 1, (byte) i, 0}, 0, 4);
    }
    rs.closeRecordStore();
    Phone.until(18, 100);
    // The left soft key answers the sound question yes, which starts the tune.
    Phone.key(Phone.LEFT_SOFT);
    Phone.until(3, 200);
    tuneAfterYes = tune(g);
  }

  @Test
  public void aboutShowsVersionAndScrolls() {
    open(5, Phone.LEFT_SOFT);
    // About is row 5 and is screen 999.
    assertEquals(999, g.gameState);
    shows("Version: 1.0.0|Disneyland|Four rides", "About");
    // DOWN scrolls one line, dropping the version line.
    Phone.action(Canvas.DOWN);
    shows("Disneyland|Four rides", "About");
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, g.gameState);
  }

  // A box drawn where it is placed, with its scroll bar; a text that ends in
  // spaces wraps without them.
  @Test
  public void boxAndTextWrap() {
    // The trailing spaces are dropped, leaving a single line.
    assertArrayEquals(new String[] {"aaaa"}, RenderUtil.wrapText("aaaa  ", 30, -1));
    ScrollBox box = ScrollBox.create(20, 30, 100, 60, true);
    box.setText("one two three four five six seven eight nine ten eleven twelve", 3, -1);
    Image img = Image.createImage(176, 220);
    box.paint(img.getGraphics(), 0, 5);
    int[] px = new int[1];
    // The pixel at (111, 85) lies just inside the box's right edge, where its scroll bar grey is
    // expected.
    img.getRGB(px, 0, 1, 111, 85, 1, 1);
    assertEquals(0x7d7d7d, px[0] & 0xffffff);
  }

  @Test
  public void helpTopicsScrollAndTurn() {
    open(3, fire);
    assertEquals("Introduction|Games|Keys|", screen(g));
    // UP from the first topic wraps to Keys, the last one.
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);
    shows("Menus: UP and DOWN|choose,", "Keys");
    Phone.action(Canvas.DOWN);
    shows("choose,", "Keys");
    Phone.action(Canvas.UP);
    shows("Menus: UP and DOWN|choose,", "Keys");
    // RIGHT turns to the next topic, from Keys round to Introduction; LEFT turns back.
    Phone.action(Canvas.RIGHT);
    shows("There are 4", "Introduction");
    Phone.action(Canvas.LEFT);
    shows("Menus:", "Keys");
    // Each right soft press goes back one level: from the topic to the list, then to the main
    // menu.
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals("Introduction|Games|Keys|", screen(g));
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, g.gameState);
  }

  @Test
  public void mainMenuOpensEachRow() {
    Phone.until(3, 100);
    assertEquals("Play|Record|Option|Help|More Games|About|Exit|", screen(g));
    // Screens that rows 0 to 5 open; Exit is left to quitAsksThenEnds. Even rows are picked with
    // FIRE and odd rows with the left soft key, so both select keys are covered.
    int[] opens = {7, 6, 5, 4, 99, 999};
    for (int row = 0; row < opens.length; row++) {
      open(row, row % 2 == 0 ? fire : Phone.LEFT_SOFT);
      Phone.until(opens[row], 50);
      Phone.key(Phone.RIGHT_SOFT);
    }
    Phone.until(3, 50);
  }

  @Test
  public void optionSwitchesTheTune() throws Exception {
    open(2, fire);
    // An empty first string always matches, so only the end is checked.
    shows("", "Music|On");
    Phone.action(Canvas.FIRE);
    shows("", "Music|Off");
    assertFalse(g.isSoundAvailable());
    // Off stops the tune but keeps it loaded as PREFETCHED; On starts it again.
    assertEquals(Player.PREFETCHED, tune(g));
    Phone.action(Canvas.FIRE);
    shows("", "Music|On");
    assertEquals(Player.STARTED, tune(g));
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, g.gameState);
  }

  @Test
  public void portalBackOrYes() {
    open(4, fire);
    assertTrue(screen(g).indexOf("OPERATOR'S") > 0);
    // Right soft backs out with no request and no exit. Left soft twice sends the portal request
    // and marks the MIDlet destroyed.
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, g.gameState);
    assertTrue(Phone.requests.isEmpty() && !Phone.destroyed);
    open(4, Phone.LEFT_SOFT);
    Phone.key(Phone.LEFT_SOFT);
    assertEquals("http://www.games-portal.example/gameslink/sg.htm", Phone.requests.firstElement());
    assertTrue(Phone.destroyed);
    Phone.key(Phone.RIGHT_SOFT);
  }

  @Test
  public void quitAsksThenEnds() {
    // The portal test runs earlier by name and leaves this set.
    Phone.destroyed = false;
    Phone.until(3, 50);
    // UP from Play wraps to Exit.
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);
    assertTrue(screen(g).endsWith("Exit the game?|"));
    // Right soft twice leaves the MIDlet running; left soft then ends it.
    Phone.key(Phone.RIGHT_SOFT);
    assertTrue(screen(g).endsWith("Exit|"));
    Phone.key(Phone.RIGHT_SOFT);
    assertFalse(Phone.destroyed);
    Phone.key(Phone.LEFT_SOFT);
    assertTrue(Phone.destroyed);
    Phone.key(Phone.RIGHT_SOFT); // back on Exit, then down wraps to Play
    Phone.action(Canvas.DOWN);
  }

  @Test
  public void recordShowsEachGamesBest() {
    Phone.until(3, 50);
    open(1, fire);
    // Each game's best, in the order the record screen draws them.
    assertEquals("Dumbo's Flight|256|Space Mountain|257|Fireworks|258|Jungle Cruise|259|Disneyland|260|", screen(g));
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(3, g.gameState);
  }

  @Test
  public void soundQuestionYesPlaysNoLeavesOff() throws Exception {
    assertEquals(Player.STARTED, tuneAfterYes);
    // A second game, ticked by hand up to 100 times until the sound question, screen 18, shows.
    MainGame fresh = new MainGame();
    for (int i = 0; i < 100 && fresh.gameState != 18; i++) {
      fresh.tick();
    }
    // Right soft answers no: screen 16, with sound off and no player loaded.
    fresh.keyPressed(Phone.RIGHT_SOFT);
    assertEquals(16, fresh.gameState);
    assertFalse(fresh.isSoundAvailable());
    assertEquals(-1, tune(fresh));
  }
}

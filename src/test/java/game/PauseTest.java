/*
 * Drives the single game from Phone.boot through the MIDlet pause and start calls to check what
 * survives them. With sound on, pausing on the menu stops the tune, and starting brings back the
 * same screen, cursor and tune. Then a Fireworks round is played to screen 22; a pause and start
 * there must leave menu mode 3 with the tune silent until FIRE picks Resume.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

//   The phone pauses the MIDlet (pauseApp) and starts it again (startApp).
public class PauseTest {
  @Test
  public void menusResumeWhereTheyWereAndPlaysResumeIntoThePauseMenu() throws Exception {
    MainGame g = Phone.boot();
    // Lifecycle calls go to the current MIDlet's MIDletAccess, as the device would make them.
    MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    Phone.until(18, 100);
    Phone.key(Phone.LEFT_SOFT);                     // sound on
    Phone.until(3, 200);
    Phone.action(Canvas.DOWN);
    assertEquals(Player.STARTED, MenuTest.tune(g));

    phone.pauseApp();
    assertTrue(g.paused);
    assertFalse(Player.STARTED == MenuTest.tune(g));
    phone.startApp();
    assertFalse(g.paused);
    assertEquals(3, g.gameState);
    assertEquals(Player.STARTED, MenuTest.tune(g));
    Phone.action(Canvas.FIRE);                      // the menu kept its place: Record
    Phone.until(6, 10);

    Phone.key(Phone.RIGHT_SOFT);
    Phone.until(3, 10);
    Phone.action(Canvas.FIRE);                      // Play -> Fireworks
    // Two DOWN presses move the game-select cursor onto Fireworks.
    ProgressTest.choose(2);
    Phone.until(11, 200);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.until(8, 10);
    Phone.action(Canvas.FIRE);
    Phone.until(22, 300);
    Phone.action(Canvas.FIRE);
    Phone.steps(40);
    // Menu mode 1 here is the mode the round returns to after Resume.
    assertEquals(1, g.menuMode);

    phone.pauseApp();
    phone.startApp();
    assertEquals(22, g.gameState);
    assertEquals(3, g.menuMode);
    assertFalse(Player.STARTED == MenuTest.tune(g));
    Phone.action(Canvas.FIRE);                      // Resume: play and its tune go on
    assertEquals(1, g.menuMode);
    assertEquals(Player.STARTED, MenuTest.tune(g));
  }
}

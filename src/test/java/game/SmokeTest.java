package game;

import static org.junit.Assert.*;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class SmokeTest {
  @Test
  public void startsToMenu() throws Exception {
    MainGame g = Phone.boot();
    System.out.println("size " + g.screenWidth + "x" + g.screenHeight + " state " + g.gameState);
    Phone.until(18, 100);
    Phone.key(Phone.LEFT_SOFT);
    Phone.until(3, 200);
    System.out.println("menu " + g.gameState);
  }
}

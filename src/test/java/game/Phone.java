package game;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

//   Test helper: starts X in MicroEmulator's headless device in this JVM,
//   then stops the game loop so that a test ticks, paints and presses keys
//   itself, the way the loop and the device do.
public final class Phone {
  public static MainGame game;
  public static Vector requests = new Vector();
  public static boolean destroyed;
  private static Graphics screen;

  public static MainGame boot() throws Exception {
    if (game != null) {
      return game;
    }
    Headless.main(new String[] {"--usesystemclassloader", "X"});
    final MicroEmulator device = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator(new MicroEmulator() {
      public RecordStoreManager getRecordStoreManager() { return device.getRecordStoreManager(); }
      public Launcher getLauncher() { return device.getLauncher(); }
      public String getAppProperty(String key) { return device.getAppProperty(key); }
      public java.io.InputStream getResourceAsStream(String name) { return device.getResourceAsStream(name); }
      public void notifyDestroyed(MIDletContext context) { destroyed = true; }
      public void destroyMIDletContext(MIDletContext context) { }
      public int checkPermission(String permission) { return device.checkPermission(permission); }
      public boolean platformRequest(String url) { requests.addElement(url); return false; }
    });
    game = GameCanvas.getInstance();
    while (game.gameState == 0) {
      Thread.sleep(5);
    }
    game.destroy();
    for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
      for (int k = 0; k < stack.length; k++) {
        if (stack[k].getMethodName().equals("run") && stack[k].getClassName().equals("game.GameCanvas")) {
          ((Thread) e.getKey()).join();
        }
      }
    }
    screen = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
    return game;
  }

  // One pass of the loop: update, then paint.
  public static void step() {
    game.tick();
    game.paint(screen);
  }

  public static void steps(int n) {
    for (int i = 0; i < n; i++) {
      step();
    }
  }

  // Steps until the screen is the one asked for; fails after limit steps.
  public static void until(int state, int limit) {
    for (int i = 0; i < limit && game.gameState != state; i++) {
      step();
    }
    if (game.gameState != state) {
      throw new AssertionError("screen " + game.gameState + ", not " + state);
    }
  }

  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

  public static void key(int deviceKey) {
    game.keyPressed(deviceKey);
    game.paint(screen);
  }

  public static void action(int gameAction) {
    key(game.getKeyCode(gameAction));
  }

  // In the stage intro: LEFT down to difficulty 0, then RIGHT up to d.
  public static void level(int d) {
    for (int i = 0; i < 6; i++) {
      action(Canvas.LEFT);
    }
    for (int i = 0; i < d; i++) {
      action(Canvas.RIGHT);
    }
  }

  public static void digit(int n) {
    key(Canvas.KEY_NUM0 + n);
  }
}

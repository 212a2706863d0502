/*
 * Forwards each MIDlet lifecycle callback to the single shared GameCanvas: start receives this
 * MIDlet, while pause and destroy take no arguments.
 */
import game.GameCanvas;

import javax.microedition.midlet.MIDlet;

public class X
  extends MIDlet {
  //---------------------------------------------------------------------------
  protected void startApp() {
    GameCanvas.getInstance().start(this);
  }
  protected void pauseApp() {
    GameCanvas.getInstance().pause();
  }
  protected void destroyApp(boolean arg) {
    GameCanvas.getInstance().destroy();
  }
  //---------------------------------------------------------------------------
}

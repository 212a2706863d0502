import game.GameCanvas;

import javax.microedition.midlet.MIDlet;

public class X
  extends MIDlet {
  //---------------------------------------------------------------------------
  protected void startApp() {
    ((GameCanvas) GameCanvas.getInstance()).start(this);
  }
  protected void pauseApp() {
    GameCanvas.getInstance().pause();
  }
  protected void destroyApp(boolean arg) {
    ((GameCanvas) GameCanvas.getInstance()).destroy();
  }
  //---------------------------------------------------------------------------
}

/*
 * Runs a single shared canvas: start() shows it full screen and starts a thread whose run() loop
 * calls tick(), repaint() and serviceRepaints() once a frame unless paused. Subclasses supply
 * enterState, exitState, handleKey and update, and switchState() chains the first two around a
 * change of gameState. Key presses and frame updates both run under one lock, so they never
 * overlap. Helpers pack big-endian integers into byte rows and keep those rows in the "levels"
 * record store, and one MIDI player loops the current tune while music is enabled.
 */
package game;

import java.util.Vector;

import app.ui.FontRenderer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//   The one full-screen canvas of the program: the game loop, the screen
//   state machine, the keys, the saved progress and the music.
public abstract class GameCanvas extends Canvas implements Runnable {
  /**
   * Created on first use by getInstance(); since getCanvas() returns it as a GameCanvas, MainGame
   * is a subclass of this class.
   */
  private static MainGame instance;
  public static FontRenderer fontRenderer = new FontRenderer();
  public static boolean firstRun = false;

  public int gameState;
  public int drawState;
  public int keyCode;
  public boolean keyPressed;
  public int screenWidth, screenHeight, fontHeight;
  public boolean needsRepaint, tickEnabled;
  /**
   * Written by start() and pause() and read by the loop thread; while true the loop still sleeps
   * each frame but skips tick and repaint.
   */
  public volatile boolean paused;
  /**
   * Target length of one frame in milliseconds; 100 allows at most about ten frames a second.
   */
  public long frameDelay = 100L;
  public String version = "1.0.0";
  public int focusIndex, hoverIndex, pressedIndex;

  private MIDlet midlet;
  /**
   * Cleared by destroy(); the loop thread reads it and ends after the frame in progress.
   */
  private volatile boolean running;
  /**
   * Shared by tick() and keyPressed(), so update() and handleKey() never run at the same time.
   */
  private final Object lock = new Object();
  private Player player;
  /**
   * Tune number, kept even while music is off, so that enabling music later loads this tune.
   */
  private int tune = 1;
  private boolean musicEnabled;
  //---------------------------------------------------------------------------
  public static MainGame getInstance() {
    if (instance == null) {
      instance = new MainGame();
    }
    return instance;
  }
  //---------------------------------------------------------------------------
  public static GameCanvas getCanvas() {
    return getInstance();
  }
  //---------------------------------------------------------------------------
  protected abstract void enterState();
  protected abstract void exitState();
  protected abstract void handleKey();
  public abstract boolean isTransient();
  //---------------------------------------------------------------------------
  public final void start(MIDlet owner) {
    // A second call means the MIDlet is resuming: the canvas and its thread already exist, so it
    // only unpauses and restarts music.
    if (this.midlet != null) {
      this.paused = false;
      onResume();
      return;
    }
    this.midlet = owner;
    setFullScreenMode(true);
    Display.getDisplay(owner).setCurrent(this);
    // Sizes are read only after full-screen mode is set and the canvas is made current.
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.fontHeight = Font.getDefaultFont().getHeight();
    this.running = true;
    new Thread(this).start();
  }
  //---------------------------------------------------------------------------
  public final void pause() {
    this.paused = true;
    stopMusic();
  }
  //---------------------------------------------------------------------------
  public void onResume() {
    // Music stays silent on transient screens.
    if (!isTransient()) {
      playMusic();
    }
  }
  //---------------------------------------------------------------------------
  public final void destroy() {
    // Ends the loop thread and frees the player. exit() needs start() to have run first, since it
    // calls notifyDestroyed on the stored MIDlet.
    this.running = false;
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }
  }
  //---------------------------------------------------------------------------
  public final void exit() {
    destroy();
    this.midlet.notifyDestroyed();
  }
  //---------------------------------------------------------------------------
  public final MIDlet getOwner() {
    return this.midlet;
  }
  //---------------------------------------------------------------------------
  public final void logError(Exception e) {
    e.printStackTrace();
  }
  //---------------------------------------------------------------------------
  public void run() {
    while (this.running) {
      long begin = System.currentTimeMillis();
      if (!this.paused) {
        tick();
        repaint();
        // serviceRepaints blocks until paint has run, so a frame is drawn before the next tick
        // starts.
        serviceRepaints();
      }
      // Sleeps for what remains of the frame: if tick and paint took 30 ms of a 100 ms frame, it
      // waits 70 ms; if they took 120 ms, it still sleeps 1 ms so other threads get to run.
      long wait = this.frameDelay - (System.currentTimeMillis() - begin);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {
      }
    }
  }
  //---------------------------------------------------------------------------
  public final void tick() {
    synchronized (this.lock) {
      update();
    }
  }
  //---------------------------------------------------------------------------
  protected void update() {
  }
  //---------------------------------------------------------------------------
  protected void paint(Graphics g) {
    this.needsRepaint = false;
  }
  //---------------------------------------------------------------------------
  public final void switchState(int state) {
    // exitState sees the old state and enterState the new one; drawState copies gameState only
    // after enterState, so it also picks up any state that enterState itself sets.
    exitState();
    this.gameState = state;
    enterState();
    this.drawState = this.gameState;
  }
  //---------------------------------------------------------------------------
  //   Device keys become the game's codes: 1/2 soft keys, 3..6 up, down,
  //   left, right, 7 fire, 10..19 the number keys.
  protected void keyPressed(int key) {
    int code = 0;
    if (key >= KEY_NUM0 && key <= KEY_NUM9) {
      // KEY_NUM0..KEY_NUM9 are consecutive codes, so for example the 5 key gives 15.
      code = key - KEY_NUM0 + 10;
    } else if (key == -6) {
      code = 1;
    } else if (key == -7) {
      code = 2;
    } else {
      switch (getGameAction(key)) {
        case UP:
          code = 3;
          break;
        case DOWN:
          code = 4;
          break;
        case LEFT:
          code = 5;
          break;
        case RIGHT:
          code = 6;
          break;
        case FIRE:
          code = 7;
          break;
      }
    }
    // Keys that match nothing still arrive as code 0, and handleKey is called for them too.
    synchronized (this.lock) {
      this.keyCode = code;
      this.keyPressed = true;
      handleKey();
    }
  }
  //---------------------------------------------------------------------------
  public final int readInt(byte[] data, int offset) {
    // Masking with 255 stops sign extension: a byte of -1 adds 255, not -1. Bytes are read high
    // first, the order writeInt writes them.
    return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
  }
  //---------------------------------------------------------------------------
  public final void writeInt(int value, byte[] data, int offset) {
    data[offset] = (byte) (value >> 24);
    data[offset + 1] = (byte) (value >> 16);
    data[offset + 2] = (byte) (value >> 8);
    data[offset + 3] = (byte) value;
  }
  //---------------------------------------------------------------------------
  public final int readValue(byte[] data, int offset) {
    // Reads an unsigned 16-bit value in 0..65535; writeValue keeps only the low 16 bits, so 70000
    // reads back as 4464 and -1 as 65535.
    return (data[offset] & 255) << 8 | data[offset + 1] & 255;
  }
  //---------------------------------------------------------------------------
  public final void writeValue(int value, byte[] data, int offset) {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }
  //---------------------------------------------------------------------------
  //   Saved progress: one record a row, record id first + row + 1.
  public final void initLevelVector(Vector rows) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("levels", true);
      // Fills only as many rows as both the vector and the store have; with an empty store the
      // vector is left as it is.
      for (int i = 0; i < rows.size() && i < store.getNumRecords(); i++) {
        rows.setElementAt(store.getRecord(i + 1), i);
      }
    } catch (Exception e) {
      logError(e);
    } finally {
      closeStore(store);
    }
  }
  //---------------------------------------------------------------------------
  public final void seedLevelVector(Vector rows, int first) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("levels", true);
      // Skips rows whose records already exist: with 3 records, first 0 and 5 rows, rows 3 and 4
      // are added as records 4 and 5.
      for (int i = store.getNumRecords() - first; i < rows.size(); i++) {
        byte[] row = (byte[]) rows.elementAt(i);
        store.addRecord(row, 0, row.length);
      }
    } catch (Exception e) {
      logError(e);
    } finally {
      closeStore(store);
    }
  }
  //---------------------------------------------------------------------------
  public final void saveVector(Vector rows, int first) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("levels", true);
      for (int i = 0; i < rows.size(); i++) {
        byte[] row = (byte[]) rows.elementAt(i);
        // Overwrites existing records only, so rows must be seeded first. setRecord on a missing
        // id throws, which ends the loop; the error is logged and any remaining rows are not
        // written.
        store.setRecord(first + i + 1, row, 0, row.length);
      }
    } catch (Exception e) {
      logError(e);
    } finally {
      closeStore(store);
    }
  }
  //---------------------------------------------------------------------------
  private void closeStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      logError(e);
    }
  }
  //---------------------------------------------------------------------------
  //   Music: tune 1 plays in the menus, 2..5 in the four games.
  public final boolean isSoundAvailable() {
    // Returns the user's setting, while isMusicAvailable reports whether a player actually loaded.
    return this.musicEnabled;
  }
  //---------------------------------------------------------------------------
  public final boolean isMusicAvailable() {
    return this.player != null;
  }
  //---------------------------------------------------------------------------
  public final void setMusicEnabled(boolean on) {
    this.musicEnabled = on;
    if (on) {
      // The flag is set first because loadTune builds no player while music is off.
      loadTune(this.tune);
      playMusic();
    } else {
      stopMusic();
    }
  }
  //---------------------------------------------------------------------------
  public final void playMusic() {
    try {
      if (this.musicEnabled && this.player != null) {
        this.player.start();
      }
    } catch (Exception e) {
      logError(e);
    }
  }
  //---------------------------------------------------------------------------
  public final void stopMusic() {
    try {
      if (this.player != null) {
        this.player.stop();
      }
    } catch (Exception e) {
      logError(e);
    }
  }
  //---------------------------------------------------------------------------
  public final void loadTune(int tune) {
    // Asking for the tune already loaded keeps the current player and its position.
    if (this.player != null && this.tune == tune) {
      return;
    }
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }
    this.tune = tune;
    if (!this.musicEnabled) {
      return;
    }
    try {
      // Loads the tune from a resource, for example tune 3 from /m3.mid. A loop count of -1
      // repeats it forever, and prefetch acquires its resources so that start() can begin sooner.
      this.player = Manager.createPlayer(getClass().getResourceAsStream("/m" + tune + ".mid"), "audio/midi");
      this.player.setLoopCount(-1);
      this.player.prefetch();
    } catch (Exception e) {
      // After any failure the player is left null, so playMusic does nothing and isMusicAvailable
      // returns false.
      if (this.player != null) {
        this.player.close();
      }
      this.player = null;
    }
  }
  //---------------------------------------------------------------------------
  public final void startTune(int tune) {
    // Never loads anything: it only plays when this tune is the one last passed to loadTune.
    if (this.tune == tune) {
      playMusic();
    }
  }
  //---------------------------------------------------------------------------
}

/*
 * Runs a phone game's whole screen flow as a numbered state machine on top of GameCanvas.
 * enterState prepares the fields and objects a state needs, handleKey reacts to the current key,
 * update advances timers and does resource loading, paint draws according to drawState, and
 * exitState drops what the state held. Screens that need different resources are reached through
 * loadScreen, which stores the target in pendingScreen and passes through loading state 16, where
 * TileMap assets are marked and refreshed before the switch. States 20 to 23 hand input, ticks and
 * drawing to four separate game controllers. A combined run chains all four through the stage
 * counter, and unlock levels, best scores and bonus values live in a byte table that is saved
 * after each change.
 */
package game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import app.ui.FixedMath;
import app.ui.ScrollBox;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGame extends GameCanvas {
  /**
   * Filled from TileMap.getInstance() on the very first tick (state 0), so it is null before that;
   * every text, shape, map and sprite lookup below goes through it.
   */
  public TileMap assets;
  /**
   * Reset to 0 on entering the loading state; the first loading tick only sets it to 1, and paint
   * grows the progress bar only once it is 1.
   */
  private int loadStep;
  /**
   * Allocated with 20 slots only when pendingScreen is 2, so loadImageSlot and drawLogo depend on
   * that first load; slot 0 is the picture drawLogo centres at the bottom of menu screens.
   */
  private Image[] bgImages;
  private GameLevel fireworks;
  private DriveScene spaceMountain;
  private LevelScene jungleCruise;
  private LevelController dumboFlight;
  /**
   * Highest unlocked difficulty per game: slots 0 to 3 come from row 0 of levelTable at startup,
   * and slot 4 is derived by computeLowestSave; a value below 0 in slot 4 hides the fifth list
   * entry.
   */
  private byte[] unlockedLevels;
  /**
   * Difficulty last chosen on the intro screen for each game, written when play starts and used to
   * index the target, map and shape tables.
   */
  public byte[] levelData;
  /**
   * Leg of the combined run, 0 to 3; each confirm on a winning result screen moves it on by one
   * and loads the next game state.
   */
  private int stage;
  public int score;
  public int jungleScore;
  public int spaceScore;
  public int dumboScore;
  public int fireworksScore;
  /**
   * Target state kept while state 16 loads; update switches to it once loading is reported done.
   */
  private int pendingScreen;
  /**
   * Four fifths of the screen width, computed with a shift: a 240 pixel screen gives (240 << 2) /
   * 5 = 192.
   */
  private int barWidth;
  private int barHeight;
  private Image[] logoImages;
  private int loadProgress;
  /**
   * Set only by paint when TileMap's frameCount reaches progressTotal, so the move out of the
   * loading state waits for the painted bar to fill.
   */
  private boolean loadDone = false;
  public boolean ready = false;
  /**
   * During the combined run, chooses which target table drawTarget reads; it is set to the leg
   * number as each leg is loaded.
   */
  private int recordKind;
  /**
   * Starts at 10 and rises each tick: paint shows the first logo until 20 and the second after,
   * and update leaves for state 18 once it passes 35.
   */
  private int logoTimer;
  private int introTimer;
  private int introStep;
  private int introWait;
  private int menuIndex;
  private int idleTicks;
  /**
   * 1 while the quit question covers the main menu; while set, up and down do nothing, idle ticks
   * stop counting and the confirm key exits.
   */
  private int exitPrompt;
  private int titleWidth;
  private int selectedEntry;
  /**
   * 0 while the help list is shown, 1 while one entry's text is open in previewBox.
   */
  private int menuState;
  private int spinFrame;
  private ScrollBox previewBox;
  private int titleHeight;
  /**
   * 1 when the sound option reads on; flipped by the confirm key in state 5 and used to pick the
   * option text in paint.
   */
  private int musicToggle;
  /**
   * Starts at minus a TileMap bound and is raised by 40 each tick until it reaches 0.
   */
  private int timerValue;
  /**
   * Per-game copy of the stored bonus value (table kind 2), filled on entering state 6 and dropped
   * on leaving it.
   */
  private byte[] menuCodes;
  public static final String[] gamenames;
  /**
   * Game index 0 to 4 in the order of the game select list; 4 is the combined run and only
   * reachable when unlockedLevels[4] is above -1.
   */
  public int selectedLevel;
  private int scrollIndex;
  /**
   * Cursor row on the stage intro, 0 or 1: row 0 starts play, row 1 opens the instructions.
   */
  private int introRow;
  /**
   * Difficulty picked on the intro screen, kept within 0 and maxLevel by the left and right keys.
   */
  private int chosenLevel;
  /**
   * Unlock level of the selected game capped at 6, the last of the seven difficulty squares drawn
   * by drawStageIntro.
   */
  private int maxLevel;
  /**
   * Clock value taken when play starts; each later leg of a combined run reseeds random with it,
   * so every leg starts from the same seed.
   */
  private int lastTime;
  /**
   * 66 plus the selected game index; drawStageIntro maps 66 to 70 to a background colour.
   */
  private int colorCode;
  private ScrollBox instructionBox1;
  private ScrollBox instructionBox2;
  private ScrollBox instructionBox3;
  private ScrollBox instructionBox4;
  private ScrollBox instructionBox5;
  /**
   * Outcome flag read by the result screen: 0 gives the failed layout and sends confirm back to
   * the intro, 1 allows unlocking and bonuses.
   */
  public int won;
  /**
   * Score of the single game just played, compared with bestRecord when the result is saved and
   * shown.
   */
  public int bestScore;
  /**
   * Stored best score of the selected game, read on entering the result screen before any write,
   * so the result screen compares against the previous best.
   */
  private int bestRecord;
  private ScrollBox resultBox;
  /**
   * In the last leg of the combined run, 0 shows the four leg scores and 1 shows the total; the
   * first confirm flips it.
   */
  private int recordFlag;
  /**
   * Bonus earned this round, 0 when none; saved as table kind 2 and used for result screen layout.
   */
  private int bonusValue;
  private Random random;
  /**
   * 3 while the pause menu is open; pauseGame saves the previous mode in savedMode and resume
   * restores it.
   */
  public int menuMode;
  private int savedMode;
  /**
   * Pause menu cursor: rowIndex is the selected row (on the sound page, 1 means on), pageIndex the
   * page: 0 list, 1 sound, 2 help text.
   */
  private int rowIndex;
  private int pageIndex;
  private ScrollBox helpBox;
  /**
   * Pause popup rectangle, recomputed by layoutText for page 0 or 1 and centred on the screen.
   */
  private int popupX;
  private int popupY;
  private int popupW;
  private int popupH;
  /**
   * 0 while the pause menu pages show, 1 while asking to go to the game menu, 2 while asking to go
   * to the main menu.
   */
  private byte subState;
  /**
   * Saved progress: rows 0 to 4 are the five games with byte 0 the unlock level, the value at byte
   * 1 the best score through readValue/writeValue, and byte 3 the bonus; row 5 holds one
   * seen-instructions flag per game.
   */
  private byte[][] levelTable;
  /**
   * Local copy of the music setting; setMusic keeps it in step with setMusicEnabled, and
   * controller teardown reads it to restore music.
   */
  private boolean musicOn;

  static {
    gamenames = new String[]{"Dumbo", "Donald", "Minnie", "Goofy", "Mickey"};
  }

  /**
   * Prepares the state just entered: most cases request a repaint and reset that state's counters,
   * and states 20 to 23 build a fresh game controller that exitState later releases.
   */
  protected final void enterState() {
    switch (this.gameState) {
      case 1:
        this.needsRepaint = true;
        this.logoTimer = 10;
        this.logoImages = new Image[2];
        this.logoImages[0] = RenderUtil.loadImageOrNull("/logo0.png");
        this.logoImages[1] = RenderUtil.loadImageOrNull("/logo1.png");
        return;
      case 2:
        this.playTune(1);
        this.needsRepaint = true;
        this.introTimer = 0;
        this.introStep = 0;
        this.introWait = 0;
        return;
      case 3:
        this.needsRepaint = true;
        this.menuIndex = 0;
        this.idleTicks = 0;
        // Widest main menu text plus 30, capped at the screen width, used as the menu panel width.
        this.titleWidth = this.measureWidth(20);
        this.exitPrompt = 0;
        return;
      case 4:
        this.needsRepaint = true;
        this.selectedEntry = 0;
        this.menuState = 0;
        this.spinFrame = 0;
        // Full-screen box whose text is only set when an entry is opened, through initBox.
        this.previewBox = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        // Width of the widest help list text plus 30; drawMenu uses it as the panel width in state
        // 4.
        this.titleHeight = this.measureWidth(0);
        return;
      case 5:
        this.musicToggle = 0;
        // The option starts as on only if sound is available on the device.
        if (this.isSoundAvailable()) {
          this.musicToggle = 1;
        }
        // Negative start value that update raises by 40 each tick until it reaches 0.
        this.timerValue = -this.assets.getBoundsValue(23, 0, 0, 2);
        this.needsRepaint = true;
        return;
      case 6:
        this.needsRepaint = true;
        // Copies each of the five games' stored bonus values (kind 2) into a byte array.
        this.menuCodes = new byte[5];
        for (int i = 0; i < 5; i++) {
          this.menuCodes[i] = (byte) this.readLevelValue(2, i);
        }
        return;
      case 7:
        this.needsRepaint = true;
        this.selectedLevel = 0;
        this.scrollIndex = 0;
        // Recomputed here so the game list shows or hides the combined entry according to current
        // unlocks.
        this.computeLowestSave();
        return;
      case 8:
        this.needsRepaint = true;
        this.introRow = 0;
        this.computeLowestSave();
        // The cap keeps the pick inside the seven squares: an unlock value of 7 becomes 6, and
        // chosenLevel starts at that highest unlocked difficulty.
        this.maxLevel = this.unlockedLevels[this.selectedLevel];
        this.colorCode = 66 + this.selectedLevel;
        if (this.maxLevel > 6) {
          this.maxLevel = 6;
        }
        this.chosenLevel = this.maxLevel;
        return;
      case 9:
        this.openInstructions(0);
        return;
      case 10:
        this.openInstructions(1);
        return;
      case 11:
        this.openInstructions(2);
        return;
      case 12:
        this.openInstructions(3);
        return;
      case 13:
        this.openInstructions(4);
        break;
      case 14: {
        this.needsRepaint = true;
        // Read before the saves below, so drawBonus can still tell whether this round beat the old
        // best.
        this.bestRecord = this.readLevelValue(1, this.selectedLevel);
        // Reward from difficulty: in the combined run 2 to 5 give 1 and 6 gives 2; in a single
        // game only exactly 2 gives 1 and 6 gives 2, so a single game at difficulty 3 gives 0
        // while a combined run at 3 gives 1.
        int level = this.selectedLevel;
        byte difficulty = this.levelData[this.selectedLevel];
        int reward = 0;
        if (level == 4) {
          if (difficulty >= 2 && difficulty < 6) {
            reward = 1;
          } else if (difficulty == 6) {
            reward = 2;
          }
        } else if (difficulty == 2) {
          reward = 1;
        } else if (difficulty == 6) {
          reward = 2;
        }
        int savedReward = this.readLevelValue(2, level);
        // The bonus is 0 after a loss, when the stored value is already as high, or for a combined
        // reward of 2 with nothing stored; for example a won single game at difficulty 6 with 1
        // stored gives 2.
        this.bonusValue = level == 4 && reward == 2 && savedReward == 0 || this.won == 0 || reward <= savedReward ? 0 : reward;
        this.resultBox = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        this.recordFlag = 0;
        // The combined run saves only after its last leg (stage 3); the earlier legs show the
        // running scores without writing anything.
        if (this.selectedLevel == 4) {
          if (this.stage == 3) {
            // Finishing the combined run at difficulty 6 writes 1 into row 4's unlock byte.
            if (this.levelData[4] == 6) {
              this.writeLevelValue(0, 4, 1);
            }
            if (this.score > this.bestRecord) {
              this.writeLevelValue(1, 4, this.score);
            }
            if (this.bonusValue > 0) {
              this.writeLevelValue(2, 4, this.bonusValue);
            }
            this.saveLevels();
          }
        } else {
          // While the inherited firstRun flag is set, this result counts as a win, and the flag is
          // cleared so that happens only once.
          if (firstRun) {
            this.won = 1;
            firstRun = false;
          }
          // Unlocking only happens when the played difficulty equals the current unlock level, so
          // replaying an easier level unlocks nothing; for example unlock 3, won at 3, becomes 4,
          // and never goes above 7.
          if (this.won == 1 && this.levelData[this.selectedLevel] == this.unlockedLevels[this.selectedLevel]) {
            this.unlockedLevels[this.selectedLevel]++;
            if (this.unlockedLevels[this.selectedLevel] > 7) {
              this.unlockedLevels[this.selectedLevel] = 7;
            }
            this.writeLevelValue(0, this.selectedLevel, this.unlockedLevels[this.selectedLevel]);
          }
          // The best score is written only when it is strictly higher than the stored one.
          if (this.bestRecord < this.bestScore) {
            this.writeLevelValue(1, this.selectedLevel, this.bestScore);
          }
          if (this.bonusValue > 0) {
            this.writeLevelValue(2, this.selectedLevel, this.bonusValue);
          }
          // Saves the whole table again, so it is written even when none of the writes above ran.
          this.saveLevels();
        }
        this.playTune(1);
        return;
      }
      // Loading setup: music stops, both progress counters and TileMap's frame counter restart so
      // the bar begins empty, and loadDone is cleared for the new load.
      case 16:
        this.stopMusic();
        this.loadProgress = 0;
        this.loadStep = 0;
        this.assets.frameCount = 0;
        this.barWidth = (this.screenWidth << 2) / 5;
        this.barHeight = 6;
        this.loadDone = false;
        return;
      case 18:
        this.needsRepaint = true;
        return;
      case 20:
        // Each game state builds a new controller and lets it load; exitState releases it and
        // drops the reference, so nothing carries over between visits.
        this.dumboFlight = new LevelController(this);
        this.dumboFlight.initLevel();
        this.needsRepaint = true;
        return;
      case 21:
        this.spaceMountain = new DriveScene(this);
        this.spaceMountain.load();
        this.needsRepaint = true;
        return;
      case 22:
        this.fireworks = new GameLevel(this);
        this.fireworks.setup();
        this.needsRepaint = false;
        return;
      case 23:
        this.jungleCruise = new LevelScene(this);
        this.jungleCruise.enter();
        this.needsRepaint = true;
        return;
      // Single-page text screen: it reuses previewBox and fills it with help entry 3, which
      // initBox prefixes with the version.
      case 999:
        this.needsRepaint = true;
        this.spinFrame = 0;
        this.previewBox = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        this.titleHeight = this.measureWidth(0);
        this.initBox(this.previewBox, 2, 3);
        return;
      default:
        break;
    }
  }

  /**
   * Drops what enterState created for the state being left, so the objects can be collected before
   * the next state loads its own.
   */
  protected final void exitState() {
    switch (this.gameState) {
      case 1:
        this.logoImages = null;
        return;
      case 4:
        this.previewBox = null;
        return;
      case 6:
        this.menuCodes = null;
        return;
      case 9:
        this.instructionBox1 = null;
        return;
      case 10:
        this.instructionBox2 = null;
        return;
      case 11:
        this.instructionBox3 = null;
        return;
      case 12:
        this.instructionBox4 = null;
        return;
      case 13:
        this.instructionBox5 = null;
        break;
      case 14:
        this.resultBox = null;
        return;
      case 16:
        this.loadProgress = 0;
        return;
      case 20: {
        // Music is switched off while the controller releases its resources and back on afterwards
        // only if it was on; the old setting is read first because setMusic(false) overwrites
        // musicOn.
        boolean wasMusicOn = this.musicOn;
        this.setMusic(false);
        this.dumboFlight.release();
        this.dumboFlight = null;
        if (wasMusicOn) {
          this.setMusic(true);
        }
        return;
      }
      case 21: {
        boolean wasMusicOn = this.musicOn;
        this.setMusic(false);
        this.spaceMountain.release();
        this.spaceMountain = null;
        if (wasMusicOn) {
          this.setMusic(true);
        }
        return;
      }
      case 22: {
        boolean wasMusicOn = this.musicOn;
        this.setMusic(false);
        this.fireworks.dispose();
        this.fireworks = null;
        if (wasMusicOn) {
          this.setMusic(true);
        }
        return;
      }
      case 23: {
        boolean wasMusicOn = this.musicOn;
        this.setMusic(false);
        this.jungleCruise.leave();
        this.jungleCruise = null;
        if (wasMusicOn) {
          this.setMusic(true);
        }
        return;
      }
      case 999:
        this.previewBox = null;
        return;
      default:
        break;
    }
  }

  /**
   * Reacts to the current keyCode for the active state; in the menus keys 3 and 4 move the cursor,
   * 2 goes back and 1 or 7 confirm, while states 20 to 23 hand the key to their controller.
   */
  protected final void handleKey() {
    switch (this.gameState) {
      // Either confirm key skips the rest of the logos and goes to the sound question.
      case 1:
        switch (this.keyCode) {
          case 1:
          case 7:
            this.switchState(18);
            break;
          default:
            break;
        }
        return;
      case 2:
        switch (this.keyCode) {
          case 1:
          case 7:
            this.switchState(3);
            break;
          default:
            break;
        }
        return;
      // Main menu with seven rows, 0 to 6: the six texts of group 20 and the extra row 4 that
      // drawMenu adds.
      case 3:
        switch (this.keyCode) {
          case 1:
          case 7:
            // Row 4 opens the state 99 page; when the quit question is closed, the inner switch
            // below has no case for 4, so nothing else happens.
            if (this.menuIndex == 4) {
              this.switchState(99);
            }
            if (this.exitPrompt == 0) {
              switch (this.menuIndex) {
                case 0:
                  // Game select goes through loadScreen because its pictures must be loaded; the
                  // other rows switch directly since their resources are already in memory.
                  this.loadScreen(7);
                  break;
                case 1:
                  this.switchState(6);
                  break;
                case 2:
                  this.switchState(5);
                  break;
                case 3:
                  this.switchState(4);
                  break;
                case 5:
                  this.switchState(999);
                  break;
                case 6:
                  this.exitPrompt = 1;
                  break;
                default:
                  break;
              }
            } else {
              // With the quit question open, confirm stops music and exits.
              this.stopMusic();
              this.exit();
            }
            break;
          // Key 2 opens or closes the quit question.
          case 2:
            if (this.exitPrompt == 1) {
              this.exitPrompt = 0;
            } else {
              this.exitPrompt = 1;
            }
            break;
          case 3:
            // Up and down wrap around: 0 minus one becomes 6, and 6 plus one becomes 0.
            if (this.exitPrompt == 0) {
              this.menuIndex--;
              if (this.menuIndex < 0) {
                this.menuIndex = 6;
              }
            }
            break;
          case 4:
            if (this.exitPrompt == 0) {
              this.menuIndex++;
              if (this.menuIndex > 6) {
                this.menuIndex = 0;
              }
            }
            break;
          default:
            break;
        }
        return;
      case 4:
        switch (this.menuState) {
          case 0:
            switch (this.keyCode) {
              case 1:
              case 7:
                if (this.selectedEntry == 3) {
                  this.switchState(99);
                } else {
                  this.menuState = 1;
                  // Opening an entry fills previewBox with help text entry selectedEntry of group
                  // 2.
                  this.initBox(this.previewBox, 2, this.selectedEntry);
                }
                break;
              case 2:
                this.switchState(3);
                break;
              case 3:
                this.selectedEntry--;
                if (this.selectedEntry < 0) {
                  this.selectedEntry = 2;
                }
                break;
              case 4:
                this.selectedEntry++;
                if (this.selectedEntry > 2) {
                  this.selectedEntry = 0;
                }
                break;
              default:
                break;
            }
            break;
          case 1:
            switch (this.keyCode) {
              case 2:
                this.menuState = 0;
                break;
              case 3:
                this.previewBox.scroll(-1);
                break;
              case 4:
                this.previewBox.scroll(1);
                break;
              // Keys 5 and 6 page to the previous or next entry while reading, wrapping over 0 to
              // 2, and reload the box text.
              case 5:
              case 6:
                if (this.keyCode == 5) {
                  this.selectedEntry--;
                  if (this.selectedEntry < 0) {
                    this.selectedEntry = 2;
                  }
                } else {
                  this.selectedEntry++;
                  if (this.selectedEntry > 2) {
                    this.selectedEntry = 0;
                  }
                }
                this.initBox(this.previewBox, 2, this.selectedEntry);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        return;
      case 5:
        switch (this.keyCode) {
          case 2:
            this.switchState(3);
            break;
          // Confirm flips the sound option: off disables music and stops it, on enables it and
          // restarts tune 1.
          case 7:
          case 15:
            this.musicToggle = 1 - this.musicToggle;
            if (this.musicToggle == 0) {
              this.setMusic(false);
              this.stopMusic();
            } else {
              this.setMusic(true);
              this.playTune(1);
            }
            break;
          default:
            break;
        }
        return;
      case 6:
        switch (this.keyCode) {
          case 2:
            this.switchState(3);
            break;
          default:
            break;
        }
        return;
      case 7:
        switch (this.keyCode) {
          case 1:
          case 7:
            // The first time a game is chosen (its row 5 flag is still 0) the instruction screen 9
            // plus the game index is loaded; after that the stage intro is loaded.
            if (this.levelTable[5][this.selectedLevel] == 0) {
              this.loadScreen(9 + this.selectedLevel);
            } else {
              this.loadScreen(8);
            }
            break;
          case 2:
            this.loadScreen(3);
            break;
          case 3:
            this.selectedLevel--;
            if (this.selectedLevel < 0) {
              // Moving up from the first game wraps to the combined entry only when it is
              // unlocked, otherwise to game 3; moving down wraps the same way.
              if (this.unlockedLevels[4] > -1) {
                this.selectedLevel = 4;
              } else {
                this.selectedLevel = 3;
              }
            }
            break;
          case 4:
            this.selectedLevel++;
            if (this.unlockedLevels[4] > -1) {
              if (this.selectedLevel > 4) {
                this.selectedLevel = 0;
              }
            } else if (this.selectedLevel > 3) {
              this.selectedLevel = 0;
            }
            break;
          default:
            break;
        }
        return;
      case 8:
        switch (this.keyCode) {
          case 1:
          case 7:
            // Row 0 stores the chosen difficulty, takes the clock as the seed and starts play: a
            // single game goes to state 20 plus its index (game 2 goes to 22), and the combined
            // run starts its first leg in state 23.
            if (this.introRow == 0) {
              this.levelData[this.selectedLevel] = (byte) this.chosenLevel;
              this.lastTime = (int) System.currentTimeMillis();
              this.seedRandom(this.lastTime);
              if (this.selectedLevel == 4) {
                this.stage = 0;
                this.recordKind = 0;
                this.loadScreen(23);
              } else {
                this.loadScreen(20 + this.selectedLevel);
              }
            } else {
              // Row 1 switches straight to the instructions without loading, because the intro
              // load already marked that game's instruction text, group 9 plus the index.
              this.switchState(9 + this.selectedLevel);
            }
            break;
          case 2:
            this.loadScreen(7);
            break;
          case 3:
          case 4:
            // XOR with 1 toggles the row between 0 and 1, so up and down act the same way.
            this.introRow ^= 1;
            break;
          case 5:
            // Difficulty is clamped, not wrapped, to 0 and maxLevel.
            this.chosenLevel--;
            if (this.chosenLevel < 0) {
              this.chosenLevel = 0;
            }
            break;
          case 6:
            this.chosenLevel++;
            if (this.chosenLevel > this.maxLevel) {
              this.chosenLevel = this.maxLevel;
            }
            break;
          default:
            break;
        }
        return;
      case 9:
        this.handleInstructionKey(this.instructionBox1);
        return;
      case 10:
        this.handleInstructionKey(this.instructionBox2);
        return;
      case 11:
        this.handleInstructionKey(this.instructionBox3);
        return;
      case 12:
        this.handleInstructionKey(this.instructionBox4);
        return;
      case 13:
        this.handleInstructionKey(this.instructionBox5);
        return;
      case 14:
        // A loss only accepts confirm, which goes back to the intro; a win in a single game does
        // the same, while a combined run moves on leg by leg.
        if (this.won == 0) {
          if (this.keyCode == 1 || this.keyCode == 7) {
            this.loadScreen(8);
          }
        } else if (this.selectedLevel == 4) {
          switch (this.keyCode) {
            case 1:
            case 7:
              switch (this.stage) {
                case 0:
                  this.recordKind = 1;
                  this.stage = 1;
                  // Reseeding with the saved lastTime gives every leg the same seed that was taken
                  // on the intro screen.
                  this.seedRandom(this.lastTime);
                  this.loadScreen(21);
                  break;
                case 1:
                  this.recordKind = 2;
                  this.stage = 2;
                  this.seedRandom(this.lastTime);
                  this.loadScreen(20);
                  break;
                case 2:
                  this.recordKind = 3;
                  this.stage = 3;
                  this.seedRandom(this.lastTime);
                  this.loadScreen(22);
                  break;
                // After the final leg, the first confirm switches the display from the leg scores
                // to the total, and the second goes back to the intro.
                case 3:
                  if (this.recordFlag == 0) {
                    this.recordKind = 0;
                    this.recordFlag = 1;
                  } else {
                    this.loadScreen(8);
                  }
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
        } else {
          switch (this.keyCode) {
            case 1:
            case 7:
              this.loadScreen(8);
              break;
            default:
              break;
          }
        }
        return;
      // Sound question: either answer sets music and loads state 2, which runs the first full
      // asset load in update.
      case 18:
        switch (this.keyCode) {
          case 1:
          case 7:
            this.setMusic(true);
            this.loadScreen(2);
            break;
          case 2:
            this.setMusic(false);
            this.loadScreen(2);
            break;
          default:
            break;
        }
        return;
      case 20:
        this.dumboFlight.handleInput();
        return;
      case 21:
        this.spaceMountain.handleInput();
        return;
      case 22:
        this.fireworks.handleInput();
        return;
      case 23:
        this.jungleCruise.update();
        return;
      // Confirm asks the platform owner to open a web page and then exits; if the request throws
      // ConnectionNotFoundException the trace is printed and exit still runs.
      case 99:
        switch (this.keyCode) {
          case 1:
          case 7:
          case 15:
            try {
              this.getOwner().platformRequest("http://www.games-portal.example/gameslink/sg.htm");
            } catch (ConnectionNotFoundException ex) {
              ex.printStackTrace();
            }
            this.exit();
            break;
          case 2:
            this.switchState(3);
            return;
          default:
            break;
        }
        break;
      case 999:
        switch (this.keyCode) {
          case 2:
            this.switchState(3);
            break;
          case 3:
            this.previewBox.scroll(-1);
            break;
          case 4:
            this.previewBox.scroll(1);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  /**
   * Runs once per tick after the base update: advances menu timers, performs resource loading in
   * state 16 and ticks the active game controller.
   */
  protected final void update() {
    super.update();
    // Ticking is switched back on every frame.
    this.tickEnabled = true;
    switch (this.gameState) {
      // State 0 only fetches the TileMap singleton, so assets exists before any state draws, then
      // moves to the logos.
      case 0:
        this.assets = TileMap.getInstance();
        this.switchState(1);
        break;
      case 1:
        this.logoTimer++;
        // Starting at 10, the timer passes 35 on its 26th tick, which ends the logo sequence.
        if (this.logoTimer > 35) {
          this.switchState(18);
        }
        break;
      case 2:
        this.introTimer++;
        this.introStep++;
        // The step is clamped to the last frame of segment (9, 1), so that animation holds its
        // final frame.
        if (this.introStep > this.assets.getSegmentLength(9, 1) - 1) {
          this.introStep = this.assets.getSegmentLength(9, 1) - 1;
        }
        this.introWait++;
        // The intro moves on to the main menu after 26 ticks unless a confirm key skips it first.
        if (this.introWait > 25) {
          this.switchState(3);
        }
        break;
      case 3:
        // Idle ticks count only while the quit question is closed.
        if (this.exitPrompt == 0) {
          this.idleTicks++;
        }
        break;
      case 4:
        // The frame cycles 0, 1, 2.
        this.spinFrame++;
        if (this.spinFrame >= 3) {
          this.spinFrame = 0;
        }
        break;
      case 5:
        // Climbs to 0 and stops there: from -100 it goes -60, -20, then is capped at 0.
        this.timerValue += 40;
        if (this.timerValue > 0) {
          this.timerValue = 0;
        }
        break;
      case 7:
        this.scrollIndex++;
        // Clamped to the last frame of the selected game's segment in group 16, so that animation
        // stops on its final frame.
        if (this.scrollIndex > this.assets.getSegmentLength(16, this.selectedLevel) - 1) {
          this.scrollIndex = this.assets.getSegmentLength(16, this.selectedLevel) - 1;
        }
        break;
      case 16:
        // The block below runs on each tick while loadDone is false; each branch follows
        // clearDirty and begin with the resources its screen needs, and the single refresh after
        // the switch is called on those marks.
        if (!this.loadDone) {
          // The first tick only lets the loading screen show before resources are read.
          if (this.loadStep == 0) {
            this.loadStep = 1;
            break;
          }
          // Frees image slots before new ones are loaded for the target screen.
          this.releaseImages();
          switch (this.pendingScreen) {
            case 2:
              // First full load: random is created and seeded from the clock, the frame delay is
              // set to 100 ms and the saved table is read; only unlock slots 0 to 3 are copied
              // here, as slot 4 is derived later by computeLowestSave.
              this.assets.load();
              this.random = new Random();
              this.random.setSeed(System.currentTimeMillis());
              this.frameDelay = 100L;
              this.initLevelData();
              this.unlockedLevels = new byte[5];
              this.levelData = new byte[5];
              for (int i = 0; i < 4; i++) {
                this.unlockedLevels[i] = (byte) this.readLevelValue(0, i);
              }
              // Created only in this branch, so every loadImageSlot call relies on this first load
              // having happened.
              this.bgImages = new Image[20];
              this.assets.clearDirty();
              this.assets.begin();
              this.loadGraphics();
              break;
            case 3:
              this.assets.clearDirty();
              this.assets.begin();
              this.loadGraphics();
              break;
            case 7:
              this.assets.clearDirty();
              this.assets.begin();
              this.assets.markAnimationDirty(13);
              this.assets.markAnimationDirty(16);
              this.assets.markAnimationDirty(11);
              this.assets.markShapeDirty(9);
              this.assets.markShapeDirty(22);
              this.loadImageSlot(2);
              break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
              this.assets.clearDirty();
              this.assets.begin();
              this.assets.markAnimationDirty(11);
              this.assets.markAnimationDirty(14);
              this.assets.markAnimationDirty(77);
              // Screens 8 to 13 share one set: the intro background and panel art (66 and 71 plus
              // the game index) and the game's instruction text, so intro and instruction screens
              // can switch without reloading.
              this.assets.markAnimationDirty(66 + this.selectedLevel);
              this.assets.markAnimationDirty(71 + this.selectedLevel);
              this.assets.markAnimationDirty(11);
              this.assets.markAnimationDirty(77);
              // Text group 9 plus the game index is what openInstructions reads for the
              // instruction box.
              this.assets.markTextDirty(9 + this.selectedLevel);
              this.assets.markTextDirty(22);
              this.assets.markShapeDirty(24);
              break;
            case 14:
              this.assets.clearDirty();
              this.assets.begin();
              this.assets.markAnimationDirty(11);
              this.assets.markAnimationDirty(78);
              this.assets.markAnimationDirty(77);
              this.assets.markShapeDirty(18);
              this.assets.markShapeDirty(19);
              this.assets.markShapeDirty(20);
              this.assets.markShapeDirty(21);
              this.assets.markTextDirty(3);
              this.assets.markTextDirty(8);
              this.assets.markTextDirty(19);
              this.assets.markAnimationDirty(71 + this.selectedLevel);
              break;
            case 20: {
              this.assets.clearDirty();
              this.assets.begin();
              this.loadLevelSprites(0);
              this.assets.markAnimationDirty(4);
              byte difficulty = this.levelData[this.selectedLevel];
              this.assets.markAnimationDirty(24);
              this.assets.markShapeDirty(10);
              this.assets.markAnimationDirty(25);
              this.assets.markAnimationDirty(26);
              this.assets.markAnimationDirty(27);
              this.assets.markAnimationDirty(28);
              this.assets.markAnimationDirty(34);
              this.assets.markAnimationDirty(37);
              this.assets.markAnimationDirty(64);
              this.assets.markShapeDirty(16);
              this.assets.markShapeDirty(17);
              this.assets.markShapeDirty(18);
              // This game's map is chosen by difficulty plus 7; state 23 uses the difficulty
              // itself as the map index.
              this.assets.markMapDirty(difficulty + 7);
              this.loadMenuGraphics();
              break;
            }
            case 21: {
              this.assets.clearDirty();
              // Shape 25 is marked and refreshed on its own first because its count table is
              // needed to work out which shapes the level needs.
              this.assets.markShapeDirty(25);
              this.assets.refresh();
              this.assets.begin();
              this.loadLevelSprites(1);
              this.assets.markAnimationDirty(6);
              this.assets.markAnimationDirty(7);
              this.assets.markAnimationDirty(12);
              this.assets.markAnimationDirty(37);
              this.assets.markAnimationDirty(64);
              this.assets.markAnimationDirty(65);
              this.assets.markShapeDirty(12);
              this.assets.markShapeDirty(19);
              byte difficulty = this.levelData[this.selectedLevel];
              this.assets.markShapeDirty(difficulty + 26);
              // Row 0 of shape 25 holds, per difficulty, how many shapes it uses; the first loop
              // sums the counts of the lower difficulties to find where this one starts.
              short[] counts = this.assets.getShape(25)[0];
              int first = 0;
              for (int i = 0; i < difficulty; i++) {
                first += counts[i];
              }
              // Marks this difficulty's run of shapes from 33 on: with counts 2, 3 and difficulty
              // 1, first is 2, so shapes 35, 36 and 37 are marked.
              for (int i = 0; i < counts[difficulty]; i++) {
                this.assets.markShapeDirty(first + 33 + i);
              }
              this.loadMenuGraphics();
              break;
            }
            case 22: {
              this.assets.clearDirty();
              this.assets.begin();
              this.loadLevelSprites(2);
              this.assets.markAnimationDirty(31);
              this.assets.markAnimationDirty(32);
              this.assets.markAnimationDirty(37);
              this.assets.markAnimationDirty(35);
              this.assets.markAnimationDirty(43);
              this.assets.markAnimationDirty(44);
              this.assets.markAnimationDirty(45);
              this.assets.markAnimationDirty(46);
              this.assets.markAnimationDirty(47);
              this.assets.markAnimationDirty(48);
              this.assets.markAnimationDirty(49);
              this.assets.markAnimationDirty(50);
              this.assets.markAnimationDirty(51);
              this.assets.markAnimationDirty(52);
              this.assets.markAnimationDirty(53);
              this.assets.markAnimationDirty(54);
              this.assets.markAnimationDirty(55);
              this.assets.markAnimationDirty(56);
              this.assets.markAnimationDirty(64);
              this.assets.markAnimationDirty(60);
              this.assets.markAnimationDirty(61);
              this.assets.markAnimationDirty(62);
              this.assets.markAnimationDirty(65);
              this.assets.markShapeDirty(0);
              this.assets.markShapeDirty(8);
              this.assets.markShapeDirty(20);
              byte difficulty = this.levelData[this.selectedLevel];
              this.assets.markShapeDirty(difficulty + 1);
              this.loadImageSlot(0);
              this.loadMenuGraphics();
              break;
            }
            case 23: {
              this.assets.clearDirty();
              this.assets.begin();
              this.loadLevelSprites(3);
              this.assets.markAnimationDirty(0);
              this.assets.markAnimationDirty(3);
              this.assets.markAnimationDirty(2);
              this.assets.markAnimationDirty(1);
              this.assets.markAnimationDirty(5);
              this.assets.markAnimationDirty(37);
              this.assets.markAnimationDirty(36);
              this.assets.markAnimationDirty(64);
              this.assets.markShapeDirty(13);
              this.assets.markShapeDirty(14);
              this.assets.markShapeDirty(15);
              this.assets.markShapeDirty(21);
              byte difficulty = this.levelData[this.selectedLevel];
              this.assets.markMapDirty(difficulty);
              this.loadMenuGraphics();
              break;
            }
            default:
              break;
          }
          // One refresh after whichever branch ran.
          this.assets.refresh();
          break;
        }
        // Reached only once loadDone is true, so the screen change follows the full progress bar.
        this.switchState(this.pendingScreen);
        // Menu music restarts after the load only for non-game screens; the four game states 20 to
        // 23 are left without it.
        if (this.isSoundAvailable() && this.isMusicAvailable() && this.pendingScreen != 22 && this.pendingScreen != 21 && this.pendingScreen != 23 && this.pendingScreen != 20) {
          this.playMusic();
        }
        break;
      case 20:
        this.dumboFlight.update();
        break;
      case 21:
        this.spaceMountain.update();
        break;
      case 22:
        this.fireworks.update();
        break;
      case 23:
        this.jungleCruise.step();
        break;
      default:
        break;
    }
    // While the inherited firstRun flag is set, mode 1 is raised to mode 2 every tick.
    if (this.menuMode == 1 && firstRun) {
      this.menuMode = 2;
    }
  }

  /**
   * Draws by drawState rather than gameState; most menu screens redraw their whole background
   * first, and the game states hand drawing to their controller.
   */
  protected final void paint(Graphics g) {
    super.paint(g);
    switch (this.drawState) {
      case 1:
        // Logo phases by timer: below 10 the first logo on one fill, 10 to 19 the first logo on
        // another, then the second logo, each centred.
        if (this.logoTimer < 10) {
          RenderUtil.setDrawColor(g, 16777215);
          g.fillRect(0, 0, this.screenWidth, this.screenHeight);
          RenderUtil.drawImageAt(g, this.logoImages[0], (this.screenWidth - this.logoImages[0].getWidth()) / 2, (this.screenHeight - this.logoImages[0].getHeight()) / 2, 0);
          break;
        }
        if (this.logoTimer < 20) {
          RenderUtil.setDrawColor(g, 0);
          g.fillRect(0, 0, this.screenWidth, this.screenHeight);
          RenderUtil.drawImageAt(g, this.logoImages[0], (this.screenWidth - this.logoImages[0].getWidth()) / 2, (this.screenHeight - this.logoImages[0].getHeight()) / 2, 0);
          break;
        }
        RenderUtil.setDrawColor(g, 16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        RenderUtil.drawImageAt(g, this.logoImages[1], (this.screenWidth - this.logoImages[1].getWidth()) / 2, (this.screenHeight - this.logoImages[1].getHeight()) / 2, 0);
        return;
      case 2:
        this.drawGradient(g, 0, 0, this.screenWidth, this.screenHeight / 2, this.screenHeight, 32, 255, 0, 0, 0, 0, 255);
        this.drawLogo(g, 0, 0, this.screenHeight - this.bgImages[0].getHeight(), true, false);
        try {
          // The intro picture is created from the jar on each paint of this state; if reading
          // throws IOException the trace is printed and the rest still draws.
          Image image = Image.createImage("/Disneyland.png");
          if (image != null) {
            g.drawImage(image, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }
        this.assets.drawFrame(g, 9, 0, 0, this.screenWidth / 2, this.screenHeight / 2);
        // Plays segment 2 of animation 9 first, then segment 3 with the timer offset by segment
        // 2's length, so the second starts at frame 0.
        if (this.introTimer < this.assets.getSegmentLength(9, 2)) {
          this.assets.drawFrame(g, 9, 2, this.introTimer, this.screenWidth / 2 + 16, this.screenHeight / 2 + 90);
        } else {
          this.assets.drawFrame(g, 9, 3, this.introTimer - this.assets.getSegmentLength(9, 2), this.screenWidth / 2 + 16, this.screenHeight / 2 + 90);
        }
        this.assets.drawFrame(g, 9, 1, this.introStep, this.screenWidth / 2 - 20, this.screenHeight / 2 + 90);
        RenderUtil.setFillColor(g, 16777215);
        this.assets.drawFrame(g, 9, 5, 0, this.screenWidth / 2 + 9, this.screenHeight - 4);
        return;
      case 3:
        this.drawGradient(g, 0, 0, this.screenWidth, this.screenHeight / 2, this.screenHeight, 32, 255, 0, 0, 0, 0, 255);
        this.drawLogo(g, 0, 0, this.screenHeight - this.bgImages[0].getHeight(), true, false);
        this.drawMenu(g, this.titleWidth, 6, 20, this.menuIndex);
        this.drawFooter(g, 0, 0, 0);
        this.drawFooter(g, 1, 0, 0);
        // The quit question is drawn over the menu as a wrapped text panel from text group 18.
        if (this.exitPrompt == 1) {
          this.drawMultilineText(g, this.assets.getTexts(18)[0], 29);
        }
        return;
      case 4:
        this.drawBackground(g);
        switch (this.menuState) {
          case 0:
            this.drawMenu(g, this.titleHeight, 3, 0, this.selectedEntry);
            this.drawFooter(g, 0, 0, 0);
            this.drawFooter(g, 3, 0, 0);
            return;
          case 1: {
            int textX = (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(0)[this.selectedEntry], -1)) / 2;
            RenderUtil.setTextStyle(7, 11);
            this.drawBox(g, this.previewBox, 29);
            this.previewBox.paint(g, 0, 5);
            RenderUtil.setTextFlag(false);
            RenderUtil.setFillColor(g, 16777215);
            RenderUtil.drawText(g, this.assets.getTexts(0)[this.selectedEntry], textX, 8, 0, -1);
            // Two frames of sprite group 77 bracket the title, 40 pixels each side of the screen
            // centre.
            this.assets.drawFrame(g, 77, 2, 0, (this.screenWidth - 80) / 2, 14);
            this.assets.drawFrame(g, 77, 3, 0, (this.screenWidth + 80) / 2, 14);
            this.drawScrollArrows(g, this.previewBox);
            this.drawFooter(g, 3, 0, 0);
            break;
          }
          default:
            break;
        }
        return;
      case 5: {
        this.drawBackground(g);
        String title = this.assets.getTexts(21)[0];
        int boxWidth = RenderUtil.measureText(title, -1) + 20;
        drawPanel(g, (this.screenWidth - boxWidth) / 2, (this.screenHeight - 30) / 2, boxWidth, 30, 29);
        RenderUtil.setFillColor(g, 16777215);
        RenderUtil.drawText(g, title, (this.screenWidth - RenderUtil.measureText(title, -1)) / 2, this.screenHeight / 2 - 1 - 12, 0, -1);
        String optionMsg = this.assets.getTexts(21)[1 + this.musicToggle];
        RenderUtil.drawText(g, optionMsg, (this.screenWidth - RenderUtil.measureText(optionMsg, -1)) / 2, this.screenHeight / 2 + 1, 0, -1);
        this.drawFooter(g, 3, 0, 0);
        return;
      }
      case 6: {
        this.drawBackground(g);
        String[] names = this.assets.getTexts(1);
        RenderUtil.setTextStyle(7, 11);
        // Five rows 20 pixels apart; startY centres a 92 pixel block and the 108 pixel panel
        // starts 8 pixels above the first row.
        int startY = (this.screenHeight - 92) / 2;
        drawPanel(g, 2, startY - 8, this.screenWidth - 4, 108, 29);
        RenderUtil.setFillColor(g, 16777215);
        for (int i = 0; i < 5; i++) {
          RenderUtil.drawText(g, names[i], 7, startY + 20 * i, 0, -1);
          // Each row shows the stored best score (kind 1), right-aligned 7 pixels from the edge.
          String bestStr = "" + this.readLevelValue(1, i);
          RenderUtil.drawText(g, bestStr, this.screenWidth - 7 - RenderUtil.measureText(bestStr, -1), startY + i * 20, 0, -1);
        }
        RenderUtil.setTextFlag(false);
        this.drawFooter(g, 3, 0, 0);
        return;
      }
      case 7: {
        RenderUtil.setDrawColor(g, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        RenderUtil.setDrawColor(g, 16711680);
        int offsetY = 0;
        // On screens taller than 160 pixels the list moves down by the extra height: 208 pixels
        // gives an offset of 48.
        if (this.screenHeight > 160) {
          offsetY = this.screenHeight - 160;
        }
        // The highlight bar sits 2 pixels above the selected row, whose text starts 20 pixels
        // below the previous one, and is fontHeight plus 4 tall.
        g.fillRect(0, offsetY + 20 + 20 * this.selectedLevel - 2, this.screenWidth, this.fontHeight + 4);
        RenderUtil.setFillColor(g, 16711680);
        String selstr = "GAME SELECT";
        String dumboName = "DUMBO'S FLIGHT";
        String fireworksName = "FIREWORKS";
        String jungleName = "JUNGLE CRUISE";
        String spaceName = "SPACE MOUNTAIN";
        String disneylandName = "DISNEYLAND";
        RenderUtil.drawText(g, selstr, this.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER, -1);
        RenderUtil.setFillColor(g, 16777215);
        RenderUtil.drawText(g, dumboName, this.screenWidth >> 1, offsetY + 20, Graphics.TOP | Graphics.HCENTER, -1);
        RenderUtil.drawText(g, spaceName, this.screenWidth >> 1, offsetY + 40, Graphics.TOP | Graphics.HCENTER, -1);
        RenderUtil.drawText(g, fireworksName, this.screenWidth >> 1, offsetY + 60, Graphics.TOP | Graphics.HCENTER, -1);
        RenderUtil.drawText(g, jungleName, this.screenWidth >> 1, offsetY + 80, Graphics.TOP | Graphics.HCENTER, -1);
        // The combined entry is drawn only when slot 4 is unlocked, matching the wrap rules in
        // handleKey.
        if (this.unlockedLevels[4] > -1) {
          RenderUtil.drawText(g, disneylandName, this.screenWidth >> 1, offsetY + 100, Graphics.TOP | Graphics.HCENTER, -1);
        }
        this.drawFooter(g, 0, 0, 0);
        this.drawFooter(g, 3, 0, 0);
        return;
      }
      case 8:
        this.drawStageIntro(g);
        return;
      case 9:
        this.drawInstructions(g, 0, this.instructionBox1);
        return;
      case 10:
        this.drawInstructions(g, 1, this.instructionBox2);
        return;
      case 11:
        this.drawInstructions(g, 2, this.instructionBox3);
        return;
      case 12:
        this.drawInstructions(g, 3, this.instructionBox4);
        return;
      case 13:
        this.drawInstructions(g, 4, this.instructionBox5);
        return;
      case 14:
        this.drawResultScreen(g);
        return;
      case 16: {
        // Loading screen: background, the outlined bar frame and a caption under it.
        this.stopMusic();
        RenderUtil.setDrawColor(g, 1069);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int barX = (this.screenWidth - this.barWidth) / 2;
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        RenderUtil.setOutlineColor(g, 4803958);
        g.drawRect(barX - 1, (this.screenHeight - this.barHeight) / 2 - 1, this.barWidth + 2, this.barHeight + 2);
        String loadingStr = "loading......";
        RenderUtil.setFillColor(g, 16777215);
        RenderUtil.drawText(g, loadingStr, (this.screenWidth - RenderUtil.measureText(loadingStr, -1)) / 2, (this.screenHeight + this.barHeight) / 2 + 5, 0, -1);
        // The bar fill is proportional to frameCount over progressTotal: 3 of 12 on a 192 pixel
        // bar gives 48; while the ratio is 0 it instead grows 5 pixels per paint up to 40.
        if (this.assets.progressTotal != 0 && this.loadStep == 1) {
          int loadWidth = this.barWidth * this.assets.frameCount / this.assets.progressTotal;
          this.loadProgress += 5;
          if (this.loadProgress > 40) {
            this.loadProgress = 40;
          }
          RenderUtil.setDrawColor(g, 255);
          g.fillRect(barX, (this.screenHeight - this.barHeight) / 2, loadWidth == 0 ? this.loadProgress : loadWidth, this.barHeight + 1);
          // A full count marks loading done, which lets the next update switch to pendingScreen.
          if (this.assets.frameCount == this.assets.progressTotal) {
            this.loadDone = true;
          }
        }
        return;
      }
      case 18: {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        RenderUtil.setDrawColor(g, 1854391);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        RenderUtil.setFillColor(g, 16711680);
        String text = "Sound on?";
        String textLeft = "YES";
        String textRight = "NO";
        RenderUtil.drawText(g, text, (this.screenWidth - RenderUtil.measureText(text, -1)) / 2, (this.screenHeight - 12) / 2, 0, -1);
        RenderUtil.drawText(g, textLeft, 0, this.screenHeight - 12, 0, -1);
        RenderUtil.drawText(g, textRight, this.screenWidth - RenderUtil.measureText(textRight, -1), this.screenHeight - 12, 0, -1);
        return;
      }
      case 20:
        this.dumboFlight.render(g);
        return;
      case 21:
        this.spaceMountain.render(g);
        return;
      case 22:
        this.fireworks.paint(g);
        return;
      case 23:
        this.jungleCruise.render(g);
        return;
      // The prompt for state 99 is drawn as a wrapped text panel with both soft key labels.
      case 99:
        this.drawMultilineText(g, "FOR MORE BRAND NEW BRIGHTPLAY GAMES,VISIT YOUR OPERATOR'S PORTAL!WOULD YOU LIKE TO CHECK IT OUT NOW?", 29);
        this.drawFooter(g, 0, 0, 0);
        this.drawFooter(g, 1, 0, 0);
        break;
      case 999: {
        this.drawBackground(g);
        int hx = (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(0)[3], -1)) / 2;
        RenderUtil.setTextStyle(7, 11);
        this.drawBox(g, this.previewBox, 29);
        this.previewBox.paint(g, 0, 5);
        RenderUtil.setTextFlag(false);
        RenderUtil.setFillColor(g, 16777215);
        RenderUtil.drawText(g, this.assets.getTexts(0)[3], hx, 8, 0, -1);
        this.drawScrollArrows(g, this.previewBox);
        this.drawFooter(g, 3, 0, 0);
        return;
      }
      default:
        break;
    }
  }

  /**
   * Every screen change that needs a load goes through here: images are freed, the target is kept
   * and state 16 performs the load on later ticks.
   */
  public final void loadScreen(int screen) {
    this.releaseImages();
    this.pendingScreen = screen;
    this.switchState(16);
  }

  /**
   * Resource set for the title and main menus, loaded after the first start and whenever the main
   * menu is reloaded; it ends with image slot 0, which drawLogo draws.
   */
  private void loadGraphics() {
    this.assets.markAnimationDirty(8);
    this.assets.markAnimationDirty(9);
    this.assets.markAnimationDirty(33);
    this.assets.markAnimationDirty(20);
    this.assets.markAnimationDirty(10);
    this.assets.markAnimationDirty(19);
    this.assets.markAnimationDirty(11);
    this.assets.markAnimationDirty(29);
    this.assets.markTextDirty(18);
    this.assets.markAnimationDirty(78);
    this.assets.markAnimationDirty(76);
    this.assets.markTextDirty(0);
    this.assets.markTextDirty(2);
    this.assets.markAnimationDirty(23);
    this.assets.markAnimationDirty(18);
    this.assets.markAnimationDirty(15);
    this.assets.markAnimationDirty(79);
    this.assets.markAnimationDirty(77);
    this.assets.markTextDirty(1);
    this.assets.markAnimationDirty(63);
    this.assets.markTextDirty(4);
    this.assets.markTextDirty(7);
    this.assets.markTextDirty(14);
    this.assets.markTextDirty(15);
    this.assets.markTextDirty(16);
    this.assets.markTextDirty(17);
    this.assets.markTextDirty(8);
    this.assets.markTextDirty(20);
    this.assets.markTextDirty(21);
    this.assets.markShapeDirty(23);
    this.loadImageSlot(0);
  }

  /**
   * Result text group 3 and the target tables 18 to 21 that drawTarget and drawResultScreen read
   * for each game.
   */
  private void loadMenuGraphics() {
    this.assets.markTextDirty(3);
    this.assets.markShapeDirty(18);
    this.assets.markShapeDirty(19);
    this.assets.markShapeDirty(20);
    this.assets.markShapeDirty(21);
  }

  /**
   * Shows the score needed at the current difficulty: a single game reads shape 18 plus its index,
   * and the combined run maps recordKind 0, 1, 2, 3 to tables 21, 19, 18, 20, the same tables
   * games 3, 1, 0, 2 use alone.
   */
  public final void drawTarget(Graphics g) {
    String help = this.assets.getTexts(3)[4];
    byte difficulty = this.levelData[this.selectedLevel];
    short target;
    if (this.selectedLevel != 4) {
      target = this.assets.getShape(18 + this.selectedLevel)[0][difficulty];
    } else if (this.recordKind == 0) {
      target = this.assets.getShape(21)[0][difficulty];
    } else if (this.recordKind == 1) {
      target = this.assets.getShape(19)[0][difficulty];
    } else if (this.recordKind == 2) {
      target = this.assets.getShape(18)[0][difficulty];
    } else {
      target = this.assets.getShape(20)[0][difficulty];
    }
    String scoreStr = Integer.toString(target);
    g.setColor(0, 128, 255);
    // Two nested rectangles: a 60 pixel band around the centre and a 56 pixel one inset by 2
    // pixels.
    g.fillRect(5, (this.screenHeight >> 1) - 30, this.screenWidth - 10, 60);
    g.setColor(26, 200, 230);
    g.fillRect(7, (this.screenHeight >> 1) - 28, this.screenWidth - 10 - 4, 56);
    g.setColor(0);
    // Help lines wrap to the inner width and are drawn bottom-anchored from 8 pixels above the
    // centre down by fontHeight; the target number goes 8 pixels below the centre.
    String[] lines = RenderUtil.wrapText(help, this.screenWidth - 10 - 6, -1);
    for (int i = 0; i < lines.length; i++) {
      RenderUtil.drawText(g, lines[i], this.screenWidth >> 1, (this.screenHeight >> 1) - 8 + i * this.fontHeight, Graphics.BOTTOM | Graphics.HCENTER, -1);
    }
    RenderUtil.drawText(g, scoreStr, this.screenWidth >> 1, (this.screenHeight >> 1) + 8, Graphics.TOP | Graphics.HCENTER, -1);
    this.drawFooter(g, 0, 0, 0);
  }

  /**
   * Width of the widest string in a text group plus a 30 pixel margin, capped at the screen width;
   * a widest string of 100 gives 130.
   */
  private int measureWidth(int textId) {
    int widest = 0;
    String[] texts = this.assets.getTexts(textId);
    for (int i = 0; i < texts.length; i++) {
      int w = RenderUtil.measureText(this.assets.getTexts(textId)[i], -1);
      if (w > widest) {
        widest = w;
      }
    }
    // Margin first, then the cap.
    widest += 30;
    if (widest > this.screenWidth) {
      widest = this.screenWidth;
    }
    return widest;
  }

  /**
   * Draws a centred list panel with rows 15 pixels apart and a 16 pixel highlight behind the
   * selected row.
   */
  private void drawMenu(Graphics g, int width, int count, int textId, int selected) {
    // The main menu carries an extra "More Games" row.
    if (textId == 20) {
      count++;
    }
    // Twelve pixels per row plus 3 pixel gaps around them: the main menu's 7 rows give 84 + 24 =
    // 108 pixels.
    int height = count * 12 + 3 * (count + 1);
    drawPanel(g, (this.screenWidth - width) / 2, (this.screenHeight - height) / 2, width, height, 29);
    RenderUtil.setDrawColor(g, 2506751);
    // The highlight starts 2 pixels above the selected row's text.
    g.fillRect((this.screenWidth - width) / 2, (this.screenHeight - height) / 2 + 3 + selected * 15 - 2, width, 16);
    RenderUtil.setFillColor(g, 16777215);
    int textIndex = 0;
    for (int row = 0; row < count; row++) {
      // Row 4 shows a fixed label and does not advance textIndex, so texts after it shift down one
      // row: row 5 shows text 4 and row 6 shows text 5.
      if (row == 4 && textId == 20) {
        RenderUtil.drawText(g, "More Games", (this.screenWidth - RenderUtil.measureText("More Games", -1)) / 2, (this.screenHeight - height) / 2 + 3 + row * 15, 0, -1);
      } else {
        int x = (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(textId)[textIndex], -1)) / 2;
        RenderUtil.drawText(g, this.assets.getTexts(textId)[textIndex], x, (this.screenHeight - height) / 2 + 3 + row * 15, 0, -1);
        textIndex++;
      }
    }
  }

  /**
   * Draws a soft key label frame: type 0 from group 11 at the bottom left, types 1 to 3 from group
   * 11 at the bottom right, and type 4 from group 79 at the bottom left.
   */
  public final void drawFooter(Graphics g, int type, int unusedX, int unusedY) {
    switch (type) {
      case 0:
        this.assets.drawFrame(g, 11, 0, 0, 0, this.screenHeight);
        return;
      case 1:
        this.assets.drawFrame(g, 11, 1, 0, this.screenWidth, this.screenHeight);
        return;
      case 2:
        this.assets.drawFrame(g, 11, 2, 0, this.screenWidth, this.screenHeight);
        return;
      case 3:
        this.assets.drawFrame(g, 11, 3, 0, this.screenWidth, this.screenHeight);
        break;
      case 4:
        this.assets.drawFrame(g, 79, 0, 0, 0, this.screenHeight);
        return;
      default:
        break;
    }
  }

  /**
   * Sets box padding to 8 at the top, 12 at the bottom and 16 on the right.
   */
  private void initBox(ScrollBox box, int group, int index) {
    box.padRight = box.padLeft;
    box.padTop = 8;
    box.padBottom = 12;
    box.padRight = 16;
    RenderUtil.setTextStyle(7, 11);
    String text = "";
    // Entry 3 is prefixed with the version string from the base class.
    if (index == 3) {
      text = text + "Version: " + this.version;
    }
    // setText is called inside the same setTextStyle / setTextFlag(false) bracket that drawing
    // uses.
    box.setText(text + this.assets.getTexts(2)[index], 3, -1);
    RenderUtil.setTextFlag(false);
  }

  /**
   * Stage intro: background colour from colorCode, the game title at a height from shape 24, the
   * two option rows with a cursor square, and a strip of seven difficulty squares.
   */
  private void drawStageIntro(Graphics g) {
    int color = 0;
    switch (this.colorCode) {
      case 66:
        color = 2182814;
        break;
      case 67:
        color = 1709931;
        break;
      case 68:
        color = 6432585;
        break;
      case 69:
        color = 4878425;
        break;
      case 70:
        color = 5156567;
        break;
      default:
        break;
    }
    RenderUtil.setDrawColor(g, color);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // Row 0 of shape 24 holds the row spacing at entry 0 and each game's title height at entries 1
    // to 5.
    int y = this.assets.getShape(24)[0][this.selectedLevel + 1];
    short lineHeight = this.assets.getShape(24)[0][0];
    RenderUtil.setDrawColor(g, 16711680);
    RenderUtil.drawText(g, (new String[]{"DUMBO'S FLIGHT", "SPACE MOUNTAIN", "FIREWORKS", "JUNGLE CRUISE", "DisneyLand"})[this.selectedLevel], this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER, -1);
    y += 30;
    String first = this.assets.getTexts(22)[0];
    // The 4 pixel cursor square sits 10 pixels left of the first option and moves down one row
    // spacing when introRow is 1.
    g.fillRect((this.screenWidth - RenderUtil.measureText(first, -1)) / 2 - 10, y + 6 - 2 + this.introRow * lineHeight, 4, 4);
    RenderUtil.setFillColor(g, 16777215);
    RenderUtil.drawText(g, first, (this.screenWidth - RenderUtil.measureText(first, -1)) / 2, y, 0, -1);
    String second = this.assets.getTexts(22)[1];
    RenderUtil.drawText(g, second, (this.screenWidth - RenderUtil.measureText(second, -1)) / 2, y + lineHeight, 0, -1);
    int barX = (this.screenWidth - 40) / 2;
    int barY = y + (lineHeight << 1);
    drawPanel(g, (this.screenWidth - 70) / 2, barY + 2 - 7, 70, 15, 71 + this.selectedLevel);
    // Squares up to maxLevel are drawn in one colour and the chosen one in another; higher ones
    // are filled with 0: with maxLevel 3 and chosen 2, squares 0, 1 and 3 share a colour, 2
    // differs and 4 to 6 are filled with 0.
    for (int i = 0; i < 7; i++) {
      if (i <= this.maxLevel) {
        if (i == this.chosenLevel) {
          RenderUtil.setDrawColor(g, 16711680);
          g.fillRect(barX + i * 6, barY, 4, 5);
        } else {
          RenderUtil.setDrawColor(g, 65280);
          g.fillRect(barX + i * 6, barY, 4, 5);
        }
      } else {
        RenderUtil.setDrawColor(g, 0);
        g.fillRect(barX + i * 6, barY, 4, 5);
      }
    }
    this.drawFooter(g, 0, 0, 0);
    this.drawFooter(g, 3, 0, 0);
  }

  /**
   * Builds one game's instruction box and marks that game's instructions as seen, saving only when
   * the flag actually changes.
   */
  private void openInstructions(int index) {
    this.needsRepaint = true;
    // Row 5 of the level table records which instruction pages were already seen.
    if (this.levelTable[5][index] != 1) {
      this.levelTable[5][index] = 1;
      this.saveLevels();
    }
    ScrollBox box = null;
    switch (index) {
      case 0:
        this.instructionBox1 = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        box = this.instructionBox1;
        break;
      case 1:
        this.instructionBox2 = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        box = this.instructionBox2;
        break;
      case 2:
        this.instructionBox3 = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        box = this.instructionBox3;
        break;
      case 3:
        this.instructionBox4 = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        box = this.instructionBox4;
        break;
      case 4:
        this.instructionBox5 = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
        box = this.instructionBox5;
        break;
      default:
        break;
    }
    box.padRight = 16;
    box.padTop = 8;
    RenderUtil.setTextStyle(7, 11);
    box.setText(this.assets.getTexts(index + 9)[0], 3, -1);
    RenderUtil.setTextFlag(false);
  }

  /**
   * Key 2 goes back to the stage intro directly, since its resources stay loaded; keys 3 and 4
   * scroll the box.
   */
  private void handleInstructionKey(ScrollBox box) {
    switch (this.keyCode) {
      case 2:
        this.switchState(8);
        break;
      case 3:
        box.scroll(-1);
        return;
      case 4:
        box.scroll(1);
        return;
      default:
        break;
    }
  }

  private void drawInstructions(Graphics g, int level, ScrollBox box) {
    RenderUtil.setTextStyle(7, 11);
    this.drawBox(g, box, level + 71);
    box.paint(g, 0, 5);
    RenderUtil.setTextFlag(false);
    this.drawScrollArrows(g, box);
    this.drawFooter(g, 3, 0, 0);
  }

  /**
   * Result screen inside the game's panel: the start height and the blocks drawn depend on the
   * outcome, the game and, for the combined run, the stage.
   */
  private void drawResultScreen(Graphics g) {
    RenderUtil.setTextStyle(7, 11);
    this.drawBox(g, this.resultBox, 71 + this.selectedLevel);
    this.resultBox.paint(g, 0, 5);
    RenderUtil.setTextFlag(false);
    int y;
    // Start height: the combined run uses 16 before the total is shown and 48 once it is, or 20
    // with a bonus; single games use 8 after a loss and 48 otherwise.
    if (this.selectedLevel == 4) {
      y = 8 * (this.recordFlag == 0 ? 2 : 6);
      if (this.bonusValue > 0) {
        y = 12;
      }
      if (this.bonusValue > 0) {
        y = 20;
      }
    } else if (this.bonusValue > 0 || this.won == 0) {
      y = 8;
      if (this.bonusValue > 0) {
        y = 48;
      }
    } else {
      y = 48;
    }
    // After a loss in a single game: a heading, the score, a second line, the wrapped help and the
    // target for the played difficulty, each 14 pixels apart.
    if (this.won == 0) {
      if (this.selectedLevel != 4) {
        RenderUtil.drawText(g, this.assets.getTexts(3)[2], (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(3)[2], -1)) / 2, y, 0, -1);
        y += 14;
        this.drawNumber(g, this.bestScore, y);
        y += 14;
        RenderUtil.setFillColor(g, 16777215);
        RenderUtil.drawText(g, this.assets.getTexts(3)[3], (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(3)[3], -1)) / 2, y, 0, -1);
        y += 14;
        String[] help = RenderUtil.wrapText(this.assets.getTexts(3)[4], this.screenWidth - 40, -1);
        for (int i = 0; i < help.length; i++) {
          RenderUtil.drawText(g, help[i], (this.screenWidth - RenderUtil.measureText(help[i], -1)) / 2, y, 0, -1);
          y += 14;
        }
        byte difficulty = this.levelData[this.selectedLevel];
        this.drawNumber(g, this.assets.getShape(18 + this.selectedLevel)[0][difficulty], y);
      } else {
        // A loss in the combined run shows one line at three times the start height.
        RenderUtil.setFillColor(g, 16777215);
        RenderUtil.drawText(g, this.assets.getTexts(3)[3], (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(3)[3], -1)) / 2, y * 3, 0, -1);
      }
      this.drawFooter(g, 0, 0, 0);
    } else if (this.selectedLevel == 4) {
      // Each leg shows the scores of the legs played so far, stage plus one rows.
      switch (this.stage) {
        case 0:
          this.drawRowScores(g, y, 1);
          this.drawFooter(g, 0, 0, 0);
          break;
        case 1:
          this.drawRowScores(g, y, 2);
          this.drawFooter(g, 0, 0, 0);
          break;
        case 2:
          this.drawRowScores(g, y, 3);
          this.drawFooter(g, 0, 0, 0);
          break;
        case 3:
          if (this.recordFlag == 0) {
            this.drawRowScores(g, y, 4);
            this.drawFooter(g, 0, 0, 0);
            break;
          }
          RenderUtil.drawText(g, this.assets.getTexts(3)[2], (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(3)[2], -1)) / 2, y, 0, -1);
          y += 14;
          // The total of the combined run is shown with the new best line when it beats the old
          // record.
          this.drawBonus(g, y, this.score);
          break;
        default:
          break;
      }
    } else {
      RenderUtil.setFillColor(g, 16777215);
      RenderUtil.drawText(g, this.assets.getTexts(3)[2], (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(3)[2], -1)) / 2, y, 0, -1);
      this.drawBonus(g, y + 12 + 5, this.bestScore);
    }
    RenderUtil.setTextFlag(false);
  }

  private void drawBonus(Graphics g, int y, int value) {
    this.drawNumber(g, value, y);
    RenderUtil.setTextStyle(7, 11);
    y += 14;
    RenderUtil.setFillColor(g, 16777215);
    // bestRecord still holds the value read before saving, so the line appears on the round that
    // set the new best.
    if (value > this.bestRecord) {
      RenderUtil.drawText(g, this.assets.getTexts(3)[0], (this.screenWidth - RenderUtil.measureText(this.assets.getTexts(3)[0], -1)) / 2, y, 0, -1);
    }
    this.drawFooter(g, 0, 0, 0);
  }

  private void drawNumber(Graphics g, int value, int y) {
    this.drawText(g, "" + value, y);
  }

  private void drawText(Graphics g, String s, int y) {
    RenderUtil.setTextStyle(7, 11);
    RenderUtil.drawText(g, s, (this.screenWidth - RenderUtil.measureText(s, -1)) / 2, y, 0, -1);
    RenderUtil.setTextFlag(false);
  }

  /**
   * Each row takes 24 pixels: a label from text group 19, then its score 12 pixels lower, in the
   * order the legs are played.
   */
  private void drawRowScores(Graphics g, int y, int rows) {
    for (int i = 0; i < rows; i++) {
      this.drawText(g, this.assets.getTexts(19)[i], y);
      y += 12;
      switch (i) {
        case 0:
          this.drawNumber(g, this.jungleScore, y);
          break;
        case 1:
          this.drawNumber(g, this.spaceScore, y);
          break;
        case 2:
          this.drawNumber(g, this.dumboScore, y);
          break;
        case 3:
          this.drawNumber(g, this.fireworksScore, y);
          break;
        default:
          break;
      }
      y += 12;
    }
  }

  /**
   * Shared menu background: the gradient, then logo image slot 0 at the bottom.
   */
  private void drawBackground(Graphics g) {
    this.drawGradient(g, 0, 0, this.screenWidth, this.screenHeight / 2, this.screenHeight, 32, 255, 0, 0, 0, 0, 255);
    this.drawLogo(g, 0, 0, this.screenHeight - this.bgImages[0].getHeight(), true, false);
  }

  /**
   * Two-tone panel: the outer colour fills the whole rectangle and the inner colour an area inset
   * by 2 pixels; styles 71 to 75 are 71 plus a game index, and an unlisted style leaves both
   * colours at 0.
   */
  public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
    int inner = 0;
    int outer = 0;
    switch (style) {
      case 29:
      case 72:
        inner = 7698687;
        outer = 3305470;
        break;
      case 71:
      case 75:
        inner = 4433356;
        outer = 1365980;
        break;
      case 73:
        inner = 9587874;
        outer = 7351208;
        break;
      case 74:
        inner = 5342846;
        outer = 3309406;
        break;
      default:
        break;
    }
    // Outer first, so the inner fill leaves a 2 pixel border.
    RenderUtil.setDrawColor(g, outer);
    g.fillRect(x, y, w, h);
    RenderUtil.setDrawColor(g, inner);
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
  }

  private void drawBox(Graphics g, ScrollBox box, int style) {
    drawPanel(g, box.left, box.top, box.width, box.height, style);
  }

  /**
   * Loads "/u" plus the slot number plus ".png" into that slot, for example slot 2 gives
   * "/u2.png".
   */
  private void loadImageSlot(int slot) {
    this.bgImages[slot] = RenderUtil.loadImageOrNull("/u" + slot + ".png");
  }

  /**
   * Only clears the slots; the array itself stays for later loads.
   */
  private void releaseImages() {
    if (this.bgImages != null) {
      for (int i = 0; i < this.bgImages.length; i++) {
        this.bgImages[i] = null;
      }
    }
  }

  /**
   * Centres image slot 0 horizontally with its top at y.
   */
  private void drawLogo(Graphics g, int x, int yOffset, int y, boolean centered, boolean mirrored) {
    int left = (this.screenWidth - this.bgImages[0].getWidth()) / 2;
    RenderUtil.drawImageAt(g, this.bgImages[0], left, y, 0);
  }

  public final void drawLogoFooter(Graphics g) {
    this.drawLogo(g, 0, 0, this.screenHeight - this.bgImages[0].getHeight(), true, false);
  }

  /**
   * Kind 0 gives 7 and any other kind 11, the same pair passed to setTextStyle throughout.
   */
  public static int fontSize(int kind) {
    if (kind == 0) {
      return 7;
    }
    return 11;
  }

  // The combined game unlocks one level below the lowest level reached in the four games.
  private void computeLowestSave() {
    // Takes the smallest unlock of games 0 to 3 and lowers it by one: unlocks 3, 5, 2, 4 give 1,
    // and any game at 0 gives -1, which hides the entry.
    this.unlockedLevels[4] = this.unlockedLevels[0];
    for (int i = 0; i < 4; i++) {
      if (this.unlockedLevels[4] > this.unlockedLevels[i]) {
        this.unlockedLevels[4] = this.unlockedLevels[i];
      }
    }
    this.unlockedLevels[4]--;
  }

  private void seedRandom(int seed) {
    this.random.setSeed(seed);
  }

  /**
   * Returns a number between the two bounds inclusive, in either order: for 3 and 7 the span is 5,
   * so the remainder 0 to 4 plus 3 gives 3 to 7.
   */
  public final int randomRange(int min, int max) {
    if (min == max) {
      return min;
    }
    int big;
    int small;
    if (min > max) {
      big = min;
      small = max;
    } else {
      big = max;
      small = min;
    }
    // Subtracting (0 - small) adds the lower bound to the remainder.
    return Math.abs(this.random.nextInt()) % (big - small + 1) - (0 - small);
  }

  /**
   * Strict comparisons, so boxes that only share an edge do not count: right1 equal to left2 gives
   * false.
   */
  public static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
    if (right1 > left2 && left1 < right2 && bottom1 > top2 && top1 < bottom2) {
      return true;
    }
    return false;
  }

  /**
   * Squares through FixedMath.mul, so it is for values in that fixed-point form.
   */
  public static int square(int a) {
    return FixedMath.mul(a, a);
  }

  /**
   * Resources every game shares: its panel style (71 plus the game), text group 5 for the pause
   * menu and its instruction text group 9 plus the game.
   */
  private void loadLevelSprites(int game) {
    this.assets.markAnimationDirty(game + 71);
    this.assets.markAnimationDirty(78);
    this.assets.markAnimationDirty(11);
    this.assets.markAnimationDirty(77);
    this.assets.markTextDirty(5);
    this.assets.markTextDirty(game + 9);
  }

  public final void clearPreview() {
    this.helpBox = null;
  }

  /**
   * Builds the pause menu's help page box from the game's instruction text, with the same padding
   * and text style as the instruction screens.
   */
  public final void startPreview(int game) {
    this.rowIndex = 0;
    this.pageIndex = 0;
    this.helpBox = ScrollBox.create(0, 0, this.screenWidth, this.screenHeight, false);
    this.helpBox.padTop = 8;
    this.helpBox.padRight = 16;
    RenderUtil.setTextStyle(7, 11);
    this.helpBox.setText(this.assets.getTexts(game + 9)[0], 3, -1);
    RenderUtil.setTextFlag(false);
  }

  /**
   * Opens the pause menu: music stops, the current mode is kept for resuming, the cursor and
   * confirm state reset, and the popup is laid out for page 0.
   */
  public final void pauseGame() {
    this.stopMusic();
    this.savedMode = this.menuMode;
    this.menuMode = 3;
    this.rowIndex = 0;
    this.pageIndex = 0;
    this.subState = 0;
    this.layoutText(this.pageIndex);
  }

  /**
   * Pause menu keys: on page 0, confirm row 0 resumes, row 1 opens the sound page, row 2 the help
   * page, and rows 3 and 4 ask to go to the game or main menu.
   */
  public final void handleMenuKey(int game) {
    this.needsRepaint = true;
    switch (this.keyCode) {
      case 1:
      case 7:
        // Resuming restores the saved mode and plays tune game plus 2.
        if (this.subState == 0) {
          switch (this.pageIndex) {
            case 0:
              switch (this.rowIndex) {
                case 0:
                  this.menuMode = this.savedMode;
                  this.playTune(game + 2);
                  break;
                case 1:
                  this.pageIndex = 1;
                  this.layoutText(this.pageIndex);
                  if (this.musicOn) {
                    this.rowIndex = 1;
                  } else {
                    this.rowIndex = 0;
                  }
                  break;
                case 2:
                  this.pageIndex = 2;
                  this.rowIndex = 0;
                  break;
                case 3:
                  this.subState = 1;
                  break;
                case 4:
                  this.subState = 2;
                  break;
                default:
                  break;
              }
              break;
            case 1:
              if (this.rowIndex == 0) {
                this.setMusic(true);
                this.rowIndex = 1;
              } else {
                this.rowIndex = 0;
                this.setMusic(false);
              }
              break;
            default:
              break;
          }
        } else if (this.subState == 1) {
          // Answering yes loads the stage intro (subState 1) or the main menu (subState 2) and
          // restarts tune 1.
          this.loadScreen(8);
          this.playTune(1);
        } else {
          this.loadScreen(3);
          this.playTune(1);
        }
        return;
      // Back: on page 0 it resumes, on other pages it returns to page 0, and in a confirm question
      // it cancels to the menu.
      case 2:
        if (this.subState == 0) {
          if (this.pageIndex == 0) {
            this.menuMode = this.savedMode;
            this.playTune(game + 2);
            return;
          }
          this.pageIndex = 0;
          this.layoutText(this.pageIndex);
          this.rowIndex = 0;
          return;
        }
        this.subState = 0;
        break;
      case 3:
        switch (this.pageIndex) {
          case 0:
            this.rowIndex--;
            if (this.rowIndex < 0) {
              this.rowIndex = 4;
            }
            break;
          case 2:
            this.helpBox.scroll(-1);
            break;
          default:
            break;
        }
        return;
      case 4:
        switch (this.pageIndex) {
          case 0:
            this.rowIndex++;
            if (this.rowIndex > 4) {
              this.rowIndex = 0;
            }
            break;
          case 2:
            this.helpBox.scroll(1);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  /**
   * Draws the pause menu for the current page or confirm question, using a highlight colour chosen
   * by game index 0 to 3.
   */
  public final void drawOptionsPage(Graphics g, int game) {
    int highlight = 0;
    switch (game) {
      case 0:
        highlight = 2561279;
        break;
      case 1:
        highlight = 3158196;
        break;
      case 2:
        highlight = 7351208;
        break;
      case 3:
        highlight = 1268803;
        break;
      default:
        break;
    }
    // Row spacing uses the screen height capped at 160: a 208 pixel screen gives (160 - 20) / 5 =
    // 28.
    int maxHeight = this.screenHeight;
    if (this.screenHeight > 160) {
      maxHeight = 160;
    }
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    int rowHeight = (maxHeight - 20) / 5;
    int y = this.popupY + 2;
    String[] texts = this.assets.getTexts(5);
    int headerWidth = RenderUtil.measureText(texts[0], -1);
    if (this.subState == 0) {
      // The help page fills the screen with the game's panel and the scrolling box; pages 0 and 1
      // use the popup.
      if (this.pageIndex != 0 && this.pageIndex != 1) {
        drawPanel(g, 0, 0, this.screenWidth, this.screenHeight, game + 71);
        this.helpBox.paint(g, 0, 5);
        this.drawScrollArrows(g, this.helpBox);
        this.drawFooter(g, 3, 0, 0);
        return;
      }
      drawPanel(g, this.popupX, this.popupY, this.popupW, this.popupH, game + 71);
      RenderUtil.setFillColor(g, 16711680);
      if (this.pageIndex == 0) {
        RenderUtil.drawText(g, texts[0], (this.screenWidth - headerWidth) / 2, y, 0, -1);
      } else {
        RenderUtil.drawText(g, "Sound", (this.screenWidth - headerWidth) / 2, y, 0, -1);
      }
      int listY = y + rowHeight;
      RenderUtil.setTextStyle(7, 11);
      RenderUtil.setDrawColor(g, highlight);
      // The highlight follows rowIndex on page 0 and stays on the single value row on the sound
      // page.
      g.fillRect(this.popupX + 5, listY + rowHeight * (this.pageIndex == 0 ? this.rowIndex : 1) - 2, this.popupW - 10, 16);
      RenderUtil.setFillColor(g, 16777215);
      if (this.pageIndex == 0) {
        for (int i = 0; i < 5; i++) {
          int textWidth = RenderUtil.measureText(texts[i + 3], -1);
          RenderUtil.drawText(g, texts[i + 3], this.screenWidth - textWidth >> 1, listY + rowHeight * i, 0, -1);
        }
      } else {
        // Text 1 is shown when rowIndex is 1 (music on), otherwise text 2.
        int textWidth = RenderUtil.measureText(texts[this.rowIndex == 1 ? 1 : 2], -1);
        RenderUtil.drawText(g, texts[this.rowIndex == 1 ? 1 : 2], this.screenWidth - textWidth >> 1, listY + rowHeight, 0, -1);
      }
      RenderUtil.setTextFlag(false);
      this.drawFooter(g, 0, 0, 0);
      this.drawFooter(g, 3, 0, 0);
      return;
    }
    // A confirm question is a centred bar with two rectangles and a fixed prompt.
    g.setColor(0, 128, 255);
    g.fillRect(0, (this.screenHeight >> 1) - 4, this.screenWidth, 24);
    g.setColor(26, 200, 230);
    g.fillRect(2, (this.screenHeight >> 1) - 2, this.screenWidth - 4, 20);
    g.setColor(16777215);
    RenderUtil.drawText(g, this.subState == 1 ? "Go to Game Menu?" : "Go to Main Menu?", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, -1);
    this.drawFooter(g, 0, 0, 0);
    this.drawFooter(g, 3, 0, 0);
  }

  /**
   * Sizes the pause popup: text 6 of group 5 plus 16 pixels wide, the capped height on page 0 and
   * two thirds of it on page 1, so 160 gives 106; then it is centred.
   */
  private void layoutText(int page) {
    int maxHeight = this.screenHeight;
    if (this.screenHeight > 160) {
      maxHeight = 160;
    }
    this.popupW = 0;
    RenderUtil.setTextStyle(7, 11);
    String[] texts = this.assets.getTexts(5);
    switch (page) {
      case 0:
        this.popupW = RenderUtil.measureText(texts[6], -1) + 16;
        this.popupH = maxHeight;
        break;
      case 1:
        this.popupW = RenderUtil.measureText(texts[6], -1) + 16;
        this.popupH = (maxHeight << 1) / 3;
        break;
      default:
        break;
    }
    this.popupX = (this.screenWidth - this.popupW) / 2;
    this.popupY = (this.screenHeight - this.popupH) / 2;
    RenderUtil.setTextFlag(false);
  }

  /**
   * Countdown for tick values 0 to 29: a circle grows over the first six of every ten ticks, and
   * the digit counts 3, 2, 1.
   */
  public final void drawTimer(Graphics g, int unused, int tick) {
    int phase = tick % 10;
    RenderUtil.setOutlineColor(g, 16711680);
    if (phase <= 5) {
      // The circle is drawn for phase 0 to 5, centred, with a diameter of eight times the phase.
      g.drawArc(this.screenWidth / 2 - (phase << 2), this.screenHeight / 2 - (phase << 2), phase << 3, phase << 3, 0, 360);
    }
    // Tick 9 gives (30 - 9 - 1) / 10 + 1 = 3, and tick 10 gives 19 / 10 + 1 = 2.
    String showN = "" + ((30 - tick - 1) / 10 + 1);
    drawOutlinedText(g, showN, 16711680, 16777215, (this.screenWidth - RenderUtil.measureText(showN, -1)) / 2, (this.screenHeight - 12) / 2);
  }

  /**
   * Draws the text four times, one pixel off in each direction, in the outline colour, then once
   * in place in the fill colour.
   */
  private static void drawOutlinedText(Graphics g, String s, int outline, int fill, int x, int y) {
    RenderUtil.setFillColor(g, outline);
    RenderUtil.drawText(g, s, x - 1, y, 0, -1);
    RenderUtil.drawText(g, s, x + 1, y, 0, -1);
    RenderUtil.drawText(g, s, x, y - 1, 0, -1);
    RenderUtil.drawText(g, s, x, y + 1, 0, -1);
    RenderUtil.setFillColor(g, fill);
    RenderUtil.drawText(g, s, x, y, 0, -1);
  }

  /**
   * Two arrow frames at the box's right edge: the top one changes frame when the thumb is at the
   * start, the bottom one when the thumb reaches the end of the track.
   */
  private void drawScrollArrows(Graphics g, ScrollBox box) {
    int x = box.left + box.width - 10;
    int y = box.top + box.height / 2;
    // A thumb offset of 0 or less means the text is scrolled to the top.
    if (box.thumbOffset <= 0) {
      this.assets.drawFrame(g, 77, 4, 0, x, y - 3);
    } else {
      this.assets.drawFrame(g, 77, 0, 0, x, y - 3);
    }
    // Thumb end at or past the track height means the text is scrolled to the bottom.
    if (box.thumbOffset + box.thumbHeight >= box.trackHeight) {
      this.assets.drawFrame(g, 77, 5, 0, x, y + 3);
      return;
    }
    this.assets.drawFrame(g, 77, 1, 0, x, y + 3);
  }

  /**
   * Wraps text to the screen width minus 40 and draws it in a centred panel 10 pixels in from each
   * side.
   */
  private void drawMultilineText(Graphics g, String text, int style) {
    RenderUtil.setTextStyle(7, 11);
    String[] lines = RenderUtil.wrapText(text, this.screenWidth - 40, -1);
    // Twelve pixels per line plus 3 pixel gaps: three lines give 42 pixels, and the panel adds 20
    // more.
    int totalHeight = 12 * lines.length + 3 * (lines.length - 1);
    drawPanel(g, (this.screenWidth - (this.screenWidth - 20)) / 2, (this.screenHeight - (totalHeight + 20)) / 2, this.screenWidth - 20, totalHeight + 20, style);
    RenderUtil.setFillColor(g, 16777215);
    for (int i = 0; i < lines.length; i++) {
      RenderUtil.drawText(g, lines[i], (this.screenWidth - RenderUtil.measureText(lines[i], -1)) / 2, (this.screenHeight - totalHeight) / 2 + i * 15, 0, -1);
    }
    RenderUtil.setTextFlag(false);
  }

  /**
   * Fills 32 bands over the given height, each stepping red down by 7 and blue up by 7 from full
   * red, then fills the rest with the final colour.
   */
  private void drawGradient(Graphics g, int x, int y, int width, int gradientHeight, int totalHeight, int steps, int red, int green, int blue, int endRed, int endGreen, int endBlue) {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Band height is the gradient height over 32: a 160 pixel screen passes 80, giving bands of 2
    // pixels covering 64.
    int band = gradientHeight / 32;
    setColorRgb(g, 255, 0, 0);
    for (int i = 0; i < 32; i++) {
      g.fillRect(0, 0 + i * band, width, band);
      red -= 7;
      blue += 7;
      setColorRgb(g, red, 0, blue);
    }
    // Integer division can leave pixels under the bands; this last fill covers them and everything
    // below in the final colour, red 31 and blue 224.
    int covered = band * 32;
    g.fillRect(0, covered + 0, width, totalHeight - covered);
  }

  /**
   * Packs the three 8-bit channels into one 0xRRGGBB value.
   */
  private static void setColorRgb(Graphics g, int r, int gr, int b) {
    int rgb = b | gr << 8;
    RenderUtil.setDrawColor(g, rgb | r << 16);
  }

  /**
   * Draws "X" and the count centred on x, with its top 6 pixels above y.
   */
  public final void drawCounter(Graphics g, int x, int y, int count) {
    String s = "X" + count;
    drawOutlinedText(g, s, 16711680, 16777215, x - RenderUtil.measureText(s, -1) / 2, y - 6);
  }

  /**
   * Builds the save table: five 4-byte game rows and one 5-byte seen-flags row, passed through
   * inherited vector helpers and copied back in order with copyInto.
   */
  private void initLevelData() {
    this.levelTable = new byte[6][];
    for (int i = 0; i < 5; i++) {
      this.levelTable[i] = new byte[4];
    }
    this.levelTable[5] = new byte[5];
    // Round trip through a Vector lets the base methods replace whole rows; copyInto writes the
    // elements back into levelTable.
    Vector vector = toVector(this.levelTable);
    this.initLevelVector(vector);
    this.seedLevelVector(vector, 0);
    // The copy keeps the six-row layout that readLevelValue and writeLevelValue index.
    vector.copyInto(this.levelTable);
  }

  private static Vector toVector(byte[][] rows) {
    Vector vector = new Vector();
    for (int i = 0; i < rows.length; i++) {
      vector.addElement(rows[i]);
    }
    return vector;
  }

  /**
   * Kind 0 is the unlock byte, kind 1 the best score read from byte 1 on, and any other kind the
   * bonus byte at 3.
   */
  private int readLevelValue(int kind, int index) {
    if (kind == 0) {
      return this.levelTable[index][0];
    }
    if (kind == 1) {
      return readValue(this.levelTable[index], 1);
    }
    return this.levelTable[index][3];
  }

  /**
   * Writes one value with the same kind mapping as readLevelValue and saves the whole table right
   * away.
   */
  private void writeLevelValue(int kind, int index, int value) {
    byte[] row = this.levelTable[index];
    if (kind == 0) {
      row[0] = (byte) value;
    } else if (kind == 1) {
      writeValue(value, row, 1);
    } else {
      row[3] = (byte) value;
    }
    // Each write is a full save, so several writes in a row save several times.
    this.saveVector(toVector(this.levelTable), 0);
  }

  private void saveLevels() {
    this.saveVector(toVector(this.levelTable), 0);
  }

  /**
   * Stops whatever plays, then loads and starts the requested tune.
   */
  public final void playTune(int tune) {
    this.stopMusic();
    this.loadTune(tune);
    this.startTune(tune);
  }

  /**
   * Keeps musicOn and the base class setting in step.
   */
  private void setMusic(boolean on) {
    this.musicOn = on;
    this.setMusicEnabled(on);
  }

  /**
   * Returns false for the menu, result and sound-question states, and true for every other state,
   * including logos, loading, the four games and states 99 and 999.
   */
  public final boolean isTransient() {
    boolean result = true;
    switch (this.gameState) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 18:
        result = false;
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * When play resumes inside a game state, the pause menu opens unless it is already open.
   */
  public final void onResume() {
    super.onResume();
    switch (this.gameState) {
      case 20:
      case 21:
      case 22:
      case 23:
        if (this.menuMode != 3) {
          this.pauseGame();
        }
        break;
      default:
        break;
    }
  }
}

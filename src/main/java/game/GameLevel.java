/*
 * Runs one level in which coloured blips rise from the bottom of the screen and glide to target
 * slots, and the player catches a blip by pressing its kind key while it overlaps its slot.
 * `setup` must run first: it builds the column and slot layout from asset shape 0 and loads the
 * level's spawn table, hit radius and target score. Each frame `handleInput` stores the chosen
 * kind, `update` moves blips and particles, resolves catches and spawns new rows, and `paint`
 * draws the same state. `host.menuMode` sets the phase: 0 countdown, 1 play, 2 results, 3 options.
 * `dispose` drops the arrays and lists.
 */
package game;

import java.util.Vector;

import app.ui.FixedMath;
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
   private MainGame host;
   private TileMap assets;
   /**
    * Screen x of each spawn column, spaced evenly from the left edge to `screenWidth`.
    */
   private short[] columnX;
   /**
    * Interleaved pixel pairs: slot n has x at index 2n and y at index 2n+1.
    */
   private short[] slotCoords;
   /**
    * Half the side of the square target area around a slot centre, read per level.
    */
   private int hitRadius;
   /**
    * Each row: [0] spawn tick, [1] column, [2] arrival tick, [3] target slot, [4] kind spec, [5]
    * colour (0 picks one at random, otherwise index plus one), [6] burst type. Rows must be
    * ordered by spawn tick with no tick passed over, because a row only spawns when its tick
    * equals `tick` exactly.
    */
   private short[][] spawnTable;
   private Vector blips;
   private Vector particles;
   private short spawnIndex;
   /**
    * Scratch marks, indexed by kind 0 to 9, for kinds that live blips already use while a new kind
    * is picked.
    */
   private boolean[] slotTaken;
   private boolean[] colorTaken;
   /**
    * Kind chosen by a key this frame, or -1; `update` resets it every frame, so a press counts for
    * one frame only.
    */
   private int selectedIndex;
   private int score;
   private int tick;
   private int idleTicks;
   private int targetScore;
   private int comboCount;
   /**
    * -1 hides the combo counter; otherwise counts frames 0 to 4 while it is shown.
    */
   private int flashTimer;
   private int flashCombo;
   private int[] palette;

   public GameLevel(MainGame host) {
      this.host = host;
      this.assets = host.assets;
   }

   public final void setup() {
      this.host.startPreview(2);
      byte level = this.host.levelData[this.host.selectedLevel];
      this.slotTaken = new boolean[10];

      int i;
      for(i = 0; i < this.slotTaken.length; ++i) {
         this.slotTaken[i] = false;
      }

      this.colorTaken = new boolean[6];

      for(i = 0; i < this.colorTaken.length; ++i) {
         this.colorTaken[i] = false;
      }

      this.selectedIndex = -1;
      // Row 0 of shape 0 holds the layout: [0] column count, [1] slot spacing, [2] slot rows, [3]
      // slot columns, [4] distance of the first slot row above the bottom edge.
      short columnCount = this.assets.getShape(0)[0][0];
      this.columnX = new short[columnCount];

      for(i = 0; i < this.assets.getShape(0)[0][0]; ++i) {
         // The column count must be at least 2. For example, width 240 and 5 columns give a step
         // of 240/4 = 60, so columns sit at 0, 60, 120, 180 and 240.
         this.columnX[i] = (short)(i * (this.host.screenWidth / (columnCount - 1)));
      }

      short slotRows = this.assets.getShape(0)[0][2];
      short slotCols = this.assets.getShape(0)[0][3];
      this.slotCoords = new short[slotCols * 2 * slotRows];
      // Centres the slot grid horizontally. For example, width 240, spacing 40 and 4 columns give
      // (240-160)/2+20 = 60, so slots sit at x 60, 100, 140 and 180.
      int slotStartX = (this.host.screenWidth - this.assets.getShape(0)[0][1] * slotCols) / 2 + this.assets.getShape(0)[0][1] / 2;

      for(int row = 0; row < slotRows; ++row) {
         for(int col = 0; col < slotCols; ++col) {
            // `<<` binds looser than `+`, so the whole slot number is doubled to reach its x
            // entry.
            this.slotCoords[row * slotCols + col << 1] = (short)(slotStartX + col * this.assets.getShape(0)[0][1]);
            this.slotCoords[(row * slotCols + col << 1) + 1] = (short)(this.host.screenHeight - this.assets.getShape(0)[0][4] + row * this.assets.getShape(0)[0][1]);
         }
      }

      // The level index selects the column of shapes 8 and 20 and the spawn table shape `level +
      // 1`.
      this.hitRadius = this.assets.getShape(8)[0][level];
      this.spawnTable = this.assets.getShape(level + 1);
      this.blips = new Vector();
      this.particles = new Vector();
      this.spawnIndex = 0;
      this.tick = 0;
      this.idleTicks = 0;
      this.score = 0;
      this.targetScore = this.assets.getShape(20)[0][level];
      this.host.menuMode = 0;
      this.comboCount = 0;
      this.flashTimer = -1;
      this.flashCombo = 0;
      this.palette = new int[6];
      this.palette[0] = 16751393;
      this.palette[1] = 16711680;
      this.palette[2] = 16776960;
      this.palette[3] = 65280;
      this.palette[4] = 65535;
      this.palette[5] = 11206852;
      this.host.playTune(4);
      // `ready` keeps the start target on screen until a key moves to the countdown.
      this.host.ready = true;
   }

   public final void dispose() {
      this.host.clearPreview();
      this.columnX = null;
      this.slotCoords = null;
      this.spawnTable = null;
      if (this.blips != null) {
         this.blips.removeAllElements();
         this.blips = null;
      }

      if (this.particles != null) {
         this.particles.removeAllElements();
         this.particles = null;
      }

      this.slotTaken = null;
      this.colorTaken = null;
      this.palette = null;
   }

   public final void handleInput() {
      // Clears the flag so each press is handled once.
      this.host.keyPressed = false;
      switch(this.host.menuMode) {
      case 0:
         if (this.host.ready) {
            // In the countdown phase, keys 7, 1 and 15 dismiss the start target. Once it is gone,
            // key 2 pauses.
            if (this.host.keyCode == 7 || this.host.keyCode == 1 || this.host.keyCode == 15) {
               this.host.ready = false;
            }
         } else if (this.host.keyCode == 2) {
            this.host.pauseGame();
         }

         return;
      case 1:
         switch(this.host.keyCode) {
         case 2:
            this.host.pauseGame();
            return;
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            // Keys 10 to 19 select kinds 0 to 9.
            this.selectedIndex = this.host.keyCode - 10;
            return;
         default:
            return;
         }
      case 2:
         return;
      case 3:
         this.host.handleMenuKey(2);
         return;
      default:
      }
   }

   public final void update() {
      switch(this.host.menuMode) {
      case 0:
         if (!this.host.ready) {
            ++this.idleTicks;
            // After 30 frames of countdown, play begins.
            if (this.idleTicks >= 30) {
               this.host.menuMode = 1;
            }
         }

         return;
      case 1:
         if (this.flashTimer >= 0) {
            ++this.flashTimer;
            if (this.flashTimer > 4) {
               this.flashTimer = -1;
            }
         }

         // Particles with a negative age only wait. Position moves before velocity, so
         // acceleration takes effect from the next step. A particle is removed once its age passes
         // 15, and `i` steps back so the element that shifted into its place is not skipped.
         for(int i = 0; i < this.particles.size(); ++i) {
            Particle particle = (Particle)this.particles.elementAt(i);
            ++particle.age;
            if (particle.age >= 0) {
               particle.x += particle.velX;
               particle.y += particle.velY;
               particle.velX += particle.accX;
               particle.velY += particle.accY;
               if (particle.age > 15) {
                  this.particles.removeElementAt(i);
                  --i;
               }
            }
         }

         // 0: nothing selected, 1: a blip was caught, 2: a selected blip was missed
         int hitState = 0;

         for(int i = 0; i < this.blips.size(); ++i) {
            // Only blips of the selected kind that have not already been missed are tested.
            if (this.selectedIndex > -1 && this.selectedIndex == ((Blip)this.blips.elementAt(i)).kind && !((Blip)this.blips.elementAt(i)).hit) {
               int blipX = FixedMath.toInt(((Blip)this.blips.elementAt(i)).x);
               int blipY = FixedMath.toInt(((Blip)this.blips.elementAt(i)).y);
               int slotX = this.slotCoord(((Blip)this.blips.elementAt(i)).targetSlot, 0);
               int slotY = this.slotCoord(((Blip)this.blips.elementAt(i)).targetSlot, 1);
               // Tests a 5×5 box round the blip against the slot square. For example, with a hit
               // radius of 6 and a slot at (60,280), a blip at (55,275) spans 53..57 by 273..277,
               // which overlaps 54..66 by 274..286, so it is caught.
               if (MainGame.intersects(blipX - 2, blipY - 2, blipX + 2, blipY + 2, slotX - this.hitRadius, slotY - this.hitRadius, slotX + this.hitRadius, slotY + this.hitRadius)) {
                  Blip caught = (Blip)this.blips.elementAt(i);
                  short burstType = this.spawnTable[caught.spawnRow][6];
                  // Type -1 picks a random burst from 0 to 4. Types 0 to 4 are used as given, and
                  // any other value spawns no particles.
                  switch(burstType) {
                  case -1:
                     this.spawnBurst(this.host.randomRange(0, 4), caught.x, caught.y, caught.colorIndex);
                     break;
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     this.spawnBurst(burstType, caught.x, caught.y, caught.colorIndex);
                     break;
                  default:
                  }

                  this.removeBlip(i);
                  --i;
                  // A miss earlier in this frame keeps the state at 2, so a later catch in the
                  // same frame earns no combo.
                  if (hitState != 2) {
                     hitState = 1;
                  }
                  continue;
               }

               // A selected blip outside its target is marked missed. It keeps moving without its
               // target drawn, and the combo resets.
               hitState = 2;
               ((Blip)this.blips.elementAt(i)).hit = true;
               this.comboCount = 0;
            }

            Blip blip = (Blip)this.blips.elementAt(i);
            blip.x += blip.dx;
            blip.y += blip.dy;
            // Blips leave through the left, right or top edge. Losing one this way also resets the
            // combo.
            if (FixedMath.toInt(blip.x) < 0 || FixedMath.toInt(blip.x) > this.host.screenWidth || FixedMath.toInt(blip.y) < 0) {
               this.removeBlip(i);
               --i;
               this.comboCount = 0;
            }
         }

         if (hitState == 1) {
            ++this.comboCount;
            // Each catch frame adds 20 times the combo: 20, then 40, then 60. A combo of 2 or more
            // shows the counter.
            this.score += 20 * this.comboCount;
            if (this.comboCount > 1) {
               this.flashTimer = 0;
               this.flashCombo = this.comboCount;
            }
         }

         while(this.spawnIndex < this.spawnTable.length && this.spawnTable[this.spawnIndex][0] == this.tick) {
            int row = this.spawnIndex;
            short targetSlot = this.spawnTable[row][3];
            int startX = this.gridCoord(this.spawnTable[row][1], 0);
            int startY = this.gridCoord(this.spawnTable[row][1], 1);
            int endX = this.slotScreenCoord(targetSlot, 0);
            int endY = this.slotScreenCoord(targetSlot, 1);
            short startTick = this.spawnTable[row][0];
            short endTick = this.spawnTable[row][2];
            // Per-tick fixed-point step, chosen so the blip reaches the slot centre at the arrival
            // tick. For example, y 320 to 280 between ticks 10 and 30 moves -2 per tick. The
            // arrival tick must differ from the spawn tick.
            int dx = FixedMath.div(endX - startX, FixedMath.toFixed(endTick - startTick));
            int dy = FixedMath.div(endY - startY, FixedMath.toFixed(endTick - startTick));
            int colorIndex;
            // Starting from a random colour, steps forward with wrap-around for up to 5 tries to
            // avoid colours used by live blips. For example, a start of 4 with 4 and 5 taken lands
            // on 0. If every colour is taken, the last one tried is kept.
            if (this.spawnTable[row][5] == 0) {
               for(int k = 0; k < this.colorTaken.length; ++k) {
                  this.colorTaken[k] = false;
               }

               for(int k = 0; k < this.blips.size(); ++k) {
                  this.colorTaken[((Blip)this.blips.elementAt(k)).colorIndex] = true;
               }

               colorIndex = this.host.randomRange(0, this.colorTaken.length - 1);
               int tries = 0;

               while(tries++ < 5 && this.colorTaken[colorIndex]) {
                  ++colorIndex;
                  if (colorIndex > this.colorTaken.length - 1) {
                     colorIndex = 0;
                  }
               }
            } else {
               colorIndex = this.spawnTable[row][5] - 1;
            }

            short burstType = this.spawnTable[row][6];
            int kind;
            // Kind spec: below 10 it is a fixed kind, 10 means any kind 0 to 9, and a larger value
            // packs a range as two digits, so 37 means kinds 3 to 7.
            if (this.spawnTable[row][4] < 10) {
               kind = this.spawnTable[row][4];
            } else {
               int kindMin;
               int kindMax;
               if (this.spawnTable[row][4] == 10) {
                  kindMin = 0;
                  kindMax = 9;
               } else {
                  kindMin = this.spawnTable[row][4] / 10;
                  kindMax = this.spawnTable[row][4] % 10;
               }

               for(int k = 0; k < this.slotTaken.length; ++k) {
                  this.slotTaken[k] = false;
               }

               // a blip arriving at the same tick as an existing one shares its kind
               int k = 0;
               while(true) {
                  if (k >= this.blips.size()) {
                     kind = this.host.randomRange(kindMin, kindMax);
                     // Probes forward from a random kind, wrapping to `kindMin`, until it finds a
                     // kind no live blip holds.
                     while(kind < 10 && this.slotTaken[kind]) {
                        ++kind;
                        if (kind > kindMax) {
                           kind = kindMin;
                        }
                     }
                     break;
                  }

                  if (this.spawnTable[((Blip)this.blips.elementAt(k)).spawnRow][2] == this.spawnTable[row][2]) {
                     kind = ((Blip)this.blips.elementAt(k)).kind;
                     break;
                  }

                  this.slotTaken[((Blip)this.blips.elementAt(k)).kind] = true;
                  ++k;
               }
            }

            this.blips.addElement(new Blip(startX, startY, dx, dy, targetSlot, colorIndex, burstType, kind, row));
            ++this.spawnIndex;
         }

         this.selectedIndex = -1;
         // The level ends once the table is used up and no blips or particles remain.
         if (this.spawnIndex >= this.spawnTable.length && this.blips.size() == 0 && this.particles.size() == 0) {
            this.host.menuMode = 2;
         }

         ++this.tick;
         return;
      case 2:
         // Level 4 also adds its score to the host's running total.
         this.host.bestScore = this.score;
         if (this.host.selectedLevel == 4) {
            this.host.score += this.score;
            this.host.fireworksScore = this.score;
         }

         // `won` is 1 when the level's target score is reached, otherwise 0.
         if (this.score >= this.targetScore) {
            this.host.won = 1;
         } else {
            this.host.won = 0;
         }

         this.host.loadScreen(14);
         return;
      default:
         return;
      }
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(55, 55, 55);
      graphics.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
      this.host.drawLogoFooter(graphics);
      switch(this.host.menuMode) {
      case 0:
         if (this.host.ready) {
            this.host.drawTarget(graphics);
         } else {
            this.host.drawTimer(graphics, 30, this.idleTicks);
         }
         break;
      case 1:
         for(int i = 0; i < this.blips.size(); ++i) {
            Blip blip = (Blip)this.blips.elementAt(i);
            RenderUtil.setDrawColor(graphics, this.palette[blip.colorIndex]);
            // Each blip is drawn as a 6-pixel disc. While it is not missed, its target disc in the
            // same colour and the kind's frame from asset 32 are drawn at its slot.
            graphics.fillArc(FixedMath.toInt(blip.x) - 3, FixedMath.toInt(blip.y) - 3, 6, 6, 0, 360);
            if (!blip.hit) {
               graphics.fillArc(this.slotCoord(blip.targetSlot, 0) - this.hitRadius, this.slotCoord(blip.targetSlot, 1) - this.hitRadius, this.hitRadius << 1, this.hitRadius << 1, 0, 360);
               this.assets.drawFrame(graphics, 32, blip.kind, 0, this.slotCoord(blip.targetSlot, 0), this.slotCoord(blip.targetSlot, 1));
            }
         }

         for(int i = 0; i < this.particles.size(); ++i) {
            Particle particle = (Particle)this.particles.elementAt(i);
            int age = particle.age;
            if (age >= 0) {
               int color = this.palette[particle.colorIndex];
               int red = color >> 16 & 255;
               int green = color >> 8 & 255;
               int blue = color & 255;
               // brightens over the first half of the life and fades over the second
               if (age > 7 && (age = 15 - age) < 0) {
                  age = 0;
               }

               // Each channel scales by age/7. For example, a 255 channel at age 3 gives 255*3/7 =
               // 109, and at age 12 the age becomes 15-12 = 3, giving 109 again.
               red = red * age / 7;
               green = green * age / 7;
               blue = blue * age / 7;
               RenderUtil.setDrawColor(graphics, blue | green << 8 | red << 16);
               graphics.fillRect(FixedMath.toInt(particle.x) - 1, FixedMath.toInt(particle.y) - 1, 2, 2);
            }
         }

         if (this.flashTimer >= 0) {
            // The combo number sits 25 pixels from the right edge at mid-height.
            this.host.drawCounter(graphics, this.host.screenWidth - 25, this.host.screenHeight / 2, this.flashCombo);
         }
         break;
      default:
      }

      // Top bar one font height plus 6 pixels tall, holding the score on the right and the level
      // name on the left.
      MainGame.drawPanel(graphics, 0, 0, this.host.screenWidth, MainGame.fontSize(1) + 6, 73);
      String scoreText = "" + this.score;
      RenderUtil.setTextStyle(MainGame.fontSize(0), MainGame.fontSize(1));
      // Right-aligns the score 10 pixels from the edge.
      int textX = this.host.screenWidth - RenderUtil.measureText(scoreText, -1) - 10;
      RenderUtil.setFillColor(graphics, 16777215);
      RenderUtil.drawText(graphics, scoreText, textX, 2, 0, -1);
      RenderUtil.drawText(graphics, MainGame.gamenames[GameCanvas.getInstance().selectedLevel], 2, 2, 0, -1);
      RenderUtil.setTextFlag(false);
      if (this.host.menuMode == 3) {
         this.host.drawOptionsPage(graphics, 2);
      }

      // The footer is drawn during the countdown, after the start target is dismissed, and
      // throughout play.
      if (!this.host.ready && this.host.menuMode == 0 || this.host.menuMode == 1) {
         this.host.drawFooter(graphics, 2, 0, 0);
      }

   }

   private void removeBlip(int index) {
      this.blips.removeElementAt(index);
   }

   private Blip getBlip(int index) {
      return (Blip)this.blips.elementAt(index);
   }

   private Particle getParticle(int index) {
      return (Particle)this.particles.elementAt(index);
   }

   /**
    * Adds 10 particles at the catch point with random x velocity -3..3, y velocity -4..1 and a
    * downward pull of 1 per tick, all in fixed point.
    */
   private void spawnBurst(int type, int x, int y, int colorIndex) {
      for(int i = 0; i < 10; ++i) {
         int velX = FixedMath.toFixed(this.host.randomRange(-3, 3));
         int velY = FixedMath.toFixed(this.host.randomRange(-4, 1));
         int accY = FixedMath.toFixed(1);
         this.particles.addElement(new Particle(x, y, velX, velY, 0, accY, colorIndex, 0, type, 0, 0));
      }

   }

   /**
    * Returns fixed point: the column's x, or the screen height for y, so blips start at the bottom
    * edge.
    */
   private int gridCoord(int column, int axis) {
      return axis == 0 ? FixedMath.toFixed(this.columnX[column]) : FixedMath.toFixed(this.host.screenHeight);
   }

   /**
    * Any nonzero axis selects y. Returns integer pixels, whereas `slotScreenCoord` returns the
    * same value in fixed point for movement maths.
    */
   private int slotCoord(int slot, int axis) {
      if (axis != 0) {
         axis = 1;
      }

      return this.slotCoords[(slot << 1) + axis];
   }

   private int slotScreenCoord(int slot, int axis) {
      if (axis != 0) {
         axis = 1;
      }

      return FixedMath.toFixed(this.slotCoords[(slot << 1) + axis]);
   }
}

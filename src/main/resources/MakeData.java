// Writes the game's data files beside this one: d.x (animations, resource
// counts and offsets, read by TileMap.load), r.x (object grids, shapes and
// texts, read by TileMap.refresh), the placeholder images and the placeholder
// tunes. Run from the project root:  java src/main/resources/MakeData.java
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

public class MakeData {
  static final String OUT = "src/main/resources/";
  static final int ANIMS = 80, IMAGES = 1;
  // colours of the bands of the placeholder sheet /10.png, 64 pixels wide each
  static final int WHITE = 0, GRAY = 1, BLUE = 2, GREEN = 3, YELLOW = 4, RED = 5, BROWN = 6, CYAN = 7;
  static final int[] BANDS = {0xFFFFFF, 0x909090, 0x2040C0, 0x207020, 0xFFE020, 0xE02020, 0x806040, 0x40E0E0};

  static Vector[] anims = new Vector[ANIMS];   // parts: int[frames][3] = rect, x, y
  static Vector rects = new Vector();          // int[5] = image, x, y, w, h
  static Vector shapes = new Vector();         // short[][]
  static Vector texts = new Vector();          // String[]
  static Vector grids = new Vector();          // int[x][y][z][] = kind, variant, aux or null

  //---------------------------------------------------------------------------
  public static void main(String[] args) throws IOException {
    animations();
    texts();
    shapes();
    grids();
    writeResources();
    images();
  }

  //---------------------------------------------------------------------------
  // Animations: each part a run of frames, each frame one plain block.
  static int rect(int colour, int w, int h) {
    for (int i = 0; i < rects.size(); i++) {
      int[] r = (int[]) rects.elementAt(i);
      if (r[1] == colour * 64 && r[3] == w && r[4] == h) {
        return i;
      }
    }
    rects.addElement(new int[] {0, colour * 64, 0, w, h});
    return rects.size() - 1;
  }

  static void part(int anim, int frames, int colour, int w, int h, int x, int y) {
    if (anims[anim] == null) {
      anims[anim] = new Vector();
    }
    int[][] run = new int[frames][];
    for (int f = 0; f < frames; f++) {
      run[f] = new int[] {rect(colour, w, h), x, y};
    }
    anims[anim].addElement(run);
  }

  static void parts(int anim, int count, int frames, int colour, int w, int h, int x, int y) {
    for (int i = 0; i < count; i++) {
      part(anim, frames, colour, w, h, x, y);
    }
  }

  static void animations() {
    for (int k = 0; k < 11; k++) {                   // Jungle Cruise boat: straight, then turned 1..5 notches
      int tilt = k == 0 ? 0 : (k - 1) % 5 + 1;       // right (0, white) or left (5, gray), the more the wider
      part(0, 1, WHITE, 10 + 2 * tilt, 16 - tilt, -5 - tilt, -8 + tilt / 2);
      part(5, 1, GRAY, 10 + 2 * tilt, 16 - tilt, -5 - tilt, -8 + tilt / 2);
    }
    part(1, 1, BLUE, 16, 16, -8, -8);                // river tiles: water,
    parts(1, 13, 1, GREEN, 16, 16, -8, -8);          // banks,
    for (int p = 14; p < 33; p++) {                  // rocks as big as they block: 2 x 2, two wide, two high, one
      boolean wide = p == 14 || p == 15 || p == 17 || p == 22 || p == 30 || p == 31;
      boolean high = p == 14 || p == 16 || p == 17 || p == 22 || p == 30 || p == 31;
      part(1, 1, BROWN, wide ? 32 : 16, high ? 32 : 16, -8, -8);
    }
    int[][] flow = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {0, 1}, {-1, 0}, {1, 0}};
    anims[2] = new Vector();
    for (int v = 0; v < 7; v++) {                    // currents: a drop running the way the water flows
      int[][] run = new int[4][];
      for (int f = 0; f < 4; f++) {
        run[f] = new int[] {rect(CYAN, 4, 4), -2 + flow[v][0] * (4 * f - 6), -2 + flow[v][1] * (4 * f - 6)};
      }
      anims[2].addElement(run);
    }
    part(3, 1, YELLOW, 8, 8, -4, -4);                // pickup, then the effects of one taken and one missed
    part(3, 4, YELLOW, 12, 12, -6, -6);
    part(3, 4, RED, 12, 12, -6, -6);
    part(3, 4, RED, 6, 6, -3, -3);
    part(4, 1, WHITE, 8, 8, -4, -4);
    part(6, 1, GRAY, 52, 8, 0, -4);                  // Space Mountain: charge bar, fill, end
    part(6, 1, YELLOW, 48, 6, 0, -3);
    part(6, 1, WHITE, 2, 6, 0, -3);
    part(6, 1, YELLOW, 8, 8, 0, -4);                 // charge ready, charge spent
    part(6, 1, GRAY, 8, 8, 0, -4);
    part(6, 1, CYAN, 12, 2, -6, -1);                 // sight
    part(6, 5, YELLOW, 4, 4, -2, -2);                // shot
    int[][] stripes = new int[12][];                 // track stripes, two shades
    for (int f = 0; f < 12; f++) {
      stripes[f] = new int[] {rect(f < 6 ? WHITE : GRAY, 12, 2), -6, -1};
    }
    anims[6].addElement(stripes);
    int[][] target = new int[9][];                   // targets, growing as they come
    for (int f = 0; f < 9; f++) {
      target[f] = new int[] {rect(RED, 2 + 2 * f, 2 + 2 * f), -1 - f, -1 - f};
    }
    anims[6].addElement(target);
    part(6, 4, YELLOW, 6, 6, -3, -3);                // debris
    part(6, 5, GRAY, 3, 3, -1, -1);                  // space dust
    part(6, 4, GRAY, 2, 2, -1, -1);
    part(6, 1, GRAY, 1, 18, 0, 0);                   // height of the top HUD
    part(6, 4, RED, 4, 4, -2, -2);                   // debris
    part(6, 2, WHITE, 3, 3, -1, -1);                 // stars
    parts(7, 3, 1, WHITE, 24, 12, -12, -6);          // the car, steering left
    part(9, 1, WHITE, 1, 1, 0, 0);                   // intro
    parts(9, 3, 5, YELLOW, 8, 8, -4, -4);
    part(9, 1, WHITE, 1, 1, 0, 0);
    part(9, 1, WHITE, 16, 4, -8, -4);
    part(11, 1, WHITE, 16, 8, 2, -10);               // soft keys: select, exit, pause, back
    part(11, 1, WHITE, 16, 8, -18, -10);
    part(11, 1, YELLOW, 16, 8, -18, -10);
    part(11, 1, RED, 16, 8, -18, -10);
    parts(12, 5, 1, WHITE, 24, 12, -12, -6);         // the car, steering right
    parts(16, 5, 4, GRAY, 1, 1, 0, 0);               // game select
    part(23, 1, WHITE, 40, 4, 0, 0);                 // option
    part(24, 1, BLUE, 17, 260, 0, 0);                // Dumbo's Flight: sky and ground strips,
    part(24, 1, GREEN, 17, 60, 0, -60);
    for (int i = 2; i < 12; i++) {                   // scenery standing on its lane
      part(24, 1, i % 2 == 0 ? GREEN : BROWN, 10 + 2 * i, 8 + 2 * i, 0, -8 - 2 * i);
    }
    for (int i = 0; i < 9; i++) {                    // wind: updrafts upright, tail winds flat
      part(25, 2, CYAN, i % 3 == 2 ? 16 : 4, i % 3 == 2 ? 4 : 16, i % 3 == 2 ? 8 : 14, i % 3 == 2 ? 14 : 8);
    }
    part(26, 1, RED, 12, 12, 2, 2);                  // bomb, blue star, yellow star, bubble
    part(26, 1, CYAN, 10, 10, 3, 3);
    part(26, 1, YELLOW, 10, 10, 3, 3);
    part(26, 1, WHITE, 12, 12, 2, 2);
    part(26, 6, RED, 16, 16, -8, -8);                // and what each leaves behind
    part(26, 6, CYAN, 6, 6, -3, -3);
    part(26, 6, YELLOW, 6, 6, -3, -3);
    part(26, 6, WHITE, 16, 16, -8, -8);
    parts(27, 3, 1, WHITE, 16, 16, -8, -8);          // Dumbo
    parts(32, 10, 1, WHITE, 6, 8, -3, -4);           // Fireworks: the key of a slot
    parts(37, 1, 26, WHITE, 5, 7, 0, 0);             // digit font: A-Z, a-z, 0-9, !../, :;<=>?@
    parts(37, 1, 26, WHITE, 5, 7, 0, 0);
    parts(37, 1, 10, WHITE, 5, 7, 0, 0);
    parts(37, 1, 15, WHITE, 5, 7, 0, 0);
    parts(37, 1, 7, WHITE, 5, 7, 0, 0);
    part(77, 1, WHITE, 6, 4, -3, -4);                // scroll arrows: up, down, left, right, ends
    part(77, 1, WHITE, 6, 4, -3, 0);
    part(77, 1, WHITE, 4, 6, -4, -3);
    part(77, 1, WHITE, 4, 6, 0, -3);
    part(77, 1, GRAY, 6, 4, -3, -4);
    part(77, 1, GRAY, 6, 4, -3, 0);
    part(79, 1, WHITE, 16, 8, 2, -10);
  }

  //---------------------------------------------------------------------------
  static void text(int index, String[] lines) {
    while (texts.size() <= index) {
      texts.addElement(new String[0]);
    }
    texts.setElementAt(lines, index);
  }

  static void texts() {
    text(0, new String[] {"Introduction", "Games", "Keys", "About"});
    text(1, new String[] {"Dumbo's Flight", "Space Mountain", "Fireworks", "Jungle Cruise", "Disneyland"});
    text(2, new String[] {
      "There are 4 interesting sections in the park for you to choose from. You can challenge different levels of difficulty.",
      "Dumbo's Flight, Space Mountain, Fireworks and Jungle Cruise. Win a level to open the next one. When every game is past its first level, Disneyland plays all four in a row.",
      "Menus: UP and DOWN choose, FIRE or the left soft key selects, the right soft key goes back.//Stage intro: LEFT and RIGHT choose the level.//Dumbo's Flight: LEFT and RIGHT (or 4 and 6) change Dumbo's speed.//Space Mountain: FIRE shoots.//Fireworks: the number key of the slot a shell reaches.//Jungle Cruise: LEFT and RIGHT steer the boat.//In a game the right soft key pauses: Resume, Sound, Help, Game Menu, Main Menu.",
      "/Disneyland/Four rides of the park on your phone.//Dumbo's Flight/Space Mountain/Fireworks/Jungle Cruise//Win a level to open the next one. Your best score in each game is kept in Record.//The art and the music are placeholders."});
    text(3, new String[] {"New Record!", "Bonus", "Your Score", "Try Again!", "Score to reach"});
    text(5, new String[] {"Pause", "Sound On", "Sound Off", "Resume", "Sound", "Help", "Game Menu", "Main Menu"});
    text(9, new String[] {"Welcome to  Dumbo's Flight! You can control Dumbo's speed by using the left and right buttons. Try to collect as many stars as possible.  You will also need to pay attention to the wind direction. Hint: Get 10 points in the game for  collecting a blue star, 30 points for a yellow star and 100 points for a bubble.  But you will lose 150 points for hitting a skeleton bomb."});
    text(10, new String[] {"Welcome to Space Mountain! The car rides the track on its own. Targets fly at you out of the dark: press FIRE to shoot when one meets the centre. A shot needs a charge, and the charges refill as you ride. Hits in a row score more; a target that gets past breaks the row."});
    text(11, new String[] {"Welcome to the Fireworks! Shells rise to the slots laid out like your keypad. Press the number key of a slot just when its shell reaches it. Catches in a row score more; a wrong or late key breaks the row."});
    text(12, new String[] {"Welcome to the Jungle Cruise! Steer the boat up the river with the left and right buttons. Currents push you, walls and rocks stop you. Take the pickups: each one you leave behind costs time. Reach the top before the clock runs out."});
    text(13, new String[] {"Welcome to Disneyland! Play Jungle Cruise, Space Mountain, Dumbo's Flight and Fireworks in a row. Your score is the total of all four."});
    text(18, new String[] {"Exit the game?"});
    text(19, new String[] {"Jungle Cruise", "Space Mountain", "Dumbo's Flight", "Fireworks"});
    text(20, new String[] {"Play", "Record", "Option", "Help", "About", "Exit"});
    text(21, new String[] {"Music", "Off", "On"});
    text(22, new String[] {"Start", "Instructions"});
  }

  //---------------------------------------------------------------------------
  static void shape(int index, short[][] rows) {
    while (shapes.size() <= index) {
      shapes.addElement(new short[0][0]);
    }
    shapes.setElementAt(rows, index);
  }

  static short[][] row(int[] values) {
    short[][] rows = new short[1][values.length];
    for (int i = 0; i < values.length; i++) {
      rows[0][i] = (short) values[i];
    }
    return rows;
  }

  static short[][] table(Vector rows) {
    short[][] t = new short[rows.size()][];
    for (int i = 0; i < t.length; i++) {
      t[i] = row((int[]) rows.elementAt(i))[0];
    }
    return t;
  }

  static void shapes() {
    shape(24, row(new int[] {16, 50, 50, 50, 50, 50}));        // stage intro: line height, y per game
    fireworks();
    dumboShapes();
    spaceMountain();
    jungleShapes();
  }

  // Fireworks: layout (0), spawn rows per difficulty (1..7), hit radius (8), targets (20)
  static void fireworks() {
    // 5 columns; 3 x 4 slots 30 apart, their top row 180 above the bottom
    shape(0, row(new int[] {5, 30, 4, 3, 180}));
    int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 0, -1};   // keypad: slot -> key
    for (int d = 0; d < 7; d++) {
      Random random = new Random(100 + d);
      Vector rows = new Vector();
      int count = 12 + 2 * d;
      // with the radius below, a shell stays catchable 3 ticks or more
      int flight = 30 - d;
      int[] gone = new int[10];                    // per key: when its last shell has left the screen
      int tick = 10;
      for (int i = 0; i < count; i++) {
        // a key's shells never share the screen: a key press judges them all
        int slot;
        do {
          slot = random.nextInt(12);
        } while (digits[slot] < 0 || gone[digits[slot]] > tick);
        gone[digits[slot]] = tick + 5 * flight / 2 + 2;
        // tick, column, end tick, slot, kind, colour (0 any free), burst (-1 any)
        rows.addElement(new int[] {tick, random.nextInt(5), tick + flight, slot, digits[slot], 0, -1});
        tick += 20 - d;
      }
      shape(1 + d, table(rows));
    }
    shape(8, row(new int[] {12, 11, 10, 9, 8, 7, 7}));
    // a full combo scores 10 n (n + 1) for n shells: from about a quarter of it to a half
    shape(20, row(new int[] {400, 700, 1000, 1400, 1900, 2400, 3000}));
  }

  // Dumbo's Flight: scenery per layer (10), bounds (16), tile (17), targets (18)
  static void dumboShapes() {
    shape(10, new short[][] {{2, 4, 6}, {5, 7, 9}, {3, 8, 10}, {6, 11, 4}});
    shape(16, row(new int[] {-8, -8, 8, 8}));
    shape(17, row(new int[] {16}));
    shape(18, row(new int[] {200, 300, 450, 550, 750, 850, 1050}));
  }

  // Space Mountain: angles (12), targets (19), segments per difficulty (25),
  // a path per difficulty (26..32), then the segments (33..). Each run of
  // targets is one straight kind-1 row; its targets' ticks count from 13 slices
  // into the row (0.6 slices a tick at full speed), a target meets the sight at
  // its tick and is past 9 ticks later, and the row lasts until the last one is
  // past. A charge comes back every 16 ticks. Bends come between the runs.
  static void spaceMountain() {
    shape(12, row(new int[] {0, 45, 90, 135, 180, 225, 270, 315}));
    shape(19, row(new int[] {200, 400, 700, 1400, 2200, 3800, 6000}));
    int[] counts = {2, 3, 3, 4, 4, 5, 5};             // runs
    int[] targets = {4, 4, 5, 5, 6, 6, 7};            // targets a run
    int[] gaps = {24, 22, 20, 18, 16, 14, 12};        // ticks between them
    int[][] speeds = {{1}, {1}, {1, 2}, {2}, {2}, {2, 3}, {3}};
    int[][] bends = {{2, 0}, {0, 2}, {-2, 0}, {0, -2}, {-3, 1}, {3, -1}};
    shape(25, row(counts));
    int next = 33;
    for (int d = 0; d < 7; d++) {
      Random random = new Random(200 + d);
      Vector path = new Vector();
      // yaw and pitch per slice in degrees, slices, kind (0 off track, 1 targets, 2 end)
      path.addElement(new int[] {0, 0, 6, 0});
      for (int s = 0; s < counts[d]; s++) {
        path.addElement(new int[] {0, 0, 40 + (6 * (targets[d] - 1) * gaps[d] + 9) / 10, 1});
        int[] bend = bends[(s + d) % bends.length];
        path.addElement(new int[] {bend[0], bend[1], 12, 0});
        path.addElement(new int[] {-bend[0] / 2, -bend[1] / 2, 10, 0});
        Vector segment = new Vector();
        for (int k = 0; k < targets[d]; k++) {
          // tick it comes at (+35), speed, angle index
          int[] speed = speeds[d];
          segment.addElement(new int[] {35 + k * gaps[d], speed[k % speed.length], random.nextInt(8)});
        }
        shape(next++, table(segment));
      }
      path.addElement(new int[] {0, 0, 20, 2});
      shape(26 + d, table(path));
    }
  }

  // Jungle Cruise: time and bonus per difficulty (13), tile (14), boat (15), targets (21)
  static void jungleShapes() {
    shape(13, new short[][] {{570, 610, 640, 670, 710, 800, 850}, {100, 150, 200, 250, 300, 350, 400}});
    shape(14, row(new int[] {16}));
    shape(15, row(new int[] {8, 16}));                        // boat width and length
    shape(21, row(new int[] {800, 900, 1000, 1100, 1200, 1300, 1400}));
  }

  //---------------------------------------------------------------------------
  static int[] cell(int kind, int variant, int aux) {
    return new int[] {kind, variant, aux};
  }

  static void grids() {
    for (int d = 0; d < 7; d++) {
      grids.addElement(jungle(d));
    }
    for (int d = 0; d < 7; d++) {
      grids.addElement(dumbo(d));
    }
  }

  // A river 14 tiles wide from the start at the bottom to the end at the top:
  // layer 0 banks (kind 0) and water (kind 1), layer 1 currents (kind 2),
  // pickups (kind 3) and rocks (kind 4). It gets longer, narrower, more
  // winding and more crowded as the difficulty goes up.
  static int[][][][] jungle(int d) {
    Random random = new Random(300 + d);
    int cols = 14;
    int rows = 60 + 8 * d;
    int[][][][] grid = new int[2][cols][rows][];
    int[] left = new int[rows];
    int[] width = new int[rows];
    for (int y = 0; y < rows; y++) {
      width[y] = (y < 4 || y > rows - 6) ? 12 : 9 - d / 2;
      int centre = 7 + (int) Math.round((2 + d / 4) * Math.sin(y / (7.0 - d / 3) + d));
      left[y] = Math.max(1, Math.min(cols - 1 - width[y], centre - width[y] / 2));
      for (int x = 0; x < cols; x++) {
        boolean water = x >= left[y] && x < left[y] + width[y];
        grid[0][x][y] = water ? cell(1, 0, 0) : cell(0, 0, 0);
      }
    }
    // every few rows one thing in the water, away from the first and last
    // rows, always leaving a way past it; a pickup within reach of the last
    int pickX = 7;
    int pickY = rows - 4;
    for (int y = rows - 9; y > 4; y -= 3 - (d > 3 ? random.nextInt(2) : 0)) {
      int lo = 0;
      int hi = cols - 1;
      for (int k = y - 1; k <= y + 2; k++) {
        lo = Math.max(lo, left[k]);
        hi = Math.min(hi, left[k] + width[k] - 1);
      }
      int what = random.nextInt(10);
      if (what < 4) {                                           // a pickup off the middle
        int x = random.nextInt(2) == 0 ? lo + 1 + random.nextInt(2) : hi - 1 - random.nextInt(2);
        x = Math.max(pickX - (pickY - y) / 2, Math.min(pickX + (pickY - y) / 2, x));
        x = Math.max(lo, Math.min(hi, x));
        grid[1][x][y] = cell(3, 0, 0);
        pickX = x;
        pickY = y;
      } else if (what < 6 + d / 3) {                            // a rock: one cell, two wide, or 2 x 2
        int size = random.nextInt(2 + d / 2);
        int w = size == 0 ? 1 : 2;
        int x = lo + random.nextInt(hi - lo + 2 - w);
        if (x - lo < 3 && hi - x - w + 1 < 3) {
          x = lo;
        }
        if (hi - lo + 1 - w < 3 || pickY - y < 5 && pickX >= x - 1 && pickX <= x + w) {
          continue;
        }
        grid[1][x][y] = cell(4, size == 0 ? 5 : size == 1 ? 1 : 0, 0);
      } else {                                                  // a run of current
        int run = 2 + random.nextInt(1 + d / 2);
        int x = left[y] + random.nextInt(width[y] - run);
        int dir = random.nextInt(10) < 3 + d / 2 ? 1 : random.nextInt(3) == 0 ? 0 : 2 + random.nextInt(2);
        for (int k = 0; k < run; k++) {
          grid[1][x + k][y] = cell(2, dir, 0);
        }
      }
    }
    return grid;
  }

  // Dumbo's course: 20 tiles high, an updraft (kind 2, 2 x 2 blocks) from the
  // ground to the top every 20 tiles. Yellow stars and a bubble (kind 3) lie
  // on the glide of one who climbs to the top and then flies fast, blue stars
  // below it and on the ground; bombs where a lazy or a careless flight goes,
  // more of them as the difficulty goes up, and from 2 tail winds on the ground.
  static int[][][][] dumbo(int d) {
    int cols = 6 + 20 * (3 + d / 2);
    int rows = 20;
    int[][][][] grid = new int[1][cols][rows][];
    for (int c = 4; c + 20 < cols; c += 20) {
      for (int y = 2; y < 17; y += 2) {
        grid[0][c][y] = cell(2, 0, 1);
      }
      grid[0][c + 5][3] = cell(3, 2, 1);
      grid[0][c + 8][4] = cell(3, 2, 1);
      grid[0][c + 11][5] = cell(3, 2, 1);
      grid[0][c + 14][6] = cell(3, 2, 1);
      grid[0][c + 17][8] = cell(3, 3, 1);
      grid[0][c + 10][7] = cell(3, d < 5 ? 1 : 0, 1);
      grid[0][c + 13][9] = cell(3, d < 4 ? 1 : 0, 1);
      grid[0][c + 16][10] = cell(3, d < 3 ? 1 : 0, 1);
      for (int x = c + 13; x < c + 19 - d; x += 2) {
        grid[0][x][15] = cell(3, 1, 1);
      }
      if (d > 0) {
        grid[0][c + 6][8] = cell(3, 0, 1);
        grid[0][c + 9][11] = cell(3, 0, 1);
      }
      if (d > 1) {
        grid[0][c + 18][15] = cell(2, 2, 1);
      }
      if (d > 4) {
        grid[0][c + 7][6] = cell(3, 0, 1);
        grid[0][c + 18][16 - d] = cell(3, 0, 1);
      }
    }
    return grid;
  }

  //---------------------------------------------------------------------------
  static void compact(DataOutputStream out, int v) throws IOException {
    if (v >= 0 && v < 128) {
      out.writeByte(v);
    } else if (v >= 128 && v < 16384) {
      out.writeByte(0x80 | v >> 8);
      out.writeByte(v & 255);
    } else if (v < 0 && v >= -16384) {
      out.writeByte(v >> 8 & 255);
      out.writeByte(v & 255);
    } else {
      throw new IOException("value out of range: " + v);
    }
  }

  static void writeResources() throws IOException {
    // r.x: grids, shapes, texts, each at the offset d.x gives
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream r = new DataOutputStream(body);
    int[] offsets = new int[IMAGES + grids.size() + shapes.size() + texts.size()];
    int entry = IMAGES;                            // images are not in r.x
    for (int g = 0; g < grids.size(); g++) {
      offsets[entry++] = r.size();
      int[][][][] grid = (int[][][][]) grids.elementAt(g);
      compact(r, grid.length);
      compact(r, grid[0].length);
      compact(r, grid[0][0].length);
      for (int x = 0; x < grid.length; x++) {
        for (int y = 0; y < grid[x].length; y++) {
          for (int z = 0; z < grid[x][y].length; z++) {
            int[] c = grid[x][y][z];
            if (c == null) {
              compact(r, 0);
            } else {
              compact(r, 2);                       // a TileCell
              compact(r, c.length);
              for (int v = 0; v < c.length; v++) {
                compact(r, c[v]);
              }
            }
          }
        }
      }
      compact(r, 0);                               // no link groups
    }
    for (int s = 0; s < shapes.size(); s++) {
      offsets[entry++] = r.size();
      short[][] rows = (short[][]) shapes.elementAt(s);
      compact(r, rows.length);
      compact(r, rows.length == 0 ? 0 : rows[0].length);
      for (int i = 0; i < rows.length; i++) {
        for (int j = 0; j < rows[i].length; j++) {
          compact(r, rows[i][j]);
        }
      }
    }
    for (int t = 0; t < texts.size(); t++) {
      offsets[entry++] = r.size();
      String[] lines = (String[]) texts.elementAt(t);
      compact(r, lines.length);
      for (int i = 0; i < lines.length; i++) {
        r.writeUTF(lines[i]);
      }
    }
    DataOutputStream rx = new DataOutputStream(new FileOutputStream(OUT + "r.x"));
    rx.writeInt(0);
    rx.write(body.toByteArray());
    rx.close();

    // d.x: animations, then the counts and the offset table
    DataOutputStream dx = new DataOutputStream(new FileOutputStream(OUT + "d.x"));
    dx.writeInt(0);
    compact(dx, ANIMS);
    Vector frames = new Vector();
    for (int a = 0; a < ANIMS; a++) {
      Vector parts = anims[a] == null ? new Vector() : anims[a];
      compact(dx, 0);                              // no flip,
      compact(dx, 0);                              // no alias
      compact(dx, parts.size());
      for (int p = 0; p < parts.size(); p++) {
        compact(dx, frames.size());
        int[][] run = (int[][]) parts.elementAt(p);
        for (int f = 0; f < run.length; f++) {
          frames.addElement(run[f]);
        }
      }
    }
    compact(dx, frames.size());                    // frame i shows cell i,
    for (int f = 0; f < frames.size(); f++) {
      compact(dx, f);
    }
    compact(dx, frames.size());                    // cell i holds piece i,
    for (int f = 1; f < frames.size(); f++) {
      compact(dx, f);
    }
    compact(dx, frames.size());                    // piece i: rect and offset
    for (int f = 0; f < frames.size(); f++) {
      int[] piece = (int[]) frames.elementAt(f);
      compact(dx, piece[0]);
      compact(dx, piece[1] + 64);
      compact(dx, piece[2] + 64);
    }
    compact(dx, rects.size());
    for (int i = 0; i < rects.size(); i++) {
      int[] rc = (int[]) rects.elementAt(i);
      for (int k = 0; k < 5; k++) {
        compact(dx, rc[k]);
      }
    }
    compact(dx, 0);                                // cell flags
    compact(dx, 0);                                // cell modes
    compact(dx, IMAGES);
    compact(dx, grids.size());
    compact(dx, shapes.size());
    compact(dx, texts.size());
    for (int i = 0; i < offsets.length; i++) {
      dx.writeInt(offsets[i]);
    }
    dx.close();
  }

  //---------------------------------------------------------------------------
  // Placeholder art: plain colour blocks; placeholder tunes: one silent note.
  static void png(String name, int w, int h, int[] colours) throws IOException {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        image.setRGB(x, y, colours[x * colours.length / w]);
      }
    }
    ImageIO.write(image, "png", new File(OUT + name));
  }

  static void images() throws IOException {
    png("10.png", 512, 320, BANDS);
    png("logo0.png", 64, 64, new int[] {0x2040C0});
    png("logo1.png", 64, 64, new int[] {0xE02020});
    png("u0.png", 176, 40, new int[] {0x207020});
    png("u2.png", 16, 16, new int[] {0x909090});
    png("Disneyland.png", 96, 32, new int[] {0xFFE020});
    byte[] midi = {
      'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
      'M', 'T', 'r', 'k', 0, 0, 0, 12,
      0, (byte) 0x90, 60, 0, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
    for (int tune = 1; tune <= 5; tune++) {
      FileOutputStream out = new FileOutputStream(OUT + "m" + tune + ".mid");
      out.write(midi);
      out.close();
    }
  }
}

/*
 * Loads a metadata file of animations, cells, part rectangles and a resource offset table once
 * through load. Each refresh then reads marked grids, shapes and text tables from a second
 * resource file, decodes PNG textures (some with palette colours rewritten) and drops whatever is
 * not marked. Drawing resolves an animation and part to a frame, the frame to a cell, and the cell
 * to positioned rectangles cut from the loaded images. The mark methods, clearDirty and refresh
 * share one need-flag table ordered images, then grids, then shapes, then texts, so a resource
 * must be marked before refresh to survive it. While begin has switched loading on, refresh counts
 * steps in frameCount against progressTotal and repaints the canvas between them.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The TileMap class acts as a resource manager through loading, caching, and
 * rendering assets.
 */
public final class TileMap {

  /** The singleton instance for this class */
  private static TileMap instance = null;
  /** For each animation, the index of the first frame of each of its parts */
  private short[][] sequences;
  /** Cell index of each animation frame */
  private short[] cellIndices;
  
  /** Index of the first part offset of each cell */
  private short[] cellStarts;
  /** Rect index and x/y offset of each part, three entries per part */
  private short[] partOffsets;
  
  /** Each entry stores a texture reference and the dimensions of a specific part of the object. */
  private short[] partRects;
  /** Flip transform and aliased animation index for each animation */
  private short[] animLinks;

  /** List of textures */
  private Image[] images;
  
  /** Palette colours to replace and their replacements for each image */
  private int[][][] imageChunks;
  
  /** CRC-32 lookup table */
  private long[] crcTable;
  /** Three-dimensional object grids */
  private Object[][][][] objects;
  
  /**
   * Per grid, the link lists read after its cells: twice the stored group count of short arrays,
   * released together with the grid when refresh finds it unmarked.
   */
  private short[][][] objectLinks;

  /**
   * One byte per entry, read in load right after the part rectangles by narrowing compact shorts.
   */
  private byte[] cellFlags;
  /**
   * Read right after cellFlags in the same way, with its own count.
   */
  private byte[] cellModes;
  
  /** List of shapes */
  private short[][][] shapes;
  /** Text tables */
  private String[][] texts;
  
  /** Offset of each resource in the resource file */
  private int[] offsets;
  /** Whether each resource is needed */
  private boolean[] dirty;
  
  /** State machines for texture assets */
  private byte[] imageStates;
  
  /** Number of loading steps done */
  public int frameCount;
  /** Total number of loading steps */
  public int progressTotal;
  private boolean waiting;
  /** Milliseconds between rendered loading screens */
  private int sleepMillis;
  /** Whether loading progress is being shown */
  private boolean loading;
  
  /**
   * Resolves a type code for objects passed with a negative code, and also carries the animation
   * and part chosen by drawObject in its firstIndex and lastIndex fields.
   */
  private ObjectTypeIndex typeResolver = new ObjectTypeIndex();
  /** Source image index for each image, -9999 when there is none */
  private short[] imageIndex;

  /**
   * Creates a new TileMap instance.
   */
  private TileMap() {
    // Each repainted loading step is followed by a 10 ms sleep; progressTotal starts at 1, the
    // same base that refresh resets it to.
    this.sleepMillis = 10;
    this.progressTotal = 1;
    this.waiting = false;
  }

  /**
   * Returns the singleton instance for this class.
   * @return An instance of the TileMap class
   */
  public static TileMap getInstance() {
    // Created on the first call; every later call returns the same object, so all callers share
    // its tables and need flags.
    if (instance == null) {
      instance = new TileMap();
    }
    return instance;
  }

  /**
   * Loads metadata about animations and textures from data stored on the game
   * client
   */
  public final void load() {
    // The stream stays null if opening fails, which the finally block checks before closing.
    DataInputStream stream = null;
    try {
      // The metadata resource is read strictly in sequence, so the section order below must match
      // the file exactly; the leading int is read and discarded.
      stream = new DataInputStream(GameCanvas.getCanvas().getOwner().getClass().getResourceAsStream("d.x"));
      stream.readInt();

      // Each animation stores two link values (flip transform, then alias target) followed by its
      // part start frames; an animation with zero parts is drawn through its alias.
      short animCount = readCompactShort(stream);
      this.sequences = new short[animCount][];
	  this.animLinks = new short[animCount << 1];
      for (int i = 0; i < animCount; i++) {
        this.animLinks[i << 1] = readCompactShort(stream);
        this.animLinks[(i << 1) + 1] = readCompactShort(stream);
        short frameCount = readCompactShort(stream);
        this.sequences[i] = new short[frameCount];
        for (int j = 0; j < frameCount; j++) {
          this.sequences[i][j] = readCompactShort(stream);
        }
      }

      // Frame table: each frame names one cell, and animation parts index into this table by frame
      // number.
      short frameCount = readCompactShort(stream);
      this.cellIndices = new short[frameCount];
      for (int i = 0; i < frameCount; i++) {
        this.cellIndices[i] = readCompactShort(stream);
      }
      // The first cell start is fixed at 0 and not stored, so the file holds one value fewer than
      // the count.
      short numPointers = readCompactShort(stream);
      this.cellStarts = new short[numPointers];
      this.cellStarts[0] = 0;
      for (int i = 1; i < numPointers; i++) {
        this.cellStarts[i] = readCompactShort(stream);
      }
      // Positions are stored biased by 64 and unbiased here, so a stored 60 becomes an offset of
      // -4.
      short positionCount = readCompactShort(stream);
      this.partOffsets = new short[positionCount * 3];
      for (int i = 0; i < positionCount; i++) {
        this.partOffsets[i * 3] = readCompactShort(stream);
        this.partOffsets[i * 3 + 1] = (short) (readCompactShort(stream) - 64);
        this.partOffsets[i * 3 + 2] = (short) (readCompactShort(stream) - 64);
      }
      // Each rectangle is five shorts: the image index first, then source x, y, width and height,
      // as drawFrame reads them.
      short rectCount = readCompactShort(stream);
      this.partRects = new short[rectCount * 5];
      for (int i = 0; i < rectCount; i++) {
        this.partRects[i * 5] = readCompactShort(stream);
        this.partRects[i * 5 + 1] = readCompactShort(stream);
        this.partRects[i * 5 + 2] = readCompactShort(stream);
        this.partRects[i * 5 + 3] = readCompactShort(stream);
        this.partRects[i * 5 + 4] = readCompactShort(stream);
      }

      numPointers = readCompactShort(stream);
      this.cellFlags = new byte[numPointers];
      for (int i = 0; i < numPointers; i++) {
        this.cellFlags[i] = (byte) readCompactShort(stream);
      }
      numPointers = readCompactShort(stream);
      this.cellModes = new byte[numPointers];
      for (int i = 0; i < numPointers; i++) {
        this.cellModes[i] = (byte) readCompactShort(stream);
      }

      // Image slots start empty with the -9999 sentinel and state 0; their pixels are only decoded
      // later by refresh.
      short imageCount = readCompactShort(stream);
      this.images = new Image[imageCount];
      this.imageChunks = new int[imageCount][][];
      this.imageIndex = new short[imageCount];
      this.imageStates = new byte[imageCount];
      for (int i = 0; i < imageCount; i++) {
        this.images[i] = null;
        this.imageChunks[i] = null;
        this.imageIndex[i] = -9999;
        this.imageStates[i] = 0;
      }

      // The table is built here because patchPng needs it to recompute chunk CRCs.
      buildCrcTable();

      // Only counts are read for grids, shapes and texts; their contents stay null until refresh
      // reads them from the second file.
      short groups = readCompactShort(stream);
      this.objects = new Object[groups][][][];
      this.objectLinks = new short[groups][][];
      for (int i = 0; i < groups; i++) {
        this.objects[i] = null;
      }
      short shapeCount = readCompactShort(stream);
      this.shapes = new short[shapeCount][][];
      for (int i = 0; i < shapeCount; i++) {
        this.shapes[i] = null;
      }
      short textCount = readCompactShort(stream);
      this.texts = new String[textCount][];
      for (int i = 0; i < textCount; i++) {
        this.texts[i] = null;
      }

      // One absolute offset per resource, in the table order images, grids, shapes, texts; the
      // mark methods compute their flag index from this same order.
      int totalObjects = imageCount + groups + shapeCount + textCount;
      this.offsets = new int[totalObjects];
      this.dirty = new boolean[totalObjects];
      for (int i = 0; i < totalObjects; i++) {
        this.offsets[i] = stream.readInt();
        this.dirty[i] = false;
      }
    } catch (IOException e) {
      // On a read error the exception is logged, and fields not yet assigned stay null.
      GameCanvas.getCanvas().logError(e);
    } finally {
      try {
        if (stream != null) {
          stream.close();
          System.gc();
        }
      } catch (Exception e) {
        GameCanvas.getCanvas().logError(e);
      }
    }
  }

  /**
   * Returns the end of the frame range of a specific part of an animation
   * @param animationIndex
   * @param animationPart
   * @return end of the frame range of a specific part of an animation
   */
  private int getSegmentEnd(int animationIndex, int animationPart) {
    // Within an animation, a part ends where the next part starts; for starts {4, 7}, part 0
    // covers frames 4 to 6.
    if (animationPart < this.sequences[animationIndex].length - 1) {
      return this.sequences[animationIndex][animationPart + 1];
    }
    // For the last part, the end is the first frame of the next animation that has parts (skipping
    // part-less alias entries), or the end of the frame table if none follows.
    animationIndex++;
    for (; animationIndex < this.sequences.length; animationIndex++) {
      if (this.sequences[animationIndex].length > 0) {
        return this.sequences[animationIndex][0];
      }
    }
    return this.cellIndices.length;
  }

  /**
   * Returns the end of the part offset range of a cell
   * @param partIndex
   * @return end of the part offset range of a cell
   */
  private int getCellEnd(int partIndex) {
    // The last cell has no following start, so its parts run to the end of the position table,
    // which holds three shorts per part.
    if (partIndex == this.cellStarts.length - 1) {
      return this.partOffsets.length / 3;
    }
    return this.cellStarts[partIndex + 1];
  }

  /**
   * Marks the images used by an animation as needed
   * @param animationIndex
   */
  public final void markAnimationDirty(int animationIndex) {
    // A nonzero flip value makes marking walk the aliased animation's frames instead.
    if (this.animLinks[animationIndex << 1] != 0) {
      animationIndex = this.animLinks[(animationIndex << 1) + 1];
    }
    for (int animationPart = 0; animationPart < this.sequences[animationIndex].length; animationPart++) {
      // Walks every frame of every part, then every part of that frame's cell, so each image any
      // frame could draw is flagged; the end bounds are recomputed on each loop test.
      for (int frameIndex = this.sequences[animationIndex][animationPart]; frameIndex < getSegmentEnd(animationIndex, animationPart); frameIndex++) {
        short partIndex = this.cellIndices[frameIndex];
        for (int offsetIndex = this.cellStarts[partIndex]; offsetIndex < getCellEnd(partIndex); offsetIndex++) {
          // The first of the five rectangle shorts is the image index, which doubles as the flag
          // index because images occupy the first entries of the need table.
          short rectIndex = this.partRects[this.partOffsets[offsetIndex * 3] * 5];
          this.dirty[rectIndex] = true;
          // State 2 becomes 3 and state 0 becomes 1; any other state is left as it is. refresh
          // also decodes the plain PNG for slots whose state exceeds 2.
          if (this.imageStates[rectIndex] == 2) {
            this.imageStates[rectIndex] = 3;
          } else if (this.imageStates[rectIndex] == 0) {
            this.imageStates[rectIndex] = 1;
          }
        }
      }
    }
  }

  /**
   * Marks an object grid as needed in the resource table
   * @param mapIndex
   */
  public final void markMapDirty(int mapIndex) {
    // Grid flags follow the image flags, so grid 0 uses flag index images.length.
    this.dirty[mapIndex + this.images.length] = true;
  }

  /**
   * Marks a shape object as dirty on the offset table
   * @param shapeIndex
   */
  public final void markShapeDirty(int shapeIndex) {
    // Shape flags follow all image and grid flags.
    this.dirty[shapeIndex + this.images.length + this.objects.length] = true;
  }

  /**
   * Unloads a shape object and marks it as clean in the offset table.
   * @param shapeIndex
   */
  public final void unloadShape(int shapeIndex) {
    // Unlike marking, this drops the loaded array at once instead of waiting for refresh.
    this.shapes[shapeIndex] = null;
    this.dirty[shapeIndex + this.images.length + this.objects.length] = false;
  }

  /**
   * Marks a text object as dirty on the offset table.
   * @param textIndex
   */
  public final void markTextDirty(int textIndex) {
    // Text flags come last, after images, grids and shapes.
    this.dirty[textIndex + this.images.length + this.objects.length + this.shapes.length] = true;
  }

  /**
   * Returns objects which are objects defined with 3D dimensions
   * @param objectIndex
   * @return list of objects
   */
  public final Object[][][] getObject(int objectIndex) {
    // Null until refresh has loaded a marked grid, and null again after a refresh finds it
    // unmarked.
    return this.objects[objectIndex];
  }

  /**
   * Returns objects which are shapes defined with 2D dimensions
   * @param shapeIndex
   * @return list of shape objects
   */
  public final short[][] getShape(int shapeIndex) {
    return this.shapes[shapeIndex];
  }

  /**
   * Returns objects which are strings
   * @param splitIndex
   * @return list of string objects
   */
  public final String[] getTexts(int splitIndex) {
    return this.texts[splitIndex];
  }

  /**
   * Loads the needed resources and drops the ones no longer needed
   */
  public final void refresh() {
    int tableIndex = 0;
    // Counts the steps before doing them: 1 base, plus the three fixed repaint calls at the start
    // of reading, plus one per resource to read; the decrement below then makes the total equal
    // the number of repaintAndWait calls. For example, two marked images and one missing grid give
    // 1+3+2+1-1 = 6.
    this.progressTotal = 1;
    this.progressTotal += 3;
    // Every image is dropped on each refresh whatever its flag, so marked images are decoded again
    // every time; the flag only adds to the step count here.
    for (int imageSlot = 0; imageSlot < this.images.length; imageSlot++) {
      this.images[imageSlot] = null;
      this.imageIndex[imageSlot] = -9999;
      if (this.dirty[tableIndex]) {
        this.progressTotal++;
      }
      tableIndex++;
    }
    for (int objectSlot = 0; objectSlot < this.objects.length; objectSlot++) {
      // Unmarked grids are released along with their links; marked grids already in memory are
      // kept and cost no step.
      if (!this.dirty[tableIndex]) {
        this.objects[objectSlot] = null;
        this.objectLinks[objectSlot] = null;
      } else if (this.objects[objectSlot] == null) {
        this.progressTotal++;
      }
      tableIndex++;
    }
    for (int shapeSlot = 0; shapeSlot < this.shapes.length; shapeSlot++) {
      if (!this.dirty[tableIndex]) {
        this.shapes[shapeSlot] = null;
      } else if (this.shapes[shapeSlot] == null) {
        this.progressTotal++;
      }
      tableIndex++;
    }
    for (int textSlot = 0; textSlot < this.texts.length; textSlot++) {
      if (!this.dirty[tableIndex]) {
        this.texts[textSlot] = null;
      } else if (this.texts[textSlot] == null) {
        this.progressTotal++;
      }
      tableIndex++;
    }
    // A collection is requested after the release passes and before any new data is read.
    System.gc();
    if (this.progressTotal > 1) {
      this.progressTotal--;
    }
    DataInputStream stream = null;
    repaintAndWait();

    try {
      // The stream only moves forward, so resources are read in table order, and each skip is the
      // distance from the end of the last record read to the next wanted offset.
      stream = new DataInputStream(GameCanvas.getCanvas().getOwner().getClass().getResourceAsStream("r.x"));
      stream.readInt();
      repaintAndWait();
      // Reading starts at the first table offset; nothing before it is read from this file.
      stream.skipBytes(this.offsets[0]);
      int currentOffset = this.offsets[0];
      repaintAndWait();
      tableIndex = 0;
      tableIndex += this.images.length;
		for (int objectSlot = 0; objectSlot < this.objects.length; objectSlot++) {
        // Only marked grids not already in memory are parsed.
        if ((this.objects[objectSlot] == null) && (this.dirty[tableIndex])) {
          if (this.offsets[tableIndex] != currentOffset) {
            stream.skipBytes(this.offsets[tableIndex] - currentOffset);
          }
          // A grid is a size triple followed by one cell record per x, y and z, in that nesting
          // order.
          short xDim = readCompactShort(stream);
          short yDim = readCompactShort(stream);
          short zDim = readCompactShort(stream);
          this.objects[objectSlot] = new Object[xDim][yDim][zDim];
          for (int x = 0; x < xDim; x++) {
            for (int y = 0; y < yDim; y++) {
              for (int z = 0; z < zDim; z++) {
                int objectUseCode;
                // A stored 0 means an empty cell; otherwise the value minus one picks the class,
                // 0, 1 or 2, for the three classes constructed below.
                if ((objectUseCode = readCompactShort(stream) - 1) < 0) {
                  this.objects[objectSlot][x][y][z] = null;
                } else {
                  Object object = null;
                  
                  switch (objectUseCode) {
                    case 0:
                      object = new RoadLayout();
                      break;
                    case 1:
                      object = new TileCell();
                      break;
                    case 2:
                      object = new ChannelState();
                      break;
                  }
                  // Values are listed by position; a value of 127 leaves that field at its
                  // default, and positions beyond the class's fields are read and ignored.
                  short valueCount = readCompactShort(stream);
                  for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
                    short objectValue;
                    if ((objectValue = readCompactShort(stream)) != 127) {
                      int valueCode = objectUseCode;
                      if (valueCode < 0) {
                        valueCode = this.typeResolver.indexOf(object);
                      }

                      // Type of Object
					  switch (valueCode) {
                        case 0:
                          RoadLayout layout = (RoadLayout) object;
                          switch (valueIndex) {
                            case 0:
                              layout.limit = objectValue;
                              break;
                            case 1:
                              layout.baseX = objectValue;
                              break;
                          }
                          break;
                        case 1:
                          TileCell cell = (TileCell) object;
                          switch (valueIndex) {
                            case 0:
                              cell.kind = objectValue;
                              break;
                            case 1:
                              cell.variant = objectValue;
                              break;
                            case 2:
                              cell.aux = objectValue;
                              break;
                          }
                          break;
                        case 2:
                          ChannelState state = (ChannelState) object;
                          switch (valueIndex) {
                            case 0:
                              state.mode = objectValue;
                              break;
                          }
                          break;
                      }
                    }
                  }
                  // The object is stored even when no value was applied, so it keeps its
                  // constructor defaults.
                  this.objects[objectSlot][x][y][z] = object;
                }

              }


            }
          }
          // After the cells come the link lists: twice the stored count, each a length followed by
          // that many shorts.
          short groupCount = readCompactShort(stream);
          this.objectLinks[objectSlot] = new short[groupCount << 1][];
          for (int linkIndex = 0; linkIndex < this.objectLinks[objectSlot].length; linkIndex++) {
            short linkCount = readCompactShort(stream);
            this.objectLinks[objectSlot][linkIndex] = new short[linkCount];
            for (int linkValueIndex = 0; linkValueIndex < linkCount; linkValueIndex++) {
              this.objectLinks[objectSlot][linkIndex][linkValueIndex] = readCompactShort(stream);
            }
          }
          // The next entry's offset becomes the new position, because each record is taken to end
          // where the next one begins; the last entry has no successor and keeps the old position.
          if (tableIndex < this.offsets.length - 1) {
            currentOffset = this.offsets[(tableIndex + 1)];
          }
          repaintAndWait();
        }
        tableIndex++;
      }
		
		


      for (int shapeSlot = 0; shapeSlot < this.shapes.length; shapeSlot++) {
        if ((this.shapes[shapeSlot] == null) && (this.dirty[tableIndex])) {
          if (this.offsets[tableIndex] != currentOffset) {
            stream.skipBytes(this.offsets[tableIndex] - currentOffset);
          }
          // A shape is a row count and a column count followed by row-major shorts.
          short rowCount = readCompactShort(stream);
          short colCount = readCompactShort(stream);
          this.shapes[shapeSlot] = new short[rowCount][colCount];
          for (int x = 0; x < rowCount; x++) {
            for (int y = 0; y < colCount; y++) {
              this.shapes[shapeSlot][x][y] = readCompactShort(stream);
            }
          }
          if (tableIndex < this.offsets.length - 1) {
            currentOffset = this.offsets[(tableIndex + 1)];
          }
          repaintAndWait();
        }
        tableIndex++;
      }
      for (int textSlot = 0; textSlot < this.texts.length; textSlot++) {
        if ((this.texts[textSlot] == null) && (this.dirty[tableIndex])) {
          if (this.offsets[tableIndex] != currentOffset) {
            stream.skipBytes(this.offsets[tableIndex] - currentOffset);
          }
          // A text table is a count followed by that many strings read with readUTF.
          short textCount = readCompactShort(stream);
          this.texts[textSlot] = new String[textCount];
          for (int textIndex = 0; textIndex < textCount; textIndex++) {
            this.texts[textSlot][textIndex] = stream.readUTF();

            // Some loaded strings are replaced with fixed wording, matched by suffix, exact text
            // or prefix; each check sees the result of the ones before it.
            if (this.texts[textSlot][textIndex].endsWith("Hight Score")) {
              this.texts[textSlot][textIndex] = "High Score";
            }
            if (this.texts[textSlot][textIndex].equals("Continu")) {
              this.texts[textSlot][textIndex] = "Resume";
            }
            if (this.texts[textSlot][textIndex].startsWith("There are 4 interesting")) {
              this.texts[textSlot][textIndex] = "There are 4 interesting sections in the park for you to choose from. You can challenge different levels of difficulty.";
            }
            if (this.texts[textSlot][textIndex].startsWith("Welcome to my territory.")) {
              this.texts[textSlot][textIndex] = "Welcome to  Dumbo's Flight! You can control Dumbo's speed by using the left and right buttons. Try to collect as many stars as possible.  You will also need to pay attention to the wind direction. Hint: Get 10 points in the game for  collecting a blue star, 30 points for a yellow star and 100 points for a bubble.  But you will lose 150 points for hitting a skeleton bomb.";
            }
            if (this.texts[textSlot][textIndex].equals("Settings")) {
              this.texts[textSlot][textIndex] = "Option";
            }
          }

          if (tableIndex < this.offsets.length - 1) {
            currentOffset = this.offsets[(tableIndex + 1)];
          }

          repaintAndWait();
        }
        tableIndex++;
      }
    } catch (IOException e) {
      GameCanvas.getCanvas().logError(e);
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (Exception e) {
        GameCanvas.getCanvas().logError(e);
      }
    }

    // Images are decoded last, from PNG resources named by slot plus 10, so slot 0 reads /10.png;
    // their table offsets are not used.
    tableIndex = 0;
    for (int imageSlot = 0; imageSlot < this.images.length; imageSlot++) {
      // Since every image was dropped above, each marked slot is decoded here.
      if ((this.images[imageSlot] == null) && (this.dirty[tableIndex])) {
        try {
          short sourceIndex;
          // With a source index set and palette changes pending for it, the slot's PNG is patched
          // and stored under the source index; the plain PNG is also stored in this slot when its
          // state exceeds 2.
          if (((sourceIndex = this.imageIndex[imageSlot]) > -9999) 
			  && (this.imageChunks[sourceIndex] != null)) {
            DataInputStream stream1 = null;
            ByteArrayOutputStream stream2 = null;
            try {
              stream1 = new DataInputStream(GameCanvas.getCanvas().getOwner().getClass().getResourceAsStream("/" + (imageSlot + 10) + ".png"));

              stream2 = new ByteArrayOutputStream();
              
			  int byteValue;
			  // The whole file is copied into memory byte by byte, because patchPng edits the
			  // bytes before Image.createImage decodes them.
			  while ((byteValue = stream1.read()) != -1) {
                stream2.write(byteValue);
              }
              byte[] imageBytes = stream2.toByteArray();
              patchPng(imageBytes, this.imageChunks[sourceIndex][0], this.imageChunks[sourceIndex][1]);
              this.images[sourceIndex] = Image.createImage(imageBytes, 0, imageBytes.length);
              // Clearing the change lists means later refreshes decode this source without
              // patching.
              this.imageChunks[sourceIndex] = null;
              if (this.imageStates[imageSlot] > 2) {
                this.images[imageSlot] = Image.createImage("/" + (imageSlot + 10) + ".png");
              }
            } catch (Exception e) {
              GameCanvas.getCanvas().logError(e);
            } finally {
              try {
                if (stream1 != null) {
                  stream1.close();
                }
              } catch (Exception e2) {
                GameCanvas.getCanvas().logError(e2);
              }
              try {
                if (stream2 != null) {
                  stream2.close();
                }
              } catch (Exception e3) {
                GameCanvas.getCanvas().logError(e3);
              }
            }

          } else if (this.imageChunks[imageSlot] != null) {
            DataInputStream stream1 = new DataInputStream(GameCanvas.getCanvas().getOwner().getClass().getResourceAsStream("/" + (imageSlot + 10) + ".png"));

            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
            int byteValue;
            try {
              while ((byteValue = stream1.read()) != -1) {
                stream2.write(byteValue);
              }
            } finally {
              stream1.close();
            }
            byte[] imageBytes = stream2.toByteArray();
            patchPng(imageBytes, this.imageChunks[imageSlot][0], this.imageChunks[imageSlot][1]);
            this.images[imageSlot] = Image.createImage(imageBytes, 0, imageBytes.length);
            this.imageChunks[imageSlot] = null;
          } else if (sourceIndex == -9999) {
            this.images[imageSlot] = Image.createImage("/" + (imageSlot + 10) + ".png");
          }
          // When used heap exceeds 512000 bytes after an image, a collection is requested before
          // the next one.
          if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > 512000L) {
            System.gc();
          }
          repaintAndWait();
        } catch (IOException e) {
          GameCanvas.getCanvas().logError(e);
        }
      }
      tableIndex++;
    }

    // The canvas focus, hover and pressed indices are reset to -1 once loading ends.
    GameCanvas.getCanvas().focusIndex = -1;
    GameCanvas.getCanvas().hoverIndex = -1;
    GameCanvas.getCanvas().pressedIndex = -1;
  }

  public final void clearDirty() {
    // Clears every need flag; resources are freed only by the next refresh, and anything marked
    // again before it is kept.
    for (int itemIndex = 0; itemIndex < this.dirty.length; itemIndex++) {
      this.dirty[itemIndex] = false;
    }
  }

  /**
   * Reads a value as one or two bytes: a first byte from 0 to 127 is returned as is. A negative
   * first byte with bit 0x40 clear gives its low seven bits as the high byte, so 0x81 then 0x23
   * gives 0x0123 = 291. With bit 0x40 set, the first byte itself is the high byte, so 0xFF then
   * 0x05 gives 0xFF05 = -251.
   */
  private static short readCompactShort(DataInputStream stream) throws IOException {
    short sResult;
    if ((sResult = (short) stream.readByte()) < 0) {
      short lowByte = (short) stream.readByte();
      if ((sResult & 0x40) == 0) {
        sResult = (short) (((sResult & 0x7F) << 8) 
			| (lowByte & 0xFF));
      } else {
        sResult = (short) (((sResult & 0xFFFF) << 8) 
			| (lowByte & 0xFF));
      }
    }
    return sResult;
  }

  /**
   * Replaces colours in the PLTE chunk of a PNG and recomputes the chunk's CRC
   */
  private void patchPng(byte[] buffer, int[] colorsToReplace, int[] replacementColors) {
    // Walks chunks from byte 8, just after the PNG signature; each chunk is a four-byte length, a
    // four-byte type, its data and a four-byte CRC, hence the step of 12 plus the length.
    int iLength = 0;
    int sourceByteOffset = 8;
    for (; sourceByteOffset < buffer.length; sourceByteOffset += 12 + iLength) {
      iLength = GameCanvas.getCanvas().readInt(buffer, sourceByteOffset);
      // Stops at the chunk whose type equals this constant; iLength then holds that chunk's data
      // length.
      if (GameCanvas.getCanvas().readInt(buffer, sourceByteOffset + 4) == 1347179589) {
        break;
      }
    }
    // Moves past the length and type fields to the first three-byte palette entry.
    sourceByteOffset += 8;
    byte[] sBuffer = new byte[4];
    // A data length of 9 holds 3 colours. Each entry is packed into an int with a zero top byte
    // and compared with colorsToReplace; the first match writes back the low three bytes of the
    // replacement at the same index.
    for (int colorIndex = 0; colorIndex < iLength / 3; colorIndex++) {
      sBuffer[0] = 0;
      sBuffer[1] = buffer[sourceByteOffset];
      sBuffer[2] = buffer[(sourceByteOffset + 1)];
      sBuffer[3] = buffer[(sourceByteOffset + 2)];
      int imageColor = GameCanvas.getCanvas().readInt(sBuffer, 0);
      for (int replacementIndex = 0; replacementIndex < colorsToReplace.length; replacementIndex++) {
        if (colorsToReplace[replacementIndex] == imageColor) {
          GameCanvas.getCanvas().writeInt(replacementColors[replacementIndex], sBuffer, 0);
          buffer[sourceByteOffset] = sBuffer[1];
          buffer[(sourceByteOffset + 1)] = sBuffer[2];
          buffer[(sourceByteOffset + 2)] = sBuffer[3];
          break;
        }
      }
      sourceByteOffset += 3;
    }
    // After the loop the position sits on the chunk's CRC field; under PNG rules the CRC covers
    // the type and data, which begin length plus 4 bytes earlier.
    int bufLen = iLength + 4;
    int crcStart = sourceByteOffset - iLength - 4;
    // Standard CRC-32: start with all ones, fold each byte through the table, and invert the
    // result at the end.
    long lCrc = 4294967295L;
    for (int i = 0; i < bufLen; i++) {
      lCrc = this.crcTable[(int) ((lCrc ^ buffer[(crcStart + i)]) & 255L)] ^ lCrc >> 8;
    }
    int r = (int)(lCrc ^ 0xFFFFFFFFL);
    GameCanvas.getCanvas().writeInt(r, buffer, sourceByteOffset);
  }

  /**
   * Builds the 256-entry CRC-32 table, one entry per byte value after eight shift-and-xor steps.
   */
  private void buildCrcTable() {
    this.crcTable = new long[256];
    for (int n = 0; n < 256; n++) {
      long c = n;
      for (int k = 0; k < 8; k++) {
        if ((c & 1L) == 1L) {
          c = 0xEDB88320L ^ c >> 1;
        } else {
          c >>= 1;
        }
        this.crcTable[n] = c;
      }
    }
  }

  /**
   * Frame count of a part; an animation without parts uses its alias, and a negative argument
   * returns 0.
   */
  public final int getSegmentLength(int animationIndex, int animationPart) {
    int animationLength = 0;
    if ((animationIndex >= 0) && (animationPart >= 0)) {
      if (this.sequences[animationIndex].length == 0) {
        animationIndex = this.animLinks[(animationIndex << 1) + 1];
      }
      animationLength = getSegmentEnd(animationIndex, animationPart) - this.sequences[animationIndex][animationPart];
    }
    return animationLength;
  }

  /**
   * Returns one component of the bounding box of the first frame of part boundsIndex in animation
   * boundsType: 0 gives min x, 1 min y, 2 width, 3 height, and any other value -999.
   */
  public final int getBoundsValue(int boundsType, int boundsIndex, int animationIndex, int animationPart) {
    int boundsValue = -999;

    // Follows the alias when the flip value is nonzero, as markAnimationDirty does.
    if (this.animLinks[boundsType << 1] != 0) {
      boundsType = this.animLinks[(boundsType << 1) + 1];
    }
    // The box is the union of every part's rectangle at its offset: parts at (-5, 2) sized 10x4
    // and at (3, -1) sized 6x8 give min (-5, -1) and max (9, 7), so width 14 and height 8.
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    short partIndex = this.cellIndices[this.sequences[boundsType][boundsIndex]];
    for (int offsetIndex = this.cellStarts[partIndex]; offsetIndex < getCellEnd(partIndex); offsetIndex++) {
      short rectIndex = this.partOffsets[(offsetIndex * 3)];
      short xOffset = this.partOffsets[(offsetIndex * 3 + 1)];
      short yOffset = this.partOffsets[(offsetIndex * 3 + 2)];
      if (xOffset < minX) {
        minX = xOffset;
      }
      if (yOffset < minY) {
        minY = yOffset;
      }
      if (xOffset + this.partRects[(rectIndex * 5 + 3)] > maxX) {
        maxX = xOffset + this.partRects[(rectIndex * 5 + 3)];
      }
      if (yOffset + this.partRects[(rectIndex * 5 + 4)] > maxY) {
        maxY = yOffset + this.partRects[(rectIndex * 5 + 4)];
      }
    }
    switch (animationPart) {
      case 0:
        boundsValue = minX;
        break;
      case 1:
        boundsValue = minY;
        break;
      case 2:
        boundsValue = maxX - minX;
        break;
      case 3:
        boundsValue = maxY - minY;
    }
    return boundsValue;
  }

  /**
   * Same union as getBoundsValue, but for frame animationIndex within the part and with no alias
   * lookup, returned as a new {x, y, width, height} array.
   */
  public final int[] getBounds(int boundsType, int boundsIndex, int animationIndex) {
    int[] bounds = new int[4];
    int iX = Integer.MAX_VALUE;
    int iY = Integer.MAX_VALUE;
    int iMaxX = Integer.MIN_VALUE;
    int iMaxY = Integer.MIN_VALUE;
    short sPartIndex = this.cellIndices[(this.sequences[boundsType][boundsIndex] + animationIndex)];
    for (int sPointIndex = this.cellStarts[sPartIndex]; sPointIndex < getCellEnd(sPartIndex); sPointIndex++) {
      short sRectIndex = this.partOffsets[(sPointIndex * 3)];
      short sTempX = this.partOffsets[(sPointIndex * 3 + 1)];
      short sTempY = this.partOffsets[(sPointIndex * 3 + 2)];
      if (sTempX < iX) {
        iX = sTempX;
      }
      if (sTempY < iY) {
        iY = sTempY;
      }
      if (sTempX + this.partRects[(sRectIndex * 5 + 3)] > iMaxX) {
        iMaxX = sTempX + this.partRects[(sRectIndex * 5 + 3)];
      }
      if (sTempY + this.partRects[(sRectIndex * 5 + 4)] > iMaxY) {
        iMaxY = sTempY + this.partRects[(sRectIndex * 5 + 4)];
      }
    }
    bounds[0] = iX;
    bounds[1] = iY;
    bounds[2] = (iMaxX - iX);
    bounds[3] = (iMaxY - iY);
    return bounds;
  }

  /**
   * Maps an object's fields to an animation and part, then draws frame sPart of it at the given
   * point. Both indices are reset to -1 first, so any combination not listed stays negative and
   * drawFrame draws nothing.
   */
  public final void drawObject(Graphics gGraphics, int typeCode, Object object, int sPart, int iDestX, int iDestY) {
    this.typeResolver.firstIndex = -1;
    this.typeResolver.lastIndex = -1;
    int objectType = typeCode;
    // A negative type code means the type is looked up from the object.
    if (objectType < 0) {
      objectType = this.typeResolver.indexOf(object);
    }
	
	switch (objectType) {
      case 0:
        RoadLayout staticObjectData = (RoadLayout) object;
        // limit and baseX select the pair; for example limit 2 with baseX 1 selects animation 5,
        // part 3.
        switch (staticObjectData.limit) {
          case 0:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 10;
                break;
              case 1:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 5;
            }
            break;
          case 1:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 9;
                break;
              case 1:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 4;
            }
            break;
          case 2:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 8;
                break;
              case 1:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 3;
            }
            break;
          case 3:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 7;
                break;
              case 1:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 2;
            }
            break;
          case 4:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 6;
                break;
              case 1:
                this.typeResolver.firstIndex = 5;
                this.typeResolver.lastIndex = 1;
            }
            break;
          case 5:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 0;

                break;
              case 1:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 0;

            }
            break;
          case 6:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 6;

                break;
              case 1:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 1;
            }
            break;
          case 7:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 7;

                break;
              case 1:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 2;
            }
            break;
          case 8:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 8;

                break;
              case 1:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 3;
            }
            break;
          case 9:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 9;

                break;
              case 1:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 4;
            }
            break;
          case 10:
            switch (staticObjectData.baseX) {
              case 0:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 10;

                break;
              case 1:
                this.typeResolver.firstIndex = 0;
                this.typeResolver.lastIndex = 5;

            }

        }
        break;
      case 1:
        TileCell environmentData = (TileCell) object;
        // kind and variant select the pair, and some combinations also read aux; for example kind
        // 0 variant 3 gives animation 1 part 4, and kind 2 variant 0 with aux 1 gives animation 25
        // part 0.
        switch (environmentData.kind) {
          case 0:
            switch (environmentData.variant) {
              case 0:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 1;
                break;
              case 1:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 2;
                break;
              case 2:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 3;
                break;
              case 3:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 4;
                break;
              case 4:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 5;
                break;
              case 5:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 6;
                break;
              case 6:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 7;
                break;
              case 7:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 8;
                break;
              case 8:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 9;
                break;
              case 9:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 10;
                break;
              case 10:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 11;
                break;
              case 11:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 12;
                break;
              case 12:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 13;
            }
            break;
          case 1:
            this.typeResolver.firstIndex = 1;
            this.typeResolver.lastIndex = 0;
            break;
          case 2:
            switch (environmentData.variant) {
              case 0:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 2;
                    this.typeResolver.lastIndex = 0;

                    break;
                  case 1:
                    this.typeResolver.firstIndex = 25;
                    this.typeResolver.lastIndex = 0;

                }

                break;
              case 1:
                this.typeResolver.firstIndex = 2;
                this.typeResolver.lastIndex = 1;
                break;
              case 2:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 2;
                    this.typeResolver.lastIndex = 2;

                    break;
                  case 1:
                    this.typeResolver.firstIndex = 25;
                    this.typeResolver.lastIndex = 2;

                }

                break;
              case 3:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 2;
                    this.typeResolver.lastIndex = 3;

                    break;
                  case 1:
                    this.typeResolver.firstIndex = 25;
                    this.typeResolver.lastIndex = 3;

                }

                break;
              case 4:
                this.typeResolver.firstIndex = 2;
                this.typeResolver.lastIndex = 4;
                break;
              case 5:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 2;
                    this.typeResolver.lastIndex = 5;

                    break;
                  case 1:
                    this.typeResolver.firstIndex = 25;
                    this.typeResolver.lastIndex = 5;

                }

                break;
              case 6:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 2;
                    this.typeResolver.lastIndex = 6;

                    break;
                  case 1:
                    this.typeResolver.firstIndex = 25;
                    this.typeResolver.lastIndex = 6;

                }

                break;
              case 8:
                this.typeResolver.firstIndex = 25;
                this.typeResolver.lastIndex = 8;
            }
            break;
          case 3:
            switch (environmentData.variant) {
              case 0:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 3;
                    this.typeResolver.lastIndex = 0;

                    break;
                  case 1:
                    this.typeResolver.firstIndex = 26;
                    this.typeResolver.lastIndex = 0;

                }

                break;
              case 1:
                this.typeResolver.firstIndex = 26;
                this.typeResolver.lastIndex = 1;
                break;
              case 2:
                this.typeResolver.firstIndex = 26;
                this.typeResolver.lastIndex = 2;
                break;
              case 3:
                this.typeResolver.firstIndex = 26;
                this.typeResolver.lastIndex = 3;
            }
            break;
          case 4:
            switch (environmentData.variant) {
              case 0:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 14;
                break;
              case 1:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 15;
                break;
              case 2:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 16;
                break;
              case 3:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 17;
                break;
              case 4:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 18;
                break;
              case 5:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 19;
                break;
              case 6:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 20;
                break;
              case 7:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 1;
                    this.typeResolver.lastIndex = 29;
                    break;
                  case 1:
                    this.typeResolver.firstIndex = 1;
                    this.typeResolver.lastIndex = 29;
                }
                break;
              case 8:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 22;
                break;
              case 9:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 30;
                break;
              case 10:
                switch (environmentData.aux) {
                  case 0:
                    this.typeResolver.firstIndex = 1;
                    this.typeResolver.lastIndex = 31;
                    break;
                  case 1:
                    this.typeResolver.firstIndex = 1;
                    this.typeResolver.lastIndex = 31;
                }
                break;
              case 11:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 32;
            }
            break;
          case 5:
            switch (environmentData.variant) {
              case 0:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 23;
                break;
              case 1:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 24;
                break;
              case 2:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 25;
                break;
              case 3:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 26;
                break;
              case 4:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 27;
                break;
              case 5:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 28;
                break;
              case 7:
                this.typeResolver.firstIndex = 1;
                this.typeResolver.lastIndex = 21;
            }

        }
        break;
      // The third class always uses animation 4, part 0.
      case 2:
        this.typeResolver.firstIndex = 4;
        this.typeResolver.lastIndex = 0;
    }
    drawFrame(gGraphics, this.typeResolver.firstIndex, this.typeResolver.lastIndex, sPart, iDestX, iDestY);
  }

  /**
   * Returns at once on a negative animation or part. Otherwise follows the alias for part-less
   * animations while taking its flip transform, wraps the frame number by the part length, and
   * draws each part rectangle of the frame's cell.
   */
  public final void drawFrame(Graphics g, int animationIndex, int animationPart, int animationFrame, int offsetX, int offsetY) {
    if ((animationIndex < 0) || (animationPart < 0)) {
      return;
    }
    short sFlipTransform = 0;
    try {
      if (this.sequences[animationIndex].length == 0) {
        sFlipTransform = this.animLinks[animationIndex << 1];
        animationIndex = this.animLinks[(animationIndex << 1) + 1];
      }
      int iSegmentLength = getSegmentLength(animationIndex, animationPart);
      // The frame wraps, so frame 7 of a 3-frame part starting at frame 4 reads frame-table entry
      // 4 + 1 = 5; a zero-length part throws here and is caught below.
      int iSequenceId = this.cellIndices[this.sequences[animationIndex][animationPart] + animationFrame % iSegmentLength];
      int iEnd = this.partOffsets.length / 3;
      // Same end rule as getCellEnd, computed inline.
      if (iSequenceId < this.cellStarts.length - 1) {
        iEnd = this.cellStarts[(iSequenceId + 1)];
      }
      for (int iPart = this.cellStarts[iSequenceId]; iPart < iEnd; iPart++) {
        int iPartId = this.partOffsets[(iPart * 3)];
        int iX = this.partOffsets[(iPart * 3 + 1)] + offsetX;
        int iY = this.partOffsets[(iPart * 3 + 2)] + offsetY;
        short iTextureId = this.partRects[(iPartId * 5)];
        short iRectX = this.partRects[(iPartId * 5 + 1)];
        short iRectY = this.partRects[(iPartId * 5 + 2)];
        short iRectW = this.partRects[(iPartId * 5 + 3)];
        short iRectH = this.partRects[(iPartId * 5 + 4)];
		
		// Flip 1 mirrors horizontally, 2 vertically and 3 both: with an x offset of 4 and width
		// 10, the span [4, 14) is drawn at [-14, -4) relative to offsetX. The same value is also
		// passed to the draw call as its transform.
		switch (sFlipTransform) {
			case 1:
			  iX = 0 - this.partOffsets[(iPart * 3 + 1)] - iRectW + offsetX;
			  break;
			case 2:
			  iY = 0 - this.partOffsets[(iPart * 3 + 2)] - iRectH + offsetY;
			  break;
			case 3:
			  iX = 0 - this.partOffsets[(iPart * 3 + 1)] - iRectW + offsetX;
			  iY = 0 - this.partOffsets[(iPart * 3 + 2)] - iRectH + offsetY;
        }
		
        // The image slot comes from the rectangle and is null unless refresh has loaded it.
        RenderUtil.drawImageRegion(g, this.images[iTextureId], iX, iY, iRectX, iRectY, iRectW, iRectH, sFlipTransform);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Counts one loading step only while loading is on, and reaching progressTotal switches loading
   * off. With more than 10 steps, only every (progressTotal/10)-th step repaints; for 25 steps,
   * that means even counts. Each repaint is followed by a sleepMillis pause and then a spin while
   * the canvas reports paused.
   */
  private void repaintAndWait() {
    if (this.loading) {
      this.frameCount += 1;
      if (this.frameCount == this.progressTotal) {
        this.loading = false;

        this.waiting = false;
      }
      if ((this.progressTotal > 10) && (this.frameCount % (this.progressTotal / 10) != 0)) {
        return;
      }
      GameCanvas.getCanvas().repaint();
      try {
        Thread.sleep(this.sleepMillis);
      } catch (Throwable e) {
      }
      while (GameCanvas.getCanvas().paused) {
      }
    }
  }

  /**
   * Resets the step counter and turns counting on; if this is called before refresh, the loading
   * steps are shown, and otherwise repaintAndWait does nothing.
   */
  public final void begin() {
    this.frameCount = 0;
    this.loading = true;
    this.waiting = false;
  }
}

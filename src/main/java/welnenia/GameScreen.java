/*
 * Renders each game frame through DirectGraphics from 4444 ARGB pixel data. Scrolling in the base
 * class sets deltas and dirty flags, and paint consumes them: a layer is either rebuilt in full
 * from the tile map or shifted in place, with only the newly exposed tile rows and columns
 * redrawn. Sprites, listed tiles and text are then drawn over it. loadLayer fills the per-slot
 * pixel sheets and skips reloading a slot that already holds the requested resource and count. The
 * sheet that paint reads (slot 0, or slot 1 in menu mode) must be loaded before a dirty or moved
 * layer is drawn.
 */
package welnenia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameCanvasBase
{    
    /*
     * Global buffers are reused by the method(s) that alter their data.
     */
    private static short[] foregroundBuffer;  // foreground tile layer, buffered before drawing
    /**
     * Each buffer holds paddedWidth × paddedHeight pixels, one short per pixel, and its row length
     * is paddedWidth. The extra tile of padding lets drawPixels start at a subtile offset and
     * still fill the whole viewport.
     */
    private static short[] backgroundBuffer;  // background tile layer, buffered before drawing

    /**
     * Tile n starts at index n<<6, because each 8×8 tile takes 64 shorts.
     */
    private static short[] tileSheet;       // buffered to load tile layer  
    /**
     * Each 16×16 frame takes 256 shorts, so frame n starts at n<<8.
     */
    private static short[] bigSpriteSheet;  // buffered to load larger sprite layer
    private static short[] spriteSheet;     // buffered to load smaller sprite layer
    private static short[] fontSheet;     // buffered to load font glyphs
           
    /**
     * The whole canvas, viewport margins included, is filled black only on the first paint.
     */
    private static boolean cleared = false;
    
/* ==================================================================== */
    
    // Initialize instance
    public GameScreen() {
        tileDataSize = (TILE_SIZE * TILE_SIZE);
        bigSpriteDataSize = (BIG_TILE_SIZE * BIG_TILE_SIZE); 
        defaultTileSize = tileDataSize;
        // For a 128×128 viewport: paddedWidth is 136, rowStride is 136*8 = 1088 and bufferLength
        // is 136*136 = 18496.
        rowStride = (paddedWidth * TILE_SIZE); // offset to add to get to next tile row
        bufferLength = (paddedHeight * paddedWidth);
        
        foregroundBuffer = new short[bufferLength];
        backgroundBuffer = new short[bufferLength];        
        // The array is indexed by loadLayer's resourcePathIndex.
        resourcePaths = new String[4];
        resourcePaths[0] = "/res/tiles.bin";
        resourcePaths[1] = "/res/sprites.bin";
        resourcePaths[2] = "/res/sprites8.bin";
        resourcePaths[3] = "/res/font.bin";
    }

    public void refreshScreen() {
        // Swaps in fresh zeroed buffers and paints one frame with sprites and text hidden.
        // serviceRepaints waits for that paint to finish, so both flags are turned back on only
        // afterwards.
        backgroundBuffer=null;
        foregroundBuffer=null;
        backgroundBuffer = new short[bufferLength];
        foregroundBuffer = new short[bufferLength];
        
        showSprites = false;
        showText = false;
        
        repaint();
        serviceRepaints();
          
        showSprites = true;
        showText = true;
    }
    
    // draws a frame through paint
    public void drawFrame(Graphics g) {
      paint(g);
    }
    
    // Draws a frame of the game
    public void paint(Graphics g)
    {      
        if(cleared == false) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            cleared = true;
        }
        
        // Clip all operations on this Graphics to the game viewport
        g.setClip(viewportX, viewportY, screenWidth, screenHeight);
        
        DirectGraphics gc = DirectUtils.getDirectGraphics(g);   
        short[] sheet = tileSheet;
        // In menu mode the tile layers are built from the small-sprite sheet instead of the tile
        // sheet.
        if(layerMode == MODE_MENU) {
          sheet = spriteSheet;
        }
   
        // draw background tiles
        if(showBackground) {
          // A dirty layer is rebuilt at its current position, which also covers any pending move,
          // so the dirty check comes first.
          if (backDirty) {
              drawFullLayer(backgroundBuffer, GameEngine.backMapTiles, backTileX, backTileY, sheet);
              backDirty = false;
              backMoved = false; // the full redraw is already at the new position
          } else if (backMoved) {
              // The shift must come before drawing the edges; otherwise the shift would overwrite
              // the freshly drawn tiles.
              shiftBuffer(backgroundBuffer, backDeltaX, backDeltaY);
              drawTiledLayer(backgroundBuffer, GameEngine.backMapTiles, backTileX, backTileY, backDeltaX, backDeltaY, sheet);
              backMoved = false;
          }
          // draw background layer
          gc.drawPixels(
              backgroundBuffer, 
              false, 
              backOffsetX+backOffsetY*paddedWidth, 
              paddedWidth, 
              viewportX, 
              viewportY, 
              screenWidth, 
              screenHeight, 
              0, 
              DirectGraphics.TYPE_USHORT_4444_ARGB
          );
        }else {
          // When the background layer is off, a solid colour fills the viewport so the foreground
          // still has something under it.
          g.setColor(0xFF5FC9FF);
          g.fillRect(viewportX, viewportY, screenWidth, screenHeight);
        }
       
        
        // draw top tiles
        if (tileDirty) {
            drawFullLayer(foregroundBuffer, GameEngine.mapTiles, tileX, tileY, sheet);
            tileDirty = false;
            tileMoved = false; // the full redraw is already at the new position
        } else if (tileMoved) {
            shiftBuffer(foregroundBuffer, deltaTileX, deltaTileY);
            drawTiledLayer(foregroundBuffer, GameEngine.mapTiles, tileX, tileY, deltaTileX, deltaTileY, sheet);
            tileMoved = false;
        }
        
        // Only play mode draws the whole foreground, with transparency, so the background shows
        // through. Other modes draw only the listed rectangles.
        if(layerMode == MODE_PLAY) {
          // draw foreground layer
          gc.drawPixels(
              foregroundBuffer, 
              true, 
              offsetX+offsetY*paddedWidth, 
              paddedWidth, 
              viewportX, 
              viewportY, 
              screenWidth, 
              screenHeight, 
              0, 
              DirectGraphics.TYPE_USHORT_4444_ARGB
          );
        } else if(showTileList) {
          // draw parts of the foreground buffer listed by the engine
          drawTileList(gc, foregroundBuffer, paddedWidth, GameEngine.menuIconX, GameEngine.menuIconY, GameEngine.menuIconW, GameEngine.menuIconH, GameEngine.menuSprX, GameEngine.menuSprY);
        }

        if(showSprites) {
          // draw sprites
          drawSpriteList(gc, GameEngine.spriteX, GameEngine.spriteY, GameEngine.spriteFrame, GameEngine.spriteFlags, GameEngine.spriteKind);
        }
        
        if(showText) {
          // draw text
          drawText(gc);
        }      
    } 
    
    /**
     * The arguments are parallel arrays indexed by i, and srcX sets the count. Entry i copies a
     * tileW×tileH rectangle from (srcX, srcY) in the buffer to (dstX, dstY) inside the viewport.
     */
    protected void drawTileList(DirectGraphics gc, short[] frameset, int stride, short[] srcX, short[] srcY, short[] tileW, short[] tileH, short[] dstX, short[] dstY) 
    {
      if(srcX == null || srcX.length == 0) {
        return;
      }

      int size = srcX.length;    
      for (int i = 0; i < size; i++) {
        gc.drawPixels(frameset, true, srcX[i]+srcY[i]*stride, stride, dstX[i]+viewportX, dstY[i]+viewportY, tileW[i], tileH[i], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
    }  
    
    protected void drawSpriteList(DirectGraphics gc, short[] spriteX, short[] spriteY, byte[] spriteFrame, short[] spriteFlags, byte[] spriteKind)
    {
        int size = spriteX.length;

        for (int i = 0; i < size; i++) {            
            // A flag value of -1 marks a slot to skip. Any other value is passed to drawPixels as
            // its manipulation argument.
            if (spriteFlags[i] == -1) { // inactive sprite
                continue;
            }
            
            // Sprite positions are in map pixels, so subtracting the scroll gives the position
            // inside the viewport.
            int screenX = spriteX[i] - scrollX;
            int screenY = spriteY[i] - scrollY;
            
            // Kind 16 selects the 16×16 sheet; every other kind draws an 8×8 frame.
            if(spriteKind[i] == 16) {
              // A sprite is skipped only when it lies fully outside the viewport. One that is
              // partly visible is drawn and clipped by the Graphics clip.
              if (((screenX+BIG_TILE_SIZE) <=0) || (screenX >= screenWidth) || ((screenY+BIG_TILE_SIZE) <=0) || (screenY >= screenHeight)) {
                  continue;
              }
              gc.drawPixels(bigSpriteSheet, true, spriteFrame[i]<<8, BIG_TILE_SIZE, screenX+viewportX, screenY+viewportY, BIG_TILE_SIZE, BIG_TILE_SIZE, spriteFlags[i], DirectGraphics.TYPE_USHORT_4444_ARGB);
            }else {
              if (((screenX+TILE_SIZE) <=0) || (screenX >= screenWidth) || ((screenY+TILE_SIZE) <=0) || (screenY >= screenHeight)) {
                  continue;
              }
              gc.drawPixels(spriteSheet, true, spriteFrame[i]<<6, TILE_SIZE, screenX+viewportX, screenY+viewportY, TILE_SIZE, TILE_SIZE, spriteFlags[i], DirectGraphics.TYPE_USHORT_4444_ARGB);
            }            
        }
    }  
    
    // draws the text glyphs from the font sheet
    public void drawText(DirectGraphics gc) {
      short[] textX = GameEngine.textX;
      short[] textY = GameEngine.textY;
      byte[] textGlyphs = GameEngine.textBuf;
      int pos;
      
      if(textX == null) {
        return;
      }

      int size = textX.length;
      for (int i = 0; i < size; i++) {
        // Each glyph is an 8×8 block of 64 shorts in the font sheet. textGlyphs must have at least
        // as many entries as textX.
        pos = textGlyphs[i]<<6;
        gc.drawPixels(fontSheet, true, pos, TILE_SIZE, textX[i]+viewportX, textY[i]+viewportY, TILE_SIZE, TILE_SIZE, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }      
    }
  
    /**
     * Moves buffer contents so that tiles still on screen keep their screen position after the
     * leading tile moves. For deltaX=1, deltaY=0 the source is 8 and the destination 0, so every
     * pixel moves 8 left. The rightmost tile column then holds leftover pixels that drawTiledLayer
     * redraws. For deltaY=-1 the content moves down one rowStride.
     */
    private void shiftBuffer(short[] buffer, int deltaX, int deltaY) {
      if ((deltaX == 0) && (deltaY == 0)) {
          return;
      }

      int sourcePos = 0;
      int destPos = 0;
      int length;

      if (deltaX > 0) {
          if (deltaY < 0) {
              sourcePos = deltaX * TILE_SIZE;
              destPos = -deltaY * rowStride;
          } else if (deltaY > 0) {
              sourcePos = rowStride * deltaY + deltaX * TILE_SIZE;
              destPos = 0;
          } else {
              sourcePos = deltaX * TILE_SIZE;
              destPos = 0;
          }
      } else if (deltaX < 0) {
          if (deltaY < 0) {
              sourcePos = 0;
              destPos = -deltaY * rowStride - deltaX * TILE_SIZE;
          } else if (deltaY > 0) {
              sourcePos = deltaY * rowStride;
              destPos = -deltaX * TILE_SIZE;
          } else {
              sourcePos = 0;
              destPos = -deltaX * TILE_SIZE;
          }
      } else { // deltaX == 0
          if (deltaY > 0) {
              sourcePos = deltaY * rowStride;
              destPos = 0;
          } else if (deltaY < 0) {
              sourcePos = 0;
              destPos = -deltaY * rowStride;
          }
      }

      // Subtracting both offsets keeps the source range and the destination range inside the
      // buffer. System.arraycopy copies overlapping ranges within one array correctly.
      length = bufferLength - (sourcePos + destPos);

      System.arraycopy(buffer, sourcePos, buffer, destPos, length);
    }

    // Copies a moving tiled layer into screen buffer 
    private void drawTiledLayer(short[] buffer, byte[][] map, int leadingColumn, int leadingRow, int deltaX, int deltaY, short[] loadedRes) {
        // Exposed rows are drawn first across the full width. Columns are then drawn only over the
        // remaining rows, so corner tiles are not drawn twice. For tilesDown 17 and deltaY 2, rows
        // 15–16 are redrawn, then columns over rows 0–14.
        int rowsToDraw = tilesDown;
        int destRow = 0;

        // redraw the rows exposed by the vertical shift
        if (deltaY < 0) {
            drawFullLayer(buffer, map, leadingColumn, leadingRow, 0, 0, tilesAcross, -deltaY, loadedRes);
            destRow = -deltaY;
            rowsToDraw += deltaY; // deltaY is negative, so subtract
        } else if (deltaY > 0) {
            drawFullLayer(buffer, map, leadingColumn, leadingRow, 0, tilesDown - deltaY, tilesAcross, deltaY, loadedRes);
            rowsToDraw -= deltaY;
        }

        // redraw the columns exposed by the horizontal shift
        if (deltaX < 0) {
            drawFullLayer(buffer, map, leadingColumn, leadingRow, 0, destRow, -deltaX, rowsToDraw, loadedRes);
        } else if (deltaX > 0) {
            drawFullLayer(buffer, map, leadingColumn, leadingRow, tilesAcross - deltaX, destRow, deltaX, rowsToDraw, loadedRes);
        }
    }

    private void drawFullLayer(short[] buffer, byte[][] map, int leadingColumn, int leadingRow, short[] loadedRes) {
        drawFullLayer(buffer, map, leadingColumn, leadingRow, 0, 0, tilesAcross, tilesDown, loadedRes);
    }
        
    // Copies a patch of the full tile map into screen buffer
    private void drawFullLayer(short[] buffer, byte[][] map, int tileColumn, int tileRow, int destTileColumn, int destTileRow, int columns, int rows, short[] loadedRes) {
        // After one tile, pos has moved down 8 lines (one rowStride), so pad steps back to that
        // tile's top line and 8 pixels right. After the last column, offset moves pos to the start
        // of the next tile row at destTileColumn.
        int offset = rowStride - (columns * TILE_SIZE);
        int pad = TILE_SIZE - rowStride;
        int pos = destTileRow * rowStride + destTileColumn * TILE_SIZE;
        
        int mapColumns = map[0].length;
        int mapRows = map.length;
        int col = tileColumn + destTileColumn;
        int row = tileRow + destTileRow;

        // Draw each row of the viewport
        for (int r = row; r < row + rows; ++r) {
            // Row and column indices wrap with the modulo. With 20 map rows, row 21 reads map row
            // 1.
            byte[] mapIndex = map[r % mapRows];

            // Draw each columns of the current row
            for (int c = col; c < col + columns; ++c) {
                // Draw the tile as a grid of pixels, counting linearly through the resource.
                int tilePos = mapIndex[c % mapColumns]<<6;
                for (int y = 0; y < TILE_SIZE; ++y) {
                    for (int x = 0; x < TILE_SIZE; ++x) {
                        // Copies one 8-pixel line of the tile. pos then moves one buffer line down
                        // and tilePos one tile line on.
                        buffer[pos + x] = loadedRes[tilePos + x];
                    }
                    pos += paddedWidth;
                    tilePos += TILE_SIZE;
                }
                pos += pad;
            }
            pos += offset;
        }
    }

    /**
     * Loads count tiles of the resource at resourcePathIndex into one of four
     * slots: 0 tiles, 1 small sprites, 2 large sprites, any other the font.
     */
    public void loadLayer(byte resourcePathIndex, int count, byte slot) {
        // only load if not loaded already
        if ((loadedIds[slot] == resourcePathIndex) && (loadedCounts[slot] == count)) {
            return;
        } else {
          int size;
          // The size is in shorts. For example, 10 tiles in slot 0 need 640 shorts, and 10 frames
          // in slot 2 need 2560.
          if(slot == 2) {
            size = bigSpriteDataSize * count;
          }else {
            size = tileDataSize * count;
          }
            DataInputStream in = null;
            short[] loadedRes;
            
            // allocate a load array for image data
            if(slot == 0) {
              tileSheet = null;
              tileSheet = new short[size];
              loadedRes = tileSheet;
            }else if(slot == 2) {
              bigSpriteSheet = null;
              bigSpriteSheet = new short[size];
              loadedRes = bigSpriteSheet;
            }else if (slot == 1) { // slot == 1
              spriteSheet = null;
              spriteSheet = new short[size];
              loadedRes = spriteSheet;
            }else {
              fontSheet = null;
              fontSheet = new short[size];
              loadedRes = fontSheet;
            }
            
            try {
                // setup stream to read tile data 
                in = new DataInputStream(getClass().getResourceAsStream(resourcePaths[resourcePathIndex]));
                in.skip(4);	// skip the 4-byte header

                for (int i = 0; i < size; ++i) {
                    loadedRes[i] = in.readShort();
                }
                
                in.close();
                in = null;
                
                // The slot is recorded only after a complete read, so a failed load is attempted
                // again on the next call. The new sheet, possibly partly filled, stays in place.
                loadedIds[slot] = resourcePathIndex;
                loadedCounts[slot] = count;
            } catch (Exception ex) {
                // Load errors are printed and not rethrown, so the caller cannot tell whether the
                // load succeeded.
                ex.printStackTrace();
            } finally {
                // Closes the stream when an exception interrupted the read.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}

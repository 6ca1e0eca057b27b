package welnenia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

/**
 * Base canvas of the game.
 * 
 * It extends FullCanvas from com.nokia.mid.ui so that DirectGraphics can be
 * used for drawing. It works out the drawable viewport for the device screen,
 * tracks the scrolling of the foreground tile layer and of the half-speed
 * background tile layer, and forwards key events to the engine.
 */
public abstract class GameCanvasBase extends FullCanvas
{
    /* === CONSTANTS AND SHARED STATE ===================================== */
    
    public static final byte MODE_NONE = -1;
    public static final byte MODE_PLAY = 0;
    public static final byte MODE_MENU = 1;
    public static final byte MODE_THIRD = 2;
    public static final byte MODE_FOURTH = 3;
    public static final byte MODE_FIFTH = 4;

    
    public static String[] resourcePaths;  // pathnames to resources
    public final static byte SLOT_NONE = -1;
    public final static byte SLOT_ZERO = 0;
    public final static byte SLOT_ONE = 1;
    /**
     * One entry per load slot, indexed by slot number, so slots run 0 to 3. A slot is reloaded
     * only when its resource index or tile count differs from the values recorded here.
     */
    public static byte[] loadedIds = {SLOT_NONE, SLOT_NONE, SLOT_NONE, SLOT_NONE}; 
    public static int[] loadedCounts = {0, 0, 0, 0};
   
    public static final int TILE_SIZE = 8;
    public static final int BIG_TILE_SIZE = 16;
    public static final int SPRITE_SIZE = 8;
    
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;
    
    protected static int tileDataSize;
    protected static int bigSpriteDataSize;
    protected static int defaultTileSize;
    
    public static short screenWidth;     // width of the drawable area
    public static short screenHeight;    // height of the drawable area
    protected static short paddedWidth;    // allow for scrolling
    protected static short paddedHeight;   // allow for scrolling
    protected static int bufferLength;
    
    protected static byte tilesAcross;
    protected static byte tilesDown;
    protected static int rowStride;
   
    
    protected static short viewportX = 0;
    protected static short viewportY = 0;

    protected static int maxScrollX;   // maximum scrolling possible
    protected static int maxScrollY;   // maximum scrolling possible
    
    protected static int scrollX;          // current scrolling
    protected static int scrollY;          // current scrolling
    
    protected static int tileX;            // leading column
    protected static int tileY;            // leading row
    protected static int prevTileX;        // previous leading column
    protected static int prevTileY;        // previous leading row
    protected static int offsetX;          // leading column subtile pixel shift
    protected static int offsetY;          // leading row subtile pixel shift
    protected static int deltaTileX;       // shift in columns
    protected static int deltaTileY;       // shift in rows

    protected static int backScrollX;      // background layer scroll position (half speed)
    protected static int backScrollY;      // background layer scroll position (half speed)
    protected static int backOffsetX;      // background layer subtile pixel shift
    protected static int backOffsetY;      // background layer subtile pixel shift
    protected static int backTileX;        // background layer leading column
    protected static int backTileY;        // background layer leading row
    protected static int prevBackTileX;    // previous background layer leading column
    protected static int prevBackTileY;    // previous background layer leading row
    protected static int backDeltaX;       // background layer shift in columns
    protected static int backDeltaY;       // background layer shift in rows

    protected static boolean tileMoved;    // true if leading tile moved
    protected static boolean backMoved;    // true if background leading tile moved
    protected static boolean tileDirty;    // true if the foreground buffer must be fully redrawn
    protected static boolean backDirty;    // true if the background buffer must be fully redrawn
    
    public static boolean showBackground = true;  // draw the background layer
    public static boolean showSprites = true;     // draw the sprites
    public static boolean showText = true;        // draw the text
    public static boolean showTileList = true;    // draw the tile list when the foreground layer is not drawn
    
        
    /**
     * Stays MODE_NONE until setLayerMode is called. Paint draws the foreground pixels only in
     * MODE_PLAY.
     */
    protected static byte layerMode = MODE_NONE;
     
/* =================================================================== */
    // construct instance
    public GameCanvasBase() {      
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        
        // Some screens are cut to a drawable area whose height is a multiple of the tile size. The
        // 176x208 screen becomes a centred 128x128 area, (176-128)/2 = 24 and (208-128)/2 = 40
        // pixels from the corner. Screens not listed keep their full size and a zero viewport
        // origin.
        if ((screenWidth == 96) && (screenHeight == 65)) {
            screenHeight = 64;
        }else if ((screenWidth == 128) && (screenHeight == 128)) {
            // nothing to adjust
            
        }else if((screenWidth == 128) && (screenHeight == 160)) {
            screenHeight = 128;
            viewportY = 16;
        }  else if((screenWidth == 176) && (screenHeight == 208)) {
            screenWidth = 128;
            screenHeight = 128;
            viewportX = 24;
            viewportY = 40;
        }
        
        // One extra tile in each direction means a view scrolled by a partial tile (offset 1 to 7)
        // still has pixels to show. A 128-wide area gives 136 pixels, or 17 tiles across.
        paddedWidth = (short) (screenWidth + TILE_SIZE);
        paddedHeight = (short) (screenHeight + TILE_SIZE);
        
        tilesAcross = (byte) (paddedWidth / TILE_SIZE);
        tilesDown = (byte) (paddedHeight / TILE_SIZE);
    }

    /**
     * Loads count tiles of the resource at resourcePathIndex into the given
     * slot, unless that slot already holds them.
     */
    public abstract void loadLayer(byte resourcePathIndex, int count, byte slot);

    /**
     * Menu mode hides sprites, and paint then draws both tile layers from the sprite sheet. Both
     * buffers are flagged for a full redraw so no tiles drawn from the other sheet remain.
     */
    public static void setLayerMode(byte layerMode) {
      if(layerMode == MODE_MENU) {
        showSprites = false;
      }else {
        showSprites = true;
      }
      
      tileDirty = true;
      backDirty = true;
      GameCanvasBase.layerMode = layerMode;
    }
    
    public abstract void refreshScreen();

    public static void computeScrollLimits() {
        // compute scrolling limits
        maxScrollX = ((GameEngine.mapCols - tilesAcross + 1) * TILE_SIZE) - 1;
        maxScrollY = ((GameEngine.mapRows - tilesDown + 1) * TILE_SIZE) - 1;

        if (maxScrollX < 0) {
            maxScrollX = 0;
        }

        if (maxScrollY < 0) {
            maxScrollY = 0;
        }
          
        backDirty = true;  // background layer has moved
        tileDirty = true;  // force contents to be redrawn

    }
    
    /**
     * This method is used to calculate the current column and row for the 
     * upper-left corner of the viewport, the displacement to correctly draw 
     * this corner, the change in column or row since the last frame was 
     * drawn, and the same values for the half-speed background layer.
     * 
     * @param newScrollX
     * @param newScrollY
     */
    public static void scrollTo(int newScrollX, int newScrollY) {
        // pin scroll
        if (newScrollX < 0) {
            // Out-of-range targets are clamped, so callers may pass any value.
            newScrollX = 0;
        } else if (newScrollX > maxScrollX) {
            newScrollX = maxScrollX;
        }

        if (newScrollY < 0) {
            newScrollY = 0;
        } else if (newScrollY > maxScrollY) {
            newScrollY = maxScrollY;
        }

        // set new scroll position
        scrollX = newScrollX;
        scrollY = newScrollY;

        // calculate the new leading tile
        prevTileX = tileX;
        prevTileY = tileY;
        // Leading tile and pixel offset within it: a scroll of 43 gives tile 5 and offset 3.
        tileX = scrollX / TILE_SIZE;
        tileY = scrollY / TILE_SIZE;
        offsetX = scrollX % TILE_SIZE;
        offsetY = scrollY % TILE_SIZE;
        // calculate movement in tiles
        deltaTileX = tileX - prevTileX;
        deltaTileY = tileY - prevTileY;
        
        // if tile has moved, check if any drawing necessary
        if ((deltaTileX == 0) && (deltaTileY == 0)) {
            tileMoved = false;
        } else if ((Math.abs(deltaTileX) >= tilesAcross) || (Math.abs(deltaTileY) >= tilesDown)) {
            // if moved by more than a screenfull, we must redraw it all upon paint
            tileMoved = false;
            // A jump of a full buffer width or height leaves nothing to reuse from a shift, so the
            // whole buffer is redrawn instead.
            tileDirty = true;
        } else { // we only need to shift a bit 
            tileMoved = true;
        }
        // The background moves at about half speed, offset by one: scroll 0 gives 1, 10 gives 6,
        // and 191 gives 97. It reads the clamped value, since newScrollX was pinned above.
        backScrollX = ((1 + newScrollX)>> 1) + 1;
        backScrollY = ((1 + newScrollY)>> 1) + 1;
        
        prevBackTileX = backTileX;
        prevBackTileY = backTileY;
        backTileX = backScrollX / TILE_SIZE;
        backTileY = backScrollY / TILE_SIZE;
        backOffsetX = backScrollX % TILE_SIZE;
        backOffsetY = backScrollY % TILE_SIZE;
        // calculate movement in tiles
        backDeltaX = backTileX - prevBackTileX;
        backDeltaY = backTileY - prevBackTileY;
        // if background layer has moved, check if any drawing necessary
        if ((backDeltaX == 0) && (backDeltaY == 0)) {
          backMoved = false;
        } else if ((Math.abs(backDeltaX) >= tilesAcross) || (Math.abs(backDeltaY) >= tilesDown)) {
          // if moved by more than a screenfull, we must redraw it all upon paint
          backMoved = false;
          backDirty = true;
        } else { // we only need to shift a bit 
          backMoved = true;
        }
    }   
    
    protected abstract void drawSpriteList(DirectGraphics gc, short[] x, short[] y, byte[] frame, short[] xform, byte[] kinds);

    public abstract void drawText(DirectGraphics gc);
    
    /**
     * Determine the best glyph to draw.
     */
    public byte[] glyphFor(int key) {
      byte[] glyph;
      // Keys with no printable character, and '#' and '*', map to fixed entries 27 to 36 of
      // GameEngine.strings. Any other code becomes a one-glyph string from GameEngine.glyphCode.
      if(key == -2) {
        glyph = GameEngine.strings[27];
      } else if (key == -1) {
        glyph = GameEngine.strings[28];
      } else if (key == -3) { 
        glyph = GameEngine.strings[29];
      } else if (key == -4) { 
        glyph = GameEngine.strings[30];
      } else if (key == -10) { 
        glyph = GameEngine.strings[31];
      } else if (key == '#') { 
        glyph = GameEngine.strings[32];
      } else if (key == '*') { 
        glyph = GameEngine.strings[33];
      } else if (key == -6) { 
        glyph = GameEngine.strings[34];
      } else if (key == -7) { 
        glyph = GameEngine.strings[35];
      } else if (key == -5) { 
        glyph = GameEngine.strings[36];
      } else {
        glyph = new byte[1];
        glyph[0] = GameEngine.glyphCode((char) key);
      }
      return glyph;
    }
    
    /**
     * Called when a key is pressed; marks the key as down in the engine.
     * 
     * @see #keyReleased
     */ 
    public void keyPressed(int keyCode) {
      GameEngine.setKeyState(keyCode, true);
    }
    
    /**
     * Called when a key is released; marks the key as up in the engine.
     * 
     * @see #keyPressed
     */
    public void keyReleased(int keyCode) {
      GameEngine.setKeyState(keyCode, false);
    }
}

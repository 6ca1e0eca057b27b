/*
 * Runs the game as one thread: each roughly 63 ms tick of run advances a menu screen or, in state
 * 12, the platformer, then repaints the GameCanvasBase display. changeState switches numbered
 * screens by rebuilding a shared glyph text buffer, which the canvas draws and animateText fades,
 * blinks and turns into a pendingAction for run to act on. Play data lives in static parallel
 * arrays filled by loadStatics and then loadLevel, and the player moves in 8.8 fixed point by
 * swept tile collision. Options and six high scores persist in record stores, and setKeyState,
 * called from outside, sets the key flags each tick reads.
 */
package welnenia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public class GameEngine extends Thread {

    public static GameEngine instance;

    private static final int frameMillis = 63;

    private static final byte actionNone = 0;
    private static final byte actionStart = 1;
    private static final byte actionPause = 2;
    private static final byte actionResume = 3;
    private static final byte actionBack = 4;
    private static final byte actionSelect = 5;
    private static final byte actionUp = 6;
    private static final byte actionDown = 7;
    private static final byte actionLeft = 8;
    private static final byte actionRight = 9;
    private static final byte actionFire = 10;
    private static final byte actionMenu = 11;
    private static final byte actionHelp = 12;
    private static final byte actionQuit = 13;

    /**
     * Key codes bound to left, right, jump, fire and menu, in that slot order as setKeyState
     * compares them; 0 means unbound. loadOptions replaces these defaults from the OPTIONS store
     * and saveOptions writes them back.
     */
    public static int[] optionValues = {50, 51, 42, 55, -7};

    public static final byte dirNone = 0;
    public static final byte dirUp = 1;
    public static final byte dirDown = 2;
    public static final byte dirLeft = 3;
    public static final byte dirRight = 4;
    public static final int screenW1200 = 1200;
    public static final int screenH384 = 384;
    public static final int layerCount = 3;
    public static final byte tileEmpty = 0;
    public static final byte tilePlatform = 70;
    public static final byte tileSolid = 78;
    public static final byte tileHurting = 117;
    public static final byte tileSpike = 124;
    public static final short tileSizeSmall = 48;
    public static final short tileSizeHalf = 32;
    public static final short tileSizeWide = 256;
    public static final byte stateTitle = 1;
    public static final short spawnLimit = 50;
    public static final short timeLimit = 500;
    public static final byte spriteNone = 0;
    public static final byte spriteEnemy = 1;
    public static final byte spritePlayer = 2;
    public static final byte spriteItem = 3;
    public static final short mapWidth = 320;
    public static final short scrollMax = 2048;
    public static final short scrollStep = 256;
    public static final short fadeLimitHigh = 9216;
    public static final short fallLimit = 4096;
    public static final short speedSlow = 200;
    public static final short zeroValue = 0;
    public static final short fadeLimitLow = -1792;
    public static final short bounceLimit = 2048;
    public static final short animFrames = 4;
    public static final short animStepTwo = 2;
    public static final short speedBase = 100;
    public static final short hitCount = 3;
    public static final short hitLimit = 3;
    public static final short pickupValue = 1;
    public static final short mapHeightPx = 640;
    public static final short camLimit = 1792;
    public static final short camTarget = 768;
    public static final int hiddenOffset = -3040;
    public static final short waterLine = 8192;
    public static final short originZero = 0;
    public static final short flagMask = 16384;
    public static final byte keyNone = 0;
    public static final byte keyUp = 1;
    public static final byte keyDown = 2;
    public static final byte keyLeft = 3;
    public static final byte keyRight = 4;
    public static final byte keyFire = 5;
    public static final byte keyMenu = 6;
    public static final short cornerTop = 8192;
    public static final short cornerBottom = 16384;
    public static final short angle90 = 90;
    public static final short angle180 = 180;
    public static final short angle270 = 270;
    public static final short noValue = -1;
    public static final byte soundNone = 0;
    public static final byte soundHit = 1;
    public static final byte soundJump = 2;
    public static final byte soundPickup = 3;
    public static final byte soundDie = 4;
    public static final byte soundMenu = 5;
    public static final byte soundSelect = 6;
    public static final byte soundStart = 7;
    public static final byte soundEnd = 8;
    public static final byte soundClear = 9;

    public static byte doorIndex;
    /**
     * Per-sprite parallel arrays, all sized in loadLevel to the stage's sprite count plus three,
     * with the player at playerIdx and the two attack sprites at attackIdx and attackIdx+1 in the
     * last slots. spriteBaseX/Y keep the loaded positions that enemy groups offset from, and
     * spriteX/Y hold the current ones.
     */
    public static short[] spriteBaseX;
    public static short[] spriteBaseY;
    public static short[] spriteX;
    public static short[] spriteY;
    /**
     * Per-sprite draw flags: -1 hides a sprite; otherwise updateGame stores a flip constant or a
     * multiple of 90 here.
     */
    public static short[] spriteFlags;
    public static byte[] spriteFrame;
    public static byte[] spriteKind;
    /**
     * Interaction role read by touchSprite and hitEnemy: 0 adds a coin, 2 hurts the player and can
     * be hit, 3 adds a life, 7 is an exit that needs the key, 8 gives the key, and startEffect
     * sets 9 so the sprite is ignored from then on.
     */
    protected static byte[] spriteRole;
    /**
     * Index of the enemy record (enemyHp, enemyType) a sprite belongs to, or -1; sprites with the
     * same index share one pool of hit points.
     */
    protected static byte[] enemyLink;
    /**
     * Index of the enemy or item group that moves or animates the sprite, or -1; startEffect uses
     * these to remove the sprite from that group's member list.
     */
    protected static byte[] enemyGroupRef;
    protected static byte[] itemGroupRef;
    protected static byte[] enemyHp;
    protected static byte[] enemyType;
    /**
     * From here the arrays are per enemy group: keyframe index (a multiple of 3), timer into it,
     * direction scales applied over 384, speed divisor, path kind, current offset from base
     * positions and member sprite indices.
     */
    protected static byte[] enemyFrame;
    protected static short[] enemyTimer;
    protected static short[] enemyDirX;
    protected static short[] enemyDirY;
    protected static short[] enemyInterval;
    public static byte[] enemyKind;
    public static short[] enemyMoveX;
    public static short[] enemyMoveY;
    protected static byte[][] enemyMembers;
    protected static short enemyCount;
    /**
     * Per item group: timer, speed divisor, keyframe index, animation kind and member sprites,
     * stepped like enemy groups but changing frames instead of positions.
     */
    protected static short[] itemTimer;
    protected static short[] itemInterval;
    protected static byte[] itemFrame;
    public static byte[] itemKind;
    protected static byte[][] itemMembers;
    protected static short itemCount;
    protected static byte[] typeHitPoints;
    protected static byte[] typeDamage;
    /**
     * Enemy paths as flat (x, y, duration) triples per path kind.
     */
    public static short[][] enemyPaths;
    /**
     * Item animations as flat (sprite frame, draw flags, duration) triples per animation kind.
     */
    public static short[][] itemAnimations;
    /**
     * damagePlayer kills only once hitPoints drops below 0, so from 3 the fourth hit while not
     * invulnerable is fatal.
     */
    protected static int hitPoints;
    protected static int damage;
    /**
     * A death decrements livesLeft and run retries while it stays at 0 or above, so starting at 3
     * gives four attempts.
     */
    protected static int livesLeft;
    protected static int coinCount;
    protected static int scoreTotal;
    protected static boolean gotKey;
    /**
     * velocityX/velocityY are the player's speed in 1/256 pixel per tick; playerVelX is the
     * acceleration from the direction keys, added after moving.
     */
    protected static int velocityX;
    protected static int playerVelX;
    /**
     * Player collision box origin in 8.8 fixed point; the box is 7 pixels wide and 16 high, 3 or 6
     * pixels right of the sprite depending on facing.
     */
    protected static int playerPxX;
    protected static int playerPxY;
    protected static int velocityY;
    protected static int gravity;
    protected static int spawnX;
    protected static int spawnY;
    protected static int tickTotal;
    /**
     * Player state: 0 normal, 1 dead and waiting for run to change screen, 2 dying fall, 3 hurt
     * and invulnerable, 4 walking into the exit, 5 exit reached.
     */
    protected static byte playerState;
    /**
     * Grows by 256 per tick in states 2, 3 and 4, so 4096 is 16 ticks.
     */
    protected static short stateTimer;
    protected static byte lastPlayerState;
    protected static boolean wasGrounded;
    protected static boolean landed;
    protected static int attackState;
    protected static int attackStep;
    /**
     * Share of the current tick still to move, out of 256; collisions spend part of it and
     * moveByBudget uses the rest.
     */
    protected static int stepBudget;
    /**
     * tileOffX/Y are pixel distances to the next tile boundary in the direction of travel, and
     * stepX/Y the budget needed to reach it, both set by computeOffsets.
     */
    protected static int tileOffX;
    protected static int tileOffY;
    protected static int stepX;
    protected static int stepY;
    protected static int playerIdx;
    protected static int facing;
    protected static int spawnFacing;
    protected static boolean wasJumpHeld;
    protected static int attackIdx;
    protected static int camX;
    protected static int camY;
    protected static int camVelX;
    protected static int camVelY;
    /**
     * Death-effect slots: effectSlot holds a sprite index or -1 when free, effectAge counts ticks,
     * effectKind the sprite's role; effectCount is the number of busy slots, which updateGame
     * relies on to stop scanning.
     */
    protected static byte effectCount;
    protected static byte[] effectKind;
    protected static byte[] effectSlot;
    protected static byte[] effectAge;
    /**
     * Screen the options menu returns to; callers set it right after changeState(1).
     */
    protected static byte nextState = -1;

    private static void resetText() {
        textBuf = null;
        textX = null;
        textY = null;
        glyphSteps = null;
        glyphCache = null;
        charRowStart = null;
        charRowLen = null;
        charRowMode = null;
        charRowIndex = 0;
        pendingAction = -1;
        charRowState = 0;
        charPos = 0;
    }

    /**
     * Reads /res/strings.bin: a short count, then per string a one-byte length and that many
     * characters, each stored as a glyph code. An exception ends reading silently, leaving later
     * entries null.
     */
    private static void loadStrings() {
        try {
            int index = 0;
            DataInputStream stream = new DataInputStream(Ghostblade.instance.getClass()
                    .getResourceAsStream("/res/strings.bin"));
            short count = stream.readShort();
            strings = new byte[count][];
            for (; index < count; index++) {
                byte length = stream.readByte();
                strings[index] = new byte[length];
                for (int pos = 0; pos < length; pos++) {
                    strings[index][pos] = glyphCode((char) stream.readByte());
                }
            }
            stream.close();
        } catch (Exception e1) {
        }
    }

    protected static byte[] textBuf;
    protected static byte[][] strings;
    protected static short[] textX;
    protected static short[] textY;

    /**
     * Appends one centred line, growing textBuf, textX, textY, glyphCache and glyphSteps together
     * by copying, so glyph slots of earlier lines keep their indices. With convert set the bytes
     * are characters passed through glyphCode; otherwise they are already glyph codes.
     */
    private static void addText(byte[] text, int yStart, byte mode, boolean convert) {
        // Glyphs are 8 pixels wide: 5 glyphs on a 128-pixel screen start at (128 - 40) / 2 = 44.
        int cursor = (GameCanvasBase.screenWidth - 8 * text.length) / 2;
        int oldLength = 0;
        if (textBuf != null) {
            oldLength = textBuf.length;
        }
        int newLength = oldLength + text.length;
        byte[] newBuf = new byte[newLength];
        short[] newX = new short[newLength];
        short[] newY = new short[newLength];
        byte[] newGlyph = new byte[newLength];
        byte[] newSteps = new byte[newLength];
        // rows with a mode above 1 are selectable menu entries
        if (mode > 1) {
            if (charRowStart != null) {
                short[] newRowStart = new short[charRowStart.length + 1];
                byte[] newRowLen = new byte[charRowLen.length + 1];
                byte[] newRowMode = new byte[charRowMode.length + 1];
                System.arraycopy(charRowStart, 0, newRowStart, 0, charRowStart.length);
                System.arraycopy(charRowLen, 0, newRowLen, 0, charRowLen.length);
                System.arraycopy(charRowMode, 0, newRowMode, 0, charRowMode.length);
                charRowStart = newRowStart;
                charRowLen = newRowLen;
                charRowMode = newRowMode;
            } else {
                charRowStart = new short[1];
                charRowLen = new byte[1];
                charRowMode = new byte[1];
            }
            // A selectable row records its first glyph slot, length and mode; row numbers count
            // only selectable rows, and those are what charRowIndex and pendingAction refer to.
            charRowStart[charRowStart.length - 1] = (short) oldLength;
            charRowLen[charRowLen.length - 1] = (byte) text.length;
            charRowMode[charRowMode.length - 1] = mode;
        }
        if (oldLength > 0) {
            System.arraycopy(textBuf, 0, newBuf, 0, oldLength);
            System.arraycopy(textX, 0, newX, 0, oldLength);
            System.arraycopy(textY, 0, newY, 0, oldLength);
            System.arraycopy(glyphCache, 0, newGlyph, 0, oldLength);
            System.arraycopy(glyphSteps, 0, newSteps, 0, oldLength);
        }
        int idx = oldLength;
        int src = 0;
        while (idx < newLength) {
            if (convert) {
                newGlyph[idx] = glyphCode((char) text[src]);
            } else {
                newGlyph[idx] = text[src];
            }
            // Starting fade step, more negative further into the buffer so later glyphs appear
            // later: slot 0 gets 0, slot 3 gets -270 >> 8 = -2, slot 10 gets -900 >> 8 = -4.
            newSteps[idx] = (byte) (-idx * 90 >> 8);
            newX[idx] = (short) cursor;
            newY[idx] = (short) yStart;
            cursor += 8;
            idx++;
            src++;
        }
        textBuf = newBuf;
        textX = newX;
        textY = newY;
        glyphCache = newGlyph;
        glyphSteps = newSteps;
    }

    /**
     * Overwrites glyphs from offset in both the drawn and the stored copy, stopping at the buffer
     * end; run uses it to show changing values inside menu text already laid out.
     */
    private void patchText(byte[] text, int offset) {
        for (int i = 0; i < text.length && i + offset < textBuf.length; i++) {
            glyphCache[i + offset] = text[i];
            textBuf[i + offset] = text[i];
        }
    }

    /**
     * Lays out one menu from menuStrings and menuRowModes, centred vertically, with an extra gap
     * after each mode 1 row. Under 128 pixels of height rows are 8 apart with no gap, otherwise 10
     * apart with a 5-pixel gap.
     */
    private void buildMenu(byte menuId) {
        int count = menuStrings[menuId].length;
        int step = 10;
        int extra = 5;
        if (GameCanvasBase.screenHeight < 128) {
            step = 8;
            extra = 0;
        }
        // Example: menu 0 has five rows; at height 128 the block is 5 * 10 + 5 = 55 high, so rows
        // sit at (128 - 55) / 2 = 36, then 51, 61, 71 and 81.
        int y = (GameCanvasBase.screenHeight - (count * step + extra)) / 2;
        for (int i = 0; i < count; i++) {
            addText(strings[menuStrings[menuId][i]], y, menuRowModes[menuId][i], false);
            if (menuRowModes[menuId][i] == 1) {
                y += extra;
            }
            y += step;
        }
    }

    /**
     * String indices per menu id; changeState uses the state number as menu id except states 5, 10
     * and 11, which use menu 5, and state 13, which uses menu 10.
     */
    protected static final byte[][] menuStrings = {{0, 1, 2, 3, 4}, {2, 5, 6, 50, 7, 53}, {7, 8, 9, 10, 11, 49, 53},
            {12, 13, 14, 15, 14}, {16, 17, 2, 54}, {18, 14, 14}, {19, 15, 14}, {20, 21, 22, 23},
            {3, 14, 14, 14, 14, 14, 14, 24}, {14, 14, 14, 14, 14, 14, 14, 24}, {43, 44, 45, 46, 47, 48, 14, 24}};

    /**
     * Row modes as animateText reads them: 0 plain, 1 plain with a gap after, 2 closes with a fade
     * before reporting the row, 3 reports the row at once, 4 waits for the next key to bind, 5
     * edits its glyphs one by one, 6 closes on any key.
     */
    protected static final byte[][] menuRowModes = {{1, 2, 2, 2, 2}, {1, 3, 3, 3, 2, 2}, {1, 4, 4, 4, 4, 4, 2},
            {1, 0, 0, 0, 0}, {1, 2, 2, 2}, {1, 0, 0}, {1, 0, 0}, {1, 0, 5, 2}, {1, 0, 0, 0, 0, 0, 1, 6},
            {1, 0, 0, 1, 0, 0, 0, 6}, {1, 0, 0, 1, 0, 0, 0, 6}};

    /**
     * Stored glyph codes for every slot; textBuf is what gets drawn, and blinking or fading
     * overwrites it and then restores it from here.
     */
    private static byte[] glyphCache;
    /**
     * Per-slot fade step: 3 or more shows the real glyph, 1 and 2 show the in-between codes 2 and
     * 3, 0 or less blanks it.
     */
    private static byte[] glyphSteps;

    private static final byte glyphPlain = 1;
    private static final byte glyphBig = 90;
    private static final byte glyphEmpty = 0;
    private static final byte glyphLow = 1;
    private static final byte glyphMid = 2;
    private static final byte glyphHigh = 3;
    private static final byte glyphTop = 4;
    private static final byte glyphEdge = 5;
    private static final byte glyphFull = 6;

    // Maps a character to its index in the bitmap font.
    public static byte glyphCode(char symbol) {
        byte code = 0;
        // Letters of either case share codes 18 to 43 and digits take 8 to 17, which is why the
        // HUD writes a digit as value + 8. Unlisted characters give 0, the code used to blank a
        // slot, and the largest code is 48, so glyph editing cycles modulo 49.
        if ((symbol >= 'A') && (symbol <= 'Z')) {
            code = (byte) (symbol - '/');
        } else if ((symbol >= 'a') && (symbol <= 'z')) {
            code = (byte) (symbol - 'O');
        } else if ((symbol >= '0') && (symbol <= '9')) {
            code = (byte) (symbol - '(');
        } else if (symbol == '#') {
            code = 6;
        } else if (symbol == '%') {
            code = 7;
        } else if (symbol == '/') {
            code = 5;
        } else if (symbol == '(') {
            code = 4;
        } else if (symbol == '.') {
            code = 44;
        } else if (symbol == ',') {
            code = 45;
        } else if (symbol == '?') {
            code = 46;
        } else if (symbol == '!') {
            code = 47;
        } else if (symbol == ':') {
            code = 48;
        }
        return code;
    }

    private static short[] charRowStart;
    private static byte[] charRowLen;
    private static byte[] charRowMode;
    private static byte charRowIndex;
    /**
     * Selected row handed to run, or -1; set at once for mode 3 rows and key binding, or when the
     * fade-out ends for other closes.
     */
    private static byte pendingAction;
    /**
     * Input mode: 0 moving between rows, 1 waiting for a key to bind, 2 editing the glyph at
     * charIndex, 3 moving between rows while a key slot is unbound, which keeps a mode 2 row from
     * closing the menu.
     */
    private static byte charRowState;

    /**
     * Per-tick text driver. While the menu is idle it blinks the current row or glyph and acts on
     * key changes; while menuInit or menuDone is set it advances every glyph's fade step instead.
     * With advance set it also bounces the background offset within 0-70 and 0-80 and passes it
     * modulo 8 to the canvas.
     */
    private void animateText(boolean advance) {
        if (advance) {
            if ((bgX <= 0 && bgDirX < 0) || (bgX >= 70 && bgDirX > 0)) {
                bgDirX = (byte) (-bgDirX);
            }
            if ((bgY <= 0 && bgDirY < 0) || (bgY >= 80 && bgDirY > 0)) {
                bgDirY = (byte) (-bgDirY);
            }
            bgX += bgDirX;
            bgY += bgDirY;
            GameCanvasBase.backOffsetX = bgX % 8;
            GameCanvasBase.backOffsetY = bgY % 8;
        }
        short count = (short) textX.length;
        short minSteps = 32767;
        short maxSteps = -1;
        if (!menuDone && !menuInit) {
            if (charRowStart != null) {
                // blink the selected row or character
                if (charRowState == 2) {
                    // While editing, only the glyph at charIndex blinks, hidden one tick in three,
                    // and it stays shown while any key is down.
                    charPos = charRowStart[charRowIndex] + charIndex;
                    if (frameCounter % 3 == 0L && touchCode == 0) {
                        textBuf[charPos] = 0;
                    } else {
                        textBuf[charPos] = glyphCache[charPos];
                    }
                } else if (charRowState != 1) {
                    // Otherwise the whole row blinks, hidden while bit 1 of the counter is clear,
                    // two ticks off and two on; while waiting to bind a key nothing blinks.
                    int i1 = charRowStart[charRowIndex];
                    int i2 = i1 + charRowLen[charRowIndex];
                    for (; i1 < i2; i1++) {
                        if ((frameCounter & 2L) == 0L && touchCode == 0) {
                            textBuf[i1] = 0;
                        } else {
                            textBuf[i1] = glyphCache[i1];
                        }
                    }
                }
                // Input is edge-triggered: only a change in the latest key code acts, so holding a
                // key acts once. Setting lastTouch back to 0, as plus and minus do below, lets a
                // held key repeat.
                if (lastTouch != touchCode) {
                    lastTouch = touchCode;
                    if (charRowState == 1) {
                        if (touchCode != 0) {
                            pendingAction = charRowIndex;
                        }
                    } else if (charRowMode[charRowIndex] == 6) {
                        if (touchCode != 0) {
                            menuDone = true;
                            playSound(soundSelPrio, soundSelData);
                        }
                    } else if (charRowState == 2) {
                        charPos = charRowStart[charRowIndex] + charIndex;
                        if (keySoftHeld) {
                            textBuf[charPos] = glyphCache[charPos];
                            charPos++;
                            charIndex++;
                            playSound(soundSelPrio, soundSelData);
                            if (charIndex >= charRowLen[charRowIndex]) {
                                charRowState = 0;
                                charPos = 0;
                                charRowIndex++;
                            }
                        } else if (keyPlusHeld) {
                            // The counter adds 1 only on odd ticks, so a held key steps one glyph
                            // every two ticks, wrapping 48 to 0; minus wraps -1 to 48.
                            glyphCache[charPos] = (byte) ((glyphCache[charPos] + frameCounter % 2L) % 49L);
                            lastTouch = 0;
                        } else if (keyMinusHeld) {
                            glyphCache[charPos] = (byte) (glyphCache[charPos] - frameCounter % 2L);
                            if (glyphCache[charPos] < 0) {
                                glyphCache[charPos] += 49;
                            }
                            lastTouch = 0;
                        }
                    } else {
                        if (touchCode != 0) {
                            // Any new key resets frameCounter, which restarts the idle timeouts
                            // that run checks at tick 100.
                            frameCounter = 0L;
                        }
                        if (keyPlusHeld || keyMinusHeld) {
                            if (keyPlusHeld) {
                                charRowIndex = (byte) Math.min(charRowIndex + 1, charRowStart.length - 1);
                            } else {
                                charRowIndex = (byte) Math.max(charRowIndex - 1, 0);
                            }
                            // Landing on a mode 5 row starts editing it at its first glyph.
                            if (charRowMode[charRowIndex] == 5) {
                                charRowState = 2;
                                charIndex = 0;
                            }
                            playSound(soundMenuPrio, soundMenuData);
                        } else if (keySoftHeld) {
                            playSound(soundSelPrio, soundSelData);
                            // A mode 2 row starts the fade-out, and pendingAction is only set when
                            // it finishes; mode 4 switches to waiting for a key; any other mode
                            // reports the row now.
                            if (charRowMode[charRowIndex] == 2) {
                                if (charRowState == 0) {
                                    menuDone = true;
                                }
                            } else if (charRowMode[charRowIndex] == 4) {
                                charRowState = 1;
                                textBuf[charPos] = glyphCache[charPos];
                            } else {
                                pendingAction = charRowIndex;
                            }
                        }
                    }
                }
            }
        } else {
            // fade the text in or out glyph by glyph
            for (short idx = 0; idx < count; idx++) {
                // Fading: each glyph's step rises by one per tick while menuInit is set and falls
                // by one while menuDone is set, tracking the lowest and highest steps reached.
                byte steps = glyphSteps[idx];
                if (menuInit) {
                    if (minSteps > ++steps) {
                        minSteps = (short) steps;
                    }
                } else if (menuDone) {
                    if (maxSteps < --steps) {
                        maxSteps = (short) steps;
                    }
                }
                if (glyphCache[idx] != 0) {
                    // Slots holding code 0 are left alone, so spaces stay blank throughout.
                    if (steps <= 0) {
                        textBuf[idx] = 0;
                    } else if (steps < 1) {
                        textBuf[idx] = 1;
                    } else if (steps < 2) {
                        textBuf[idx] = 2;
                    } else if (steps < 3) {
                        textBuf[idx] = 3;
                    } else {
                        textBuf[idx] = glyphCache[idx];
                    }
                }
                glyphSteps[idx] = steps;
            }
            // Fade-out ends once every step is below 0 and reports the selected row; in a menu
            // without selectable rows charRowIndex stays 0 from resetText, so it reports 0. With
            // no text the -1 start ends it on the first tick.
            if (menuDone && maxSteps < 0) {
                menuDone = false;
                pendingAction = charRowIndex;
            }
            // Fade-in ends when the slowest glyph reaches 3: with 11 glyphs the last starts at -4
            // and needs seven ticks. An empty buffer leaves 32767 here and ends it at once.
            if (minSteps >= 3) {
                menuInit = false;
            }
        }
        frameCounter++;
    }

    /**
     * Loads map 0 into mapTiles, centred in whole 8-pixel tiles, and gives each of three sliding
     * sprites a base position, a per-tick delta and a start tick. fadeTicks -5 with fadeState 0
     * lets stepFade slide them in.
     */
    private void layoutMenu() {
        byte[][] layout = loadMapTiles(0);
        short offsetX = (short) ((GameCanvasBase.tilesAcross - 1 - layout[0].length) / 2 * 8);
        short offsetY = (short) ((GameCanvasBase.tilesDown - 1 - layout.length) / 2 * 8);
        mapTiles = layout;
        menuIconX = new short[3];
        menuIconY = new short[3];
        menuSprX = new short[3];
        menuSprY = new short[3];
        menuIconW = new short[3];
        menuIconH = new short[3];
        menuDX = new short[3];
        menuDY = new short[3];
        menuBaseX = new short[3];
        menuBaseY = new short[3];
        menuStep = new short[3];
        // Sprite 0 slides horizontally at 20 pixels per tick and reaches its base at tick 0,
        // sprite 1 comes from the other side and arrives at tick 4, sprite 2 slides vertically and
        // arrives at tick 7.
        menuBaseX[0] = (short) (16 + offsetX);
        menuBaseY[0] = (short) (8 + offsetY);
        menuDX[0] = 20;
        menuDY[0] = 0;
        menuStep[0] = 0;
        menuIconX[0] = 16;
        menuIconY[0] = 8;
        menuIconW[0] = 80;
        menuIconH[0] = 16;
        menuBaseX[1] = (short) (16 + offsetX);
        menuBaseY[1] = (short) (24 + offsetY);
        menuDX[1] = -20;
        menuDY[1] = 0;
        menuIconX[1] = 16;
        menuIconY[1] = 24;
        menuIconW[1] = 80;
        menuIconH[1] = 16;
        menuStep[1] = 4;
        menuBaseX[2] = (short) (0 + offsetX);
        menuBaseY[2] = (short) (0 + offsetY);
        menuDX[2] = 0;
        menuDY[2] = 20;
        menuIconX[2] = 0;
        menuIconY[2] = 0;
        menuIconW[2] = 16;
        menuIconH[2] = 48;
        menuStep[2] = 7;
        fadeTicks = -5L;
        fadeState = 0;
    }

    /**
     * Starts the slide-out: stepFade then counts fadeTicks down from 7 to -11.
     */
    private static void beginFade() {
        fadeTicks = 7L;
        fadeState = 1;
    }

    /**
     * Moves the three sprites one tick. State 0 counts up and holds (2) at tick 9; state 1 counts
     * down and ends hidden (3) at tick -11; states 2 and 3 change nothing. A sprite is placed only
     * while fadeTicks is at or below its start tick, so it rests at its base once the count passes
     * it.
     */
    private void stepFade() {
        if (fadeState != 2 && fadeState != 3) {
            if (fadeState == 0 && fadeTicks == 9) {
                fadeState = 2;
            } else if (fadeState == 1 && fadeTicks == -11) {
                fadeState = 3;
            }
            for (int i = 0; i < 3; i++) {
                if (fadeTicks <= menuStep[i]) {
                    if (fadeState == 0) {
                        // Sliding in, a sprite sits d pixels per remaining tick short of its base:
                        // sprite 0 starts at base - 100 at tick -5 and arrives at tick 0. Sliding
                        // out uses the opposite sign, so it leaves on the other side.
                        menuSprX[i] = (short) (menuBaseX[i] + menuDX[i] * (fadeTicks - menuStep[i]));
                        menuSprY[i] = (short) (menuBaseY[i] + menuDY[i] * (fadeTicks - menuStep[i]));
                    } else if (fadeState == 1) {
                        menuSprX[i] = (short) (menuBaseX[i] - menuDX[i] * (fadeTicks - menuStep[i]));
                        menuSprY[i] = (short) (menuBaseY[i] - menuDY[i] * (fadeTicks - menuStep[i]));
                    }
                }
            }
            if (fadeState == 0) {
                fadeTicks += 1L;
            } else {
                fadeTicks -= 1L;
            }
        }
    }

    public static short[] menuIconX;
    public static short[] menuIconY;
    public static short[] menuIconW;
    public static short[] menuIconH;
    public static short[] menuSprX;
    public static short[] menuSprY;
    public static short[] menuDX;
    public static short[] menuDY;
    public static short[] menuBaseX;
    public static short[] menuBaseY;
    public static short[] menuStep;
    public static byte fadeState;
    private static long fadeTicks;

    public static final byte optNone = 0;
    public static final byte optMusic = 1;
    public static final byte optSound = 2;
    public static final byte optVibra = 3;

    /**
     * Effect data from loadSounds, each with the priority its play calls pass; a higher number can
     * cut off more sounds.
     */
    private static byte[] soundHurtData;
    private static byte soundHurtPrio = 100;
    private static byte[] soundSelectData;
    private static byte soundVol10 = 10;
    private static byte[] soundDieData;
    private static byte soundDiePrio = 110;
    private static byte[] soundHitData;
    private static byte soundHitPrio = 20;
    private static byte[] soundPickData;
    private static byte soundPickPrio = 30;
    private static byte[] soundMenuData;
    private static byte soundMenuPrio = 10;
    private static byte[] soundSelData;
    private static byte soundSelPrio = 20;
    private static byte[] soundJumpData;
    private static byte soundJumpPrio = 127;
    private static byte[] soundStageData;
    private static byte soundStagePrio = 20;
    private static byte[] soundClearData;
    private static byte soundClearPrio = 20;
    private static byte[] soundBonusData;
    private static byte soundBonusPrio = 127;
    private static byte[] soundDoorData;
    private static byte soundDoorPrio = 105;
    private static boolean vibraOn = true;
    private static boolean soundOn = true;
    private static byte soundLastPrio = 0;
    private static Sound soundPlayer;
    private static byte[][] hiscoreRecords;

    // A sound only interrupts a playing one of lower or equal priority.
    private static void playSound(byte priority, byte[] data) {
        // Once playback has stopped the held priority drops to 0, so anything may play. Example:
        // during the hurt sound (100) a pickup (30) is skipped, while the enemy-defeat sound (110)
        // replaces it. A failure clears the priority so later sounds are not blocked.
        if (soundPlayer.getState() == Sound.SOUND_STOPPED) {
            soundLastPrio = 0;
        }
        if (soundOn && priority >= soundLastPrio) {
            try {
                if (soundPlayer.getState() == 0) {
                    soundPlayer.stop();
                }
                soundPlayer.init(data, 1);
                soundPlayer.play(1);
                soundLastPrio = priority;
            } catch (Exception e1) {
                soundLastPrio = 0;
            }
        }
    }

    /**
     * Runs the vibrator at level 100 for the given milliseconds when enabled; errors are ignored.
     */
    private static void vibrate(long duration) {
        if (vibraOn) {
            try {
                DeviceControl.startVibra(100, duration);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Loads twelve effects from effects.bin in table order and creates the single Sound player
     * from the hurt effect; playSound re-initialises that player for every effect.
     */
    private void loadSounds() {
        soundMenuData = readSoundBlock(0);
        soundSelData = readSoundBlock(1);
        soundBonusData = readSoundBlock(2);
        soundPickData = readSoundBlock(3);
        soundJumpData = readSoundBlock(4);
        soundDoorData = readSoundBlock(5);
        soundHurtData = readSoundBlock(6);
        soundSelectData = readSoundBlock(7);
        soundDieData = readSoundBlock(8);
        soundStageData = readSoundBlock(9);
        soundHitData = readSoundBlock(10);
        soundClearData = readSoundBlock(11);
        soundPlayer = new Sound(soundHurtData, 1);
    }

    /**
     * Each call reopens effects.bin. The file starts with a table of shorts; entry index, reached
     * by skipping 2 * index bytes, is a byte distance from just after that entry to the block,
     * which holds a short length and then the data. Returns null on failure.
     */
    private byte[] readSoundBlock(int index) {
        byte[] block = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/res/effects.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(2 * index);
            stream.skip(stream.readShort());
            short length = stream.readShort();
            block = new byte[length];
            for (int i = 0; i < length; i++) {
                block[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception e1) {
        }
        return block;
    }

    private byte firstLevel;
    private byte firstStage;
    public static byte levelIndex;
    public static byte stageIndex;
    protected static String stageName;
    protected static String levelName;
    protected static byte nextLevel;
    protected static byte nextStage;
    public static int backMapIndex;
    public static int mapIndex;
    public static byte[][] mapTiles;
    public static byte[][] backMapTiles;
    public static int mapCols;
    public static int mapRows;
    public static GameCanvasBase display;
    public static byte stateId = 99;

    /**
     * Loads the canvas layers, then the strings that the first screen and the default high scores
     * need, then opens state 9. fadeState 3 makes changeState start the sliding sprites, and
     * stateId 99 makes it load map 1 as the menu background. Sounds load last; state 9 plays none.
     */
    public GameEngine(GameCanvasBase canvasBase) {
        instance = this;
        display = canvasBase;
        fadeState = 3;
        canvasBase.loadLayer((byte) 0, 128, (byte) 0);
        canvasBase.loadLayer((byte) 1, 25, (byte) 2);
        canvasBase.loadLayer((byte) 3, 49, (byte) 3);
        canvasBase.loadLayer((byte) 2, 48, (byte) 1);
        loadStrings();
        changeState((byte) 9);
        loadOptions();
        readHiscoreTable(true);
        loadSounds();
    }

    /**
     * Reads the 23-byte OPTIONS record: sound, vibration and background flags as bytes, then the
     * five key codes as ints. An empty store gets the current values saved instead.
     */
    private void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
            if (store.getNumRecords() == 0) {
                saveOptions();
                store.closeRecordStore();
            } else {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream data = new DataInputStream(bytes);
                store.closeRecordStore();
                if (data.readByte() == 0) {
                    soundOn = false;
                } else {
                    soundOn = true;
                }
                if (data.readByte() == 0) {
                    vibraOn = false;
                } else {
                    vibraOn = true;
                }
                if (data.readByte() == 0) {
                    GameCanvasBase.showBackground = false;
                } else {
                    GameCanvasBase.showBackground = true;
                }
                optionValues[0] = data.readInt();
                optionValues[1] = data.readInt();
                optionValues[2] = data.readInt();
                optionValues[3] = data.readInt();
                optionValues[4] = data.readInt();
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Writes the same 23-byte layout loadOptions reads into record 1; errors are ignored.
     */
    private void saveOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
            // A next ID of 1 means no record was ever added, so a one-byte placeholder is created
            // for setRecord to replace.
            if (store.getNextRecordID() == 1) {
                store.addRecord(new byte[]{0}, 0, 1);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            if (soundOn) {
                data.writeByte(1);
            } else {
                data.writeByte(0);
            }
            if (vibraOn) {
                data.writeByte(1);
            } else {
                data.writeByte(0);
            }
            if (GameCanvasBase.showBackground) {
                data.writeByte(1);
            } else {
                data.writeByte(0);
            }
            data.writeInt(optionValues[0]);
            data.writeInt(optionValues[1]);
            data.writeInt(optionValues[2]);
            data.writeInt(optionValues[3]);
            data.writeInt(optionValues[4]);
            store.setRecord(1, bytes.toByteArray(), 0, 23);
            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    // A record holds three name glyphs followed by a big-endian score.
    private static int readScoreValue(byte[] record) {
        // Each byte is masked after shifting because Java bytes are signed; a byte of 0x80 or more
        // would otherwise fill the higher bits with ones.
        return (record[3] << 24 & 0xFF000000) | (record[4] << 16 & 0xFF0000) | (record[5] << 8 & 0xFF00) | (record[6] & 0xFF);
    }

    private static byte[] firstThreeBytes(byte[] source) {
        byte[] head = new byte[3];
        head[0] = source[0];
        head[1] = source[1];
        head[2] = source[2];
        return head;
    }

    /**
     * Returns the 1-based place the score would take among the six stored scores, or 7 below all
     * of them; a tie goes above the existing entry. With 10000 down to 5000, 8500 ranks 3 and 5000
     * ranks 6.
     */
    private static int scoreRank(int score) {
        byte[][] records = readHiscoreTable(true);
        for (int i = 0; i < 6; i++) {
            if (score >= readScoreValue(records[i])) {
                return i + 1;
            }
        }
        return 7;
    }

    /**
     * Three name glyphs, then the score big-endian: 10000 is 0x2710, stored as 0, 0, 0x27, 0x10.
     */
    private static byte[] encodeRecord(byte[] head, int score) {
        byte[] record = new byte[7];
        for (int i = 0; i < 3; i++) {
            record[i] = head[i];
        }
        record[3] = (byte) (score >>> 24 & 0xFF);
        record[4] = (byte) (score >>> 16 & 0xFF);
        record[5] = (byte) (score >>> 8 & 0xFF);
        record[6] = (byte) (score & 0xFF);
        return record;
    }

    /**
     * Opens HISCORE, seeding records 1 to 6 on first use with names from strings 37 to 42 and
     * scores 10000 down to 5000, then caches them so record ID n is rank n.
     */
    private static void loadHiscores() {
        try {
            RecordStore store = RecordStore.openRecordStore("HISCORE", true);
            if (store.getNextRecordID() == 1) {
                store.addRecord(encodeRecord(strings[37], 10000), 0, 7);
                store.addRecord(encodeRecord(strings[38], 9000), 0, 7);
                store.addRecord(encodeRecord(strings[39], 8000), 0, 7);
                store.addRecord(encodeRecord(strings[40], 7000), 0, 7);
                store.addRecord(encodeRecord(strings[41], 6000), 0, 7);
                store.addRecord(encodeRecord(strings[42], 5000), 0, 7);
            }
            hiscoreRecords = new byte[6][7];
            for (int i = 0; i < 6; i++) {
                hiscoreRecords[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    /**
     * Loads the cache on first use. With fullRecords the rows are the cached 7-byte records
     * themselves; otherwise each is a new 12-byte display row of three name glyphs, a blank, and
     * the score as eight digit glyphs, so 9000 shows as 00009000.
     */
    private static byte[][] readHiscoreTable(boolean fullRecords) {
        if (hiscoreRecords == null) {
            loadHiscores();
        }
        byte[][] table = new byte[6][12];
        for (int i = 0; i < 6; i++) {
            byte[] record = hiscoreRecords[i];
            if (fullRecords) {
                table[i] = record;
            } else {
                table[i][0] = record[0];
                table[i][1] = record[1];
                table[i][2] = record[2];
                byte[] digits = formatNumber(readScoreValue(record), 8);
                for (int j = 0; j < 8; j++) {
                    table[i][4 + j] = digits[j];
                }
            }
        }
        return table;
    }

    /**
     * Shifts records down from the bottom to make room, dropping the old sixth, in the store and
     * the cache alike. Example for rank 3: record 6 takes 5, 5 takes 4, 4 takes 3, then 3 gets the
     * new entry.
     */
    private static void insertHiscore(byte[] head, int score) {
        int rank = scoreRank(score);
        if (rank < 7) {
            try {
                RecordStore store = RecordStore.openRecordStore("HISCORE", true);
                for (int i = 6; i > rank; i--) {
                    store.setRecord(i, store.getRecord(i - 1), 0, 7);
                    hiscoreRecords[i - 1] = hiscoreRecords[i - 2];
                }
                store.setRecord(rank, encodeRecord(head, score), 0, 7);
                hiscoreRecords[rank - 1] = encodeRecord(head, score);
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Zero-pads the decimal value to width and converts it to glyph codes: 7 at width 2 becomes
     * 07. Longer values are not cut.
     */
    private static byte[] formatNumber(int value, int width) {
        byte[] bytes = padLeft(String.valueOf(value), width, '0').getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = glyphCode((char) bytes[i]);
        }
        return bytes;
    }

    private static boolean qualifiesHiscore(int score) {
        return scoreRank(score) < 7;
    }

    /**
     * Switches to a numbered screen; asking for the current one does nothing. States 12 and 13
     * reload the level maps and type tables; the others lay out a menu, restart the sliding
     * sprites if they are hidden or leaving, and add values such as names or scores. Menu screens
     * start with the glyph fade-in.
     */
    public void changeState(byte newState) {
        if (newState == stateId) {
            return;
        }
        resetText();
        clearStats();
        frameCounter = 0L;
        // clearStats has just dropped the type tables, so loadStatics must run again before play
        // or the demo reads them.
        if (newState == 13 || newState == 12) {
            loadLevelMaps();
            loadStatics();
            if (newState == 12) {
                // HUD: ten glyph slots on the top row, six at the left and four at the right edge;
                // slots 0 and 7 keep fixed glyphs and run rewrites the rest every play tick.
                textX = new short[]{1, 9, 17, 33, 41, 49, (short) (GameCanvasBase.screenWidth - 36),
                        (short) (GameCanvasBase.screenWidth - 24), (short) (GameCanvasBase.screenWidth - 16),
                        (short) (GameCanvasBase.screenWidth - 8)};
                textY = new short[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                textBuf = new byte[10];
                textBuf[0] = 4;
                textBuf[7] = 6;
                GameCanvasBase.setLayerMode(GameCanvasBase.MODE_PLAY);
                GameCanvasBase.scrollTo(camX >> 8, camY >> 8);
            } else {
                buildMenu((byte) 10);
                menuInit = true;
                bgX = 0;
                bgY = 0;
                bgDirX = 1;
                bgDirY = 1;
                GameCanvasBase.setLayerMode(GameCanvasBase.MODE_PLAY);
                GameCanvasBase.showSprites = false;
                GameCanvasBase.scrollTo(0, 0);
            }
        } else {
            // Coming from play or the demo, map 1 becomes the background and scrolling returns to
            // the origin.
            if (stateId >= 12) {
                backMapTiles = loadMapTiles(1);
                mapRows = 12;
                mapCols = 6;
                GameCanvasBase.scrollTo(0, 0);
                GameCanvasBase.setLayerMode(GameCanvasBase.MODE_MENU);
                bgX = 0;
                bgY = 0;
                bgDirX = 1;
                bgDirY = 1;
            }
            // The slide-in restarts only when the sprites are hidden or sliding out, so moving
            // between menus leaves them in place.
            if (fadeState == 3 || fadeState == 1) {
                layoutMenu();
                stepFade();
            }
            pendingAction = -1;
            menuInit = true;
            if (newState == 5 || newState == 11 || newState == 10) {
                buildMenu((byte) 5);
            } else {
                buildMenu(newState);
            }
            if (newState == 5 || newState == 11 || newState == 10) {
                playSound(soundStagePrio, soundStageData);
                loadStatics();
                // State 5 restarts from the first stage with fresh lives and score, 10 loads
                // nextLevel and nextStage, and 11 refills hit points and respawns the player.
                if (newState == 5) {
                    resetPlayerStats();
                } else if (newState == 10) {
                    loadLevel(nextLevel, nextStage);
                } else if (newState == 11) {
                    resetLife();
                }
                // The names take the y positions of glyph slots 10 and 11 from menu 5's own text,
                // so they land on whichever rows those slots fall in.
                addText(levelName.getBytes(), textY[10], (byte) 0, true);
                addText(stageName.getBytes(), textY[11], (byte) 0, true);
            } else if (newState == 8) {
                byte[][] rows = readHiscoreTable(false);
                for (int i = 0; i < 6; i++) {
                    addText(rows[i], textY[7 + i], (byte) 0, false);
                }
            } else if (newState == 9) {
                loadStatics();
                resetPlayerStats();
            }
            if (newState == 6) {
                addText(formatNumber(scoreTotal, 8), textY[16], (byte) 0, false);
            } else if (newState == 3) {
                // Menu 3's text is expected to be exactly 21 glyphs, so the coin digits start at
                // slot 21 and the score at 23, the offsets run patches while counting.
                addText(formatNumber(coinCount, 2), textY[13], (byte) 0, false);
                addText(formatNumber(scoreTotal, 8), textY[20], (byte) 0, false);
            } else if (newState == 7) {
                // The name screen opens straight into editing its first selectable row.
                charRowState = 2;
                charIndex = 0;
            }
        }
        stateId = newState;
    }

    /**
     * True when all five slots hold a code; setOption leaves 0 in a slot whose code moved
     * elsewhere.
     */
    private static boolean allOptionsSet() {
        for (int i = 0; i < 5; i++) {
            if (optionValues[i] == 0) {
                return false;
            }
        }
        return true;
    }

    // A key code may only be bound to one action at a time.
    private static void setOption(byte slot, int value) {
        // Example: binding jump's code to left sets jump to 0, so run switches to state 3 and the
        // back row will not close until jump is bound again.
        for (int i = 0; i < 5; i++) {
            if (optionValues[i] == value) {
                optionValues[i] = 0;
            }
        }
        optionValues[slot] = value;
    }

    /**
     * Game loop. Each tick runs the current screen's logic, repaints and waits for it, and times
     * itself. Screens move on through pendingAction, set by animateText from keys, or through
     * frameCounter thresholds that time out idle screens.
     */
    public void run() {
        long frameDuration = frameMillis;
        byte frameTick = 0;
        try {
            while (true) {
                // Sleeps what is left of the 63 ms frame, at least 5 ms: a 20 ms tick sleeps 43
                // ms, a 70 ms tick sleeps 5.
                Thread.sleep(Math.max(frameMillis - frameDuration, 5L));
                long startTime = System.currentTimeMillis();
                if (stateId < 12) {
                    animateText(true);
                    stepFade();
                }
                if (stateId == 12) {
                    updateGame();
                    // Digits are value + 8 in glyph codes; slots 3 to 5 show glyph 5 for each hit
                    // point up to three, slot 6 shows glyph 7 once the key is held.
                    textBuf[1] = (byte) ((livesLeft / 10) + 8);
                    textBuf[2] = (byte) ((livesLeft % 10) + 8);
                    for (int i = 0; i < 3; i++) {
                        if (hitPoints > i) {
                            textBuf[i + 3] = 5;
                        } else {
                            textBuf[i + 3] = 0;
                        }
                    }
                    if (gotKey) {
                        textBuf[6] = 7;
                    } else {
                        textBuf[6] = 0;
                    }
                    textBuf[8] = (byte) ((coinCount / 10) + 8);
                    textBuf[9] = (byte) ((coinCount % 10) + 8);
                    // The menu key opens the pause screen unless the latest code is -10, one of
                    // the codes setKeyState treats as the soft key.
                    if (touchCode != -10 && keyMenuHeld) {
                        changeState((byte) 4);
                    }
                    // playerState 1 follows the death fall, after livesLeft was decremented: retry
                    // while lives are 0 or more, otherwise open the score screen (6). State 5
                    // means the exit was reached and leads to the coin tally (3).
                    if (playerState == 1) {
                        if (livesLeft >= 0) {
                            changeState((byte) 11);
                        } else {
                            changeState((byte) 6);
                        }
                    } else if (playerState == 5) {
                        changeState((byte) 3);
                    }
                } else if (stateId == 2) {
                    // Key-binding menu: row 5 returns to options with the cursor on its key row
                    // (3).
                    if (pendingAction == 5) {
                        changeState((byte) 1);
                        charRowIndex = 3;
                    } else {
                        if (pendingAction >= 0 && pendingAction < 5) {
                            // Rows 0 to 4 match option slots 0 to 4, and touchCode is the key
                            // pressed while the row was waiting.
                            setOption(pendingAction, touchCode);
                            pendingAction = -1;
                            if (allOptionsSet()) {
                                charRowState = 0;
                            } else {
                                charRowState = 3;
                            }
                        }
                        if (!menuInit && !menuDone) {
                            byte[][] option = new byte[5][7];
                            for (int i = 0; i < 5; i++) {
                                if (optionValues[i] != 0) {
                                    // Each bound key's name glyphs are right-aligned in a 7-glyph
                                    // field and patched into its row every idle tick.
                                    byte[] buttonName = display.glyphFor(optionValues[i]);
                                    System.arraycopy(buttonName, 0, option[i], 7 - buttonName.length, buttonName.length);
                                }
                            }
                            patchText(option[0], 9);
                            patchText(option[1], 21);
                            patchText(option[2], 33);
                            patchText(option[3], 45);
                            patchText(option[4], 57);
                        }
                    }
                } else if (stateId == 1) {
                    // Options rows 0 to 2 act at once: vibration (buzzing once when switched on),
                    // sound and background. Row 3 opens key binding and row 4 saves and returns to
                    // nextState, both after the fade.
                    if (pendingAction == 4) {
                        saveOptions();
                        changeState(nextState);
                        charRowIndex = 0;
                    } else if (pendingAction == 3) {
                        changeState((byte) 2);
                        // Limits each key row's blinking highlight to its first four or five
                        // glyphs, so the key name beside it stays shown.
                        charRowLen[0] = 4;
                        charRowLen[1] = 5;
                        charRowLen[2] = 4;
                        charRowLen[3] = 5;
                        charRowLen[4] = 5;
                    } else if (pendingAction == 0) {
                        if (vibraOn) {
                            vibraOn = false;
                        } else {
                            vibraOn = true;
                            vibrate(100L);
                        }
                        pendingAction = -1;
                    } else if (pendingAction == 1) {
                        if (soundOn) {
                            soundOn = false;
                            soundPlayer.stop();
                        } else {
                            soundOn = true;
                            playSound(soundSelPrio, soundSelData);
                        }
                        pendingAction = -1;
                    } else if (pendingAction == 2) {
                        GameCanvasBase.showBackground = !GameCanvasBase.showBackground;
                        pendingAction = -1;
                    }
                    // The on/off words are rewritten in place every idle tick so they follow the
                    // toggles.
                    if (!menuInit && !menuDone) {
                        if (!vibraOn) {
                            patchText(strings[26], 16);
                        } else {
                            patchText(strings[25], 16);
                        }
                        if (!soundOn) {
                            patchText(strings[26], 28);
                        } else {
                            patchText(strings[25], 28);
                        }
                        if (!GameCanvasBase.showBackground) {
                            patchText(strings[51], 40);
                        } else {
                            patchText(strings[52], 40);
                        }
                    }
                } else if (stateId == 0) {
                    // Title screen: without a key restarting frameCounter, tick 100 starts the
                    // fade-out and the first tick after it ends goes to state 9. That branch runs
                    // before the action checks and changeState clears pendingAction, so the row
                    // the fade reports is not also acted on.
                    if (frameCounter == 100) {
                        menuDone = true;
                    } else if ((frameCounter > 100) && !menuDone) {
                        changeState((byte) 9);
                    }
                    // Title rows: 0 starts a game through state 5, 1 opens options returning here,
                    // 2 shows high scores, 3 repaints and exits.
                    if (pendingAction == 0) {
                        changeState((byte) 5);
                    } else if (pendingAction == 1) {
                        changeState((byte) 1);
                        nextState = 0;
                    } else if (pendingAction == 2) {
                        changeState((byte) 8);
                    } else if (pendingAction == 3) {
                        display.refreshScreen();
                        Ghostblade.exitApp();
                    }
                } else if (stateId == 11 || stateId == 5 || stateId == 10) {
                    // Stage intro: the sprites slide out from tick 18 and the text fades from tick
                    // 30; menu 5 has no selectable rows, so the fade reports 0 and play starts.
                    if (frameCounter == 30) {
                        menuDone = true;
                    } else if (frameCounter == 18) {
                        beginFade();
                    }
                    if (pendingAction == 0) {
                        display.refreshScreen();
                        // One updateGame right after entering play places the camera and sprites
                        // before the first repaint.
                        changeState((byte) 12);
                        updateGame();
                    }
                } else if (stateId == 6) {
                    if (frameCounter == 30) {
                        menuDone = true;
                    }
                    if (pendingAction == 0) {
                        // After the score screen fades, a score that would rank goes to name
                        // entry, otherwise to the title.
                        if (qualifiesHiscore(scoreTotal)) {
                            changeState((byte) 7);
                        } else {
                            changeState((byte) 0);
                        }
                    }
                } else if (stateId == 7) {
                    if (pendingAction == 1) {
                        // The edited row is expected at glyph slots 21 to 23; row 1 is the one
                        // after it, reached when editing passes the last glyph and then chosen.
                        byte[] name = {glyphCache[21], glyphCache[22], glyphCache[23]};
                        insertHiscore(name, scoreTotal);
                        changeState((byte) 8);
                    }
                } else if (stateId == 8) {
                    // High scores: idles to state 9 after 100 ticks; its mode 6 row closes on any
                    // key and returns to the title with the cursor on row 0.
                    if (frameCounter == 100) {
                        menuDone = true;
                    } else if ((frameCounter > 100) && !menuDone) {
                        changeState((byte) 9);
                    } else if (pendingAction == 0) {
                        changeState((byte) 0);
                        charRowIndex = 0;
                    }
                } else if (stateId == 4) {
                    // Pause rows 0 to 2 resume, open options returning here, or quit to the title;
                    // choosing row 0 also starts the sprite slide-out.
                    if ((charRowIndex == 0) && keySoftHeld) {
                        beginFade();
                    }
                    if (pendingAction == 0) {
                        display.refreshScreen();
                        changeState((byte) 12);
                        updateGame();
                    } else if (pendingAction == 1) {
                        changeState((byte) 1);
                        nextState = 4;
                    } else if (pendingAction == 2) {
                        changeState((byte) 0);
                    }
                } else if (stateId == 9) {
                    // Splash: sprites slide out at tick 85, the text fades at 100, then the demo
                    // (13) opens; a key closes it to the title instead.
                    if (frameCounter == 100) {
                        menuDone = true;
                    } else if (frameCounter == 85) {
                        beginFade();
                    } else if ((frameCounter > 100) && !menuDone) {
                        changeState((byte) 13);
                    } else if (pendingAction == 0) {
                        changeState((byte) 0);
                    }
                } else if (stateId == 3) {
                    if ((coinCount == 0) && (frameCounter == 30)) {
                        menuDone = true;
                    }
                    if (!menuInit && !menuDone) {
                        // convert the remaining coins into score
                        if (coinCount > 0) {
                            // Each idle tick converts up to three coins at 100 points each and
                            // resets frameCounter: 7 coins give +300, +300 and +100 over three
                            // ticks. Once none remain and more than 10 ticks have passed, the next
                            // stage intro (10) opens.
                            scoreTotal += Math.min(300, coinCount * 100);
                            coinCount -= Math.min(3, coinCount);
                            frameCounter = 0L;
                            patchText(formatNumber(coinCount, 2), 21);
                            patchText(formatNumber(scoreTotal, 8), 23);
                            // frameTick is the loop's own 0-99 counter, so the tally sound plays
                            // on one tick in three.
                            if (frameTick % 3 == 0) {
                                playSound(soundClearPrio, soundClearData);
                            }
                        } else if (frameCounter > 10) {
                            changeState((byte) 10);
                        }
                    }
                } else if (stateId == 13) {
                    // Demo: animateText runs without its background bounce while the play map
                    // scrolls 2 pixels per tick on each axis, reversing at 0 and the canvas scroll
                    // limits. Tick 100 starts the fade and the slide-out; then come the high
                    // scores, or the title after a key.
                    animateText(false);
                    bgX += 2 * bgDirX;
                    bgY += 2 * bgDirY;
                    if ((bgX < 0) || (bgX >= GameCanvasBase.maxScrollX)) {
                        bgDirX = (byte) (-bgDirX);
                    }
                    if ((bgY < 0) || (bgY >= GameCanvasBase.maxScrollY)) {
                        bgDirY = (byte) (-bgDirY);
                    }
                    GameCanvasBase.scrollTo(bgX, bgY);
                    if (frameCounter == 100) {
                        menuDone = true;
                        beginFade();
                    } else if ((frameCounter > 100) && !menuDone) {
                        changeState((byte) 8);
                    } else if (pendingAction == 0) {
                        changeState((byte) 0);
                    }
                }
                display.repaint();
                display.serviceRepaints();
                // frameTick wraps at 100, so the backlight call below runs once per 100 ticks,
                // about 6.3 s at the target rate.
                frameTick = (byte) ((frameTick + 1) % 100);
                // keep the backlight on
                if (frameTick == 0) {
                    DeviceControl.setLights(0, 100);
                }
                frameDuration = System.currentTimeMillis() - startTime;
            }
        } catch (Exception err) {
            // Any exception ends the loop, and with it the thread, after printing the trace.
            err.printStackTrace();
        }
    }

    /**
     * charPos is the glyph slot being edited, lastTouch the key code last acted on, charIndex the
     * position within the edited row.
     */
    private static int charPos;
    private static int lastTouch;
    private static int charIndex;
    /**
     * menuInit is set while text fades in, menuDone while it fades out; input is handled only when
     * both are clear.
     */
    private static boolean menuInit = false;
    private static boolean menuDone = false;
    /**
     * Ticks since the screen opened, reset by changeState and by any new key in animateText; the
     * timeouts in run compare against it.
     */
    private static long frameCounter;
    private static short bgX;
    private static short bgY;
    private static byte bgDirX = 1;
    private static byte bgDirY = 1;

    private static final byte fadeNone = 0;
    private static final byte fadeUp = 1;
    private static final byte fadeHold = 2;
    private static final byte fadeDown = 3;

    /**
     * Latest key code pressed, 0 after any release; animateText compares it with lastTouch and key
     * binding stores it.
     */
    public static int touchCode;
    /**
     * The first five flags follow the codes bound in optionValues, the last three fixed codes.
     */
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean keyJumpHeld;
    public static boolean keyFireHeld;
    public static boolean keyMenuHeld;
    public static boolean keyMinusHeld;
    public static boolean keyPlusHeld;
    public static boolean keySoftHeld;

    /**
     * Prepends filler until the string reaches width; null counts as empty and longer strings
     * return unchanged.
     */
    private static String padLeft(String value, int width, char filler) {
        String result = value;
        if (result == null) {
            result = new String();
        }
        for (int i = width - result.length(); i > 0; i--) {
            result = filler + result;
        }
        return result;
    }

    /**
     * Resource tables here are lists of unsigned shorts: this skips to entry index, reads it and
     * skips that many bytes from just after it, leaving the stream at the record. Errors are
     * ignored.
     */
    private void skipRecords(DataInputStream stream, int index) {
        try {
            stream.skipBytes(index * 2);
            stream.skipBytes(stream.readUnsignedShort());
        } catch (Exception err) {
        }
    }

    private short[] readShortTriples(DataInputStream stream, int unused, int step) {
        short[] values = null;
        try {
            int count = stream.readUnsignedByte() * step;
            values = new short[count];
            for (int i = 0; i < count; i += step) {
                values[i] = stream.readShort();
                values[i + 1] = stream.readShort();
                values[i + 2] = stream.readShort();
            }
        } catch (Exception err) {
        }
        return values;
    }

    /**
     * Reads a row count, then per row a triple count and that many short triples; each triple
     * fills three slots, so step must be 3 for the indices to line up.
     */
    private short[][] readShortRows(DataInputStream stream, int step) {
        short[][] rows = null;
        try {
            int rowCount = stream.readUnsignedByte();
            rows = new short[rowCount][];
            for (int i = 0; i < rowCount; i++) {
                int count = stream.readUnsignedByte() * step;
                rows[i] = new short[count];
                for (int j = 0; j < count; j += step) {
                    rows[i][j] = stream.readShort();
                    rows[i][j + 1] = stream.readShort();
                    rows[i][j + 2] = stream.readShort();
                }
            }
        } catch (Exception err) {
        }
        return rows;
    }

    /**
     * Reads a one-byte length and that many bytes, decoded with the platform's default encoding.
     */
    private String readString(DataInputStream stream) {
        byte[] bytes = null;
        try {
            bytes = new byte[stream.readUnsignedByte()];
            stream.readFully(bytes);
        } catch (Exception err) {
        }
        return new String(bytes);
    }

    /**
     * Loads both layers of the stage from the indexes loadLevel stored; the size comes from the
     * front layer and must be set before the canvas computes its scroll limits.
     */
    private void loadLevelMaps() {
        backMapTiles = null;
        mapTiles = null;
        backMapTiles = loadMapTiles(backMapIndex);
        mapTiles = loadMapTiles(mapIndex);
        mapCols = mapTiles[0].length;
        mapRows = mapTiles.length;
        GameCanvasBase.computeScrollLimits();
    }

    // Each map file holds two maps; the index selects file and slot.
    private byte[][] loadMapTiles(int index) {
        // Example: index 5 reads map2.bin and skips 4 bytes to the second slot's int, a distance
        // from just after that int to a block of column count, row count and row-major tile bytes.
        // Returns null on failure.
        String path = new StringBuffer("/res/map").append(index / 2).append(".bin").toString();
        int offset = 4 * (index % 2);
        byte[][] tiles = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(offset);
            stream.skipBytes(stream.readInt());
            short cols = stream.readShort();
            short rows = stream.readShort();
            tiles = new byte[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    tiles[r][c] = stream.readByte();
                }
            }
            stream.close();
        } catch (Exception err) {
        }
        return tiles;
    }

    private void clearStats() {
        typeHitPoints = null;
        typeDamage = null;
        enemyPaths = null;
        itemAnimations = null;
    }

    /**
     * Reads statics.bin: the first level and stage, hit points and damage for each enemy type,
     * enemy paths, then item animations whose triples are an unsigned frame byte and two shorts.
     */
    private void loadStatics() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/res/statics.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            firstLevel = stream.readByte();
            firstStage = stream.readByte();
            int count = stream.readUnsignedByte();
            typeHitPoints = new byte[count];
            typeDamage = new byte[count];
            for (int i = 0; i < count; i++) {
                typeHitPoints[i] = stream.readByte();
                typeDamage[i] = stream.readByte();
            }
            enemyPaths = readShortRows(stream, 3);
            int rowCount = stream.readUnsignedByte();
            itemAnimations = new short[rowCount][];
            for (int i = 0; i < rowCount; i++) {
                int length = stream.readUnsignedByte() * 3;
                itemAnimations[i] = new short[length];
                for (int j = 0; j < length; j += 3) {
                    itemAnimations[i][j] = (short) stream.readUnsignedByte();
                    itemAnimations[i][j + 1] = stream.readShort();
                    itemAnimations[i][j + 2] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception err) {
        }
    }

    /**
     * Three lives, no coins or score, then the first stage from statics.bin and a full life;
     * loadStatics must already have set firstLevel and the type tables.
     */
    private void resetPlayerStats() {
        livesLeft = 3;
        coinCount = 0;
        scoreTotal = 0;
        loadLevel(firstLevel, firstStage);
        resetLife();
    }

    /**
     * Puts the player back at the stage spawn with the collision box offset as syncSprite expects,
     * the camera centred on the sprite, speeds, state and attack cleared, both attack sprites
     * hidden and gravity back at 320.
     */
    private void resetPlayerPos() {
        spriteX[playerIdx] = (short) spawnX;
        spriteY[playerIdx] = (short) spawnY;
        facing = spawnFacing;
        if (facing == DirectGraphics.FLIP_HORIZONTAL) {
            playerPxX = spawnX + 3;
        } else {
            playerPxX = spawnX + 6;
        }
        playerPxX <<= 8;
        playerPxY = spawnY << 8;
        camVelX = 0;
        camVelY = 0;
        // Shift binds weaker than + and -, so the whole pixel sum becomes 8.8: a sprite at 100 on
        // a 128-wide screen gives (100 + 8 - 64) << 8 = 44 * 256.
        camX = spriteX[playerIdx] + 8 - (GameCanvasBase.screenWidth >> 1) << 8;
        camY = spriteY[playerIdx] + 8 - (GameCanvasBase.screenHeight >> 1) << 8;
        spriteKind[playerIdx] = 16;
        spriteKind[attackIdx] = 8;
        spriteKind[attackIdx + 1] = 8;
        velocityX = 0;
        velocityY = 0;
        playerState = 0;
        attackState = 0;
        spriteFlags[attackIdx] = -1;
        spriteFlags[attackIdx + 1] = -1;
        wasGrounded = true;
        playerVelX = 0;
        gravity = 320;
    }

    private void resetLife() {
        hitPoints = 3;
        damage = 1;
        resetPlayerPos();
    }

    /**
     * Only 0 acts, hiding the player and both attack sprites; updateGame resets the player's flags
     * each tick, so any other value leaves it visible.
     */
    private void setBlink(int value) {
        if (value == 0) {
            spriteFlags[playerIdx] = -1;
            spriteFlags[attackIdx] = -1;
            spriteFlags[attackIdx + 1] = -1;
        }
    }

    /**
     * Reads stage sub of level index from levels.bin, builds every per-sprite, enemy and item
     * array for it, then places the player and clears the effect slots. Enemy hit points come from
     * typeHitPoints and paths from enemyPaths, so loadStatics must have run. Errors stop reading
     * but the reset below still runs.
     */
    private void loadLevel(int index, int sub) {
        int backMap = 0;
        int map = 0;
        levelIndex = (byte) index;
        stageIndex = (byte) sub;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/res/levels.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The level table leads to the level's name and its own stage table, which leads to
            // the stage record.
            skipRecords(stream, index);
            levelName = readString(stream);
            skipRecords(stream, sub);
            stageName = readString(stream);
            backMap = stream.readUnsignedByte();
            map = stream.readUnsignedByte();
            spawnX = stream.readShort();
            spawnY = stream.readShort();
            spawnFacing = stream.readByte();
            nextLevel = stream.readByte();
            nextStage = stream.readByte();
            // three extra slots: the player and its two attack sprites
            int count = stream.readUnsignedByte() + 3;
            spriteBaseX = new short[count];
            spriteBaseY = new short[count];
            spriteKind = new byte[count];
            spriteRole = new byte[count];
            enemyLink = new byte[count];
            enemyGroupRef = new byte[count];
            itemGroupRef = new byte[count];
            spriteX = new short[count];
            spriteY = new short[count];
            spriteFrame = new byte[count];
            spriteFlags = new short[count];
            count -= 3;
            for (int i = 0; i < count; i++) {
                spriteX[i] = spriteBaseX[i] = stream.readShort();
                spriteY[i] = spriteBaseY[i] = stream.readShort();
                spriteFrame[i] = stream.readByte();
                spriteFlags[i] = stream.readShort();
                spriteKind[i] = stream.readByte();
                spriteRole[i] = stream.readByte();
                enemyLink[i] = stream.readByte();
                enemyGroupRef[i] = stream.readByte();
                itemGroupRef[i] = stream.readByte();
            }
            playerIdx = count;
            attackIdx = count + 1;
            int typeCount = stream.readUnsignedByte();
            enemyHp = new byte[typeCount];
            enemyType = new byte[typeCount];
            for (int i = 0; i < typeCount; i++) {
                enemyType[i] = stream.readByte();
                enemyHp[i] = typeHitPoints[enemyType[i]];
            }
            int enemyTotal = stream.readUnsignedByte();
            enemyCount = (short) enemyTotal;
            enemyDirX = new short[enemyTotal];
            enemyDirY = new short[enemyTotal];
            enemyInterval = new short[enemyTotal];
            enemyKind = new byte[enemyTotal];
            enemyTimer = new short[enemyTotal];
            enemyMoveX = new short[enemyTotal];
            enemyMoveY = new short[enemyTotal];
            enemyFrame = new byte[enemyTotal];
            enemyMembers = new byte[enemyTotal][];
            for (int i = 0; i < enemyTotal; i++) {
                short dirX = enemyDirX[i] = stream.readShort();
                short dirY = enemyDirY[i] = stream.readShort();
                enemyInterval[i] = stream.readShort();
                byte kind = enemyKind[i] = stream.readByte();
                short[] path = enemyPaths[kind];
                int length = path.length;
                int memberCount = stream.readUnsignedByte();
                enemyMembers[i] = new byte[memberCount];
                for (int j = 0; j < memberCount; j++) {
                    enemyMembers[i][j] = stream.readByte();
                }
                enemyTimer[i] = 0;
                // Offsets start at keyframe 0 scaled by direction over 384, so path x 192 with
                // dirX -384 starts at -192; the first target is the second triple (index 3), or 0
                // for a one-keyframe path.
                enemyMoveX[i] = (short) (path[0] * dirX / 384);
                enemyMoveY[i] = (short) (path[1] * dirY / 384);
                int frame = 3;
                if (frame >= length) {
                    frame = 0;
                }
                enemyFrame[i] = (byte) frame;
            }
            int itemTotal = stream.readUnsignedByte();
            itemCount = (short) itemTotal;
            itemTimer = new short[itemTotal];
            itemInterval = new short[itemTotal];
            itemFrame = new byte[itemTotal];
            itemKind = new byte[itemTotal];
            itemMembers = new byte[itemTotal][];
            for (int i = 0; i < itemTotal; i++) {
                itemInterval[i] = stream.readShort();
                itemKind[i] = stream.readByte();
                int memberCount = stream.readUnsignedByte();
                itemMembers[i] = new byte[memberCount];
                for (int j = 0; j < memberCount; j++) {
                    itemMembers[i][j] = stream.readByte();
                }
                itemTimer[i] = 0;
                itemFrame[i] = 0;
            }
            stream.close();
        } catch (Exception err) {
        }
        // Map indexes are stored even if reading failed, for loadLevelMaps when play starts; the
        // key and coins reset each stage.
        backMapIndex = backMap;
        mapIndex = map;
        gotKey = false;
        coinCount = 0;
        resetPlayerPos();
        effectCount = 0;
        effectAge = new byte[50];
        effectSlot = new byte[50];
        effectKind = new byte[50];
        for (int i = 0; i < 50; i++) {
            effectSlot[i] = -1;
        }
    }

    /**
     * Returns whether the tile at col, row stops movement; side 1 means moving down. Columns
     * outside the map block, rows above it read as row 0, the five rows below it are open, and
     * anything lower starts the dying state. Hurting tiles damage the player as a side effect.
     */
    private boolean tileBlocks(int col, int row, int side) {
        if (col >= 0 && col < mapCols) {
            if (row < 0) {
                row = 0;
            }
            // fell out of the map
            if (row > mapRows + 5) {
                setPlayerState((byte) 2);
                return false;
            }
            if (row >= mapRows) {
                return false;
            }
            byte tile = mapTiles[row][col];
            // Tile codes by range: below 70 open; 70 to 77 one-way platforms blocking only from
            // above, except 73 and 74, which never block; 78 to 116 solid; 117 to 123 solid and
            // hurting; 124 and up hurting but open.
            if (tile < tilePlatform) {
                return false;
            }
            if (tile < tileSolid) {
                if (tile != 73 && tile != 74) {
                    if (side == 1) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            if (tile < tileHurting) {
                return true;
            }
            if (tile < tileSpike) {
                damagePlayer(1);
                return true;
            }
            damagePlayer(1);
            return false;
        }
        return true;
    }

    /**
     * Moves by speed times the remaining share of the tick: 640 with the full budget of 256 moves
     * 640 units, 2.5 pixels, and half that with 128 left.
     */
    private void moveByBudget() {
        if (velocityX != 0) {
            playerPxX += velocityX * stepBudget >> 8;
        }
        if (velocityY != 0) {
            playerPxY += velocityY * stepBudget >> 8;
        }
    }

    /**
     * Checks the column just past the box's leading edge across every row the 16-pixel box covers
     * at the moment it gets there. On a hit the box snaps to the edge, that part of the tick is
     * spent, and the X speed reverses at a third of its size.
     */
    private void collideWallX() {
        int hit = 0;
        int column;
        if (velocityX > 0) {
            column = ((playerPxX >> 8) + 6 >> 3) + 1;
        } else {
            column = (playerPxX >> 8 >> 3) - 1;
        }
        // Vertical position at the moment the edge is reached, stepX/256 of the way through the
        // tick.
        int newY = playerPxY + (velocityY * stepX >> 8);
        int tileY = newY >> 8;
        int rowStart = tileY >> 3;
        int rowEnd = tileY + 15 >> 3;
        for (int row = rowStart; row <= rowEnd; row++) {
            if (tileBlocks(column, row, 0) && hit == 0) {
                playerPxX = (playerPxX >> 8) + tileOffX << 8;
                playerPxY = newY;
                stepBudget -= stepX;
                velocityX = -velocityX / 3;
                computeOffsets();
                hit = 1;
            }
        }
    }

    /**
     * Same as collideWallX for the row above the head or below the feet, across the columns the
     * 7-pixel box covers. Moving down uses side 1 so platforms catch the player, and only a
     * downward hit sets landed; whatever the level, velocityY ends at 0 on a hit.
     */
    private void collideFloor() {
        int hit = 0;
        int side;
        int row;
        if (velocityY > 0) {
            side = 1;
            row = ((playerPxY >> 8) + 15 >> 3) + 1;
        } else {
            side = 0;
            row = (playerPxY >> 8 >> 3) - 1;
        }
        int newX = playerPxX + (velocityX * stepY >> 8);
        int tileX = newX >> 8;
        int colStart = tileX >> 3;
        int colEnd = tileX + 6 >> 3;
        for (int col = colStart; col <= colEnd; col++) {
            if (tileBlocks(col, row, side) && hit == 0) {
                playerPxX = newX;
                playerPxY = (playerPxY >> 8) + tileOffY << 8;
                stepBudget -= stepY;
                if (!wasGrounded && velocityY > 0) {
                    if (levelIndex == 3) {
                        velocityY = 0;
                    } else if (levelIndex == 4) {
                        velocityY = 0;
                    } else if (levelIndex == 2) {
                        velocityY = 0;
                    } else {
                        velocityY = 0;
                    }
                } else {
                    velocityY = 0;
                }
                computeOffsets();
                if (side == 1) {
                    landed = true;
                }
                hit = 1;
            }
        }
    }

    // Distance to the next tile edge and the share of the frame needed to reach it (16.16).
    private void computeOffsets() {
        // Example moving right at 640: a box at 16 has its right edge at 22, so tileOffX is 7 - 6
        // = 1 and stepX is 65536 / 640 = 102, within the 256 budget, so a wall check follows; at
        // 13 the edge is 4 away and stepX is 409, beyond this tick. A zero speed makes the step
        // huge so that axis is not checked.
        if (velocityX < 0) {
            tileOffX = -((playerPxX >> 8) % 8);
        } else {
            tileOffX = 7 - ((playerPxX >> 8) + 6) % 8;
        }
        if (velocityY < 0) {
            tileOffY = -((playerPxY >> 8) % 8);
        } else {
            tileOffY = 7 - ((playerPxY >> 8) + 7) % 8;
        }
        if (velocityX != 0) {
            stepX = (tileOffX << 16) / velocityX;
        } else {
            stepX = 0x40000000;
        }
        if (velocityY != 0) {
            stepY = (tileOffY << 16) / velocityY;
        } else {
            stepY = 0x40000000;
        }
    }

    /**
     * Checks first whichever tile boundary comes sooner; each collision recomputes the offsets, so
     * the other axis is tested against its new step and the reduced budget, and any budget left is
     * spent moving freely.
     */
    private void moveStep() {
        stepBudget = 256;
        computeOffsets();
        if (stepY < stepX) {
            if (stepY <= stepBudget) {
                collideFloor();
                if (stepX <= stepBudget) {
                    collideWallX();
                }
                if (stepBudget > 0) {
                    moveByBudget();
                }
            } else {
                moveByBudget();
            }
        } else if (stepX <= stepBudget) {
            collideWallX();
            if (stepY <= stepBudget) {
                collideFloor();
            }
            if (stepBudget > 0) {
                moveByBudget();
            }
        } else {
            moveByBudget();
        }
    }

    /**
     * Turns the 8.8 collision box back into the sprite position, the inverse of the offsets in
     * resetPlayerPos.
     */
    private void syncSprite() {
        if (facing == DirectGraphics.FLIP_HORIZONTAL) {
            spriteX[playerIdx] = (short) ((playerPxX >> 8) - 3);
        } else {
            spriteX[playerIdx] = (short) ((playerPxX >> 8) - 6);
        }
        spriteY[playerIdx] = (short) (playerPxY >> 8);
    }

    /**
     * One play tick: moves the player according to playerState, then runs the attack, enemy paths,
     * item animations and death effects, and finally tests contact and attack overlap against
     * every stage sprite.
     */
    private void updateGame() {
        if (playerState == 2) {
            // dying: wait, then fall off the screen spinning
            stateTimer += 256;
            // The fall starts after 16 ticks with its sound on exactly that tick and ends after 36
            // ticks (past 9216), when the player is dead and a life is lost.
            if (stateTimer < 4096) {
                return;
            }
            if (stateTimer == 4096) {
                playSound(soundJumpPrio, soundJumpData);
            }
            if (stateTimer > 9216) {
                setPlayerState((byte) 1);
                livesLeft--;
                return;
            }
            velocityY += gravity;
            if (velocityY > 2048) {
                velocityY = 2048;
            } else if (velocityY < -2048) {
                velocityY = -2048;
            }
            playerPxX += velocityX;
            playerPxY += velocityY;
            syncSprite();
            // stateTimer / 256 counts ticks, giving 0, 90, 180 and 270 in turn, a quarter turn
            // each tick.
            spriteFlags[playerIdx] = (short) (90 * (256 * stateTimer / 65536 % 4));
        } else if (playerState == 4) {
            // walk into the exit
            stateTimer += 256;
            // After 8 ticks the sprite steps one pixel per tick on each axis toward the door until
            // both distances are within 1.
            if (stateTimer < 2048) {
                return;
            }
            if (spriteX[doorIndex] - spriteX[playerIdx] <= 1 && spriteX[doorIndex] - spriteX[playerIdx] >= -1
                    && spriteY[doorIndex] - spriteY[playerIdx] <= 1 && spriteY[doorIndex] - spriteY[playerIdx] >= -1) {
                setPlayerState((byte) 5);
                return;
            }
            if (spriteX[doorIndex] - spriteX[playerIdx] > 0) {
                spriteX[playerIdx]++;
            } else {
                spriteX[playerIdx]--;
            }
            if (spriteY[doorIndex] - spriteY[playerIdx] > 0) {
                spriteY[playerIdx]++;
            } else {
                spriteY[playerIdx]--;
            }
        } else {
            landed = false;
            int prevFacing = facing;
            // Left wins over right and no key leaves only friction; the acceleration is added
            // after moveStep, so it shows in movement from the next tick.
            if (keyLeftHeld) {
                playerVelX = -640;
                facing = DirectGraphics.FLIP_HORIZONTAL;
            } else if (keyRightHeld) {
                playerVelX = 640;
                facing = 0;
            } else {
                playerVelX = 0;
            }
            moveStep();
            velocityX += playerVelX;
            velocityY += gravity;
            // On the ground speed keeps 20/32 (25/32 in level 3), in the air 31/32. Holding right
            // from rest on the ground gives 400, then 650, settling where v = (v + 640) * 20 / 32,
            // about 1066, or 4.2 pixels per tick.
            if (landed) {
                if (levelIndex == 3) {
                    velocityX = velocityX * 25 / 32;
                } else if (levelIndex == 4) {
                    velocityX = velocityX * 20 / 32;
                } else if (levelIndex == 2) {
                    velocityX = velocityX * 20 / 32;
                } else {
                    velocityX = velocityX * 20 / 32;
                }
            } else {
                velocityX = velocityX * 31 / 32;
            }
            // Sets -3040 plus one tick of gravity, -2720 or about 10.6 pixels per tick upward; it
            // repeats whenever the player is on ground with the key held.
            if (keyJumpHeld && landed) {
                velocityY = -3040 + gravity;
            }
            // Horizontal caps are 1792 on the ground and 768 in the air. Level 3's friction would
            // settle near 2285, so the ground cap applies there.
            if (landed) {
                if (velocityX > 1792) {
                    velocityX = 1792;
                } else if (velocityX < -1792) {
                    velocityX = -1792;
                }
            } else if (velocityX > 768) {
                velocityX = 768;
            } else if (velocityX < -768) {
                velocityX = -768;
            }
            if (velocityY > 2048) {
                velocityY = 2048;
            } else if (velocityY < -3040) {
                velocityY = 3040;
            }
            syncSprite();
            int velX1 = velocityX;
            int velY1 = velocityY;
            // camera leads in the facing direction
            int targetX;
            // The target leaves more room ahead: on a 128-wide screen the sprite sits 32 pixels
            // from the left edge facing right and 80 facing the flipped way.
            if (facing == DirectGraphics.FLIP_HORIZONTAL) {
                targetX = spriteX[playerIdx] - (48 + GameCanvasBase.screenWidth - 16 >> 1) << 8;
            } else {
                targetX = spriteX[playerIdx] - (GameCanvasBase.screenWidth - 48 - 16 >> 1) << 8;
            }
            if (velY1 < 0) {
                velY1 = -velY1;
            }
            if (landed) {
                // Vertical spring: the new speed keeps 5/20 of the old and closes 5/20 of the gap
                // to a target that centres the player and leads by half the vertical speed; in the
                // air it keeps 7/20, closes 15/20 and leads by three quarters, following faster.
                camVelY = camVelY * 5 / 20 + 5 * (playerPxY + 256 * (8 - (GameCanvasBase.screenHeight >> 1)) + velY1 * 2 / 4 - camY) / 20;
            } else {
                camVelY = camVelY * 7 / 20 + 15 * (playerPxY + 256 * (8 - (GameCanvasBase.screenHeight >> 1)) + velY1 * 3 / 4 - camY) / 20;
            }
            camY += camVelY;
            // Horizontal spring: a tenth of the gap to the lead target plus half the player's X
            // speed plus 3/10 of the previous camera speed.
            camVelX = 10 * ((targetX - camX) * 2 / 10 + 3 * velX1 / 3) / 20 + 6 * camVelX / 20;
            camX += camVelX;
            GameCanvasBase.scrollTo(camX / 256, camY / 256);
            // On ground after ground, frame 1 below 40 units of speed, frame 0 with no direction
            // key, otherwise alternating 0 and 1; the landing tick shows 1 and the air shows 0.
            if (landed) {
                if (wasGrounded) {
                    if (velocityX / 40 == 0) {
                        spriteFrame[playerIdx] = 1;
                    } else if (!keyRightHeld && !keyLeftHeld) {
                        spriteFrame[playerIdx] = 0;
                    } else {
                        spriteFrame[playerIdx] = (byte) ((spriteFrame[playerIdx] + 1) % 2);
                    }
                } else {
                    spriteFrame[playerIdx] = 1;
                }
            } else {
                spriteFrame[playerIdx] = 0;
            }
            spriteFlags[playerIdx] = 0;
            if (playerState == 3) {
                // invulnerable for a while after a hit, blinking
                stateTimer += 256;
                // The hurt state lasts 64 ticks, hiding the sprites while stateTimer % 1024 is
                // under 512: two ticks hidden, two shown.
                if (stateTimer <= 16384) {
                    if (stateTimer % 1024 > 511) {
                        setBlink(1);
                    } else {
                        setBlink(0);
                    }
                } else {
                    playerState = 0;
                    setBlink(1);
                }
            }
            if (spriteFlags[playerIdx] != -1) {
                if (facing == 0) {
                    spriteFlags[playerIdx] = 0;
                } else {
                    spriteFlags[playerIdx] = DirectGraphics.FLIP_HORIZONTAL;
                }
            }
            wasGrounded = landed;
            wasJumpHeld = keyJumpHeld;
        }
        // A press while idle starts the attack with a sound; it runs four ticks and then stays
        // spent (2) until fire is released, so holding fire attacks once.
        if (keyFireHeld) {
            if (attackState == 0) {
                attackState = 1;
                attackStep = 0;
                playSound(soundHitPrio, soundHitData);
            }
        } else if (attackState == 2) {
            attackState = 0;
        }
        if (attackState == 1) {
            if (attackStep >= 4) {
                spriteFlags[attackIdx] = spriteFlags[attackIdx + 1] = -1;
                attackState = 2;
            } else {
                // The attack sprites copy the player's flags, so they flip and blink with it, and
                // sit 8 pixels lower and ahead: +15 and +23 facing right, -7 and -15 flipped.
                spriteFlags[attackIdx] = spriteFlags[attackIdx + 1] = spriteFlags[playerIdx];
                if (facing == 0) {
                    spriteX[attackIdx] = (short) (spriteX[playerIdx] + 15);
                    spriteX[attackIdx + 1] = (short) (spriteX[attackIdx] + 8);
                } else {
                    spriteX[attackIdx] = (short) (spriteX[playerIdx] - 7);
                    spriteX[attackIdx + 1] = (short) (spriteX[attackIdx] - 8);
                }
                spriteY[attackIdx] = (short) (spriteY[playerIdx] + 8);
                spriteY[attackIdx + 1] = spriteY[attackIdx];
                // Tick 0 shows only the near sprite at frame 2, tick 1 frames 1 and 2, ticks 2 and
                // 3 frames 3 and 4; the player shows frame 2 throughout.
                if (attackStep < 2) {
                    if (attackStep == 0) {
                        spriteFlags[attackIdx + 1] = -1;
                        spriteFrame[attackIdx] = 2;
                    } else {
                        spriteFrame[attackIdx] = 1;
                        spriteFrame[attackIdx + 1] = 2;
                    }
                } else {
                    spriteFrame[attackIdx] = 3;
                    spriteFrame[attackIdx + 1] = 4;
                }
                spriteFrame[playerIdx] = 2;
                attackStep++;
            }
        }
        // move enemy groups along their paths
        for (int i = 0; i < enemyCount; i++) {
            short[] path = enemyPaths[enemyKind[i]];
            byte frame = enemyFrame[i];
            int length = path.length;
            // Each tick adds 1200 / interval and moves through keyframes while the timer reaches
            // the current one's duration: interval 12 adds 100, so a duration of 400 lasts four
            // ticks.
            short timer = (short) (enemyTimer[i] + 1200 / enemyInterval[i]);
            while (timer >= path[frame + 2]) {
                timer -= path[frame + 2];
                frame += 3;
                if (frame >= length) {
                    frame = 0;
                }
            }
            enemyFrame[i] = frame;
            enemyTimer[i] = timer;
            // The offset interpolates from the previous keyframe to the current one by
            // timer/duration and is scaled by direction over 384: x from 0 to 384, timer 100 of
            // 400 and dirX 384 give 96.
            int prev = frame - 3;
            if (prev < 0) {
                prev = length - 3;
            }
            short duration = path[frame + 2];
            short moveX = enemyMoveX[i] = (short) (((path[frame] - path[prev]) * enemyTimer[i] / duration + path[prev]) * enemyDirX[i] / 384);
            short moveY = enemyMoveY[i] = (short) (((path[frame + 1] - path[prev + 1]) * enemyTimer[i] / duration + path[prev + 1]) * enemyDirY[i] / 384);
            int memberCount = enemyMembers[i].length;
            for (int j = 0; j < memberCount; j++) {
                byte member = enemyMembers[i][j];
                spriteX[member] = (short) (spriteBaseX[member] + moveX);
                spriteY[member] = (short) (spriteBaseY[member] + moveY);
            }
        }
        // animate item groups
        for (int i = 0; i < itemCount; i++) {
            short[] animation = itemAnimations[itemKind[i]];
            byte frame = itemFrame[i];
            int length = animation.length;
            // Item groups time keyframes the same way but apply each keyframe's frame and flags
            // directly, with no interpolation.
            short timer = (short) (itemTimer[i] + 1200 / itemInterval[i]);
            while (timer >= animation[frame + 2]) {
                timer -= animation[frame + 2];
                frame += 3;
                if (frame >= length) {
                    frame = 0;
                }
            }
            itemTimer[i] = timer;
            itemFrame[i] = frame;
            int memberCount = itemMembers[i].length;
            for (int j = 0; j < memberCount; j++) {
                byte member = itemMembers[i][j];
                spriteFrame[member] = (byte) animation[frame];
                spriteFlags[member] = animation[frame + 1];
            }
        }
        // Scans slots until as many busy ones as effectCount have been seen. Kind 8 sprites show
        // frames 9 to 11 and kind 16 frames 21 to 24, three ticks each; past the last the sprite
        // hides and the slot frees.
        int effectsLeft = effectCount;
        int slot = 0;
        while (effectsLeft > 0) {
            byte id = effectSlot[slot];
            if (id != -1) {
                if (effectKind[slot] != -1) {
                    if (spriteKind[id] == 8) {
                        spriteFrame[id] = (byte) (9 + effectAge[slot] / 3);
                        effectAge[slot]++;
                        if (spriteFrame[id] > 11) {
                            spriteFlags[id] = -1;
                            effectSlot[slot] = -1;
                            effectCount--;
                        }
                    } else if (spriteKind[id] == 16) {
                        spriteFrame[id] = (byte) (21 + effectAge[slot] / 3);
                        effectAge[slot]++;
                        if (spriteFrame[id] > 24) {
                            spriteFlags[id] = -1;
                            effectSlot[slot] = -1;
                            effectCount--;
                        }
                    }
                }
                effectsLeft--;
            }
            slot++;
        }
        // Tests every stage sprite, the three player slots excluded, stopping once the player is
        // dying or at the door, since touchSprite can enter those states mid-loop.
        int limit = spriteBaseX.length - 3;
        for (int i = 0; i < limit && playerState != 2 && playerState != 4; i++) {
            int pxX = spriteX[playerIdx] + 1;
            int pxY = spriteY[playerIdx] + 1;
            // Kind 16 sprites hit when both offsets from one pixel inside the player's sprite
            // corner are under 14 either way.
            if (spriteKind[i] == 16) {
                int dx = spriteX[i] - pxX;
                if (dx < 14 && dx > -14) {
                    int dy = spriteY[i] - pxY;
                    if (dy < 14 && dy > -14) {
                        touchSprite(i);
                    }
                }
            } else if (spriteX[i] <= pxX) {
                if (pxX - spriteX[i] < 8) {
                    if (spriteY[i] <= pxY) {
                        if (pxY - spriteY[i] < 8) {
                            touchSprite(i);
                        }
                    } else if (spriteY[i] - pxY < 14) {
                        touchSprite(i);
                    }
                }
            } else if (spriteX[i] - pxX < 14) {
                if (spriteY[i] <= pxY) {
                    if (pxY - spriteY[i] < 8) {
                        touchSprite(i);
                    }
                } else if (spriteY[i] - pxY < 14) {
                    touchSprite(i);
                }
            }
        }
        // The tested sprite is attackIdx facing right and attackIdx+1 otherwise; targets within 15
        // pixels horizontally and from 15 above to 7 below are hit on every tick of the attack.
        if (attackState == 1) {
            byte attackSprite;
            if (facing == 0) {
                attackSprite = (byte) attackIdx;
            } else {
                attackSprite = (byte) (attackIdx + 1);
            }
            int limitHit = spriteBaseX.length - 3;
            for (int i = 0; i < limitHit && playerState != 2 && playerState != 4; i++) {
                int dx = spriteX[i] - spriteX[attackSprite];
                if (dx < 16 && dx > -16) {
                    if (spriteY[attackSprite] <= spriteY[i]) {
                        if (spriteY[i] - spriteY[attackSprite] < 8) {
                            hitEnemy(i);
                        }
                    } else if (spriteY[attackSprite] - spriteY[i] < 16) {
                        hitEnemy(i);
                    }
                }
            }
        }
    }

    /**
     * Only role 2 sprites linked to an enemy record take damage, from the record's shared hit
     * points. At 0 or less the hit sprite starts its death effect, which sets role 9 so further
     * hits skip it, and 500 points are scored.
     */
    private void hitEnemy(int index) {
        if (spriteRole[index] == 2) {
            byte link = enemyLink[index];
            if (link == -1) {
                return;
            }
            enemyHp[link] -= damage;
            if (enemyHp[link] <= 0) {
                startEffect(index);
                playSound(soundDiePrio, soundDieData);
                scoreTotal += 500;
            }
        }
    }

    /**
     * Returns source without value; value is expected exactly once, since the result is always one
     * shorter.
     */
    private byte[] removeByte(int value, byte[] source) {
        int length = source.length;
        byte[] result = new byte[length - 1];
        int j = 0;
        for (int i = 0; i < length; i++) {
            if (source[i] != value) {
                result[j] = source[i];
                j++;
            }
        }
        return result;
    }

    /**
     * Uses the first free of the 50 effect slots, unhides the sprite so the effect frames show,
     * removes it from its item and enemy groups so they stop driving it, and sets role 9 so
     * contacts and hits ignore it.
     */
    private void startEffect(int index) {
        int slot;
        for (slot = 0; slot < 50 && effectSlot[slot] != -1; slot++) {
        }
        effectKind[slot] = spriteRole[index];
        effectSlot[slot] = (byte) index;
        effectAge[slot] = 0;
        if (spriteFlags[index] == -1) {
            spriteFlags[index] = 0;
        }
        effectCount++;
        byte itemGroup = itemGroupRef[index];
        if (itemGroup != -1) {
            itemMembers[itemGroup] = removeByte(index, itemMembers[itemGroup]);
        }
        byte enemyGroup = enemyGroupRef[index];
        if (enemyGroup != -1) {
            enemyMembers[enemyGroup] = removeByte(index, enemyMembers[enemyGroup]);
        }
        spriteRole[index] = 9;
    }

    /**
     * Ignored while invulnerable; otherwise the hit starts the hurt state, or the dying state once
     * hit points drop below 0.
     */
    private void damagePlayer(int amount) {
        if (playerState == 3) {
            return;
        }
        hitPoints -= amount;
        if (hitPoints < 0) {
            setPlayerState((byte) 2);
        } else {
            setPlayerState((byte) 3);
        }
    }

    private int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private int clamp(int value, int limit) {
        if (value < -limit) {
            return -limit;
        }
        if (value > limit) {
            return limit;
        }
        return value;
    }

    /**
     * Applies touching a stage sprite by its role: coins and the key are collected through
     * startEffect, role 3 adds a life, role 7 starts the exit walk only with the key, and role 2
     * knocks back and damages the player.
     */
    private void touchSprite(int index) {
        if (spriteRole[index] == 0) {
            startEffect(index);
            coinCount++;
            // every hundred coins give an extra life
            if (coinCount >= 100) {
                coinCount = 0;
                livesLeft++;
                playSound(soundBonusPrio, soundBonusData);
            } else {
                playSound(soundPickPrio, soundPickData);
            }
            return;
        }
        if (spriteRole[index] == 2) {
            byte link = enemyLink[index];
            if (link == -1) {
                return;
            }
            // knock the player away from the enemy
            int dx = spriteX[playerIdx] - spriteX[index];
            int xDir;
            if (dx == 0) {
                xDir = 1;
            } else {
                xDir = dx * 256;
            }
            int dy = spriteY[playerIdx] - spriteY[index];
            int yDir;
            if (dy == 0) {
                yDir = 1;
            } else {
                yDir = dy * 256;
            }
            // Knock-back splits its strength between the axes by the offsets, a zero offset
            // counting as 1: dx 4, dy -4 give 1792 and -2048; dx 8, dy 0 give about 3582, clamped
            // to 1792, and 1 vertically.
            velocityX = clamp(3584 * xDir / (abs(xDir) + abs(yDir)), 1792);
            velocityY = clamp(4096 * yDir / (abs(xDir) + abs(yDir)), 2048);
            // Damage is the enemy type's value from statics.bin; the knock-back above applies even
            // while invulnerable.
            damagePlayer(typeDamage[enemyType[link]]);
            return;
        }
        if (spriteRole[index] == 3) {
            livesLeft++;
            startEffect(index);
            playSound(soundBonusPrio, soundBonusData);
            return;
        }
        if (spriteRole[index] == 7) {
            if (gotKey == false) {
                return;
            }
            doorIndex = (byte) index;
            setPlayerState((byte) 4);
            return;
        }
        if (spriteRole[index] == 8) {
            startEffect(index);
            playSound(soundBonusPrio, soundBonusData);
            gotKey = true;
        }
    }

    /**
     * Acts only on a change of state. Hurt resets the timer and vibrates 100 ms; dying vibrates
     * 200 ms, pops the player up at -1792 and hides the attack; the exit walk sets the door sprite
     * to frame 6 and hides the attack. Dying and exit set the player's flags to its facing, ending
     * any blink.
     */
    private void setPlayerState(byte newState) {
        if (playerState == newState) {
            return;
        }
        playerState = newState;
        if (newState == 3) {
            stateTimer = 0;
            vibrate(100L);
            playSound(soundHurtPrio, soundHurtData);
        } else if (newState == 2) {
            stateTimer = 0;
            vibrate(200L);
            playSound(soundHurtPrio, soundHurtData);
            velocityX = 0;
            velocityY = -1792;
            gravity = 320;
            spriteFlags[playerIdx] = (short) facing;
            spriteFlags[attackIdx] = spriteFlags[attackIdx + 1] = -1;
        } else if (newState == 4) {
            spriteFrame[doorIndex] = 6;
            spriteFlags[attackIdx] = spriteFlags[attackIdx + 1] = -1;
            spriteFlags[playerIdx] = (short) facing;
            stateTimer = 0;
            playSound(soundDoorPrio, soundDoorData);
        }
    }

    /**
     * Called on each key press or release. Codes -2 and -1 drive the plus and minus flags, -10 and
     * -6 the soft flag, and a code matching an option slot drives that game flag, the first
     * matching slot winning; one code can set both kinds.
     */
    public static void setKeyState(int keyCode, boolean pressed) {
        if (keyCode == -2) {
            keyPlusHeld = pressed;
        } else if (keyCode == -1) {
            keyMinusHeld = pressed;
        } else if (keyCode == -10 || keyCode == -6) {
            keySoftHeld = pressed;
        }
        if (keyCode == optionValues[0]) {
            keyLeftHeld = pressed;
        } else if (keyCode == optionValues[1]) {
            keyRightHeld = pressed;
        } else if (keyCode == optionValues[2]) {
            keyJumpHeld = pressed;
        } else if (keyCode == optionValues[3]) {
            keyFireHeld = pressed;
        } else if (keyCode == optionValues[4]) {
            keyMenuHeld = pressed;
        }
        // touchCode follows only the last event, so releasing any key clears it even while another
        // is held.
        if (pressed) {
            touchCode = keyCode;
        } else {
            touchCode = 0;
        }
    }
}

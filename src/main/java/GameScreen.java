/*
 * Runs a brick-breaking game on a 120-pixel-wide screen. A worker thread calls updateGame about
 * every 20 ms, and each call moves a paddle and a ball held in fixed-point units of one eighth of
 * a pixel, bounces the ball off walls, bricks and paddle, and tracks score, balls and level. Brick
 * and score changes are rendered into a 120x100 back buffer under the object's lock, and paint
 * copies that buffer to the screen before drawing sprites and an overlay chosen by the state
 * field. The brick grid stores 0 for a standing brick and a per-second countdown after a hit, so
 * hit bricks come back unless the grid is emptied first. Tile images and level tables load in the
 * constructor, and a game can be saved to and restored from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen implements Runnable {

    /**
     * Shared source for the ball's velocity jitter after each collision.
     */
    public Random random = new Random();
    /**
     * Decoded from the resource in order: indexes 0 to 3 are brick tiles picked by level & 3, kind
     * >> 3 (plus one for a second frame) picks sprite tiles, and index 6 is drawn centred during
     * countdown states once the intro is gone.
     */
    public Image[] tileImages;
    public GameController view;
    public Bustin_Blox midlet;
    public TextField nameField;
    /**
     * Checked on each pass of run's loop; setting it true ends the loop after the current tick.
     */
    public boolean stopped;

    public int score = 0;
    /**
     * Balls left; a lost ball takes one away and reaching 0 sets state 3.
     */
    public int balls;
    public int level;

    public static int PADDLE_INDEX = 0;
    /**
     * Sprite kinds pick a tile by kind >> 3: 41 gives tile 5, and BALL_KIND 34 gives tile 4.
     */
    public static int PADDLE_KIND = 41;
    public static int BALL_INDEX = 1;
    public static int BALL_KIND = 34;

    /**
     * The grid spans COLS * 15 = 120 pixels by ROWS * 8 = 80 pixels, the top 80 rows of the back
     * buffer.
     */
    public static int COLS = 8;
    public static int ROWS = 10;

    /**
     * Cell value for a permanently empty cell: decayBricks never counts it down and drawBricks
     * paints it as white fill; drawHud also uses it to mark a cell as painted blank.
     */
    public static int GAP = 0xF9;

    /**
     * Value a hit brick's cell is set to; decayBricks takes one from it per wall-clock second, and
     * the brick stands again when it reaches 0.
     */
    public static int RETURN_SECONDS = 0x78;

    public static int BALLS_START = 3;

    /**
     * Guards updateGame and renderBuffer; set once the constructor has built the sprites and
     * buffer.
     */
    public boolean ready;
    /**
     * Makes the next drawHud clear the whole buffer rather than only the score strip.
     */
    public boolean clearScreen = false;
    /**
     * True until the first launch; while set, the intro text replaces the title image and the HUD
     * shows the word Score instead of the number.
     */
    public boolean showIntro;
    /**
     * Per-level speeds from the level tables: the paddle's velocity while a direction key is held,
     * and the ball's upward speed after a paddle hit, also used as the cap on its horizontal
     * speed.
     */
    public int paddleSpeed;
    public int maxSpeed;
    public int spriteCount = 2;
    public Ball[] sprites;

    /**
     * Set when the brick grid or score changed; renderBuffer clears it after redrawing the buffer.
     */
    public boolean needsPaint;
    /**
     * Makes launch key 8 act only on the first tick of a press.
     */
    public boolean inputLocked;
    /**
     * Limits scoring to one brick per tick; reset before each brick check and set by the first
     * handleBrickHit.
     */
    public boolean hitPending;

    /**
     * Cycles 0 to 3 so run repaints on one tick in four during play.
     */
    public int frameCounter = 0;

    /**
     * Rows 0-79 hold the bricks and rows 80-99 the score line; only drawHud and drawBricks draw
     * into it, under the same lock paint takes.
     */
    public Image backBuffer;

    /**
     * 0 waits for launch at level start, 1 ball in play, 2 waits for relaunch after a lost ball, 3
     * game over, 4 all levels done; -256 and -128 count up to 0 by one per tick, and -1024 holds
     * while paused.
     */
    public int state = 0;
    // The state kept while paused at -1024; the menu's Continue puts it back.
    public int pausedState;

    public int pass = 0;
    /**
     * Counts in-play ticks; every eighth one calls decayBricks.
     */
    public int tickCounter;
    /**
     * Ticks spent on the end overlay; run calls showGameOver once it reaches 40, and pressing key
     * 8 in state 3 or 4 jumps it there.
     */
    public int endTimer = 0;
    /**
     * Per-tick collision result: 0 none, 1 wall, paddle or lost ball, otherwise the corner bit
     * mask of brick contact; any nonzero value skips the ball's move for that tick.
     */
    public int collisionFlag = 0;

    /**
     * Indexed [row][column]: 0 is a standing brick, GAP an empty cell, other values the seconds
     * left before a hit brick returns.
     */
    public int[][] bricks;
    /**
     * What was last painted for each cell; drawBricks redraws only cells whose value differs from
     * it.
     */
    public int[][] drawnBricks;

    public int[] columnTimers;


    /**
     * 1 until a ball is lost on the current level; worth 500 points when the next level loads.
     */
    public int noBallLost = 1;
    /**
     * 1 until a hit brick returns on the current level; worth 1000 points when the next level
     * loads.
     */
    public int noBrickExpired = 1;

    /**
     * Wall-clock second of the last decay step, so decay runs at most once per second however
     * often it is asked.
     */
    public long lastSecond;
    public boolean loaded = false;
    public boolean initialized = false;

    /**
     * 0 outside the credits; otherwise the scroll offset in pixels, and any nonzero value switches
     * run and paint to credits mode.
     */
    public int creditsScroll = 0;

    public LevelLoader levels;

    /**
     * Bit mask of held keys tested by keyPressed: 1 left, 2 right, 8 launch, 16 and 32 scroll the
     * credits back and forward.
     */
    public int keyState = 0;

    /**
     * Reused each tick to hold the ball's edges in fixed-point units.
     */
    public Bounds ballBounds = new Bounds();


    /**
     * Sizes the grid, creates both sprites and the back buffer, then tries loading resources up to
     * three times.
     */
    public GameScreen(Bustin_Blox midlet) {
        this.midlet = midlet;
        nameField = null;

        bricks = new int[ROWS][COLS];
        drawnBricks = new int[ROWS][COLS];
        columnTimers = new int[COLS];

        tileImages = new Image[7];

        sprites = new Ball[spriteCount];
        sprites[PADDLE_INDEX] = new Ball(PADDLE_KIND, 352, 896, 32, 8, 0, 0);
        sprites[BALL_INDEX] = new Ball(BALL_KIND, 416, 808, 6, 6, -8, 8);

        levels = new LevelLoader();

        backBuffer = Image.createImage(120, 100);
        backBuffer.getGraphics().setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        ready = true;
        showIntro = true;

        int i;
        // The loop stops at the first success, so i counts the failures before it: i = 0 after a
        // first-try success sets loaded, i = 3 after three failures clears it.
        for (i = 0; i < 3 && !loadResources(); i++) ;
        loaded = (i < 3);

        initialized = true;
    }

    /**
     * Turns a signed byte into 0..255, e.g. -2 becomes 254.
     */
    public static final int toUnsigned(byte v) {
        return (v < 0) ? (v + 256) : v;
    }

    /**
     * Reads two bytes big-endian, e.g. 0x01 then 0x02 gives 258.
     */
    public static final int readUShort(byte[] buf, int from) {
        return (toUnsigned(buf[from]) << 8) + toUnsigned(buf[from + 1]);
    }

    /**
     * Reads a two-byte count, then for each image a two-byte length and that many bytes of encoded
     * image, decoded into array in order; false if the resource is missing or a read fails.
     */
    public final boolean loadImages(Image[] array, String name) {
        // Image bytes go in at offset 2, so each image must be at most 1998 bytes, and the count
        // must not exceed array's length.
        byte[] head = new byte[2000];

        InputStream resource = getClass().getResourceAsStream(name);
        if (resource == null) return false;
        // readFully, as a stream may give fewer bytes a read than asked for.
        DataInputStream stream = new DataInputStream(resource);
        try {
            stream.readFully(head, 0, 2);
            int imgC = readUShort(head, 0);

            for (int ii = 0; ii < imgC; ii++) {
                stream.readFully(head, 0, 2);
                int length = readUShort(head, 0);
                stream.readFully(head, 2, length);
                array[ii] = Image.createImage(head, 2, length);
            }
            stream.close();
        } catch (IOException ex) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            return false;
        }
        return true;
    }

    public final int randomInt() {
        return random.nextInt();
    }

    public final void drawSprite(Graphics g, Ball s) {
        // Not drawn once the sprite reaches pixel row 120. The tile is kind >> 3, plus one while
        // frames is positive.
        if (s.posY >> 3 < 120) {
            g.drawImage(tileImages[(s.kind >> 3) + ((s.frames > 0) ? 1 : 0)], (s.posX >> 3) - 1, s.posY >> 3, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * One game tick: reads keys and moves the paddle, then in play checks the ball against walls,
     * bricks and paddle before moving it, and finally refreshes the back buffer and checks for the
     * end of the game.
     */
    public final void updateGame() {
        collisionFlag = 0;
        if (!ready)
            return;

        // The paddle moves at the level's paddleSpeed; the ball uses maxSpeed.
        sprites[PADDLE_INDEX].velX = keyPressed(1) ? -paddleSpeed : (keyPressed(2) ? paddleSpeed : 0);

        if (keyPressed(8)) {
            if (!inputLocked) {
                switch (state) {
                    // Launching works only from the two waiting states; the first launch also
                    // hides the intro and asks for a buffer repaint so the HUD shows the score.
                    case 0:
                    case 2:
                        state = 1;
                        if (showIntro) {
                            needsPaint = true;
                            showIntro = false;
                        }
                        break;
                    // In state 3 or 4 a press cuts the end overlay short.
                    default:
                        if (state > 2) {
                            endTimer = 40;
                        }
                }
            }
            // Stays set while the key is held, so holding it launches only once.
            inputLocked = true;
        } else
            inputLocked = false;

        // The paddle moves in every state, including paused and game over.
        sprites[PADDLE_INDEX].move();

        if (state == 1) {
            // On every eighth in-play tick decayBricks is asked to age hit bricks; a brick coming
            // back triggers a buffer repaint.
            if (state < 3 && 0 == (++tickCounter & 7)) {
                needsPaint |= decayBricks() != 0;
            }

            sprites[BALL_INDEX].computeBounds(ballBounds);
            // Horizontal midpoint, used to pick the brick when two corners touch.
            int centerX = (ballBounds.left + ballBounds.right) >> 1;
            {
                // PHYSICS:
                if ((ballBounds.left < 8) || (ballBounds.right >= 960)) {
                    sprites[BALL_INDEX].velX = -sprites[BALL_INDEX].velX;
                    collisionFlag = 1;
                }
                if (ballBounds.top < 0) {
                    sprites[BALL_INDEX].velY = -sprites[BALL_INDEX].velY;
                    collisionFlag = 1;
                }
                // Past 1920 units (pixel row 240) the ball is lost: play waits for relaunch in
                // state 2, or ends in state 3 when no balls remain.
                if (ballBounds.top > 1920) {
                    needsPaint = true;
                    state = 2;
                    collisionFlag = 1;
                    noBallLost = 0;
                    balls--;
                    if (balls == 0)
                        state = 3;
                }
                // Bricks and paddle are checked only on a tick with no wall hit or loss.
                if ((state == 1) && (collisionFlag == 0)) {
                    // one bit per corner that touches a brick:
                    // 1 top-left, 2 bottom-left, 4 top-right, 8 bottom-right
                    int inside = 0;

                    hitPending = false;
                    if (isBrick(ballBounds.left, ballBounds.top) != 0) {
                        inside = 1;
                    }
                    if (isBrick(ballBounds.left, ballBounds.bottom) != 0) {
                        inside |= 2;
                    }
                    if (isBrick(ballBounds.right, ballBounds.top) != 0) {
                        inside |= 4;
                    }
                    if (isBrick(ballBounds.right, ballBounds.bottom) != 0) {
                        inside |= 8;
                    }

                    collisionFlag = inside;
                    if (inside != 0) {
                        switch (inside) {
                            // Only the top-left corner is in a brick, so tileX and tileY are
                            // depths past the brick's right and bottom edges; e.g. left 250 gives
                            // 250 % 120 = 10, so tileX = 109, and a top offset of 60 in its row
                            // gives tileY = 3, so rx 6 beats ry 0 and Y reverses.
                            case 1:
                                if (bounceSprite(sprites[BALL_INDEX], 119 - ballBounds.left % 120, 63 - (ballBounds.top & 0x3F), false, false)) {
                                    handleBrickHit(ballBounds.left, ballBounds.top);
                                }
                                break;
                            // Bottom-left only: depth past the brick's right edge and past its top
                            // edge.
                            case 2:
                                if (bounceSprite(sprites[BALL_INDEX], 119 - ballBounds.left % 120, ballBounds.bottom & 0x3F, false, true)) {
                                    handleBrickHit(ballBounds.left, ballBounds.bottom);
                                }
                                break;
                            // Both left or both right corners in bricks means a side wall of
                            // bricks, so only X reverses and the switch scores nothing.
                            case 3:
                            case 12:
                                sprites[BALL_INDEX].velX = -sprites[BALL_INDEX].velX;
                                break;
                            case 4:
                                if (bounceSprite(sprites[BALL_INDEX], ballBounds.right % 120, 63 - (ballBounds.top & 0x3F), true, false)) {
                                    handleBrickHit(ballBounds.right, ballBounds.top);
                                }
                                break;
                            // Both top corners touch: Y reverses and the brick under the top
                            // midpoint is scored.
                            case 5:
                                sprites[BALL_INDEX].velY = -sprites[BALL_INDEX].velY;
                                handleBrickHit(centerX, ballBounds.top);
                                break;
                            case 10:
                                sprites[BALL_INDEX].velY = -sprites[BALL_INDEX].velY;
                                handleBrickHit(centerX, ballBounds.bottom);
                                break;
                            case 8:
                                if (bounceSprite(sprites[BALL_INDEX], ballBounds.right % 120, ballBounds.bottom & 0x3F, true, true)) {
                                    handleBrickHit(ballBounds.right, ballBounds.bottom);
                                }
                                break;
                            // Diagonal pairs or three or more corners: both axes reverse, scoring
                            // the brick under the bottom midpoint if there is one, else under the
                            // top midpoint.
                            case 6:
                            case 7:
                            case 9:
                            case 11:
                            case 13:
                            case 14:
                            case 15:
                                sprites[BALL_INDEX].velY = -sprites[BALL_INDEX].velY;
                                sprites[BALL_INDEX].velX = -sprites[BALL_INDEX].velX;
                                if (isBrick(centerX, ballBounds.bottom) != 0) {
                                    handleBrickHit(centerX, ballBounds.bottom);
                                } else {
                                    handleBrickHit(centerX, ballBounds.top);
                                }
                                break;
                        }
                        // When the switch scored nothing (an X bounce or a side wall), these score
                        // the first touched brick in corner order; after a score, hitPending makes
                        // them do nothing.
                        checkBrickHit(ballBounds.left, ballBounds.top);
                        checkBrickHit(ballBounds.left, ballBounds.bottom);
                        checkBrickHit(ballBounds.right, ballBounds.top);
                        checkBrickHit(ballBounds.right, ballBounds.bottom);
                    }
                    // The ball's vertical span must straddle the paddle's top line and overlap its
                    // width of cols << 3 units.
                    if (ballBounds.bottom >= sprites[PADDLE_INDEX].posY && ballBounds.top <= sprites[PADDLE_INDEX].posY &&
                            ballBounds.right >= sprites[PADDLE_INDEX].posX && ballBounds.left <= (sprites[PADDLE_INDEX].posX + (sprites[PADDLE_INDEX].cols << 3))) {
                        // Lifts the ball onto the paddle so the next tick does not find it
                        // overlapping again.
                        sprites[BALL_INDEX].posY = sprites[PADDLE_INDEX].posY - sprites[BALL_INDEX].rows * 8;
                        sprites[BALL_INDEX].velY = -maxSpeed;
                        // Steers by the hit point: its offset from the paddle's left edge in
                        // pixels minus 16, so a centre 128 units in adds 0 and a hit at the left
                        // edge adds -16.
                        sprites[BALL_INDEX].velX += ((centerX - sprites[PADDLE_INDEX].posX) >> 3) - 16;
                        collisionFlag = 1;
                    }
                }
            }
            // A tick with a collision does not move the ball; it adds -1, 0 or +1 to velX, with 0
            // twice as likely as each of the others, then clamps it to plus or minus maxSpeed.
            if (collisionFlag == 0 || state == 0) {
                sprites[BALL_INDEX].move();
            } else {
                sprites[BALL_INDEX].velX += (randomInt() & 1) + (randomInt() & 1) - 1;
                if (sprites[BALL_INDEX].velX < -maxSpeed) sprites[BALL_INDEX].velX = -maxSpeed;
                if (sprites[BALL_INDEX].velX > maxSpeed) sprites[BALL_INDEX].velX = maxSpeed;
            }
        } else {
            // Countdown states rise by one per tick until 0; -1024 stays as it is.
            if (state < 0 && state > -1024) {
                state++;
            }
        }
        // while the ball is not in play it follows the paddle
        if (state != 1 && state != -1024) {
            // The ball waits 48 units (6 pixels) above the paddle and 104 units (13 pixels) right
            // of its left edge.
            sprites[BALL_INDEX].velY = maxSpeed;
            sprites[BALL_INDEX].velX = maxSpeed;
            sprites[BALL_INDEX].posY = sprites[PADDLE_INDEX].posY - 48;
            sprites[BALL_INDEX].posX = sprites[PADDLE_INDEX].posX + 104;
        }

        // During play the buffer redraw waits for a tick with no contact.
        if (needsPaint && (collisionFlag == 0 || state != 1)) {
            renderBuffer();
        }

        // all levels passed or score limit reached
        if (ready && state < 3 && (level > 16 || score >= 99 * 1000)) {
            // Level reaches 17 after the sixteenth level is cleared, and loadLevel loads no grid
            // for it.
            renderBuffer();
            state = 4;
        }
    }

    /**
     * With clearScreen set it wipes the whole buffer and marks every cell as drawn blank, so
     * drawBricks repaints every non-GAP cell; otherwise only the 20-pixel score strip is cleared
     * before the score is drawn centred under the grid.
     */
    public final void drawHud(Graphics _g) {
        _g.setColor(0xFFFFFF);
        if (clearScreen) {
            clearScreen = false;
            _g.fillRect(0, 0, 120, 100);
            for (int j = 0; j < ROWS; j++)
                for (int i = 0; i < COLS; i++)
                    drawnBricks[j][i] = GAP;
        } else {
            _g.fillRect(0, 80, 120, 20);
        }
        _g.setColor(0x000000);
        _g.drawString(showIntro ? "Score" : ("" + score), 60, 81, Graphics.HCENTER | Graphics.TOP);
        _g.setColor(0xFFFFFF);
    }

    /**
     * Redraws the HUD, then the changed bricks, under the lock paint uses, so paint does not copy
     * a half-drawn buffer; the HUD goes first because a full clear wipes bricks that drawBricks
     * must then repaint.
     */
    public final void renderBuffer() {
        if (!ready)
            return;
        if (needsPaint) {
            synchronized (this) {
                needsPaint = false;

                drawHud(backBuffer.getGraphics());
                drawBricks(backBuffer.getGraphics());
            }
        }
    }

    /**
     * Scores at most one brick per tick; a result of 2 (level cleared) sets state -128 for the
     * pause before the next level. Returns needsPaint, which may be true from earlier changes, not
     * only from this hit.
     */
    public final boolean handleBrickHit(int x, int y) {
        if (hitPending)
            return false;
        int points = hitBrick(x, y);
        if (points == 2) {
            state = -128;
        }
        hitPending = true;
        needsPaint |= 0 != points;
        return needsPaint;
    }

    public final boolean checkBrickHit(int x, int y) {
        if (isBrick(x, y) != 0) {
            return handleBrickHit(x, y);
        }
        return false;
    }

    /**
     * Maps a fixed-point point to a cell: x >> 3 gives pixels and / 15 the column, y >> 6 the row
     * of 8 pixels; e.g. (250, 130) gives pixel 31, column 2, row 2. Returns 1 only for a standing
     * brick; negative or off-grid points give 0.
     */
    public final int isBrick(int x, int y) {
        if (x < 0 || y < 0)
            return 0;
        x >>= 3;
        x = x / 15;
        y >>= 6;
        if ((x < COLS) && (y < ROWS) && (bricks[y][x] == 0))
            return 1;
        return 0;
    }

    /**
     * Once per wall-clock second it takes one from each counting cell; returns 1 and clears
     * noBrickExpired if any brick came back in this call.
     */
    public final int decayBricks() {
        int c = 0;
        if (System.currentTimeMillis() / 1000 != lastSecond) {
            lastSecond = System.currentTimeMillis() / 1000;
            for (int j = 0; j < ROWS; j++)
                for (int i = 0; i < COLS; i++) {
                    if (bricks[j][i] > 0 && bricks[j][i] != GAP && --bricks[j][i] == 0) {
                        noBrickExpired = 0;
                        c = 1;
                    }
                }
        }
        return c;
    }

    // return 1 if a brick was hit, 2 if that was last brick, 0 is nothing happened
    public final int hitBrick(int x, int y) {
        if (x < 0 || y < 0)
            return 0;
        int oldScore = score;
        x >>= 3;
        x = (x / 15);
        y >>= 6;
        if ((x < COLS) && (y < ROWS) && (bricks[y][x] == 0)) {
            // 10 points per brick; the cell then counts down from RETURN_SECONDS.
            score += 10;
            // The score rises before checkLevelClear runs, so the last brick's points land before
            // the level bonus.
            bricks[y][x] = RETURN_SECONDS;
            needsPaint = true;
            return checkLevelClear() ? 2 : 1;
        }
        return 0;
    }

    /**
     * Paints only cells that changed since last drawn: standing bricks with the level's tile,
     * which cycles through four, and other cells as 15x8 white blocks.
     */
    public final void drawBricks(Graphics _g) {
        _g.setColor(0xFFFFFF);
        for (int j = 0; j < ROWS; j++)
            for (int i = 0; i < COLS; i++)  {
                if (bricks[j][i] != drawnBricks[j][i]) {
                    if (bricks[j][i] == 0) {
                        _g.drawImage(tileImages[level & 3], i * 15, j << 3, Graphics.LEFT | Graphics.TOP);
                    } else {
                        _g.fillRect(i * 15, j << 3, 15, 8);
                    }
                    drawnBricks[j][i] = bricks[j][i];
                }
            }
    }

    /**
     * Sets up the 1-based newLevel: for any level but the first, the bonuses earned on the level
     * just left are added, then if t < 16 the grid, flags and speeds are read from the tables. For
     * level 17 only level, score and needsPaint change.
     */
    public final void loadLevel(int newLevel) {
        int t = newLevel - 1;
        level = newLevel;
        tickCounter = 0;
        if (t != 0) {
            if (noBallLost != 0) {
                score += 500;
            }
            if (noBrickExpired != 0) {
                score += 1000;
            }
        }
        if (t < 16) {
            noBallLost = 1;
            noBrickExpired = 1;
            // Each level's grid is cellCount consecutive entries, row by row.
            int k = t * levels.cellCount;
            for (int j = 0; j < ROWS; j++)
                for (int i = 0; i < COLS; i++) {
                    // Table values are signed bytes, so negatives get 256 added, e.g. -7 becomes
                    // 249, which equals GAP.
                    bricks[j][i] = (j < 10) ? levels.cellData[k++] : GAP;
                    if (bricks[j][i] < 0)
                        bricks[j][i] = 256 + bricks[j][i];
                    columnTimers[i] = ROWS;
                }
            // Each level has extraCount extraData entries: entry 0 is the ball speed limit, entry 2
            // the paddle speed.
            k = t * levels.extraCount;
            maxSpeed = levels.extraData[k++];
            k++; // the second entry is not used here
            paddleSpeed = levels.extraData[k];
            clearScreen = true;
        }
        needsPaint = true;
    }

    /**
     * tileX and tileY are compared in 16-unit steps. Larger X reverses Y; larger Y reverses X and
     * returns false. On a tie each axis reverses only when moving toward that corner, placed
     * by right and bottom (false for left and top). True only when Y ends nonzero after a reversal.
     */
    public final boolean bounceSprite(Ball _s, int tileX, int tileY, boolean right, boolean bottom) {
        // Depths are compared in 16-unit (2-pixel) steps, so small differences count as a tie;
        // e.g. tileX 40 and tileY 45 both give 2, the corner case.
        int rx = tileX >> 4;
        int ry = tileY >> 4;


        if (rx > ry) {
            // Y bounce:
            _s.velY = -_s.velY;
            return _s.velY != 0;
        }                        // X bounce:
        else if (ry > rx) {
            _s.velX = -_s.velX;
            return false;
        }
        // corner:
        else {
            // At a corner, X reverses only if the ball is moving toward the side given by right.
            if (right == (_s.velX > 0))
                _s.velX = -_s.velX;

            if (bottom == (_s.velY > 0)) {
                _s.velY = -_s.velY;
                return _s.velY != 0;
            }
        }
        return false;
    }

    /**
     * The level is cleared when no cell holds 0; then it adds level × 100 (300 for level 3) and
     * loads the next level, where that level's bonuses are added.
     */
    public final boolean checkLevelClear() {
        for (int j = 0; j < ROWS; j++)
            for (int i = 0; i < COLS; i++)
                if (bricks[j][i] == 0) {
                    return false;
                }
        score += level * 100;
        loadLevel(++level);
        return true;
    }


    /**
     * Starts a game at level 1; score is zeroed after loadLevel, and state starts at -256 to show
     * the intro for 256 ticks on the first game, else 0. inputLocked is set so a key still held
     * from the menu does not launch.
     */
    public final void newGame() {
        loadLevel(1);

        sprites[PADDLE_INDEX].posX = 352;

        score = 0;
        balls = BALLS_START;

        state = showIntro ? (-256) : 0;
        inputLocked = true;
        endTimer = 0;
        keyState = 0;
    }

    public final boolean keyPressed(int mask) {
        return 0 != (mask & keyState);
    }

    /**
     * Level tables load only if the images loaded.
     */
    public final boolean loadResources() {
        return loadImages(tileImages, "/d.sim") &&
                levels.loadLevel();
    }

    /**
     * Game thread: each pass runs a credits tick or a game tick, repaints as needed and sleeps 20
     * ms.
     */
    public final void run() {
        midlet.runLatch.await(0);
        while (!stopped) {
            if (creditsScroll != 0) {
                advanceCredits();
            } else {
                updateGame();
                // After the game ends, the end overlay shows for 40 ticks with a repaint each
                // tick, then the result form; showGameOver resets endTimer.
                if (state >= 3) {
                    if (endTimer < 40) {
                        endTimer++;
                        view.repaint();
                        view.serviceRepaints();
                    } else {
                        showGameOver();
                    }
                } else if (frameCounter == 0) {
                    view.repaint();
                    view.serviceRepaints();
                    Thread.yield();
                    frameCounter = 1;
                } else {
                    frameCounter = (frameCounter + 1) & 3;
                }
            }
            // About 50 ticks a second.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            midlet.runLatch.await(0);
        }
    }

    /**
     * Draws a 120x120 result image, fills the matching form (name entry when the score ranks, info
     * otherwise) and switches the display to it.
     */
    public final void showGameOver() {
        midlet.restoreStartMenu();
        Image resultImage = Image.createImage(120, 120);
        Graphics _g = resultImage.getGraphics();
        _g.setColor(0xFFFFFF);
        _g.fillRect(0, 0, 120, 120);

        _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The title bar's height follows the bold font.
        int th = _g.getFont().getHeight();
        _g.setColor(0xFF0000);
        _g.fillRect(0, 0, 120, th);
        _g.setColor(0xFFFF00);
        _g.drawLine(0, th, 120, th);


        _g.setColor(0xFFFFFF);
        _g.drawString("Bustin' Blox(TM)", 60, 1, Graphics.HCENTER | Graphics.TOP);
        int t = th + 2;

        int rank = midlet.highScores.findRank(score);
        Form form = (rank >= 0) ? midlet.nameForm : midlet.infoForm;
        _g.setColor(0x0000FF);
        _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        th = _g.getFont().getHeight();

        // Empties the form so earlier results are not kept.
        while (form.size() > 0)
            form.delete(0);

        if (state == 4) {
            _g.drawString("Congratulations!", 60, t, Graphics.HCENTER | Graphics.TOP);
            t += 16;
            _g.drawString("You have completed", 60, t, Graphics.HCENTER | Graphics.TOP);
            t += 16;
            _g.drawString("ALL the levels.", 60, t, Graphics.HCENTER | Graphics.TOP);
            t += 16;
            _g.drawString("Score - " + score + ((rank >= 0) ? ". This" : ""), 60, t, Graphics.HCENTER | Graphics.TOP);
            t += 16;
        } else {
            t += th / 2;
            _g.drawString("GAME OVER", 60, t, Graphics.HCENTER | Graphics.TOP);
            t += th;
            _g.drawString("Score - " + score + ((rank >= 0) ? ". This" : ""), 60, t, Graphics.HCENTER | Graphics.TOP);
            t += th;
        }

        if (rank >= 0) {
            if (rank == 0)
                midlet.highScores.blinkState = 17;
            else
                midlet.highScores.blinkState = rank + 1;
            _g.drawString("is the " + ((rank == 0) ? "TOP" : ("#" + (rank + 1))) + " score!", 60, t, Graphics.HCENTER | Graphics.TOP);
            _g.drawString("Enter your name", 4, 119 - th, Graphics.LEFT | Graphics.TOP);

            // Appends an immutable copy of the drawn image.
            form.append(Image.createImage(resultImage));
            // Prefilled with the stored player name and limited to 6 characters.
            nameField = new TextField(null, midlet.highScores.getPlayerName(), 6, TextField.ANY);
            form.append(nameField);
        } else {
            if (state == 3)
                _g.drawString("Try again!", 60, t, Graphics.HCENTER | Graphics.TOP);

            form.append(Image.createImage(resultImage));
        }
        view.onGameOver();

        if (rank >= 0)
            midlet.state = Bustin_Blox.NAME_ENTRY;
        else
            midlet.state = Bustin_Blox.INFO_SCREEN;
        midlet.display.setCurrent(form);
        endTimer = 0;
    }

    public final void recordScore() {
        // Inserts under the stored player name only when the score ranks.
        if (midlet.highScores != null && midlet.highScores.findRank(score) >= 0)
            midlet.highScores.insertScore(midlet.highScores.getPlayerName(), score);
    }

    public final void paint(Graphics _g) {
        // Draws only while midlet.state is 0: the credits when they are scrolling, else the
        // buffer, sprites and an overlay for the state.
        if (midlet.state != 0) return;

        if (creditsScroll > 0) {
            drawCredits(_g);
            return;
        }

        synchronized (this) {
            _g.setColor(0xFFFFFF);
            _g.fillRect(0, 80, 120, 70);
            // Buffer rows 0-79 (the grid) go to the screen top; drawing at y 40 under a clip of
            // rows 120-139 puts buffer rows 80-99, the score line, there, leaving the rows between
            // for the paddle.
            _g.setClip(0, 0, 120, 80);
            _g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            _g.setClip(0, 120, 120, 20);
            _g.drawImage(backBuffer, 0, 40, Graphics.LEFT | Graphics.TOP);
        }

        _g.setClip(0, 0, 120, 150);
        if (state < 3 && state >= 0) {
            if (state == 0) {
                _g.setColor(0x0000FF);
                Font savedFont = _g.getFont();
                _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

                _g.drawString("Level " + level, 60, 84, Graphics.HCENTER | Graphics.TOP);
                _g.setFont(savedFont);
            } else if (state == 2) {
                _g.setColor(0xFF0000);
                Font savedFont = _g.getFont();
                _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                // Shows the balls left, or "Last Ball" when one remains.
                _g.drawString((balls > 1) ? ("Ball: " + balls) : "Last Ball", 60, 84, Graphics.HCENTER | Graphics.TOP);
                _g.setFont(savedFont);
            }
            for (int i = 0; i < spriteCount; i++) {
                drawSprite(_g, sprites[i]);
            }
        } else if (state == 3) {
            _g.setColor(0xFF0000);
            _g.fillRect(8, 52, 105, 30);
            _g.setColor(0xFFFF00);
            _g.drawRect(8, 52, 105, 30);
            Font savedFont = _g.getFont();
            _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            _g.setColor(0xFFFFFF);
            _g.drawString("GAME OVER", 60, 60, Graphics.HCENTER | Graphics.TOP);
            _g.setColor(0xFFFFFF);
            _g.setFont(savedFont);
        } else if (state == 4) {
            Font savedFont = _g.getFont();
            _g.setColor(0x000000);
            _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            _g.setColor(0xFF0000);
            _g.fillRect(8, 52, 105, 30);
            _g.setColor(0xFFFF00);
            _g.drawRect(8, 52, 105, 30);
            _g.drawString("WINNER !!!", 60, 60, Graphics.HCENTER | Graphics.TOP);
            _g.setColor(0xFFFFFF);
            _g.setFont(savedFont);
        } else if (state < 0) {
            // Countdown states show the intro text while showIntro is set, else image 6 on a
            // framed white screen; -1024 shows a box with score, level and balls.
            if (state > -1024) {
                if (showIntro) {
                    int m = 12;
                    _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    int th = _g.getFont().getHeight() + 2;
                    _g.setColor(0xFFFFFF);
                    _g.fillRect(4, 4, 110, m * 2 + th * 5 + 6);
                    _g.setColor(0x000000);
                    _g.drawRect(4, 4, 110, m * 2 + th * 5);
                    _g.drawString("Press <4>, <6> or", 8, m, Graphics.LEFT | Graphics.TOP);
                    m += th;
                    _g.drawString("<Navigation keys>", 8, m, Graphics.LEFT | Graphics.TOP);
                    m += th;
                    _g.drawString("to move", 8, m, Graphics.LEFT | Graphics.TOP);
                    m += th;
                    _g.drawString("the paddle.", 8, m, Graphics.LEFT | Graphics.TOP);
                    m += th;
                    _g.drawString("Press <5> or <3>", 8, m, Graphics.LEFT | Graphics.TOP);
                    _g.drawString("to launch a ball.", 8, m + th, Graphics.LEFT | Graphics.TOP);
                } else {
                    _g.setColor(0xFFFFFF);
                    _g.fillRect(0, 0, 120, 160);
                    _g.setColor(0x0);
                    _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    _g.setColor(0xFF0000);
                    _g.drawRect(2, 2, 115, 137);
                    _g.drawImage(tileImages[6], 60, 60, Graphics.HCENTER | Graphics.VCENTER);
                    _g.setColor(0xFFFFFF);
                }
            } else {
                int cT = 28;
                _g.setColor(0xFFFFFF);
                _g.fillRect(10, 16, 92, 64);
                _g.setColor(0);
                _g.drawRect(10, 16, 92, 64);

                _g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                int th = _g.getFont().getHeight() + 4;
                _g.drawString("Score " + score, 20, cT, Graphics.LEFT | Graphics.TOP);
                cT += th;
                _g.drawString("Level " + level, 20, cT, Graphics.LEFT | Graphics.TOP);
                _g.drawString("Balls " + balls, 20, cT + th, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Save / load code:
    ///////////////////////////////////////////////////////////////////////////

    public final boolean saveGame() {
        // Writes one record to the "Save" store: six ints, ROWS*COLS grid bytes, then paddle and
        // ball data, in the order loadGame reads them; false on any store or write failure.
        int i, j;
        byte[] buffer = new byte[COLS * ROWS];
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Save", true);
        } catch (RecordStoreException e) {
            return false;
        }
        if (rs == null) return false;

        int k = 0;
        for (j = 0; j < ROWS; j++)
            for (i = 0; i < COLS; i++) {
                // Cell values 128 to 255 are stored as signed bytes, e.g. 249 as -7.
                buffer[k++] = (byte) (bricks[j][i] < 0x80 ? bricks[j][i] : bricks[j][i] - 256);
            }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // Negative states are saved as 0, so an intro, level-clear or paused game resumes
            // waiting for launch.
            dos.writeInt((state < 0) ? 0 : state);
            dos.writeInt(score);
            dos.writeInt(level);
            dos.writeInt(balls);
            dos.writeInt(noBallLost);
            dos.writeInt(noBrickExpired);

            dos.write(buffer, 0, COLS * ROWS);

            if (!sprites[PADDLE_INDEX].save(dos)) return false;
            if (!sprites[BALL_INDEX].save(dos)) return false;
        } catch (IOException e) {
            return false;
        }

        byte[] array = bos.toByteArray();
        try {
            // The save is record 1: added to an empty store, overwritten after that.
            if (rs.getNumRecords() == 0)
                rs.addRecord(array, 0, array.length);
            else
                rs.setRecord(1, array, 0, array.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e1) {
            return false;
        }
        return true;
    }

    /**
     * Restores fields, grid and sprites from record 1, then reloads the level's speeds; false if
     * the store is missing or a read fails.
     */
    public final boolean loadGame() {
        int i, j, k;
        byte[] buffer = new byte[COLS * ROWS];
        RecordStore rs = null;
        ByteArrayInputStream bais = null;

        try {
            rs = RecordStore.openRecordStore("Save", false);
            bais = new ByteArrayInputStream(rs.getRecord(1));
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            return false;
        }
        if (rs == null) return false;

        DataInputStream dis = new DataInputStream(bais);

        try {
            state = dis.readInt();
            score = dis.readInt();
            level = dis.readInt();
            balls = dis.readInt();
            noBallLost = dis.readInt();
            noBrickExpired = dis.readInt();

            dis.read(buffer, 0, COLS * ROWS);

            if (!sprites[PADDLE_INDEX].load(dis)) return false;
            if (!sprites[BALL_INDEX].load(dis)) return false;
        } catch (IOException e) {
            return false;
        }

        k = 0;
        for (j = 0; j < ROWS; j++)
            for (i = 0; i < COLS; i++) {
                // Signed bytes are turned back into 0..255.
                bricks[j][i] = (buffer[k] >= 0) ? buffer[k++] : 256 + buffer[k++];
                // Marks non-GAP cells as drawn blank, so the next drawBricks repaints them.
                if (bricks[j][i] != GAP)
                    drawnBricks[j][i] = GAP;
            }
        // Needs level of 1 or more for a valid index; speeds come from the level table, not the
        // save.
        k = (level - 1) * levels.extraCount;
        maxSpeed = levels.extraData[k++];
        k++;
        paddleSpeed = levels.extraData[k];

        needsPaint = true;

        return true;
    }

    /**
     * Each tick scrolls one pixel; key 16 moves back a net 4 but not below 1, key 32 forward a net
     * 5. E.g. 10 with key 16 becomes 11, then 6.
     */
    public final void advanceCredits() {
        creditsScroll++;
        if (keyPressed(16)) {
            creditsScroll = Math.max(1, creditsScroll - 5);
        } else if (keyPressed(32)) {
            creditsScroll += 4;
        }
        if (creditsScroll != 0) {
            view.repaint();
            view.serviceRepaints();
        }
    }

    /**
     * Lines start at y = 40 - creditsScroll and step by the small font's height plus 1; the title
     * bar is drawn last, so lines pass beneath it.
     */
    public final void drawCredits(Graphics g) {
        boolean done = false;
        int y = 40 - creditsScroll;
        g.setClip(0, 0, 120, 150);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 120, 150);
        g.setColor(0x0);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(small);
        int dy = small.getHeight() + 1;
        for (int n = 0; n < creditLines.length; n++) {
            // done ends true only if the last line still reaches below the top; once it has
            // scrolled off, the OK command goes to the midlet.
            done = y > -dy;
            g.drawString(creditLines[n], 60, y, Graphics.TOP | Graphics.HCENTER);
            y += dy;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        dy = g.getFont().getHeight();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 120, dy);
        g.setColor(0xFFFF00);
        g.drawRect(0, 0, 119, dy - 1);
        g.drawString("CREDITS", 60, 1, Graphics.HCENTER | Graphics.TOP);
        if (creditsScroll != 0 && !done) {
            midlet.commandAction(midlet.okCommand, view);
        }
    }

    /**
     * Shown top to bottom; empty strings leave a blank row between groups.
     */
    public static final String[] creditLines = {
            "NORTHWIND TEAM", "",
            "Producer:", "Alan Reed", "",
            "Associate Producer:", "Brian Cole", "",
            "Lead Tester:", "Carl Dunn", "",
            "Testers:", "Diana Fox", "Ethan Gray", "Frank Hale", "George Irwin", "",
            "DEVELOPMENT", "TEAM", "",
            "Programmer:", "Henry Jones", "",
            "Artist:", "Ivan Kent", "",
            "Designer:", "Henry Jones", "",
            "Technical Writer:", "Julia Lane", "",
            "Testers:", "Karen Moss", "Leo Nash", "Mark Owen", "Nick Price", "",
            "Producers:", "Oscar Quinn", "Paul Rhodes", "",
            "Executive Producer:", "Quentin Shaw"
    };
}

/*
 * Runs a scrolling grid game inside one Android view. A 16 by 22 grid of int cell codes moves down
 * a row at a time and is fed from level strings, while the android walks about, heats trees and
 * sets off bombs. A Handler tick calls update. Update animates sprites and moves cave-in strikes
 * about every 100 ms, makes a move whenever a key or swipe has left a direction pending, and then
 * invalidates so onDraw paints the grid, blast areas, warnings and score bar. mCellGrid holds the
 * live state and mCellCurrent a per-move snapshot. setActivity must run before setMode, because
 * mode changes use the activity's widgets.
 */
package uk.co.eldano.games.FirestarterLite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * View that draws, takes keystrokes, etc. for the Firestarter game.
 * 
 * Uses a RefreshHandler to update at regular intervals.
 */

public class FirestarterView extends View {
	
    /*
     * State-tracking constants
     */
	
    private static final int ROBOT = 0;
    /**
     * Codes 0 to 31, counting ROBOT above, are the values stored in mCellGrid, where -1 means an
     * empty cell. Codes 32 to 60 only index mCellArray, for animation frames and score-bar
     * pictures. LAST_DRAWABLE is that array's length.
     */
    private static final int HOTBOT = 1;
    private static final int NOTBOT = 2;
    /**
     * Trees come in five kinds. Adding 5 to TREE_k gives TOUCHED_k, and that addition is how
     * heating a tree is done throughout updateFirestarter.
     */
    private static final int TREE_0 = 3;
    private static final int TREE_1 = 4;
    private static final int TREE_2 = 5;
    private static final int TREE_3 = 6;
    private static final int TREE_4 = 7;
    /**
     * Touched trees are trees that the android, or touch spreading through a cluster, has heated.
     * In the burn pass only these and tinder catch fire from neighbouring flames. Untouched trees
     * do not.
     */
    private static final int TOUCHED_0 = 8;
    private static final int TOUCHED_1 = 9;
    private static final int TOUCHED_2 = 10;
    private static final int TOUCHED_3 = 11;
    private static final int TOUCHED_4 = 12;
    private static final int TINDER = 13;
    /**
     * Each move of the android advances fire one stage, from FIRE_0 to FIRE_9, and FIRE_9 empties
     * on the next move. A range such as FIRE_1 to FIRE_9 therefore picks out fire that is at least
     * one move old.
     */
    private static final int FIRE_0 = 14;
    private static final int FIRE_1 = 15;
    private static final int FIRE_2 = 16;
    private static final int FIRE_3 = 17;
    private static final int FIRE_4 = 18;
    private static final int FIRE_5 = 19;
    private static final int FIRE_6 = 20;
    private static final int FIRE_7 = 21;
    private static final int FIRE_8 = 22;
    private static final int FIRE_9 = 23;
    private static final int SPARK = 24;
    /**
     * A heated BOMB becomes INCENDARY. An INCENDARY next to older fire becomes ARMED, and an ARMED
     * cell explodes on the following move.
     */
    private static final int BOMB = 25;
    private static final int INCENDARY = 26;
    private static final int ARMED = 27;
    private static final int BONUS = 28;
    private static final int ROCK = 29;
    private static final int FLAG = 30;
    private static final int WALL = 31;
    /**
     * These six frames are not grid codes. updateSprites points mSprite[INCENDARY] and
     * mSprite[ARMED] at them in turn, so a bomb animates without its grid value changing.
     */
    private static final int INCENDARY_1 = 32;
    private static final int INCENDARY_2 = 33;
    private static final int INCENDARY_3 = 34;
    private static final int ARMED_1 = 35;
    private static final int ARMED_2 = 36;
    private static final int ARMED_3 = 37;
    /**
     * SCORE and MULTIPLIER are word bitmaps three cells wide. DIGIT_n are framed digits and
     * TIMES_n are digits on a circle, looked up as DIGIT_0 + n and TIMES_0 + n.
     */
    private static final int SCORE = 38;
    private static final int MULTIPLIER = 39;
    private static final int TIMES = 40;
    private static final int DIGIT_0 = 41;
    private static final int DIGIT_1 = 42;
    private static final int DIGIT_2 = 43;
    private static final int DIGIT_3 = 44;
    private static final int DIGIT_4 = 45;
    private static final int DIGIT_5 = 46;
    private static final int DIGIT_6 = 47;
    private static final int DIGIT_7 = 48;
    private static final int DIGIT_8 = 49;
    private static final int DIGIT_9 = 50;
    private static final int TIMES_0 = 51;
    private static final int TIMES_1 = 52;
    private static final int TIMES_2 = 53;
    private static final int TIMES_3 = 54;
    private static final int TIMES_4 = 55;
    private static final int TIMES_5 = 56;
    private static final int TIMES_6 = 57;
    private static final int TIMES_7 = 58;
    private static final int TIMES_8 = 59;
    private static final int TIMES_9 = 60;
    private static final int LAST_DRAWABLE = 61;
    /**
     * Values for mAndroidDirection. STILL means no move is pending.
     */
    private static final int NORTH = 1;
    private static final int EAST = 2;
    private static final int SOUTH = 3;
    private static final int WEST = 4;
    private static final int STILL = 0;
    /**
     * Game modes reuse the numbers 0, 1 and 2. setMode switches on them, and update stops only in
     * READY or while paused.
     */
    protected static final int READY = ROBOT;
    protected static final int RUNNING = HOTBOT;
    protected static final int OVER = NOTBOT;
 
    /**
     * Maps an object code 0 to 8, as decoded by loadLevel, to a cell code. 0 is ROCK, 1 SPARK, 2
     * BOMB, 3 BONUS, and 4 to 8 are TREE_0 to TREE_4.
     */
    private static final int[] lookup = { ROCK, SPARK, BOMB, BONUS,
    	TREE_0, TREE_1, TREE_2, TREE_3, TREE_4 };
    
    /*
     *  Dimension variables
     */
    
    private static int mHeight;
    /**
     * Set on every size change. mHeight keeps the score bar at least one cell above the bottom of
     * the view.
     */
    private static int mWidth;
    
    /*
     * Drawing tools
     */
    
    private final Paint mPaint = new Paint();
    /**
     * While false, onDraw paints only black and onTouchEvent ignores input. setMode turns it on
     * for RUNNING and OVER.
     */
    private static boolean mDisplayMode = false;
    /**
     * Makes the first drawn frame rebuild every cell bitmap. Because the flag is static, clearing
     * it clears it for every instance.
     */
    private static boolean mReloadBitmaps = true;
    
    /**
     * Pre-rendered bitmaps indexed by the drawable constants, with LAST_DRAWABLE slots in all.
     */
    private Bitmap[] mCellArray;
    /**
     * Cell size in pixels. Bitmaps, layout, scrolling and the view counts are all measured in it.
     */
    private static int mCellSize = 20;
    /**
     * Pixels the field scrolls per move. getLine doubles it from 2 to 4 when the level list wraps;
     * after that the test 4 < 20 / 5 fails, so it stays at 4.
     */
    private static int mStepSize = 2;
    /**
     * Left margin that centres the whole cells that fit. A width of 330 at cell 20 fits 16 cells,
     * so the margin is (330 - 320) / 2 = 5.
     */
    private static int mXOffset;
    /**
     * Vertical pixel scroll of the field, between -mCellSize and 0. A move that finds it at 0
     * inserts a new row, and onDraw uses it as the top of the field, so the grid slides down
     * smoothly between shifts.
     */
    private static int mYOffset;
    /**
     * Grid size in cells. initNewGame sets 16 by 22; before a game it is 1 by 1.
     */
    private static int mXCellCount = 16;
    private static int mYCellCount = 22;
    /**
     * Start-screen widgets found by setActivity. setMode shows or hides the blurb and fills its
     * text and button label.
     */
    private LinearLayout mBlurbView;
    private TextView mStatusText;
    private Button mButton;

	/**
	 * How many whole cells fit on screen, and the first grid column and row drawn. adjustView
	 * moves the origin so it follows the android.
	 */
	private static int mXViewCount;
	private static int mYViewCount;
	private static int mXViewOffset;
	private static int mYViewOffset;

    /*
     * Game state
     */

    private int mAndroidX = 1;
    private int mAndroidY = 1;
    /**
     * Pending move, set by keys or swipes. updateFirestarter clears it to STILL as soon as it
     * reads it, so each input gives at most one step.
     */
    private int mAndroidDirection;
    /**
     * Live grid indexed [x][y], holding cell codes or -1. Columns 0 and 15 are WALL, and the
     * android's own moves never enter row 21.
     */
    private int[][] mCellGrid;
    /**
     * Copy of mCellGrid taken midway through a move. Fire and blasts read the state from before
     * the burn pass, and a cell set to -1 here is skipped for the rest of that move.
     */
    private int[][] mCellCurrent;
    /**
     * Maps each grid code to the bitmap drawn for it. It starts as the identity; updateSprites
     * cycles only the INCENDARY and ARMED entries through their frames, and restoreState replaces
     * the whole array.
     */
    private static int[] mSprite = {ROBOT, HOTBOT, NOTBOT, TREE_0,
    		TREE_1, TREE_2, TREE_3, TREE_4,
    		TOUCHED_0, TOUCHED_1, TOUCHED_2, TOUCHED_3,
    		TOUCHED_4, TINDER, FIRE_0, FIRE_1, FIRE_2,
    		FIRE_3, FIRE_4, FIRE_5, FIRE_6, FIRE_7,
    		FIRE_8, FIRE_9, SPARK, BOMB, INCENDARY,
    		ARMED, BONUS, ROCK, FLAG, WALL};
    /**
     * Heat flag for the android. The value left by the last move or a cave-in strike decides
     * whether the cell it leaves becomes FIRE_0 or TINDER. The flag is then cleared and set again
     * by heat found during the move, which chooses the HOTBOT sprite and lets the trapped check
     * light its neighbours.
     */
    private boolean mHotBot = false;
    /**
     * Score, drawn as seven digits, and the multiplier from 1 to 9. Each bonus collected raises
     * the multiplier by one, and any bonus destroyed resets it to 1.
     */
    private long mScore = 0;
    private int mMultiplier = 1;
    /**
     * Frames left in the bonus animation. Code sets it to 8, and onDraw counts it down once per
     * frame.
     */
    private int mFlashBonus = 0;
    /**
     * True when the last bonus was collected at multiplier 9, which shows SUPERBONUS instead of a
     * sliding digit.
     */
    private boolean mSuperBonus = false;
    /**
     * Grid cell the multiplier digit slides from in the bonus animation.
     */
    private int mBonusX = 0;
    private int mBonusY = 0;
    /**
     * Count of consecutive moves that end in row 0. Each such move scores mPushing * 10 *
     * multiplier.
     */
    private int mPushing = 0;
    /**
     * Points scored by explosions in the latest move, drawn over mBombX, mBombY, the last bomb
     * that exploded in it.
     */
    private int mBombBonus = 0;
    private int mBombX = 0;
    private int mBombY = 0;
	/**
	 * mClearanceBonus is true while a flag sweep has found no trees. mClearancePenalty is the
	 * score change from the latest sweep, negative per tree or SUPERBONUS, and it is drawn until
	 * the next move resets it.
	 */
	private boolean mClearanceBonus;
	private long mClearancePenalty = 0;
    /**
     * Cave-in aim. mRandomX is a column on the bottom edge; mRandomYLeft and mRandomYRight are
     * rows on the two walls. A strike lands when the two rows agree, and mRandomDelay counts ticks
     * until the aim changes again.
     */
    private int mRandomX = 0;
    private int mRandomDelay = 0;
    private int mRandomYLeft = 0;
    private int mRandomYRight = 0;
    /**
     * Drift added to every aim step. It is set from the android's last move direction and reversed
     * when a strike lands on an edge of the aim range.
     */
    private int mRandomXAttractor = 0;
    private int mRandomYAttractor = 0;
    /**
     * True while the game is alive. It is cleared when the android is bombed or trapped, or when
     * something reaches the bottom row, and the move then ends with setMode(OVER).
     */
    private boolean mKicking = true;
    /**
     * Danger flags for the three rows just above the bottom row, set in updateFirestarter.
     * proximityFlash makes the circles onDraw draws for them blink.
     */
    private boolean[] proximityAlert = new boolean[3];
    private boolean proximityFlash = false;
    /**
     * Death-circle countdown in pixels. onDraw resets it to mCellSize when it reaches 0 and lowers
     * it by 2 each frame.
     */
    private int caughtFlash = 0;
    /**
     * String resource id of why the game ended. It is also shown in the game-over text and picks
     * which death animation runs.
     */
    private int mReason =  R.string.mode_lose_reason_end;
    /**
     * Wall-clock time of the next sprite tick. saveState and pause turn it into a delay that can
     * be rebased later.
     */
    private long mNextMove;
    private static long mSuspendDelay = 0;
    private static long mMode = READY;
    private static boolean mPaused = false;
    /**
     * String resource id of the level in play, -1 before any game. getLine steps it by adding 1
     * and wraps it back to First_Level once it passes Last_Level.
     */
    private int mCurrentLevel = -1;
    /**
     * Rows of mBlockGrid not yet fed into the field. getLine counts it down.
     */
    private int mBlockRows;
    /**
     * Current level laid out as 16 columns by mBlockRows rows. Row 0 is all FLAG and is the last
     * row fed in.
     */
    private int[][] mBlockGrid;
    private static final Random RNG = new Random();
	/**
	 * Host activity. It provides the widgets and shared preferences, and it is cast to Firestarter
	 * for the vibration on each explosion.
	 */
	private Activity mCurrentActivity;

    /*
     * Game constants
     */
    private static final long mMoveDelay = 100;
    /**
     * Scored for a bonus past x9, and for a flag that clears rows holding no trees.
     */
    private static final long SUPERBONUS = 4500;
    /**
     * A blast hits the cells up to RANGE away and heats the ring at RANGE + 1.
     */
    private static final int RANGE = 3;

    /**
     * Constructs a Google Android view to play Firestarter.
     * 
     * @param context
     * @param attrs
     */
    public FirestarterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors share this setup, so the bitmaps and a 1 by 1 empty grid exist before
        // the first layout or draw.
        initFirestarterView();
    }

    public FirestarterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFirestarterView();
    }
    
	/**
	 * Manages the view port to keep the android in view
	 * and minimise view port shake.
	 */
	private void adjustView() {
		// Check if current location is left of current view
		if (mAndroidX - 2 < mXViewOffset) {
			// Keeps two cells of margin to the left of the android, clamped at column 0.
			mXViewOffset = Math.max(0, mAndroidX - 2);
		}
		// Check if current location is right of current view
		if (mAndroidX + 3 > mXViewOffset + mXViewCount) {
			// Keeps three cells of margin to the right. With the android at column 14 and 10
			// visible columns, the origin becomes min(16 - 10, 14 + 3 - 10) = 6, showing columns 6
			// to 15.
			mXViewOffset = Math.min(mXCellCount - mXViewCount, mAndroidX + 3
					- mXViewCount);
		}
		// Check if current location is above current view
		if (mAndroidY - 2 < mYViewOffset) {
			// Same two-cell margin above the android, clamped at row 0.
			mYViewOffset = Math.max(0, mAndroidY - 2);
		}
		// Check if current location is below current view
		if (mAndroidY + 3 > mYViewOffset + mYViewCount) {
			// With 20 visible rows and the android at row 18, the origin becomes min(22 - 20, 18 +
			// 3 - 20) = 1, so rows 1 to 20 show.
			mYViewOffset = Math.min(mYCellCount - mYViewCount, mAndroidY + 3
					- mYViewCount);
		}
		return;
	}
	
    /**
     * Records the android's new cell, then scrolls the view after it. updateFirestarter calls this
     * at the end of each move.
     */
    private void adjustView(int androidX, int androidY) {
    	mAndroidX = androidX;
    	mAndroidY = androidY;
		adjustView();
	}

    /**
     * Also places the view origin first, as initNewGame and restoreState need, before the margins
     * are enforced.
     */
    private void adjustView(int androidX, int androidY, int initialOffsetX, int initialOffsetY) {
    	mXViewOffset = initialOffsetX;
    	mYViewOffset = initialOffsetY;
    	mAndroidX = androidX;
    	mAndroidY = androidY;
		adjustView();
	}

	private void resetCells(int cellcount) {
		// Allocates empty slots that loadCell fills by index.
		mCellArray = new Bitmap[cellcount];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only whole cells count. A height of 480 at cell 20 fits 24 rows, so the 22-row grid
        // shows in full.
        int cellSize = mCellSize;

        mWidth = w;
        mHeight = h;
        mXViewCount = w / cellSize;
        mYViewCount = h / cellSize;
        // Only the horizontal margin is centred. mYOffset is the game's scroll, not a layout
        // margin, so it is left alone here.
        mXOffset = (w - (mXViewCount * cellSize)) / 2;
        // The view origin restarts at 0, and adjustView pulls it back around the android for the
        // new size.
        mXViewOffset = 0;
        mYViewOffset = 0;
        adjustView();
    }

    /**
     * Renders one drawable into a new cell-sized bitmap stored at mCellArray[key]. The overloads
     * below add rotation, an offset, an overlay, extra width or a backing circle.
     */
    private void loadCell(int key, Drawable cell) {
        int cellSize = mCellSize;
		Bitmap bitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		cell.setBounds(0,0, cellSize, cellSize);
		cell.draw(canvas);
		mCellArray[key] = bitmap;
    }

    /**
     * Rotates about the cell centre. The incendiary frames use 90, 180 and 270 degrees.
     */
    private void loadCell(int key, Drawable cell, float angle) {
        int cellSize = mCellSize;
		Bitmap bitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		canvas.rotate(angle, cellSize/2, cellSize/2);
		cell.setBounds(0,0, cellSize, cellSize);
		cell.draw(canvas);
		canvas.restore();
		mCellArray[key] = bitmap;
	}

    /**
     * Shifts the drawing by dx, dy pixels inside the cell. The armed frames use -1 and +1 so the
     * bomb shakes.
     */
    private void loadCell(int key, Drawable cell, float dx, float dy) {
        int cellSize = mCellSize;
		Bitmap bitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		canvas.translate(dx, dy);
		cell.setBounds(0,0, cellSize, cellSize);
		cell.draw(canvas);
		canvas.restore();
		mCellArray[key] = bitmap;
	}

    /**
     * Draws overlay on top of cell in the same square. The score-bar digits use this to get their
     * frame.
     */
    private void loadCell(int key, Drawable cell, Drawable overlay) {
        int cellSize = mCellSize;
		Bitmap bitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		cell.setBounds(0,0, cellSize, cellSize);
		cell.draw(canvas);
		overlay.setBounds(0,0, cellSize, cellSize);
		overlay.draw(canvas);
		mCellArray[key] = bitmap;
	}

    /**
     * Same as the overlay form, but width cells wide. SCORE and MULTIPLIER use 3.
     */
    private void loadCell(int key, int width, Drawable cell, Drawable overlay) {
        int cellSize = mCellSize;
		Bitmap bitmap = Bitmap.createBitmap(cellSize * width, cellSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		cell.setBounds(0,0, cellSize * width, cellSize);
		cell.draw(canvas);
		overlay.setBounds(0,0, cellSize * width, cellSize);
		overlay.draw(canvas);
		mCellArray[key] = bitmap;
	}

	/**
	 * Paints a filled circle of the given colour behind the drawable. This leaves mPaint in that
	 * colour, and onDraw sets its own colour before drawing anything.
	 */
	private void loadCell(int key, Drawable cell, int alpha, int r, int g, int b) {
        int cellSize = mCellSize;
		Bitmap bitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		mPaint.setARGB(alpha, r, g, b);
		canvas.drawCircle(cellSize/2, cellSize/2, cellSize/2, mPaint);
		cell.setBounds(0,0, cellSize, cellSize);
		cell.draw(canvas);
		mCellArray[key] = bitmap;
	}

	private void clearCells() {
        // Allocates both grids at the current counts, with every cell -1. Counts of zero or less
        // return early and leave the old arrays in place.
        int xLimit = mXCellCount;
        int yLimit = mYCellCount;
        if (xLimit <= 0 || yLimit <= 0) {
        	return;
        } else {
        	mCellGrid = new int[xLimit][yLimit];
        	mCellCurrent = new int[xLimit][yLimit];
        	for (int x = 0; x < xLimit; x++) {
        		for (int y = 0; y < yLimit; y++) {
        			mCellGrid[x][y] = -1;
        			mCellCurrent[x][y] = -1;
        		}
        	}
        }
	}

	/**
	 * Packs the non-empty cells as x, y, code triples for the Bundle, counting them first to size
	 * the array. A grid holding only ROBOT at (8, 16) gives {8, 16, 0}, since ROBOT is 0 and only
	 * -1 counts as empty. An all-empty grid gives null.
	 */
	private int[] flattenCells() {
        int cellCount = 0;
        int xLimit = mXCellCount;
        int yLimit = mYCellCount;
    	if (xLimit > 0 && yLimit > 0) {
            for (int x = 0; x < xLimit; x++) {
            	for (int y = 0; y < yLimit; y++) {
            		if (mCellGrid[x][y] != -1) {
            			cellCount += 1;
            		}
            	}
            }
        }
        int[] cellData = null;
        int count = 0;
        if (cellCount > 0) {
        	cellData = new int[cellCount * 3];
            for (int x = 0; x < xLimit; x++) {
            	for (int y = 0; y < yLimit; y++) {
            		if (mCellGrid[x][y] != -1) {
            			cellData[count++] = x;
            			cellData[count++] = y;
            			cellData[count++] = mCellGrid[x][y];
            		}
            	}
            }
        }
        return cellData;
	}

	/**
	 * Reverses flattenCells. It writes into the arrays clearCells has just created, so it must run
	 * after it; a null array leaves the grid empty.
	 */
	private void expandCells(int[] cellData) {
        int xLimit = mXCellCount;
        int yLimit = mYCellCount;
        int cellCount = cellData == null ? 0 : cellData.length /3;
    	if (xLimit > 0 && yLimit > 0 && cellCount > 0) {
            for (int i = 0; i < cellCount; i++) {
    			int x = cellData[(i * 3)]; 
    			int y = cellData[(i * 3) + 1];
    			int type = cellData[(i * 3) + 2];
    			mCellGrid[x][y] = type;
            }
        }
        return;
	}

	private void setDisplayMode(boolean displayMode) {
		mDisplayMode = displayMode;
	}
	
	/**
	 * This method is one of the essentials of a View.
	 */
	@Override 
	public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears to black on every frame. Returning early below therefore still leaves a black
        // screen.
        mPaint.setARGB(255, 0, 0, 0);
        canvas.drawPaint(mPaint);
        // If the map is empty ignore the OnDraw and return
        int xLimit = Math.min(mXCellCount, mXViewCount);
        int yLimit = Math.min(mYCellCount, mYViewCount);
        if (mDisplayMode == false || xLimit <= 0 || yLimit <= 0) {
        	return;
        }
        // Bitmaps are rebuilt on the first frame drawn, then the flag stays off.
        if (mReloadBitmaps) {
			this.reloadBitMaps();
			mReloadBitmaps = false;
		}

        // If the map is ok display it
        int xViewOffset = mXViewOffset;
        int yViewOffset = mYViewOffset;
        int cellSize = mCellSize;
        // xStart centres a grid narrower than the screen. With 24 visible columns and 16 grid
        // columns it adds (24 - 16) * 20 / 2 = 80 pixels. yStart is the game scroll, so the field
        // slides down by mStepSize each move.
        int xStart = mXOffset + (mXViewCount - xLimit)*cellSize/2;
        int yStart = mYOffset;
        int xOffset = xStart;
        int yOffset = yStart;

        // The limits become absolute grid indices counted from the view origin.
        xLimit += xViewOffset;
        yLimit += yViewOffset;

        // Display main sprites
	    for (int x = xViewOffset, nx = xOffset; x < xLimit; x++, nx += cellSize) {
	        for (int y = yViewOffset, ny = yOffset; y < yLimit; y++, ny += cellSize) {
	        	if (mCellGrid[x][y]>=0) {
	        		// The cell code indexes mSprite, which names the bitmap, so incendiary and
	        		// armed cells show their current frame with no change to the grid.
	        		canvas.drawBitmap(mCellArray[mSprite[mCellGrid[x][y]]], nx, ny, mPaint);
	        	}
	        }
	    }
	    
	    // Display area of affected squares
	    for (int x = xViewOffset, nx = xOffset; x < xLimit; x++, nx += cellSize) {
	        for (int y = yViewOffset, ny = yOffset; y < yLimit; y++, ny += cellSize) {
	        	// Shades the blast square around each live bomb, yellow for incendiary and red for
	        	// armed. It runs from RANGE cells before the cell's left edge to RANGE + 1 after
	        	// it: with RANGE 3 and cell 20, nx - 60 to nx + 80, which is 7 by 7 cells.
	        	if (mCellGrid[x][y]==INCENDARY) {
		        	mPaint.setARGB(64, 255, 255, 0);
		        	canvas.drawRect(nx - (cellSize * RANGE), ny - (cellSize * RANGE), nx + (cellSize * (RANGE + 1)), ny + (cellSize * (RANGE + 1)), mPaint);
	        	}
	        	else if (mCellGrid[x][y]==ARMED) {
		        	mPaint.setARGB(64, 255, 0, 0);
		        	canvas.drawRect(nx - (cellSize * RANGE), ny - (cellSize * RANGE), nx + (cellSize * (RANGE + 1)), ny + (cellSize * (RANGE + 1)), mPaint);
	        	}
	        }
	    }
	    
	    // Display Rock Danger
	    if (proximityAlert[0] || proximityAlert[1] || proximityAlert[2]) {
		    // Rows nearer the bottom get stronger red, at opacity 32, 64 and 128 for the three
		    // rows.
		    if (proximityFlash) {
		    	int opacity = 32;
		    	for (int proximity = 0; proximity < 3; proximity++) {
		    		mPaint.setARGB(opacity, 255, 0, 0);
			        int nx = xOffset + cellSize;
		    		int y = yLimit - 3 + proximity;
			        int ny = yOffset + (y * cellSize);
			        for (int x = 1; x < xLimit - 1; x++, nx += cellSize) {
				        // Trees and fire count here up to FIRE_7, FIRE_8 and FIRE_9 on the three
				        // rows, so the nearer the row is to the bottom, the later the fire stage
				        // that still shows.
				        if ((mCellGrid[x][y] >= TREE_0)  && (mCellGrid[x][y] <= FIRE_7 + proximity)) {
			        		// The radius is a whole cell, so each circle spills half a cell past
			        		// its cell.
			        		canvas.drawCircle(nx + (cellSize/2), ny + (cellSize/2), cellSize, mPaint);
				        }
			        }
		    		opacity *= 2;
		    	}
		    }
	    	// Flips each frame while the game is live, so the circles blink. Once mKicking is
	    	// false the right-hand side is always true, and the circles stay lit.
	    	proximityFlash = !proximityFlash | !mKicking;
	    }
	    
	    // Display death in a circle of red
	    if (mKicking == false && (mReason == R.string.mode_lose_reason_bombed  || mReason == R.string.mode_lose_reason_trapped)) {
	    	// caughtFlash runs 20, 18, down to 2, then reaches 0 and restarts at 20, a ten-frame
	    	// loop at cell 20. Bombed deaths use 20 - caughtFlash so the circle grows; trapped
	    	// deaths use caughtFlash so it shrinks.
	    	if (caughtFlash == 0) {
	    		caughtFlash = cellSize;
	    	}
	    	int magnitude;
		    if (mReason == R.string.mode_lose_reason_bombed) {
		    	magnitude = cellSize - caughtFlash;
		    } else {
		    	magnitude = caughtFlash;
		    }
		    // Alpha is 128 - magnitude * 4, from 128 at magnitude 0 down to 48 at magnitude 20.
		    // The radius is half a cell plus the magnitude.
		    mPaint.setARGB(128 - (magnitude * 4), 255, 0, 0);
		    canvas.drawCircle(mAndroidX * cellSize + xOffset + (cellSize/2), mAndroidY * cellSize + yOffset + (cellSize/2), (cellSize/2) + magnitude, mPaint);
	    	caughtFlash -= 2;
	    }
	    mPaint.setARGB(255, 0, 0, 0);
	    
        // Overlay texts use bold at twice the default size. The size is restored after the last
        // overlay text.
        mPaint.setFakeBoldText(true);
		float textSize = mPaint.getTextSize();
	    mPaint.setTextSize(textSize * 2);

	    // Display bomb bonus
		if (mBombBonus > 0) {
			// Each label is drawn four times in black at one-pixel diagonal offsets and once in
			// colour on top, giving an outline. This one is centred on the last exploded bomb's
			// cell using the measured text bounds.
			String bonus = "" + mBombBonus;
			Rect bounds = new Rect();
	        mPaint.getTextBounds(bonus, 0, bonus.length(), bounds);
	        canvas.drawText(bonus, 1 + (mBombX * cellSize) + xOffset - (bounds.right - bounds.left)/2 + cellSize/2, 1 + (mBombY * cellSize) + (bounds.bottom - bounds.top)/2 + cellSize/2 + yOffset, mPaint);
	        canvas.drawText(bonus, 1 + (mBombX * cellSize) + xOffset - (bounds.right - bounds.left)/2 + cellSize/2, -1 + (mBombY * cellSize) + (bounds.bottom - bounds.top)/2 + cellSize/2 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + (mBombX * cellSize) + xOffset - (bounds.right - bounds.left)/2 + cellSize/2, 1 + (mBombY * cellSize) + (bounds.bottom - bounds.top)/2 + cellSize/2 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + (mBombX * cellSize) + xOffset - (bounds.right - bounds.left)/2 + cellSize/2, -1 + (mBombY * cellSize) + (bounds.bottom - bounds.top)/2 + cellSize/2 + yOffset, mPaint);
		    mPaint.setARGB(255, 0, 255, 255);
	        canvas.drawText(bonus, (mBombX * cellSize) + xOffset - (bounds.right - bounds.left)/2 + cellSize/2, (mBombY * cellSize) + (bounds.bottom - bounds.top)/2 + cellSize/2 + yOffset, mPaint);
		    mPaint.setARGB(255, 0, 0, 0);
		}
	    
	    // Display block bonus
		if (mPushing > 0) {
			// mPushing * 10 is evaluated first, so three pushes at multiplier 2 read "30*2".
			String bonus = "" + mPushing * 10 + "*" + mMultiplier;
			Rect bounds = new Rect();
	        mPaint.getTextBounds(bonus, 0, bonus.length(), bounds);
	        // The text is right-aligned to end at the android's left edge. If it would start
	        // before x 0, it moves to the right of the cell.
	        xOffset = mAndroidX * cellSize + xStart - (bounds.right - bounds.left);
	        if (xOffset < 0) {
	        	xOffset = mAndroidX * cellSize + xStart + cellSize;
	        }
	        yOffset = mAndroidY * cellSize + yStart + (bounds.bottom - bounds.top)/2 + cellSize/2;
	        canvas.drawText(bonus, 1 + xOffset, 1 + yOffset, mPaint);
	        canvas.drawText(bonus, 1 + xOffset, -1 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + xOffset, 1 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + xOffset, -1 + yOffset, mPaint);
		    mPaint.setARGB(255, 0, 255, 255);
	        canvas.drawText(bonus, xOffset, yOffset, mPaint);
		    mPaint.setARGB(255, 0, 0, 0);
		}

	    // Display bonus
	    if (mFlashBonus > 0) {
	    	// A bonus collected past x9 shows the flat SUPERBONUS centred over the android.
	    	if (mSuperBonus) {
				String bonus = "" + SUPERBONUS;
				Rect bounds = new Rect();
		        mPaint.getTextBounds(bonus, 0, bonus.length(), bounds);
		        xOffset = (mAndroidX - xViewOffset) * cellSize - (bounds.right - bounds.left)/2 + cellSize/2 + xStart;
		        yOffset = (mAndroidY - yViewOffset) * cellSize + cellSize/2 + yStart;
		        canvas.drawText(bonus, 1 + xOffset, 1 + yOffset, mPaint);
		        canvas.drawText(bonus, 1 + xOffset, -1 + yOffset, mPaint);
		        canvas.drawText(bonus, -1 + xOffset, 1 + yOffset, mPaint);
		        canvas.drawText(bonus, -1 + xOffset, -1 + yOffset, mPaint);
			    mPaint.setARGB(255, 255, 0, 255);
		        canvas.drawText(bonus, xOffset, yOffset, mPaint);
			    mPaint.setARGB(255, 0, 0, 0);
	    	} else {
	    		// Slide the multiplier from the bonus cell towards the score bar
			    int nx = ((mBonusX - xViewOffset) * cellSize);
			    xOffset = cellSize * 15;
			    xOffset = xOffset - (xOffset - nx) * mFlashBonus/8 + xStart;
			    int ny = ((mBonusY - yViewOffset) * cellSize) + yStart;
			    // Vertically it heads for the score bar's row, computed the same way as below.
			    yOffset = Math.min(Math.min(mYCellCount, mYViewCount) * cellSize, mHeight - cellSize);
			    yOffset -= (yOffset - ny) * mFlashBonus/8;
			    // TIMES_0 + mMultiplier picks the circled digit, so a destroyed bonus shows a
			    // sliding 1.
			    canvas.drawBitmap(mCellArray[TIMES_0 + mMultiplier], xOffset, yOffset, mPaint);
	    	}
	    }

	    // Display clearance penalty
	    if (mClearancePenalty < 0) {
			String bonus = "" + mClearancePenalty;
			Rect bounds = new Rect();
	        mPaint.getTextBounds(bonus, 0, bonus.length(), bounds);
	        xOffset = mAndroidX * cellSize + xStart - (bounds.right - bounds.left);
	        if (xOffset < 0) {
	        	xOffset = mAndroidX * cellSize + xStart + cellSize;
	        }
	        yOffset = mAndroidY * cellSize + yStart + (bounds.bottom - bounds.top)/2 + cellSize/2;
	        canvas.drawText(bonus, 1 + xOffset, 1 + yOffset, mPaint);
	        canvas.drawText(bonus, 1 + xOffset, -1 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + xOffset, 1 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + xOffset, -1 + yOffset, mPaint);
		    mPaint.setARGB(255, 255, 0, 0);
	        canvas.drawText(bonus, xOffset, yOffset, mPaint);
		    
	    } else if (mClearancePenalty > 0) {
			String bonus = "" + mClearancePenalty;
			Rect bounds = new Rect();
	        mPaint.getTextBounds(bonus, 0, bonus.length(), bounds);
	        xOffset = mAndroidX * cellSize + xStart - (bounds.right - bounds.left);
	        if (xOffset < 0) {
	        	xOffset = mAndroidX * cellSize + xStart + cellSize;
	        }
	        yOffset = mAndroidY * cellSize + yStart + (bounds.bottom - bounds.top)/2 + cellSize/2;
	        canvas.drawText(bonus, 1 + xOffset, 1 + yOffset, mPaint);
	        canvas.drawText(bonus, 1 + xOffset, -1 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + xOffset, 1 + yOffset, mPaint);
	        canvas.drawText(bonus, -1 + xOffset, -1 + yOffset, mPaint);
		    mPaint.setARGB(255, 0, 255, 255);
	        canvas.drawText(bonus, xOffset, yOffset, mPaint);
	    }

		// Restores the normal text size before the bitmap rows.
		mPaint.setTextSize(textSize);
		mPaint.setARGB(255, 0, 0, 0);

		xOffset = xStart;
        // The wall row is drawn at the height of grid row 21 without the scroll offset, so it
        // stays still while the field slides under it.
        yOffset = cellSize * (mYCellCount - 1);
		for (int x = 0; x < 16; x++) {
        	canvas.drawBitmap(mCellArray[WALL], xOffset, yOffset, mPaint);
        	xOffset += cellSize;
		
        }
		
		// Cave-in markers in translucent red: the left and right wall cells at the two aim rows,
		// and the bottom cell at the aim column.
		mPaint.setARGB(128, 255, 0, 0);
		xOffset = xStart;
		yOffset = mYOffset + (mRandomYLeft * cellSize);
		// When the two rows agree a strike is landing. On odd values of mRandomDelay, which are 5,
		// 3 and 1, a full band across that row and a column from it to the bottom flash instead.
		if (mRandomYLeft == mRandomYRight && (mRandomDelay & 1) == 1) {
			canvas.drawRect(xOffset, yOffset, xOffset + (cellSize * 16),
					yOffset + cellSize, mPaint);
	    	xOffset = xStart + (mRandomX * cellSize);
			canvas.drawRect(xOffset, yOffset, xOffset + cellSize,
					mYCellCount * cellSize, mPaint);
		} else {
			canvas.drawRect(xOffset, yOffset, xOffset + cellSize,
					yOffset + cellSize, mPaint);
	    	xOffset = xStart + (cellSize * 15);
			yOffset = mYOffset + (mRandomYRight * cellSize);
			canvas.drawRect(xOffset, yOffset, xOffset + cellSize,
					yOffset + cellSize, mPaint);
	    	xOffset = xStart + (mRandomX * cellSize);
	        yOffset = cellSize * (mYCellCount - 1);
			canvas.drawRect(xOffset, yOffset, xOffset + cellSize,
					yOffset + cellSize, mPaint);
		}
		
        mPaint.setARGB(255, 0, 0, 0);
		xOffset = xStart;
        // The score bar sits just under the visible field, but at least one cell above the view's
        // bottom edge. At height 400 and cell 20, 20 rows fit and min(400, 380) puts the bar at
        // 380, over the last visible row.
        yOffset = Math.min(Math.min(mYCellCount, mYViewCount) * cellSize, mHeight - cellSize);
		canvas.drawRect(xOffset, yOffset, xOffset + (cellSize * 16),
				yOffset + cellSize, mPaint);
		// Score-bar layout in cells: SCORE at 0 to 2, seven digits at 3 to 9, a wall at 10,
		// MULTIPLIER at 11 to 13, the times sign at 14 and the multiplier digit at 15.
		canvas.drawBitmap(mCellArray[SCORE], xOffset, yOffset, mPaint);
		xOffset += (cellSize * 3);
		// Seven digits run from millions down to units, so a score of 12,345,678 shows as 2345678.
		int digit = (int) (mScore/1000000) % 10;
        canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		digit = (int) (mScore/100000) % 10;
        canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		digit = (int) (mScore/10000) % 10;
        canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		digit = (int) (mScore/1000) % 10;
        canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		digit = (int) (mScore/100) % 10;
        canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		digit = (int) (mScore/10) % 10;
        canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		digit = (int) (mScore % 10);
        canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;

		canvas.drawBitmap(mCellArray[WALL], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		
	    // Display bonus
	    if (mFlashBonus > 0) {
	    	mPaint.setARGB(255, 255, 0, 255);
		    canvas.drawRect(xOffset, yOffset, xOffset + (cellSize * 5),
					yOffset + cellSize, mPaint);
		    mPaint.setARGB(255, 0, 0, 0);
		    mFlashBonus--;
	    }

	    canvas.drawBitmap(mCellArray[MULTIPLIER], xOffset, yOffset, mPaint);
	    xOffset += (cellSize * 3);
	    
	    canvas.drawBitmap(mCellArray[TIMES], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		// mMultiplier stays between 1 and 9, so one digit shows it.
		digit = mMultiplier % 10;
		canvas.drawBitmap(mCellArray[DIGIT_0 + digit], xOffset, yOffset, mPaint);
		xOffset += cellSize;
		return;
	}

	protected void setActivity(Activity currentActivity) {
		// Binds the widgets that setMode and the start button use. It must run before any setMode
		// call, or before restoreState, which ends in one.
		mCurrentActivity = currentActivity;
		mBlurbView = currentActivity.findViewById(R.id.blurb);
		mStatusText = currentActivity.findViewById(R.id.text);
		mButton = currentActivity.findViewById(R.id.btnStart);
		// The button starts a new game from the first level only when no game is running.
		mButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mMode == READY || mMode == OVER) {
					mCurrentLevel = R.string.First_Level;
	        		initNewGame();
					setMode(RUNNING);
					update();
				}
			}
		});
	}

	private void reloadBitMaps() {
		// Fills every mCellArray slot from 0 to 60 from drawables sized to mCellSize. Several
		// codes share one picture and differ only by frame, rotation, offset or backing.
		Resources r = this.getContext().getResources();
        this.loadCell(ROBOT, r.getDrawable(R.drawable.robot));
        this.loadCell(HOTBOT, r.getDrawable(R.drawable.hotbot));
        this.loadCell(NOTBOT, r.getDrawable(R.drawable.notbot));
        this.loadCell(TREE_0, r.getDrawable(R.drawable.tree_0));
        this.loadCell(TREE_1, r.getDrawable(R.drawable.tree_1));
        this.loadCell(TREE_2, r.getDrawable(R.drawable.tree_2));
        this.loadCell(TREE_3, r.getDrawable(R.drawable.tree_3));
        this.loadCell(TREE_4, r.getDrawable(R.drawable.tree_4));
        this.loadCell(TOUCHED_0, r.getDrawable(R.drawable.touched_0));
        this.loadCell(TOUCHED_1, r.getDrawable(R.drawable.touched_1));
        this.loadCell(TOUCHED_2, r.getDrawable(R.drawable.touched_2));
        this.loadCell(TOUCHED_3, r.getDrawable(R.drawable.touched_3));
        this.loadCell(TOUCHED_4, r.getDrawable(R.drawable.touched_4));
        this.loadCell(TINDER, r.getDrawable(R.drawable.tinder));
        this.loadCell(FIRE_0, r.getDrawable(R.drawable.fire_0));
        this.loadCell(FIRE_1, r.getDrawable(R.drawable.fire_1));
        this.loadCell(FIRE_2, r.getDrawable(R.drawable.fire_2));
        this.loadCell(FIRE_3, r.getDrawable(R.drawable.fire_3));
        this.loadCell(FIRE_4, r.getDrawable(R.drawable.fire_4));
        this.loadCell(FIRE_5, r.getDrawable(R.drawable.fire_5));
        this.loadCell(FIRE_6, r.getDrawable(R.drawable.fire_6));
        this.loadCell(FIRE_7, r.getDrawable(R.drawable.fire_7));
        this.loadCell(FIRE_8, r.getDrawable(R.drawable.fire_8));
        this.loadCell(FIRE_9, r.getDrawable(R.drawable.fire_9));
        this.loadCell(SPARK, r.getDrawable(R.drawable.spark));
        this.loadCell(BOMB, r.getDrawable(R.drawable.bomb));
        // INCENDARY and its three frames are the bomb picture turned 0, 90, 180 and 270 degrees,
        // so it spins as updateSprites cycles them.
        this.loadCell(INCENDARY, r.getDrawable(R.drawable.bomb));
        this.loadCell(INCENDARY_1, r.getDrawable(R.drawable.bomb), 90);
        this.loadCell(INCENDARY_2, r.getDrawable(R.drawable.bomb), 180);
        this.loadCell(INCENDARY_3, r.getDrawable(R.drawable.bomb), 270);
        this.loadCell(ARMED, r.getDrawable(R.drawable.bomb));
        // The ARMED frames shift the bomb by -1, 0 and +1 pixels, with ARMED_2 the same as ARMED,
        // so an armed bomb shakes.
        this.loadCell(ARMED_1, r.getDrawable(R.drawable.bomb), -1, 0);
        this.loadCell(ARMED_2, r.getDrawable(R.drawable.bomb));
        this.loadCell(ARMED_3, r.getDrawable(R.drawable.bomb), 1, 0);
        this.loadCell(BONUS, r.getDrawable(R.drawable.bonus));
        this.loadCell(ROCK, r.getDrawable(R.drawable.rock));
        this.loadCell(FLAG, r.getDrawable(R.drawable.flag));
        // The wall uses the rock picture.
        this.loadCell(WALL, r.getDrawable(R.drawable.rock));
        this.loadCell(SCORE, 3, r.getDrawable(R.drawable.score), r.getDrawable(R.drawable.wordframe));
        this.loadCell(MULTIPLIER, 3, r.getDrawable(R.drawable.multiplier), r.getDrawable(R.drawable.wordframe));
        this.loadCell(TIMES, r.getDrawable(R.drawable.times), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_0, r.getDrawable(R.drawable.count_0), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_1, r.getDrawable(R.drawable.count_1), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_2, r.getDrawable(R.drawable.count_2), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_3, r.getDrawable(R.drawable.count_3), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_4, r.getDrawable(R.drawable.count_4), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_5, r.getDrawable(R.drawable.count_5), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_6, r.getDrawable(R.drawable.count_6), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_7, r.getDrawable(R.drawable.count_7), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_8, r.getDrawable(R.drawable.count_8), r.getDrawable(R.drawable.frame));
        this.loadCell(DIGIT_9, r.getDrawable(R.drawable.count_9), r.getDrawable(R.drawable.frame));
        // TIMES_n draw the digit over an opaque magenta circle. The score bar's digits instead get
        // a frame overlay.
        this.loadCell(TIMES_0, r.getDrawable(R.drawable.count_0), 255, 255, 0, 255);
        this.loadCell(TIMES_1, r.getDrawable(R.drawable.count_1), 255, 255, 0, 255);
        this.loadCell(TIMES_2, r.getDrawable(R.drawable.count_2), 255, 255, 0, 255);
        this.loadCell(TIMES_3, r.getDrawable(R.drawable.count_3), 255, 255, 0, 255);
        this.loadCell(TIMES_4, r.getDrawable(R.drawable.count_4), 255, 255, 0, 255);
        this.loadCell(TIMES_5, r.getDrawable(R.drawable.count_5), 255, 255, 0, 255);
        this.loadCell(TIMES_6, r.getDrawable(R.drawable.count_6), 255, 255, 0, 255);
        this.loadCell(TIMES_7, r.getDrawable(R.drawable.count_7), 255, 255, 0, 255);
        this.loadCell(TIMES_8, r.getDrawable(R.drawable.count_8), 255, 255, 0, 255);
        this.loadCell(TIMES_9, r.getDrawable(R.drawable.count_9), 255, 255, 0, 255);
	}

    /**
     * Initialize the view by pulling the necessary drawables
     * out of the Resources.
     */
    private void initFirestarterView() {
        // Focus lets the view receive the D-pad key events that onKeyDown handles.
        setFocusable(true);
        setFocusableInTouchMode(true);
        mRedrawHandler = new RefreshHandler();
		// The slots must exist before reloadBitMaps fills them.
		this.resetCells(LAST_DRAWABLE);
        this.reloadBitMaps();
        // A 1 by 1 empty grid gives onDraw, touch handling and saveState valid arrays before any
        // game. mDisplayMode stays false until setMode shows the field.
        mXCellCount = 1;
        mYCellCount = 1;
        this.clearCells();
        mAndroidX = 1;
        mAndroidY = 1;
    }

    /**
     * Starts a new game.
     */
    protected void restartGame() {
	    // The update call comes after mPaused is cleared, so it starts the tick loop.
	    // setMode(RUNNING) then shows the field and ticks again.
	    mPaused = true;
        initNewGame();
	    mPaused = false;
	    this.update();
	    invalidate();
		this.setMode(RUNNING);
    }

    /**
     * Builds mBlockGrid from the level string. The first char gives the row count and the second
     * the number of variant groups; after that, every three chars give x, y and an object code.
     * Each call picks a random left-right mirror and a random variant group.
     */
    private void loadLevel() {
		Resources r = this.getContext().getResources();
		// Each load flips a coin for mirroring. A mirrored x becomes 15 - x, which keeps columns 1
		// to 14 inside the walls.
		boolean horiz = RNG.nextInt(2) == 0;
		String level = r.getString(mCurrentLevel);
		int point = 0;
		// 'A' (65) gives 1 + 3 = 4 rows. Row 0 holds the flags, and a level y goes to block row y
		// + 1.
		mBlockRows = level.charAt(point++) - 64 + 3;
		mBlockGrid = new int[16][mBlockRows];
		for (int x = 0; x < 16; x++) {
			mBlockGrid[x][0] = FLAG;
			for (int y = 1; y < mBlockRows; y++) {
				mBlockGrid[x][y] = -1;
			}
		}
		// Groups let one level hold variants. chosen is a random group from 1 to groupsize, or 0
		// when the level has no groups.
		int groupsize = level.charAt(point++) - 64;
		int chosen = groupsize > 0 ? RNG.nextInt(groupsize) + 1 : 0;
		int strLength = level.length();
		while (point < strLength) {
			int x = level.charAt(point++) - 64;
			if (horiz) {
				x = 15 - x;
			}
			int y = level.charAt(point++) - 64;
			// Object codes count down from '~' (126). '~' gives 0, which is ROCK in group 0; 'u'
			// (117) gives 9, which is group 1, object 0, also ROCK.
			int object = 126 - level.charAt(point++);
			// Group 0 objects always appear. Groups 1 to groupsize appear only when chosen. A
			// group above groupsize is dropped only when group - groupsize equals chosen, so it
			// appears in every other variant. With groupsize 2 and chosen 1: group 1 shows, 2 is
			// dropped, 3 is dropped and 4 shows.
			int group = object / lookup.length;
			if (group > 0) {
				object = object % lookup.length;
				if (group > groupsize) {
					if (group - groupsize== chosen) {
						object = -1;
					}
				} else if (group != chosen) {
					object = -1;
				}
			}
			if (object >= 0) {
				// Level row y lands in block row y + 1, below the flag row.
				mBlockGrid[x][y + 1] = lookup[object];
			}
		}
	}
    
    /**
     * Returns the next block row to feed into the field. mBlockRows counts down, so rows come out
     * from the highest index to row 0, the flags. One call after that loads the next level and
     * returns its highest row. A 4-row level gives 3, 2, 1, 0, then the next level begins.
     */
    private int getLine() {
    	mBlockRows--;
    	if (mBlockRows < 0) {
	    	mCurrentLevel++;
	    	// Past the last level resource, start again faster
	    	if (mCurrentLevel > R.string.Last_Level) {
	    		mCurrentLevel = R.string.First_Level;
	    		// A bigger step means fewer moves between shifts. At step 2 a row arrives every 10
	    		// moves; at step 4, every 5.
	    		if (mStepSize < mCellSize / 5) {
	    			mStepSize *= 2;
	    		}
	    	}
	    	loadLevel();
	    	mBlockRows--;
    	}
		return mBlockRows;
    }
    
    private void initNewGame() {
        mAndroidDirection = STILL;
        mXCellCount = 16;
        mYCellCount = 22;
		this.clearCells();
    	// Walls go on columns 0 and 15 of every row. Row shifts skip those columns, so the walls
    	// stay in place.
    	this.updateWalls();
    	// The android starts at column 8, row 16, with tinder and a fresh fire below it.
    	adjustView(8, 16, 0, 0);
        mCellGrid[mAndroidX][mAndroidY] = ROBOT;
        mCellGrid[mAndroidX][mAndroidY + 1] = TINDER;
        mCellGrid[mAndroidX][mAndroidY + 2] = FIRE_0;
        mCurrentLevel = R.string.First_Level;
        this.loadLevel();
        // Rows 10 up to 0 are filled in feed order, so row 10 gets the level's highest block row.
        // Rows 11 to 21 start empty apart from the android's column. A level shorter than 11 rows
        // runs on into the next one through getLine.
        for (int y = 10; y >= 0; y--) {
        	int blockRow = getLine();
        	for (int x = 1; x < 15; x++) {
        		mCellGrid[x][y] = mBlockGrid[x][blockRow];
        	}
        }
        // Per-game counters go back to their start values. mYOffset at 0 makes the first move
        // insert a row.
        mScore = 0;
        mYOffset = 0;
        mPushing = 0;
        mBombBonus = 0;
        mHotBot = false;
        mClearancePenalty = 0;
        mMultiplier = 1;
        mSuperBonus = false;
        proximityAlert[2] = proximityAlert[1] = proximityAlert[0] = false;
        mKicking = true;
	}

    /**
     * Persist your state here
     */
    protected Bundle saveState() {
	    // Stores the grid sparsely. The time to the next tick is stored as a delay, so
	    // restoreState can rebase it on the clock at restore time.
	    final Bundle map = new Bundle();
        map.putInt("mXCellCount", mXCellCount);
        map.putInt("mYCellCount", mYCellCount);
        // mSprite carries the current incendiary and armed frames.
        map.putIntArray("mSprite", mSprite);
        map.putIntArray("mCellGrid", flattenCells());
	    map.putLong("currentDelay", mNextMove - System.currentTimeMillis());
        map.putLong("mScore", mScore);
        map.putInt("mMultiplier", mMultiplier);
        map.putInt("mPushing", mPushing);
        map.putInt("mBombBonus", mBombBonus);
        map.putInt("mBombX", mBombX);
        map.putInt("mBombY", mBombY);
        map.putInt("mCurrentLevel", mCurrentLevel);
        map.putInt("mBlockRows", mBlockRows);
        map.putInt("mAndroidX", mAndroidX);
        map.putInt("mAndroidY", mAndroidY);
        map.putInt("mXViewOffset", mXViewOffset);
        map.putInt("mYViewOffset", mYViewOffset);
        map.putBoolean("mHotBot", mHotBot);
        map.putBoolean("mKicking", mKicking);
        map.putInt("mYOffset", mYOffset);
        map.putInt("mReason", mReason);
        map.putLong("mMode", mMode);
        map.putBoolean("mDisplayMode", mDisplayMode);
	    return map;
	}

    /**
     * Restore your game state here
     */
    protected void restoreState(Bundle map) {
        // The counts must be set before clearCells sizes the grids that expandCells fills.
        mXCellCount = map.getInt("mXCellCount");
        mYCellCount = map.getInt("mYCellCount");
		this.clearCells();
        // The saved array replaces the static mSprite, frames included.
        mSprite = map.getIntArray("mSprite");
        this.expandCells(map.getIntArray("mCellGrid"));
	    mNextMove = System.currentTimeMillis() + map.getLong("currentDelay");
        mScore = map.getLong("mScore");
        mMultiplier = map.getInt("mMultiplier");
        mPushing = map.getInt("mPushing");
        mBombBonus = map.getInt("mBombBonus");
        mBombX = map.getInt("mBombX");
        mBombY = map.getInt("mBombY");
        mCurrentLevel = map.getInt("mCurrentLevel");
        // Rebuilding the level draws a new random mirror and group, then the saved row position is
        // restored. Before a first game there is no level to rebuild.
        if (mCurrentLevel != -1) {
        	this.loadLevel();
        }
        // Read after loadLevel, which would otherwise leave it at the level's full height.
        mBlockRows = map.getInt("mBlockRows");
    	// The saved view origin is applied first, then adjustView pulls it around the android if
    	// the margins need it.
    	adjustView(map.getInt("mAndroidX"), map.getInt("mAndroidY"), map.getInt("mXViewOffset"), map.getInt("mYViewOffset"));
        mHotBot = map.getBoolean("mHotBot");
        mKicking = map.getBoolean("mKicking");
        mYOffset = map.getInt("mYOffset");
        mReason = map.getInt("mReason");
	    // setMode needs setActivity to have run. A saved RUNNING mode restarts the tick loop here.
	    this.setMode(map.getLong("mMode"));
	}

    protected void recoverState() {
    	// Goes back to the start screen. The grid and score are left as they are.
    	setMode(READY);
    }

    // Handle and keystrokes here
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
	    // Centre starts a game only from READY or OVER. Direction keys set the pending move in any
	    // mode and post a tick right away, so a move happens at once instead of waiting for the
	    // next 100 ms tick.
	    boolean bHandled = false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				&& (mMode == READY || mMode == OVER)) {
			mCurrentLevel = R.string.First_Level;
			this.initNewGame();
		    this.setMode(RUNNING);
		    update();
		    bHandled = true;
	    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
	    	mAndroidDirection = NORTH;
	    	mRedrawHandler.sleep(0);
		    bHandled = true;
	    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
	    	mAndroidDirection = EAST;
	    	mRedrawHandler.sleep(0);
		    bHandled = true;
	    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
	    	mAndroidDirection = SOUTH;
	    	mRedrawHandler.sleep(0);
		    bHandled = true;
	    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
	    	mAndroidDirection = WEST;
	    	mRedrawHandler.sleep(0);
		    bHandled = true;
	    } else {
	    	bHandled = super.onKeyDown(keyCode, msg);
	    }
	    return bHandled;
    }
	
    private float mTouchStartX;
    private float mTouchStartY;

    // Handle and drags here
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the field is hidden, touches are consumed but ignored.
        int xLimit = Math.min(mXCellCount, mXViewCount);
        int yLimit = Math.min(mYCellCount, mYViewCount);
	    if (mDisplayMode == false || xLimit <= 0 || yLimit <= 0) {
	    	return true;
	    }
       	switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the press point is kept; the swipe is judged when the finger lifts.
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			break;
	        
		case MotionEvent.ACTION_UP:
			float nXSize = Math.abs(mTouchStartX - event.getX());
			float nYSize = Math.abs(mTouchStartY - event.getY());
			// The longer axis wins, and equal lengths count as vertical. A tap with no movement
			// therefore gives 0 > 0, false, then a failed upward test, and moves the android
			// SOUTH.
			if (nXSize > nYSize) {
				if (mTouchStartX > event.getX()) {
			    	mAndroidDirection = WEST;
			    	mRedrawHandler.sleep(0);
				} else {
			    	mAndroidDirection = EAST;
			    	mRedrawHandler.sleep(0);
				}
			} else {
				if (mTouchStartY > event.getY()) {
			    	mAndroidDirection = NORTH;
			    	mRedrawHandler.sleep(0);
				} else {
			    	mAndroidDirection = SOUTH;
			    	mRedrawHandler.sleep(0);
				}
			}
			break;
        }
    	// Returning true for ACTION_DOWN is what makes Android deliver the matching ACTION_UP to
    	// this view.
    	return true;
    }

    protected void pause() {
        // update returns early while mPaused is set and posts nothing, which stops the tick loop.
        // The time left to the next tick is kept for resume.
        mPaused = true;
        mSuspendDelay = mNextMove - System.currentTimeMillis();
    }


    protected void resume() {
	    // Rebases mNextMove on the current clock and restarts the loop after the delay that was
	    // left.
	    mNextMove = System.currentTimeMillis() + mSuspendDelay;
        mPaused = false;
        mRedrawHandler.sleep(mSuspendDelay);
    }

    protected void setMode(long mode) {
    	mMode = mode;
    	// RUNNING shows the field, hides the blurb and ticks. READY and OVER fill the blurb text
    	// and button label instead.
    	switch ((int) mode) {
    	case RUNNING:
    		setDisplayMode(true);
            mBlurbView.setVisibility(View.INVISIBLE);
    		this.update();
    		break;
    	default:
    		CharSequence str = "";
    		CharSequence cont = "";
    		Resources r = this.getContext().getResources();
    		switch ((int) mode) {
    		case READY:
    			str = r.getText(R.string.app_version);
    			cont = r.getText(R.string.text_start);
    			break;
    		case OVER:
    			// The stored high score is read before any write, so the message compares against
    			// the old best. Beating 500 with 600 saves 600 and shows the new-high-score text.
    			SharedPreferences sp = mCurrentActivity.getSharedPreferences(Firestarter.PREFERENCES_NAME, Context.MODE_PRIVATE);
    			long gameHighScore = sp.getLong(Firestarter.PREFERENCE_GAME_HIGH_SCORE, 0);
    			if (gameHighScore < mScore) {
    				SharedPreferences.Editor ed = sp.edit();
    				ed.putLong(Firestarter.PREFERENCE_GAME_HIGH_SCORE, mScore);
    				ed.commit();
    			}
    			str = r.getString(R.string.mode_lose_prefix)
    				   +r.getString(mReason)
				       +r.getString(R.string.mode_lose_score)
				       +mScore
				       +(mScore > gameHighScore ? r.getString(R.string.mode_game_new_high_score) : (r.getString(R.string.mode_game_high_score)+gameHighScore));
    			cont = r.getText(R.string.text_restart);
    			break;
    		}
	        mStatusText.setText(str);
	        mButton.setText(cont);
	        mBlurbView.setVisibility(View.VISIBLE);
    		// The field stays drawn under the game-over blurb. Before a first game there is none.
    		setDisplayMode(mode == OVER);
    	    break;
    	}
    	return;
    }
    
    /**
     * Handles updating the game logic.
     */
    protected void update() {
    	// READY and pause end the loop because no new message is posted. OVER keeps it running, so
    	// the sprite frames and the death animation still redraw.
    	if (mMode == READY || mPaused) { return; }
    	long now = System.currentTimeMillis();
	    // The 5 ms slack lets a tick that fires slightly early still count. A message handled 3 ms
	    // before mNextMove runs the sprite step.
	    if (mNextMove - now < 5) {
	    	updateSprites();
		    mNextMove = now + mMoveDelay;
	    }
	    // Moves are not tied to the 100 ms cadence. A key or swipe posts an immediate tick, and
	    // the move happens then.
	    if (mKicking && mAndroidDirection != STILL) {
	    	updateFirestarter();
	    }
	    // Re-arms the single pending tick for the time left until mNextMove: 100 ms after a sprite
	    // step, otherwise whatever remains.
	    mRedrawHandler.sleep(mNextMove - now);
    	return;
    }

    /** 
     * Fill the left and right columns with wall.
     */
    private void updateWalls() {
        // Columns 0 and xLimit - 1 become WALL on every row.
        int xLimit = mXCellCount;
        int yLimit = mYCellCount;
        for (int y = 0; y < yLimit; y++) {
        	mCellGrid[0][y] = WALL;
        	mCellGrid[xLimit - 1][y] = WALL;
        }
        return;
    }

    /**
     * Advance the animated sprites and the cave-ins.
     */
    private void updateSprites() {
        /*
         * Do the sprites
         */
        int step = mSprite[INCENDARY];
        if (step == INCENDARY_3) {
        	mSprite[INCENDARY] = INCENDARY;
        } else if (step == INCENDARY) {
        	mSprite[INCENDARY] = INCENDARY_1;
        } else {
        	mSprite[INCENDARY]++;
        }
        step = mSprite[ARMED];
        if (step == ARMED_3) {
        	mSprite[ARMED] = ARMED;
        } else if (step == ARMED) {
        	mSprite[ARMED] = ARMED_1;
        } else {
        	mSprite[ARMED]++;
        }
        
        /*
         * Do the Cave-Ins
         */
        if (mKicking) {
        	// Cave-ins stop once the game is lost. A new aim is drawn only when the delay reaches
        	// 0; otherwise the delay drops by one per tick.
        	if (mRandomDelay == 0) {
        		// A pause of 0 to 4 ticks before the next aim change, unless a strike below
        		// overrides it.
        		mRandomDelay = RNG.nextInt(5);
        		int random = RNG.nextInt(14) + 1;
        		// The column steps toward a random target from 1 to 14, by 0 to 2 cells plus the
        		// drift, and is clamped to columns 1 to 14. At mRandomX 5 with target 9, a roll of
        		// 2 and drift 1, it moves to 8.
        		if (mRandomX < random) {
        			mRandomX = Math.max(1, Math.min(14, mRandomX + RNG.nextInt(3) + mRandomXAttractor));
        		} else if (mRandomX > random) {
        			mRandomX = Math.min(14, Math.max(1, mRandomX - RNG.nextInt(3) + mRandomXAttractor));
        		}
        		// Both wall rows aim within 0 to mYCellCount - 2, so strikes land at row 20 or
        		// above.
        		random = RNG.nextInt(mYCellCount - 2);
        		if (mRandomYLeft < random) {
        			mRandomYLeft = Math.max(0, Math.min(mYCellCount - 2, mRandomYLeft + RNG.nextInt(3) + mRandomYAttractor));
        		} else if (mRandomYLeft > random) {
        			mRandomYLeft = Math.min(mYCellCount - 2, Math.max(0, mRandomYLeft - RNG.nextInt(3) + mRandomYAttractor));
        		}
        		random = RNG.nextInt(mYCellCount - 2);
        		if (mRandomYRight < random) {
        			mRandomYRight = Math.max(0, Math.min(mYCellCount - 2, mRandomYRight + RNG.nextInt(3) + mRandomYAttractor));
        		} else if (mRandomYRight > random) {
        			mRandomYRight = Math.min(mYCellCount - 2, Math.max(0, mRandomYRight - RNG.nextInt(3) + mRandomYAttractor));
        		}
        		// Matching wall rows mean a strike at (mRandomX, that row). The 5-tick delay makes
        		// onDraw flash the strike on 5, 3 and 1.
        		if (mRandomYLeft == mRandomYRight) {
        			mRandomDelay = 5;
        			int x = mRandomX;
        			int y = mRandomYLeft;
        			int targetX;
        			int targetY;
        			// The struck cell decides the effect. Each case that lights a cell also heats
        			// its four orthogonal neighbours, and a neighbour in row -1 throws and is
        			// skipped.
        			switch (mCellGrid[x][y]) {
        			// A struck bomb arms at once, so it explodes on the android's next move.
        			// Neighbouring trees and tinder light as FIRE_0, incendiaries arm, and an
        			// android next to it turns hot.
        			case BOMB:
        			case INCENDARY:
        				mCellGrid[x][y] = ARMED;
        				targetX = x;
        				targetY = y - 1;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x;
        				targetY = y + 1;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x - 1;
        				targetY = y;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x + 1;
        				targetY = y;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				break;
        			// A direct hit on the android makes it hot. Its neighbours then light the same
        			// way.
        			case ROBOT:
        				mHotBot = true;
        				mCellGrid[x][y] = HOTBOT;
        				targetX = x;
        				targetY = y - 1;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x;
        				targetY = y + 1;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x - 1;
        				targetY = y;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x + 1;
        				targetY = y;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				break;
        			case TREE_0:
        			case TREE_1:
        			case TREE_2:
        			case TREE_3:
        			case TREE_4:
        			case TOUCHED_0:
        			case TOUCHED_1:
        			case TOUCHED_2:
        			case TOUCHED_3:
        			case TOUCHED_4:
        			case TINDER:
        			case FIRE_0:
        			case FIRE_1:
        			case FIRE_2:
        			case FIRE_3:
        			case FIRE_4:
        			case FIRE_5:
        			case FIRE_6:
        				// Any tree, touched tree, tinder or young fire jumps to FIRE_7, three
        				// moves from burning out, and lights its neighbours.
        				mCellGrid[x][y] = FIRE_7;
        				targetX = x;
        				targetY = y - 1;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x;
        				targetY = y + 1;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x - 1;
        				targetY = y;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				targetX = x + 1;
        				targetY = y;
        				try {
        					int targeted = mCellGrid[targetX][targetY];
        					if (targeted == INCENDARY) {
        						mCellGrid[targetX][targetY] = ARMED;
        					} else if (targeted >= TREE_0 && targeted <= TINDER) {
        						mCellGrid[targetX][targetY] = FIRE_0 ;
        					} else if (targeted == ROBOT) {
        						mHotBot = true;
        						mCellGrid[targetX][targetY] = HOTBOT;
        					}
        				} catch (final ArrayIndexOutOfBoundsException ex) {
        					// off the grid
        				}
        				break;
        			// A struck bonus is destroyed. The multiplier drops to 1, and the animation
        			// slides the 1 out from the struck cell.
        			case BONUS:
        				mMultiplier = 1;
        				mSuperBonus = false;
        				mBonusX = mRandomX;
                        mBonusY = mRandomYLeft;
        				mCellGrid[mRandomX][mRandomYLeft] = -1;
        				mFlashBonus  = 8;
        				break;
        				default:
        					// Any other code, empty included, counts as a miss. It gets a one-tick
        					// delay, so only one flash frame shows.
        					mRandomDelay = 1;
            	 	break;
        			}
        			// Reaching an edge of the aim range reverses the drift so the aim turns back.
        			// This happens only on ticks when a strike lands.
        			if (mRandomX == 1 || mRandomX == 14) {
        				mRandomXAttractor *= -1;
        			}
        			if (mRandomYLeft == 0 || mRandomYLeft == mYCellCount -2) {
        				mRandomYAttractor *= -1;
        			}
        		}
            } else {
        		mRandomDelay--;
            }
        }
        return;
    }

	/**
	 * Move the Firestarter one step and update the fire and bombs around it.
	 */
	private void updateFirestarter() {
		// The pending direction is used up here, so each key or swipe gives one step. The drifts
		// restart at 0 and are set from the new direction to steer the cave-in aim.
		int direction = mAndroidDirection;
        int multiplier = mMultiplier;
        int xLimit = mXCellCount;
        int yLimit = mYCellCount;
        int targetX = mAndroidX;
        int targetY = mAndroidY;
        mAndroidDirection = STILL;
        mRandomXAttractor = mRandomYAttractor = 0;
		switch (direction) {
		case NORTH:
            targetY -= 1;
            // NORTH drifts the aim right and up. SOUTH drifts it left and up, EAST right and down,
            // WEST left and down.
            mRandomXAttractor = 1;
            mRandomYAttractor = -1;
			break;
		
		case SOUTH:
            targetY += 1;
            mRandomXAttractor = mRandomYAttractor = -1;
			break;
		
		case EAST:
            targetX += 1;
            mRandomXAttractor = mRandomYAttractor = 1;
			break;
		
		case WEST:
            targetX -= 1;
            mRandomXAttractor = -1;
            mRandomYAttractor = 1;
			break;
		
		default:
			return;
		}
		
        // The android stays within columns 1 to 14 and rows 0 to 20. A move out of that range is
        // dropped, and nothing else changes.
        if (targetX < 1 || targetY < 0 || targetX > xLimit - 2 || targetY > yLimit - 2) {
        	return;
        }
        
        int targeted = mCellGrid[targetX][targetY];
        if (targeted >= 0) {
            switch (targeted) {
            // An incendiary is pushed one cell further in the same direction, but only into an
            // empty, in-range cell; otherwise the move is blocked. When the push succeeds, the
            // android steps into the cell the bomb left.
            case INCENDARY: {
	        	int nextX = targetX;
	        	int nextY = targetY;
	        	switch (direction) {
	        		case NORTH:
	        			nextY -= 1;
	        			break;
	        		case SOUTH:
	                    nextY += 1;
	        			break;
	        		case EAST:
	                    nextX += 1;
	        			break;
	        		case WEST:
	                    nextX -= 1;
	        			break;
	        	}
        		if (nextX < 1 || nextY < 0 || nextX > xLimit - 2 || nextY > yLimit - 2) {
        			return;
        		}
        		if (mCellGrid[nextX][nextY] < 0) {
        			mCellGrid[nextX][nextY] = targeted;
        			break;
        		}
        		return;
            }
            case BONUS:
            	// A bonus raises the multiplier, up to 9. A bonus collected at 9 scores SUPERBONUS
            	// instead and shows it.
            	if (multiplier < 9) {
            		++mMultiplier;
            		mBonusX = targetX;
                    mBonusY = targetY;
            	} else {
            		mSuperBonus = true;
            		mScore += SUPERBONUS;
            	}
            	mFlashBonus = 8;
            	break;
            // A flag can be walked on and triggers the clearance sweep below.
            case FLAG:
            	break;
            // Any other occupied cell blocks the move, and nothing else in this method runs.
            default:
            	return;
            }
        }

            // A move ending in row 0 forces a row shift by zeroing mYOffset and scores a growing
            // push bonus: consecutive pushes at multiplier 2 add 20, 40 and 60. It uses
            // mMultiplier, so a bonus collected on the same step counts. Any other move resets the
            // streak.
            if (targetY < 1) {
            	mYOffset = 0;
            	++mPushing;
            	mScore += (mPushing * 10 * mMultiplier);
            } else {
            	mPushing = 0;
            }
            
            // A row shift is due when the scroll has reached 0: every 10 moves at step 2, every 5
            // at step 4, or at once after a push.
            if (mYOffset == 0) {
            	// The sliding multiplier starts one row lower, to follow the bonus cell as it
            	// shifts.
            	if (mFlashBonus > 0) {
            		mBonusY += 1;
            	}
        		// The bottom row is about to be dropped. A bonus there is lost and the multiplier
        		// resets; any tree or fire there ends the game.
        		for (int x = 1; x < xLimit - 1; x++) {
            		int bottomCell = mCellGrid[x][yLimit - 1];
            		switch (bottomCell) {
            		case BONUS:
                		mMultiplier = 1;
            			mSuperBonus = false;
                    	mBonusX = x;
                        mBonusY = yLimit - 1;
            			mCellGrid[x][yLimit - 1] = -1;
            			mFlashBonus = 8;
            			break;
            			default:
            				if (bottomCell >= TREE_0 && bottomCell <= FIRE_9) {
                         		mReason =  R.string.mode_lose_reason_end;
                         		mKicking = false;
            				}
            				break;
            		}
            	}
            	// The field is drawn one cell higher, then scrolls down by mStepSize per move
            	// until the next shift.
            	mYOffset = -mCellSize;
            	int blockRow = getLine();
	    		// Each play column moves down a row, dropping row 21, and row 0 takes the next
	    		// level row. The walls in columns 0 and 15 are not touched.
	    		for (int x = 1; x < xLimit - 1; x++) {
	    			for (int y = yLimit - 1; y > 0; y--) {
	    				mCellGrid[x][y] = mCellGrid[x][y - 1];
	    			}
	    			mCellGrid[x][0] = mBlockGrid[x][blockRow];
	    		}
            	// The old cell and the target both moved down with the field.
            	mAndroidY++;
            	targetY++;
            }
            mYOffset += mStepSize;

        	// The cell the android leaves becomes fresh fire if it was hot, or otherwise tinder
        	// that later fire can light.
        	mCellGrid[mAndroidX][mAndroidY] = mHotBot ? FIRE_0 : TINDER;
        	mHotBot = false;
            
            mClearancePenalty = 0;
            // Stepping on a flag sweeps every play cell from the flag's row down to row 20. Each
            // tree costs the move's starting multiplier, and trees or touched trees spoil the
            // bonus. Burnable, fire, bomb, rock and flag cells are emptied, a bonus is removed
            // with the multiplier reset, and other cells stay. A sweep finding no trees scores
            // SUPERBONUS; three untouched trees at multiplier 2 score -6.
            if (targeted == FLAG) {
            	mClearanceBonus = true;
        		for (int x = 1; x < xLimit - 1; x++) {
	        		for (int y = targetY; y < yLimit - 1; y++) {
	        			try {
	        				int cell = mCellGrid[x][y];
	        				switch (cell) {
	        				case TREE_0:
	        				case TREE_1:
	        				case TREE_2:
	        				case TREE_3:
	        				// Falls through, so an untouched tree both costs points and spoils the
	        				// bonus, and is then emptied.
	        				case TREE_4:	mClearancePenalty -= multiplier;
	        				case TOUCHED_0:
	        				case TOUCHED_1:
	        				case TOUCHED_2:
	        				case TOUCHED_3:
	        				case TOUCHED_4:	mClearanceBonus = false;
	        					break;
	        				case BOMB:
	        				case FLAG:
	        				case INCENDARY:
	        				case ARMED:
	        				case SPARK:
	        				case FIRE_0:
	        				case FIRE_1:
	        				case FIRE_2:
	        				case FIRE_3:
	        				case FIRE_4:
	        				case FIRE_5:
	        				case FIRE_6:
	        				case FIRE_7:
	        				case FIRE_8:
	        				case FIRE_9:
	        				case ROCK:
	        				case TINDER:	break;
	        				case BONUS:
	        					mMultiplier = 1;
	        					mSuperBonus = false;
	        					mFlashBonus = 8;
	        					mCellGrid[x][y] = -1;
	        					// continue skips the emptying below, since the bonus cell is
	        					// already cleared.
	        					continue;
	        				default:
	        					continue;
	        				}
	        				mCellGrid[x][y] = -1;
	                	} catch (final ArrayIndexOutOfBoundsException ex) {
	                		continue;
	                	}
	        		}
	        	}
        		if (mClearanceBonus) {
        			mClearancePenalty = SUPERBONUS;
        		}
        		mScore += mClearancePenalty;
            	// After a sweep the android counts as hot.
            	mHotBot = true;
            }

        	// Move the android
            mCellGrid[targetX][targetY] = ROBOT;
            
            // Heat the neighbouring trees and bombs, top, bottom, left and right
            try {
            	// Heats each orthogonal neighbour. A tree k becomes TOUCHED_k by adding 5, and a
            	// bomb becomes INCENDARY. FIRE_1 to FIRE_8 make the android hot. A spark burns out
            	// as FIRE_9, heats the three cells around it on the far side, and makes the
            	// android hot.
            	targeted = mCellGrid[targetX][targetY - 1];
            	if (targeted >= TREE_0 && targeted <= TREE_4) {
                	mCellGrid[targetX][targetY - 1] += 5;
                } else if (targeted == BOMB) {
            		mCellGrid[targetX][targetY - 1] = INCENDARY;
                } else if (targeted >= FIRE_1 && targeted <= FIRE_8) {
            		mHotBot = true;
                } else if (targeted == SPARK) {
            		mCellGrid[targetX][targetY - 1] = FIRE_9;
                	try {
                    	// For a spark above, these are the cell beyond it and the two beside it.
                    	// An index off the grid just skips that cell.
                    	targeted = mCellGrid[targetX][targetY - 2];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX][targetY - 2] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX][targetY - 2] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX - 1][targetY - 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX - 1][targetY - 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX - 1][targetY - 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX + 1][targetY - 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX + 1][targetY - 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX + 1][targetY - 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
            		mHotBot = true;
                }
            } catch (final ArrayIndexOutOfBoundsException ex) {
            	// off the grid
            }
            try {
            	targeted = mCellGrid[targetX][targetY + 1];
            	if (targeted >= TREE_0 && targeted <= TREE_4) {
                	mCellGrid[targetX][targetY + 1] += 5;
                } else if (targeted == BOMB) {
            		mCellGrid[targetX][targetY + 1] = INCENDARY;
                } else if (targeted >= FIRE_1 && targeted <= FIRE_8) {
            		mHotBot = true;
                } else if (targeted == SPARK) {
            		mCellGrid[targetX][targetY + 1] = FIRE_9;
                	try {
                    	targeted = mCellGrid[targetX][targetY + 2];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX][targetY + 2] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX][targetY + 2] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX - 1][targetY + 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX - 1][targetY + 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX - 1][targetY + 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX + 1][targetY + 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX + 1][targetY + 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX + 1][targetY + 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
            		mHotBot = true;
                }
            } catch (final ArrayIndexOutOfBoundsException ex) {
            	// off the grid
            }
            try {
            	targeted = mCellGrid[targetX - 1][targetY];
            	if (targeted >= TREE_0 && targeted <= TREE_4) {
                	mCellGrid[targetX - 1][targetY] += 5;
                } else if (targeted == BOMB) {
            		mCellGrid[targetX - 1][targetY] = INCENDARY;
                } else if (targeted >= FIRE_1 && targeted <= FIRE_8) {
            		mHotBot = true;
                } else if (targeted == SPARK) {
            		mCellGrid[targetX - 1][targetY] = FIRE_9;
                	try {
                    	targeted = mCellGrid[targetX - 1][targetY - 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX - 1][targetY - 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX - 1][targetY - 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX - 1][targetY + 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX - 1][targetY + 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX - 1][targetY + 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX - 2][targetY];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX - 2][targetY] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX - 2][targetY] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
            		mHotBot = true;
                }
            } catch (final ArrayIndexOutOfBoundsException ex) {
            	// off the grid
            }
            try {
            	targeted = mCellGrid[targetX + 1][targetY];
            	if (targeted >= TREE_0 && targeted <= TREE_4) {
                	mCellGrid[targetX + 1][targetY] += 5;
                } else if (targeted == BOMB) {
            		mCellGrid[targetX + 1][targetY] = INCENDARY;
                } else if (targeted >= FIRE_1 && targeted <= FIRE_8) {
            		mHotBot = true;
                } else if (targeted == SPARK) {
            		mCellGrid[targetX + 1][targetY] = FIRE_9;
                	try {
                    	targeted = mCellGrid[targetX + 1][targetY - 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX + 1][targetY - 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX + 1][targetY - 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX + 1][targetY + 1];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX + 1][targetY + 1] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX + 1][targetY + 1] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
                	try {
                    	targeted = mCellGrid[targetX + 2][targetY];
                    	if (targeted >= TREE_0 && targeted <= TREE_4) {
                        	mCellGrid[targetX + 2][targetY] += 5;
                        } else if (targeted == BOMB) {
                    		mCellGrid[targetX + 2][targetY] = INCENDARY;
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {
                    }
            		mHotBot = true;
                }
            } catch (final ArrayIndexOutOfBoundsException ex) {
            	// off the grid
            }
            
            // heat it up
        	boolean heating = true;
        	// Touch spreads through connected trees. Each pass turns every tree next to a touched
        	// tree into its touched form, and passes repeat until one changes nothing. A bomb next
        	// to a touched tree becomes incendiary, but that does not count as a change.
        	while (heating) {
        		heating = false;
                for (int x = 0; x < xLimit; x++) {
                    for (int y = 0; y < yLimit; y++) {
                    	targeted = mCellGrid[x][y];
                    	if (targeted < TREE_0 || targeted > TREE_4) {
                        	if (targeted == BOMB) {
                                targeted = -1;
                                try {
                                	// A neighbour off the grid throws and leaves targeted at -1,
                                	// which matches nothing.
                                	targeted = mCellGrid[x][y - 1];
                                } catch (final ArrayIndexOutOfBoundsException ex) {
                                }
                            	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                            		mCellGrid[x][y] = INCENDARY;
                            	} else {
                                    targeted = -1;
                                    try {
                                    	targeted = mCellGrid[x][y + 1];
                                    } catch (final ArrayIndexOutOfBoundsException ex) {
                                    }
                                	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                                		mCellGrid[x][y] = INCENDARY;
                                	} else {
                                        targeted = -1;
                                        try {
                                        	targeted = mCellGrid[x - 1][y];
                                        } catch (final ArrayIndexOutOfBoundsException ex) {
                                        }
                                    	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                                    		mCellGrid[x][y] = INCENDARY;
                                    	} else {
                                            targeted = -1;
                                            try {
                                            	targeted = mCellGrid[x + 1][y];
                                            } catch (final ArrayIndexOutOfBoundsException ex) {
                                            }
                                        	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                                        		mCellGrid[x][y] = INCENDARY;
                                        	}
                                        }
                                    }
                                }
                        	}
                    		continue;
                    	}
                		targeted = -1;
                        try {
                        	targeted = mCellGrid[x][y - 1];
                        } catch (final ArrayIndexOutOfBoundsException ex) {
                        }
                    	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                    		mCellGrid[x][y] += 5;
                    		heating = true;
                    	} else {
                    		targeted = -1;
                            try {
                            	targeted = mCellGrid[x][y + 1];
                            } catch (final ArrayIndexOutOfBoundsException ex) {
                            }
                        	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                        		mCellGrid[x][y] += 5;
                        		heating = true;
                        	} else {
                        		targeted = -1;
                                try {
                                	targeted = mCellGrid[x - 1][y];
                                } catch (final ArrayIndexOutOfBoundsException ex) {
                                }
                            	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                            		mCellGrid[x][y] += 5;
                            		heating = true;
                            	} else {
                            		targeted = -1;
                                    try {
                                    	targeted = mCellGrid[x + 1][y];
                                    } catch (final ArrayIndexOutOfBoundsException ex) {
                                    }
                                	if (targeted >= TOUCHED_0 && targeted <= TOUCHED_4) {
                                		mCellGrid[x][y] += 5;
                                		heating = true;
                                	}
                            	}
                        	}
                    	}
                    }
                }
        	}
        	
        	// Anything catches fire or blows up the automagical way
        	for (int x = 0; x < xLimit; x++) {
                for (int y = 0; y < yLimit; y++) {
                	// The snapshot fixes the state for the burn pass. Fire lit during this pass
                	// reads as its old code, so flames spread one cell per move.
                	mCellCurrent[x][y] = mCellGrid[x][y];
            	}
            }

        	// The bomb bonus shows only the points from this move's explosions.
        	mBombBonus = 0;
        	for (int x = 0; x < xLimit; x++) {
                for (int y = 0; y < yLimit; y++) {
                	// Each cell's next code is worked out from the snapshot into sprite and
                	// written back to the grid at the end.
                	int sprite = mCellCurrent[x][y];
                	if (sprite < 0) {
                		continue;
                	}
                	switch (sprite) {
                	// An incendiary arms when any orthogonal neighbour holds fire at least one
                	// move old, FIRE_1 to FIRE_9. It explodes on the next move.
                	case INCENDARY:
                		targeted = -1;
                        try {
                        	targeted = mCellCurrent[x][y - 1];
                        } catch (final ArrayIndexOutOfBoundsException ex) {
                        }
                    	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                    		sprite = ARMED;
                    	} else {
                    		targeted = -1;
                            try {
                            	targeted = mCellCurrent[x][y + 1];
                            } catch (final ArrayIndexOutOfBoundsException ex) {
                            }
                        	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                        		sprite = ARMED;
                        	} else {
                        		targeted = -1;
                                try {
                                	targeted = mCellCurrent[x - 1][y];
                                } catch (final ArrayIndexOutOfBoundsException ex) {
                                }
                            	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                            		sprite = ARMED;
                            	} else {
                            		targeted = -1;
                                    try {
                                    	targeted = mCellCurrent[x + 1][y];
                                    } catch (final ArrayIndexOutOfBoundsException ex) {
                                    }
                                	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                                		sprite = ARMED;
                                	}
                            	}
                        	}
                    	}
                		break;
                	case ARMED:
                		// An armed bomb explodes now. Its own cell empties, and every other cell
                		// of the 7 by 7 square around it is hit.
                		sprite = -1;
                		mBombX = x;
                		mBombY = y;
            			for (int xOffset = -RANGE; xOffset <= RANGE; xOffset++) {
            				for (int yOffset = -RANGE; yOffset <= RANGE; yOffset++) {
            					if (xOffset == 0 && yOffset == 0) { continue; }
            					try {
            						// Cases fall through: the less burnt the cell, the more it scores
            						switch (mCellCurrent[x + xOffset][y + yOffset]) {
            						// The android inside the blast loses the game.
            						case ROBOT:
                                		mReason =  R.string.mode_lose_reason_bombed;
                                		mKicking = false;
            							continue;
                        		// A tree, touched tree or tinder scores 10 times the multiplier,
                        		// FIRE_0 scores 9, and so on down to FIRE_8 at 1; at multiplier 3
                        		// one tree adds 30. All of them become FIRE_9 and vanish on the
                        		// next move.
                        		case TREE_0:
                        		case TREE_1:
                        		case TREE_2:
                        		case TREE_3:
                        		case TREE_4:
                        		case TOUCHED_0:
                        		case TOUCHED_1:
                        		case TOUCHED_2:
                        		case TOUCHED_3:
                        		case TOUCHED_4:
                        		case TINDER:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_0:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_1:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_2:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_3:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_4:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_5:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_6:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_7:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
                        		case FIRE_8:
                        			mBombBonus += multiplier;
                        			mScore += multiplier;
									break;
                                	// Rock and spark score nothing, but they still burn to FIRE_9.
                                	case ROCK:
                                	case SPARK:
                                		break;
            						// Other bombs in range arm in the grid and explode on the next
            						// move, a chain reaction. -1 in the snapshot stops this pass
            						// from reading them again.
            						case BOMB:
            						case INCENDARY:
		                            	mCellGrid[x + xOffset][y + yOffset] = ARMED;
		                            	mCellCurrent[x + xOffset][y + yOffset] = -1;
									continue;
								case BONUS:
									// A bonus in the blast is destroyed, and the multiplier resets
									// to 1.
									mMultiplier = 1;
									mSuperBonus = false;
									mFlashBonus = 8;
		                            	mCellGrid[x + xOffset][y + yOffset] = -1;
		                            	mCellCurrent[x + xOffset][y + yOffset] = -1;
									continue;
            						// Empty cells, walls, flags, FIRE_9 and any other codes are
            						// left alone.
            						default:
            							continue;
            						}
									// The -1 keeps a cell later in the scan from being processed
									// again under its old code.
									mCellGrid[x + xOffset][y + yOffset] = FIRE_9;
				                	mCellCurrent[x + xOffset][y + yOffset] = -1;
            					} catch (final ArrayIndexOutOfBoundsException ex) {
            						continue;
            					}
            				}
            			}
            			((Firestarter) mCurrentActivity).vibrate(100);
            			break;
                	// FIRE_9 empties and younger fire ages one stage. FIRE_0 reaches FIRE_9 after
                	// nine moves and is gone on the tenth.
                	case FIRE_9: sprite = -1; break;
                	case FIRE_0:
                	case FIRE_1:
                	case FIRE_2:
                	case FIRE_3:
                	case FIRE_4:
                	case FIRE_5:
                	case FIRE_6:
                	case FIRE_7:
                	case FIRE_8: ++sprite; break;
                	// Touched trees and tinder catch fire next to fire at least one move old,
                	// scoring the multiplier. Untouched trees fall to the default case and do not
                	// catch fire this way.
                	case TOUCHED_0:
                	case TOUCHED_1:
                	case TOUCHED_2:
                	case TOUCHED_3:
                	case TOUCHED_4:
                	case TINDER:
                		targeted = -1;
                		try {
                        	targeted = mCellCurrent[x][y - 1];
                        } catch (final ArrayIndexOutOfBoundsException ex) {
                        }
                    	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                    		sprite = FIRE_0;
                    		mScore += multiplier;
                    		break;
                    	}
                		try {
                        	targeted = mCellCurrent[x][y + 1];
                        } catch (final ArrayIndexOutOfBoundsException ex) {
                        }
                    	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                    		sprite = FIRE_0;
                    		mScore += multiplier;
                    		break;
                    	}
                		try {
                        	targeted = mCellCurrent[x - 1][y];
                        } catch (final ArrayIndexOutOfBoundsException ex) {
                        }
                    	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                    		sprite = FIRE_0;
                    		mScore += multiplier;
                    		break;
                    	}
                		try {
                        	targeted = mCellCurrent[x + 1][y];
                        } catch (final ArrayIndexOutOfBoundsException ex) {
                        }
                    	if (targeted >= FIRE_1 && targeted <= FIRE_9) {
                    		sprite = FIRE_0;
                    		mScore += multiplier;
                    	}
                		break;
                	default: break;
                	}
                	mCellGrid[x][y] = sprite;
            	}
            }

        	// A second pass heats the ring outside each blast. Only cells still ARMED in the
        	// snapshot, the bombs that exploded this move, are handled; bombs armed during this
        	// move are still INCENDARY in the snapshot.
        	for (int x = 0; x < xLimit; x++) {
                for (int y = 0; y < yLimit; y++) {
                	targeted = mCellCurrent[x][y];
                	if (targeted < 0) {
                		continue;
                	}
                	switch (targeted) {
                	case ARMED:
                		// Heat the ring just outside the blast area
                		for (int xOffset = -RANGE - 1; xOffset <= RANGE + 1; xOffset++) {
                			// xOffset walks from -4 to 4 along all four sides at distance 4: the
                			// top and bottom rows, then the left and right columns with xOffset as
                			// the row step. Corners come up twice, and the -1 left in the snapshot
                			// makes the second visit do nothing.
                			try {
		                		try {
		                    		switch (mCellCurrent[x + xOffset][y - RANGE - 1]) {
		                    		// On the ring a bomb turns incendiary and an incendiary arms.
		                    		// Burnable cells light as FIRE_0 and score the multiplier, and
		                    		// an android there turns hot.
		                    		case BOMB:
		                            	mCellGrid[x + xOffset][y - RANGE - 1] = INCENDARY;
		                            	mCellCurrent[x + xOffset][y - RANGE - 1] = -1;
		                        		break;
		                    		case INCENDARY:
		                            	mCellGrid[x + xOffset][y - RANGE - 1] = ARMED;
		                            	mCellCurrent[x + xOffset][y - RANGE - 1] = -1;
		                        		break;
		                    		case TINDER:
		                    		case TREE_0:
		                    		case TREE_1:
		                    		case TREE_2:
		                    		case TREE_3:
		                    		case TREE_4:
		                    		case TOUCHED_0:
		                    		case TOUCHED_1:
		                    		case TOUCHED_2:
		                    		case TOUCHED_3:
		                    		case TOUCHED_4:
		                    			mScore += multiplier;
		                            	mCellGrid[x + xOffset][y - RANGE - 1] = FIRE_0;
		                            	mCellCurrent[x + xOffset][y - RANGE - 1] = -1;
		                        		break;
		                    		case ROBOT:
		                    			mHotBot = true;
		                        		break;
		                    		default:
		                        		break;
		                    		}
	                    		} catch (final ArrayIndexOutOfBoundsException ex) {
	                    			// off the grid
		                    	}
	                    		try {
		                    		switch (mCellCurrent[x + xOffset][y + RANGE + 1]) {
		                    		case BOMB:
		                            	mCellGrid[x + xOffset][y + RANGE + 1] = INCENDARY;
		                            	mCellCurrent[x + xOffset][y + RANGE + 1] = -1;
		                        		break;
		                    		case INCENDARY:
		                            	mCellGrid[x + xOffset][y + RANGE + 1] = ARMED;
		                            	mCellCurrent[x + xOffset][y + RANGE + 1] = -1;
		                        		break;
		                    		case TINDER:
		                    		case TREE_0:
		                    		case TREE_1:
		                    		case TREE_2:
		                    		case TREE_3:
		                    		case TREE_4:
		                    		case TOUCHED_0:
		                    		case TOUCHED_1:
		                    		case TOUCHED_2:
		                    		case TOUCHED_3:
		                    		case TOUCHED_4:
		                    			mScore += multiplier;
		        		            	mCellGrid[x + xOffset][y + RANGE + 1] = FIRE_0;
		        		            	mCellCurrent[x + xOffset][y + RANGE + 1] = -1;
		                        		break;
		                    		case ROBOT:
		                    			mHotBot = true;
		                        		break;
		                    		default:
		                        		break;
		                    		}
	                    		} catch (final ArrayIndexOutOfBoundsException ex) {
	                    			// off the grid
		                    	}
	                    		
	                    		try {
		                    		switch (mCellCurrent[x - RANGE - 1][y + xOffset]) {
		                    		case BOMB:
		                            	mCellGrid[x - RANGE - 1][y + xOffset] = INCENDARY;
		                            	mCellCurrent[x - RANGE - 1][y + xOffset] = -1;
		                        		break;
		                    		case INCENDARY:
		                            	mCellGrid[x - RANGE - 1][y + xOffset] = ARMED;
		                            	mCellCurrent[x - RANGE - 1][y + xOffset] = -1;
		                        		break;
		                    		case TINDER:
		                    		case TREE_0:
		                    		case TREE_1:
		                    		case TREE_2:
		                    		case TREE_3:
		                    		case TREE_4:
		                    		case TOUCHED_0:
		                    		case TOUCHED_1:
		                    		case TOUCHED_2:
		                    		case TOUCHED_3:
		                    		case TOUCHED_4:
		                    			mScore += multiplier;
		        		            	mCellGrid[x - RANGE - 1][y + xOffset] = FIRE_0;
		        		            	mCellCurrent[x - RANGE - 1][y + xOffset] = -1;
	                            	break;
	                    		case ROBOT:
	                    			mHotBot = true;
		                        		break;
		                    		default:
		                        		break;
		                    		}
	                    		} catch (final ArrayIndexOutOfBoundsException ex) {
	                    			// off the grid
		                    	}
	                    		targeted = mCellCurrent[x + RANGE + 1][y + xOffset];
	                    			switch (targeted) {
	                    			case BOMB:
		                            	mCellGrid[x + RANGE + 1][y + xOffset] = INCENDARY;
		                            	mCellCurrent[x + RANGE + 1][y + xOffset] = -1;
	                        		break;
	                    			case INCENDARY:
		                            	mCellGrid[x + RANGE + 1][y + xOffset] = ARMED;
		                            	mCellCurrent[x + RANGE + 1][y + xOffset] = -1;
	                        		break;
	                    			case TINDER:
	                    			case TREE_0:
	                    			case TREE_1:
	                    			case TREE_2:
	                    			case TREE_3:
	                    			case TREE_4:
	                    			case TOUCHED_0:
	                    			case TOUCHED_1:
	                    			case TOUCHED_2:
	                    			case TOUCHED_3:
	                    			case TOUCHED_4:
	                    				mScore += multiplier;
		        		            	mCellGrid[x + RANGE + 1][y + xOffset] = FIRE_0;
		        		            	mCellCurrent[x + RANGE + 1][y + xOffset] = -1;
	                        		break;
	                    			case ROBOT:
	                    				mHotBot = true;
	                        		break;
	                    		default:
	                        		break;
	                    		}
                    		} catch (final ArrayIndexOutOfBoundsException ex) {
                    			// off the grid
                    		}
                		}
                		break;
                	default:
                		break;
                	}
            	}
            }
        	
        	// Check whether the android is trapped
        	if (mKicking) {
            	mReason =  R.string.mode_lose_reason_trapped;
            	mKicking = false;
            	try {
                	targeted = mCellGrid[targetX][targetY - 1];
                	if (targeted < 0 || targeted == FLAG || targeted == BONUS) {
                		// else keep walking
                		mKicking = true;
            		} else if (targeted == INCENDARY) {
            			if (mCellGrid[targetX][targetY - 2]<0) {
                	      	mKicking = true;
            			}
            			if (mHotBot) {
                    		mCellGrid[targetX][targetY - 1] = ARMED;
            			}
            		} else if (mHotBot && targeted >= TREE_0 && targeted <= TINDER) {
                    	mCellGrid[targetX][targetY - 1] = FIRE_0;
            		}
                } catch (final ArrayIndexOutOfBoundsException ex) {
                	// off the grid
                }
            	// The cell below is checked only above row 21. At row 20, 20 + 2 < 22 fails, so
            	// the bottom row does not count as an exit.
            	if (targetY + 2 < yLimit) {
	            	try {
	                	targeted = mCellGrid[targetX][targetY + 1];
	                	if (targeted < 0 || targeted == FLAG || targeted == BONUS) {
	                		// else keep walking
	                		mKicking = true;
	            		} else if (targeted == INCENDARY) {
	            			if (mCellGrid[targetX][targetY + 2]<0) {
	                	      	mKicking = true;
	            			}
	            			if (mHotBot) {
	                    		mCellGrid[targetX][targetY + 1] = ARMED;
	            			}
	                    } else if (mHotBot && targeted >= TREE_0 && targeted <= TINDER) {
	                    	mCellGrid[targetX][targetY + 1] = FIRE_0;
	            		}
	                } catch (final ArrayIndexOutOfBoundsException ex) {
	                	// off the grid
	                }
            	}
            	try {
                	targeted = mCellGrid[targetX - 1][targetY];
                	if (targeted < 0 || targeted == FLAG || targeted == BONUS) {
                		// else keep walking
                		mKicking = true;
            		} else if (targeted == INCENDARY) {
            			if (mCellGrid[targetX - 2][targetY]<0) {
                	      	mKicking = true;
                		}
                		if (mHotBot) {
	                		mCellGrid[targetX - 1][targetY] = ARMED;
            			}
                    } else if (mHotBot && targeted >= TREE_0 && targeted <= TINDER) {
                    	mCellGrid[targetX - 1][targetY] = FIRE_0;
            		}
                } catch (final ArrayIndexOutOfBoundsException ex) {
                	// off the grid
                }
            	try {
                	targeted = mCellGrid[targetX + 1][targetY];
                	if (targeted < 0 || targeted == FLAG || targeted == BONUS) {
                		// else keep walking
                		mKicking = true;
            		} else if (targeted == INCENDARY) {
            			if (mCellGrid[targetX + 2][targetY]<0) {
                	      	mKicking = true;
                		}
                		if (mHotBot) {
	                		mCellGrid[targetX + 1][targetY] = ARMED;
                		}
                    } else if (mHotBot && targeted >= TREE_0 && targeted <= TINDER) {
                    	mCellGrid[targetX + 1][targetY] = FIRE_0;
            		}
                } catch (final ArrayIndexOutOfBoundsException ex) {
                	// off the grid
                }
        	}

        	// Warn when trees or fire come close to the bottom row
        	for (int proximity = 0; proximity < 3; proximity++) {
	        	boolean danger = false;
        		for (int x = 1; x < xLimit - 1; x++) {
	        		targeted = mCellGrid[x][yLimit - 4 + proximity];
	        		if ((targeted >= TREE_0)  && (targeted <= FIRE_6 + proximity)) {
	              		danger = true;
        	        	break;
    		        }
	        	}
	        	proximityAlert[proximity] = danger;
	        }

	        // The android's sprite shows the end state: hot, normal or dead.
	        if (mKicking) {
	        	mCellGrid[targetX][targetY] = mHotBot ? HOTBOT : ROBOT;
	        } else {
	        	mCellGrid[targetX][targetY] = NOTBOT;
	        }

        	// Is it the end
        	for (int x = 1; x < xLimit - 1; x++) {
        		int bottomCell = mCellGrid[x][yLimit - 1];
        		switch (bottomCell) {
        		case BONUS:
        			mMultiplier = 1;
        			mSuperBonus = false;
        			mBonusX = x;
        			mBonusY = yLimit - 1;
        			mCellGrid[x][yLimit - 1] = -1;
        			mFlashBonus = 8;
        			break;
        		case ROBOT:
        		case HOTBOT:
        		case NOTBOT:
            	case TREE_0:
            	case TREE_1:
            	case TREE_2:
            	case TREE_3:
            	case TREE_4:
            	case TOUCHED_0:
            	case TOUCHED_1:
            	case TOUCHED_2:
            	case TOUCHED_3:
            	case TOUCHED_4:
            	case TINDER:
            	case FIRE_0:
            	case FIRE_1:
            	case FIRE_2:
            	case FIRE_3:
            	case FIRE_4:
            	case FIRE_5:
            	case FIRE_6:
            	case FIRE_7:
            	case FIRE_8:
            	case FIRE_9:
        			mReason =  R.string.mode_lose_reason_end;
        			mKicking = false;
        			break;
        		}
        	}

        	// Only now does the recorded position move to the target, and the view follows it.
        	adjustView(targetX, targetY);
        	if (mKicking == false) {
        		// setMode(OVER) saves a new high score and shows the blurb. The tick loop keeps
        		// running so the death animation plays.
        		setMode(OVER);
        	}
        return;
    }

    /**
     * Create a simple handler that we can use to cause animation to happen.  We
     * set ourselves as a target and we can use the sleep()
     * function to cause an update/invalidate to occur at a later date.
     */
    private static RefreshHandler mRedrawHandler = null;

    /**
     * A Handler built with no Looper argument uses the constructing thread's Looper, so ticks run
     * on the thread that created the view.
     */
    private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        	// Each tick advances the game and then asks for a redraw. update itself posts the next
        	// tick.
        	FirestarterView.this.update();
        	FirestarterView.this.invalidate();
        }

        public void sleep(long delayMillis) {
            // Pending messages are removed first so that at most one tick is queued. A sleep(0)
            // from input replaces the timed tick rather than adding a second one.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}

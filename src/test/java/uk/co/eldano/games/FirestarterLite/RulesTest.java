/*
 * Lays small positions with no tick due and checks what a single move does: trails and heat,
 * touching clumps, fire spread and scores, incendiary and spark blasts, bonuses, flags, pushes,
 * scrolling and traps. The last test instead sets a short delay, seeds the static random generator
 * and lets ticks run, to check cave-ins and the sprite frames. Results are read as cell codes from
 * GameTest's grid, where -1 is empty.
 */
package uk.co.eldano.games.FirestarterLite;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import java.time.Duration;
import java.util.Random;
import org.junit.Test;

/** The rules of a move (updateFirestarter) and of a tick (updateSprites). */
public class RulesTest extends GameTest {

	@Test
	public void leavesATrailOfTinderOrFireWhenHotAndStopsAtObstacles() {
		lay(14,
				".......R......",
				"........3.....",
				".......A......");
		// Moving up to (8,15) puts the android beside the fire at (9,15), so it turns hot and the
		// cell it left becomes fire.
		key(KEYCODE_DPAD_UP);
		int[][] g = grid();
		assertEquals("hot beside fire", HOTBOT, g[8][15]);
		assertEquals("a hot android lights the trail beside it", FIRE_0, g[8][16]);
		key(KEYCODE_DPAD_UP);
		assertEquals("a rock blocks the move", HOTBOT, grid()[8][15]);
		key(KEYCODE_DPAD_LEFT);
		g = grid();
		assertEquals(ROBOT, g[7][15]);
		assertEquals("a hot android leaves fire, which ages at once", FIRE_0 + 1, g[8][15]);

		lay(20, ".......A......");
		key(KEYCODE_DPAD_DOWN);
		// Row 21 is the bottom row, so a down key from row 20 does nothing.
		assertEquals("the bottom row is never entered", 20, view.saveState().getInt("mAndroidY"));
	}

	@Test
	public void touchingSpreadsThroughAClumpAndLightsBombs() {
		lay(13,
				"..tt....t.....",
				"...xb.........",
				"...t..........",
				"..b.A.........");
		// Moving left to (4,16) touches the tree at (4,15), and touching spreads through the
		// joined trees at (4,14), (4,13) and (3,13) but not to (9,13).
		key(KEYCODE_DPAD_LEFT);
		int[][] g = grid();
		assertEquals(TOUCHED_0, g[4][15]);
		assertEquals(TOUCHED_4, g[4][14]);
		assertEquals(TOUCHED_0, g[4][13]);
		assertEquals(TOUCHED_0, g[3][13]);
		assertEquals("not in the clump", TREE_0, g[9][13]);
		assertEquals("beside a touched tree", INCENDARY, g[5][14]);
		assertEquals("beside the android", INCENDARY, g[3][16]);
		assertEquals(TINDER, g[5][16]);
	}

	@Test
	public void fireCatchesTouchedTreesAndTinderOnlyAndAges() {
		Bundle b = position(10,
				"...t1T...0T...",
				"....:.........",
				"...........9..",
				"..............",
				"..............",
				"..............",
				".......A......");
		b.putInt("mMultiplier", 3);
		view.restoreState(b);
		// Two cells catch, the touched tree at (6,10) and the tinder at (5,11); aged fire moves up
		// a step and FIRE_9 at (12,12) burns out.
		key(KEYCODE_DPAD_UP);
		int[][] g = grid();
		assertEquals("untouched trees never catch", TREE_0, g[4][10]);
		assertEquals(FIRE_0 + 2, g[5][10]);
		assertEquals(FIRE_0, g[6][10]);
		assertEquals(FIRE_0, g[5][11]);
		assertEquals(FIRE_0 + 1, g[10][10]);
		assertEquals("new fire lights nothing", TOUCHED_0, g[11][10]);
		assertEquals("burnt out", -1, g[12][12]);
		// The expected score is 2 times the multiplier 3, one for each cell that caught.
		assertEquals(2 * 3, score());
	}

	@Test
	public void anIncendiaryArmsBesideFireAndBlowsUpTheSquareAroundIt() {
		Bundle b = position(4,
				"....t.........",
				".b............",
				"..t...........",
				"..............",
				"i..Ri...b.....",
				"....2.........",
				"......5.......",
				"..............",
				"..............",
				"..............",
				"..............",
				"..............",
				"...........A..");
		b.putInt("mMultiplier", 2);
		view.restoreState(b);
		// The incendiary at (5,8) sits beside the fire at (5,9), so the first move only arms it,
		// scoring nothing.
		key(KEYCODE_DPAD_UP);
		assertEquals(ARMED, grid()[5][8]);
		assertEquals(0, score());
		// The second move sets it off: cells from column 2 to 8 and row 5 to 11 become FIRE_9 or
		// armed bombs, and the ring one cell further out lights or turns up a step.
		key(KEYCODE_DPAD_UP);
		int[][] g = grid();
		assertEquals(-1, g[5][8]);
		assertEquals(FIRE_9, g[5][9]);
		assertEquals(FIRE_9, g[3][6]);
		assertEquals(FIRE_9, g[7][10]);
		assertEquals("rocks in the square go too", FIRE_9, g[4][8]);
		assertEquals("bombs in the square are armed", ARMED, g[2][5]);
		assertEquals("the ring outside lights", FIRE_0, g[5][4]);
		assertEquals(ARMED, g[1][8]);
		assertEquals(INCENDARY, g[9][8]);
		// tree 10, FIRE_3 6 and FIRE_6 3 additions at x2, and the lit ring tree 2
		assertEquals(38, view.saveState().getInt("mBombBonus"));
		assertEquals(40, score());
		Vibrator vibrator = (Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// The blast also vibrates the device for 100 ms.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void aSparkBurstsTouchesWhatLiesBeyondAndHeatsTheAndroid() {
		lay(13,
				".......t......",
				"......b*t.....",
				"..............",
				".......A......");
		// Stepping to (8,15) puts the android beside the spark at (8,14), which bursts: the trees
		// at (8,13) and (9,14) light, the bomb at (7,14) arms and the android turns hot.
		key(KEYCODE_DPAD_UP);
		int[][] g = grid();
		assertEquals(-1, g[8][14]);
		assertEquals(FIRE_0, g[8][13]);
		assertEquals(FIRE_0, g[9][14]);
		assertEquals(ARMED, g[7][14]);
		assertEquals(HOTBOT, g[8][15]);
		assertEquals(2, score());
	}

	@Test
	public void bonusesRaiseTheMultiplierToNineThenScoreASuperBonus() {
		Bundle b = position(15, ".......+......", ".......A......");
		b.putInt("mMultiplier", 8);
		view.restoreState(b);
		// At multiplier 8 a bonus only raises it to 9; at 9 it stays capped and scores 4500
		// instead.
		key(KEYCODE_DPAD_UP);
		assertEquals(9, view.saveState().getInt("mMultiplier"));
		assertEquals(0, score());
		assertEquals(ROBOT, grid()[8][15]);

		b.putInt("mMultiplier", 9);
		view.restoreState(b);
		key(KEYCODE_DPAD_UP);
		assertEquals(9, view.saveState().getInt("mMultiplier"));
		assertEquals(4500, score());
	}

	@Test
	public void aFlagClearsTheRowsBelowForABonusOrAPenalty() {
		lay(14,
				"..t...........",
				".......F......",
				".......A......",
				"...b..3.......",
				"..........R...",
				"..+...........",
				".............:");
		// Stepping onto the flag at (8,15) clears every listed cell in the rows below it, scores
		// 4500 and leaves the tree above untouched.
		key(KEYCODE_DPAD_UP);
		int[][] g = grid();
		assertEquals(4500, score());
		for (int[] cell : new int[][] { { 8, 16 }, { 4, 17 }, { 7, 17 }, { 11, 18 }, { 3, 19 }, { 14, 20 } }) {
			assertEquals(-1, g[cell[0]][cell[1]]);
		}
		assertEquals("above the flag", TREE_0, g[3][14]);
		assertEquals("a flag leaves the android hot", HOTBOT, g[8][15]);

		Bundle b = position(15,
				".......F......",
				".t.....A..T...",
				"...t..........",
				"............t.");
		b.putInt("mMultiplier", 2);
		b.putLong("mScore", 100);
		view.restoreState(b);
		// Each untouched tree below the flag costs 1 times the multiplier: 100 - 3*2 = 94; the
		// touched tree at (11,16) costs nothing.
		key(KEYCODE_DPAD_UP);
		g = grid();
		assertEquals("three untouched trees at x2", 94, score());
		assertEquals(-1, g[2][16]);
		assertEquals(-1, g[10][16]);
		assertEquals(-1, g[13][18]);
	}

	@Test
	public void anIncendiaryIsPushedOnlyIntoAnEmptyCell() {
		lay(13,
				".......R......",
				"..............",
				".......i......",
				".......A......");
		// The incendiary moves from (8,14) into the empty (8,13); on the next move the rock at
		// (8,12) blocks the push, so nothing moves.
		key(KEYCODE_DPAD_UP);
		int[][] g = grid();
		assertEquals(INCENDARY, g[8][14]);
		assertEquals(ROBOT, g[8][15]);
		key(KEYCODE_DPAD_UP);
		g = grid();
		assertEquals(INCENDARY, g[8][14]);
		assertEquals(ROBOT, g[8][15]);
	}

	@Test
	public void pushesIntoTheTopRowScoreMoreInARunAndScroll() {
		Bundle b = position(1, ".......A......");
		b.putInt("mMultiplier", 3);
		view.restoreState(b);
		// Pushing into row 0 scrolls the field, so the android rides down to (8,1) and scores 30
		// at multiplier 3; the next push in the run scores 60, and a sideways move ends the run.
		key(KEYCODE_DPAD_UP);
		assertEquals(30, score());
		int[][] g = grid();
		assertEquals("the android rides down with the field", ROBOT, g[8][1]);
		assertEquals(TINDER, g[8][2]);
		key(KEYCODE_DPAD_UP);
		assertEquals(30 + 60, score());
		key(KEYCODE_DPAD_LEFT);
		assertEquals(0, view.saveState().getInt("mPushing"));
		assertEquals(90, score());
	}

	@Test
	public void theFieldScrollsAndTheForestOnTheBottomRowEndsTheGame() {
		Bundle b = position(10, "..t...........", "..............", ".......A......");
		b.putInt("mYOffset", 0);
		view.restoreState(b);
		// With offset 0, one move scrolls a row in: the tree moves from (3,10) to (3,11), and the
		// android goes from (8,12) up to 11 and back down to 12.
		key(KEYCODE_DPAD_UP);
		int[][] g = grid();
		assertEquals(TREE_0, g[3][11]);
		assertEquals(ROBOT, g[8][12]);
		assertEquals(TINDER, g[8][13]);
		assertTrue("row 0 comes from the level", g[3][0] >= TREE_0 && g[12][0] >= TREE_0);
		int offset = view.saveState().getInt("mYOffset");
		assertTrue(offset > -20 && offset < 0);

		b = position(16, ".......A......", "..............", "..............", "..............",
				"....+.........");
		b.putInt("mYOffset", 0);
		b.putInt("mMultiplier", 4);
		view.restoreState(b);
		// The bonus at (5,20) scrolls onto row 21 and is lost, resetting the multiplier from 4 to
		// 1; the game goes on.
		key(KEYCODE_DPAD_UP);
		assertEquals("a bonus on the bottom row is lost", -1, grid()[5][21]);
		assertEquals(1, view.saveState().getInt("mMultiplier"));
		assertEquals(FirestarterView.RUNNING, mode());

		b = position(16, ".......A......", "..............", "..............", "..............",
				"..t...........");
		b.putInt("mYOffset", 0);
		view.restoreState(b);
		key(KEYCODE_DPAD_UP);
		// A tree scrolling onto the bottom row ends the game with the "end" reason.
		assertEquals(FirestarterView.OVER, mode());
		assertTrue(blurb().contains(activity.getString(R.string.mode_lose_reason_end)));
	}

	@Test
	public void theAndroidIsTrappedUnlessANeighbourIsFreeOrPushable() {
		lay(14,
				".......R......",
				"......R.R.....",
				".......A......");
		// Rocks on three sides and the trail below leave no move, so the android becomes NOTBOT
		// and the game ends.
		key(KEYCODE_DPAD_UP);
		assertEquals(FirestarterView.OVER, mode());
		assertEquals(NOTBOT, grid()[8][15]);
		assertTrue(blurb().contains(activity.getString(R.string.mode_lose_reason_trapped)));

		lay(13,
				"..............",
				".......i......",
				"......R.R.....",
				".......A......");
		// The incendiary at (8,14) can still be pushed into the empty (8,13), so the android is
		// not trapped.
		key(KEYCODE_DPAD_UP);
		assertEquals(FirestarterView.RUNNING, mode());
	}

	@Test
	public void caveInsWanderStrikeWhereTheRowCursorsMeetAndFramesAnimate() throws Exception {
		String[] forest = new String[15];
		java.util.Arrays.fill(forest, "tttttttttttttt");
		Bundle b = position(0, forest);
		b.putLong("currentDelay", 100);
		view.restoreState(b);
		((Random) field("RNG").get(null)).setSeed(7);
		// The incendiary's and armed bomb's sprite entries step through frames 32 to 34 and 35 to
		// 37, then return to their own codes on the fourth tick.
		int[][] frames = { { 32, 35 }, { 33, 36 }, { 34, 37 }, { INCENDARY, ARMED } };
		boolean struck = false;
		// Runs at least four ticks for the frames, then until the first strike or 400 ticks.
		for (int tick = 0; tick < 400 && (tick < 4 || !struck); tick++) {
			int[][] before = grid();
			field("mNextMove").setLong(view, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			int x = field("mRandomX").getInt(view);
			int left = field("mRandomYLeft").getInt(view);
			int right = field("mRandomYRight").getInt(view);
			// The column cursor stays within 1 to 14, and both row cursors within 0 to 20.
			assertTrue(x >= 1 && x <= 14 && left >= 0 && left <= 20 && right >= 0 && right <= 20);
			if (tick < 4) {
				int[] sprite = view.saveState().getIntArray("mSprite");
				assertArrayEquals(frames[tick], new int[] { sprite[INCENDARY], sprite[ARMED] });
			}
			int[][] after = grid();
			// A strike comes when the row cursors meet on a plain tree: it turns FIRE_7, and the
			// cell above, or the one below on row 0, turns FIRE_0.
			if (!struck && left == right && before[x][left] == TREE_0) {
				struck = true;
				assertEquals(FIRE_0 + 7, after[x][left]);
				assertEquals(FIRE_0, after[x][left - 1 < 0 ? left + 1 : left - 1]);
			}
		}
		assertTrue(struck);
	}
}

/*
 * Checks how levels feed rows into the field: what a new game fills in, the row and item counts of
 * each level's block grid over repeated loads, and the wrap from the last level back to the first.
 * mBlockGrid and the static mStepSize are reached by reflection, since no game call reads or sets
 * them. Restoring a bundle with a level set loads that level into the block grid.
 */
package uk.co.eldano.games.FirestarterLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import org.junit.Test;

/** The level strings, loadLevel's format and getLine's run through them. */
public class LevelsTest extends GameTest {

	@Test
	public void aNewGameFillsRowsZeroToTenFromTheFirstLevelsOn() {
		activity.findViewById(R.id.btnStart).performClick();
		int[][] g = grid();
		int items = 0;
		// Row 4 is the first level's flag row across columns 1 to 14; rows 5 to 10 below it must
		// hold exactly 17 items.
		for (int x = 1; x < 15; x++) {
			assertEquals("the first level's flag row", FLAG, g[x][4]);
			for (int y = 5; y <= 10; y++) {
				items += g[x][y] >= 0 ? 1 : 0;
			}
		}
		assertEquals(17, items);
		assertTrue(g[7][10] == BONUS || g[8][10] == BONUS);
		assertEquals(R.string.Level_1, view.saveState().getInt("mCurrentLevel"));
		assertTrue("Level_1's bomb", g[7][0] == BOMB || g[8][0] == BOMB);
	}

	@Test
	public void everyLevelLoadsBetweenTheWallsWithMirroringAndGroups() throws Exception {
		// rows, then the item counts that a load may show (Level_1 shows one of two groups)
		int[][] levels = { { 7, 17 }, { 8, 15, 16 }, { 8, 23 }, { 9, 23 }, { 7, 18 }, { 9, 27 } };
		for (int level = 0; level < levels.length; level++) {
			// Twenty loads per level give random mirroring and group choice a chance to show both
			// ways.
			for (int draw = 0; draw < 20; draw++) {
				Bundle b = position(16, ".......A......");
				b.putInt("mCurrentLevel", R.string.First_Level + level);
				view.restoreState(b);
				// The block grid is indexed [x][row]; row 0 is a flag across all 16 columns, walls
				// included, and items below it only fall in columns 1 to 14.
				int[][] block = (int[][]) field("mBlockGrid").get(view);
				assertEquals(levels[level][0], block[0].length);
				int items = 0;
				for (int x = 0; x < 16; x++) {
					assertEquals(FLAG, block[x][0]);
					for (int y = 1; y < block[x].length; y++) {
						if (block[x][y] >= 0) {
							assertTrue("inside the walls", x > 0 && x < 15);
							items++;
						}
					}
				}
				assertTrue("level " + level + ": " + items, items == levels[level][1]
						|| items == levels[level][levels[level].length - 1]);
				if (level == 0) {
					assertTrue("mirrored or not", block[7][6] == BONUS || block[8][6] == BONUS);
				}
			}
		}
	}

	@Test
	public void pastTheLastLevelPlayStartsAgainFromTheFirstFaster() throws Exception {
		// The step size is static; a game that has wrapped before keeps it doubled.
		field("mStepSize").setInt(null, 2);
		Bundle b = position(16, ".......A......");
		b.putInt("mCurrentLevel", R.string.Level_4);
		b.putInt("mBlockRows", 0);
		b.putInt("mYOffset", 0);
		view.restoreState(b);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(R.string.Last_Level, view.saveState().getInt("mCurrentLevel"));
		assertEquals(-18, view.saveState().getInt("mYOffset"));

		b.putInt("mCurrentLevel", R.string.Last_Level);
		view.restoreState(b);
		key(KeyEvent.KEYCODE_DPAD_UP);
		Bundle state = view.saveState();
		assertEquals(R.string.First_Level, state.getInt("mCurrentLevel"));
		// The first level has 7 rows; one has entered the field, leaving 6, and its bonus row
		// lands on row 0 at column 7 or 8.
		assertEquals("the first level's last row came in", 6, state.getInt("mBlockRows"));
		assertTrue(grid()[7][0] == BONUS || grid()[8][0] == BONUS);
		assertEquals("twice the step", -20 + 4, state.getInt("mYOffset"));
	}
}

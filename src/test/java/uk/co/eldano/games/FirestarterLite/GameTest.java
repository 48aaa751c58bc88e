package uk.co.eldano.games.FirestarterLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launches Firestarter, accepts the licence through its dialog, and lays out positions through
 * the view's own restoreState.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	static final int ROBOT = 0, HOTBOT = 1, NOTBOT = 2, TREE_0 = 3, TREE_4 = 7, TOUCHED_0 = 8,
			TOUCHED_4 = 12, TINDER = 13, FIRE_0 = 14, FIRE_9 = 23, SPARK = 24, BOMB = 25,
			INCENDARY = 26, ARMED = 27, BONUS = 28, ROCK = 29, FLAG = 30, WALL = 31;
	static final String CELLS = "AHNtuvwxTUVWX:0123456789*bia+RF#";

	ActivityController<Firestarter> controller;
	Firestarter activity;
	FirestarterView view;

	@Before
	public void launch() {
		launch(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	void launch(Bundle saved) {
		controller = Robolectric.buildActivity(Firestarter.class);
		controller = saved == null ? controller.setup() : controller.setup(saved);
		activity = controller.get();
		view = activity.findViewById(R.id.firestarter);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	String blurb() {
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	long score() {
		return view.saveState().getLong("mScore");
	}

	long mode() {
		return view.saveState().getLong("mMode");
	}

	int[][] grid() {
		int[][] grid = new int[16][22];
		for (int[] column : grid) {
			java.util.Arrays.fill(column, -1);
		}
		int[] cells = view.saveState().getIntArray("mCellGrid");
		for (int i = 0; i < cells.length; i += 3) {
			grid[cells[i]][cells[i + 1]] = cells[i + 2];
		}
		return grid;
	}

	/**
	 * A running game with walls, the given rows from row top down (14 cells each, x = 1..14, in
	 * CELLS' letters, '.' empty: the android 'A', trees 't' to 'x', touched trees 'T' to 'X',
	 * tinder ':', fire 0-9, spark '*', bomb 'b', incendiary 'i', armed 'a', bonus '+', rock 'R',
	 * flag 'F'), and no tick due for a minute, so that only moves change the field.
	 */
	Bundle position(int top, String... rows) {
		Bundle map = new Bundle();
		java.util.List<Integer> cells = new java.util.ArrayList<Integer>();
		for (int y = 0; y < 22; y++) {
			java.util.Collections.addAll(cells, 0, y, WALL, 15, y, WALL);
		}
		for (int row = 0; row < rows.length; row++) {
			for (int x = 1; x <= 14; x++) {
				int type = CELLS.indexOf(rows[row].charAt(x - 1));
				if (type == ROBOT) {
					map.putInt("mAndroidX", x);
					map.putInt("mAndroidY", top + row);
				}
				if (type >= 0) {
					java.util.Collections.addAll(cells, x, top + row, type);
				}
			}
		}
		int[] sprite = new int[32];
		int[] grid = new int[cells.size()];
		for (int i = 0; i < grid.length; i++) {
			grid[i] = cells.get(i);
		}
		for (int i = 0; i < 32; i++) {
			sprite[i] = i;
		}
		map.putInt("mXCellCount", 16);
		map.putInt("mYCellCount", 22);
		map.putIntArray("mSprite", sprite);
		map.putIntArray("mCellGrid", grid);
		map.putLong("currentDelay", 60000);
		map.putInt("mMultiplier", 1);
		map.putInt("mCurrentLevel", R.string.First_Level);
		map.putInt("mBlockRows", 3);
		map.putBoolean("mKicking", true);
		map.putInt("mYOffset", -10);
		map.putLong("mMode", FirestarterView.RUNNING);
		return map;
	}

	/** For state that no call of the game reads or sets. */
	static java.lang.reflect.Field field(String name) throws Exception {
		java.lang.reflect.Field f = FirestarterView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	void lay(int top, String... rows) {
		view.restoreState(position(top, rows));
	}
}

/*
 * Drives the game as a player would, through the start button, keys, swipes, the options menu and
 * the activity lifecycle. It reads the results back from the view's saveState bundle and from a
 * canvas the view draws on. Positions come from GameTest's lay and position helpers, which queue
 * no tick for a minute, so only moves change the field. Recreation pauses, saves, stops and
 * destroys the activity, then launches a new one from the saved bundle, whose view state sits
 * under "firestarter-view".
 */
package uk.co.eldano.games.FirestarterLite;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;

/** What a player does, through the launched activity. */
public class FirestarterTest extends GameTest {

	private Button button() {
		return activity.findViewById(R.id.btnStart);
	}

	private int blurbVisibility() {
		return activity.findViewById(R.id.blurb).getVisibility();
	}

	private int androidY() {
		// The android's row is read from saveState, the only place the position is exposed.
		return view.saveState().getInt("mAndroidY");
	}

	@Test
	public void theStartScreenShowsTheVersionAndAStartButton() {
		assertEquals(View.VISIBLE, blurbVisibility());
		assertEquals(activity.getString(R.string.app_version), blurb());
		assertEquals(activity.getString(R.string.text_start), button().getText().toString());
	}

	@Test
	public void theStartButtonLaysOutTheFieldAndRunsTheLoop() throws Exception {
		button().performClick();
		assertEquals(FirestarterView.RUNNING, mode());
		assertEquals(View.INVISIBLE, blurbVisibility());
		// grid marks empty cells -1; walls fill columns 0 and 15 on all 22 rows.
		int[][] g = grid();
		for (int y = 0; y < 22; y++) {
			assertEquals(WALL, g[0][y]);
			assertEquals(WALL, g[15][y]);
		}
		// A new game puts the android at (8,16), with tinder below it at row 17 and fresh fire at
		// row 18.
		assertEquals(ROBOT, g[8][16]);
		assertEquals(TINDER, g[8][17]);
		assertEquals(FIRE_0, g[8][18]);
		// mRedrawHandler is read with get(null), so it is static; a queued message with what 0
		// means the loop will tick again.
		assertTrue("the next tick is queued", ((Handler) field("mRedrawHandler").get(null)).hasMessages(0));
	}

	@Test
	public void theCentreKeyStartsAGameToo() {
		key(KEYCODE_DPAD_CENTER);
		assertEquals(FirestarterView.RUNNING, mode());
		assertEquals(ROBOT, grid()[8][16]);
	}

	private int[] move(Runnable input) {
		// Lays the android at (8,16) under an empty row, runs the input and returns the change; an
		// up key leaves it at (8,15), giving {0, -1}.
		lay(15, "..............", ".......A......");
		input.run();
		Bundle state = view.saveState();
		return new int[] { state.getInt("mAndroidX") - 8, state.getInt("mAndroidY") - 16 };
	}

	private void swipe(float fromX, float fromY, float toX, float toY) {
		// A down at time 0 and an up at time 50, with no moves between, make one swipe; idling
		// lets the view handle it.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	@Test
	public void keysAndSwipesAlongTheirLongerAxisMoveTheAndroid() {
		assertArrayEquals(new int[] { 0, -1 }, move(() -> key(KEYCODE_DPAD_UP)));
		assertArrayEquals(new int[] { 1, 0 }, move(() -> key(KEYCODE_DPAD_RIGHT)));
		assertArrayEquals(new int[] { 0, 1 }, move(() -> key(KEYCODE_DPAD_DOWN)));
		assertArrayEquals(new int[] { -1, 0 }, move(() -> key(KEYCODE_DPAD_LEFT)));
		// A swipe follows its longer axis: (200,300) to (100,330) is dx -100 against dy 30, so
		// left; (150,300) to (180,200) is dy -100 against dx 30, so up.
		assertArrayEquals(new int[] { -1, 0 }, move(() -> swipe(200, 300, 100, 330)));
		assertArrayEquals(new int[] { 1, 0 }, move(() -> swipe(100, 300, 200, 270)));
		assertArrayEquals(new int[] { 0, -1 }, move(() -> swipe(150, 300, 180, 200)));
		assertArrayEquals(new int[] { 0, 1 }, move(() -> swipe(150, 200, 120, 300)));
	}

	@Test
	public void theOptionsMenuPausesTheGameAndOffersInstructionsRestartAndQuit() {
		lay(15, "..............", ".......A......");
		activity.openOptionsMenu();
		// While the menu is open the game is paused, so this key leaves the android on row 16.
		key(KEYCODE_DPAD_UP);
		assertEquals("paused behind the menu", 16, androidY());
		activity.closeOptionsMenu();
		key(KEYCODE_DPAD_UP);
		assertEquals(15, androidY());

		shadowOf(activity).clickMenuItem(R.id.instructions);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(activity.getString(R.string.menu_instructions), shadowOf(help).getTitle());
		assertEquals(activity.getString(R.string.instructions_text), shadowOf(help).getMessage());
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(help.isShowing());

		Bundle b = position(15, ".......A......");
		// A score of 500 goes in first, so the reset to 0 on restart shows; restart lays out a
		// fresh field, with new fire at (8,18).
		b.putLong("mScore", 500);
		view.restoreState(b);
		shadowOf(activity).clickMenuItem(R.id.level_restart);
		assertEquals(0, score());
		assertEquals(FIRE_0, grid()[8][18]);
		assertEquals(FirestarterView.RUNNING, mode());

		shadowOf(activity).clickMenuItem(R.id.level_quit);
		// Quit finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theGamePausesAndResumesWithTheActivity() {
		lay(15, "..............", ".......A......");
		controller.pause();
		key(KEYCODE_DPAD_UP);
		assertEquals(16, androidY());
		controller.resume();
		key(KEYCODE_DPAD_UP);
		assertEquals(15, androidY());
	}

	private Bundle recreate() {
		Bundle saved = new Bundle();
		// The chained lifecycle calls stand in for a configuration change; the view's state is
		// saved into the bundle under "firestarter-view".
		controller.pause().saveInstanceState(saved).stop().destroy();
		launch(saved);
		return saved.getBundle("firestarter-view");
	}

	@Test
	public void theStartScreenSurvivesRecreation() {
		recreate();
		assertEquals(FirestarterView.READY, mode());
		assertEquals(View.VISIBLE, blurbVisibility());
		assertEquals(activity.getString(R.string.app_version), blurb());
	}

	@Test
	@Config(qualifiers = "w160dp-h240dp")
	public void aGameSurvivesRecreationWithItsViewOffsets() {
		// On a 160x240 dp screen the rows are laid from row 14, and the left key moves the android
		// from column 8 to 7 before the state is saved.
		Bundle b = position(14, "...t..b.......", "..........+...", ".......A......");
		b.putLong("mScore", 77);
		b.putInt("mCurrentLevel", R.string.Level_2);
		view.restoreState(b);
		key(KEYCODE_DPAD_LEFT);
		int[][] g = grid();
		Bundle before = view.saveState();
		Bundle saved = recreate();
		// The saved bundle holds the old view's offsets, 3 across and 7 down.
		assertEquals(3, saved.getInt("mXViewOffset"));
		assertEquals(7, saved.getInt("mYViewOffset"));
		Bundle after = view.saveState();
		// Cells, the android's position and the level all come back unchanged.
		assertArrayEquals(g, grid());
		for (String key : new String[] { "mAndroidX", "mAndroidY", "mCurrentLevel" }) {
			assertEquals(key, before.getInt(key), after.getInt(key));
		}
		// The new view's layout fits the offsets to its size around the android.
		assertEquals(2, after.getInt("mXViewOffset"));
		assertEquals(7, after.getInt("mYViewOffset"));
		assertEquals(77, score());
		assertEquals(FirestarterView.RUNNING, mode());
	}

	private void trap(long score) {
		// The android at (8,16) steps up to (8,15), where rocks close it in on three sides and its
		// trail lies below, so the game ends as trapped.
		Bundle b = position(14, ".......R......", "......R.R.....", ".......A......");
		b.putLong("mScore", score);
		view.restoreState(b);
		key(KEYCODE_DPAD_UP);
	}

	@Test
	public void gameOverShowsTheScoreAndKeepsTheHighScore() {
		String prefix = activity.getString(R.string.mode_lose_prefix)
				+ activity.getString(R.string.mode_lose_reason_trapped)
				+ activity.getString(R.string.mode_lose_score);
		trap(120);
		assertEquals(FirestarterView.OVER, mode());
		assertEquals(View.VISIBLE, blurbVisibility());
		// In a fresh test no high score is stored, so 120 is reported as a new high score.
		assertEquals(prefix + 120 + activity.getString(R.string.mode_game_new_high_score), blurb());
		assertEquals(activity.getString(R.string.text_restart), button().getText().toString());
		trap(50);
		assertEquals(prefix + 50 + activity.getString(R.string.mode_game_high_score) + 120, blurb());
		trap(120);
		String record = prefix + 120 + activity.getString(R.string.mode_game_high_score) + 120;
		// Neither 50 nor an equal 120 beats the stored 120, so the message shows the record
		// instead.
		assertEquals("an equal score shows the record", record, blurb());
		recreate();
		assertEquals("the reason survives recreation", record, blurb());
		// The record is kept in the game's preferences under PREFERENCE_GAME_HIGH_SCORE.
		assertEquals(120, activity.getSharedPreferences(Firestarter.PREFERENCES_NAME, 0)
				.getLong(Firestarter.PREFERENCE_GAME_HIGH_SCORE, 0));

		button().performClick();
		assertEquals(FirestarterView.RUNNING, mode());
		assertEquals(0, score());
		assertEquals(View.INVISIBLE, blurbVisibility());
	}

	/** Steps up beside an armed bomb, which blows up the android, a tree and the trail. */
	private void blast() {
		// The armed bomb at (8,13) blows up the square reaching three cells each way, which takes
		// in the android after its step to (8,15), the tree at (9,12) and the trail at (8,16).
		lay(12, "........t.....", ".......a......", "..............", "..............", ".......A......");
		key(KEYCODE_DPAD_UP);
	}

	private Bitmap mBitmap;

	private ShadowLegacyCanvas draw() {
		// The bitmap is the view's width by 470 px; the extracted canvas shadow records every
		// circle, rect and text drawn.
		mBitmap = Bitmap.createBitmap(view.getWidth(), 470, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		view.draw(canvas);
		return Shadow.extract(canvas);
	}

	/** The radius of the circle drawn centred on the android's cell, or 0. */
	private float circleOnTheAndroid(ShadowLegacyCanvas canvas) {
		Bundle state = view.saveState();
		for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = canvas.getDrawnCircle(i);
			// Cells are 20 px, so a cell's centre is x*20+10 across and y*20+mYOffset+10 down;
			// (8,16) at offset -10 gives (170, 330).
			if (circle.centerX == state.getInt("mAndroidX") * 20 + 10
					&& circle.centerY == state.getInt("mAndroidY") * 20 + state.getInt("mYOffset") + 10) {
				return circle.radius;
			}
		}
		return 0;
	}

	private int androidPixel() {
		Bundle state = view.saveState();
		return mBitmap.getPixel(state.getInt("mAndroidX") * 20 + 10,
				state.getInt("mAndroidY") * 20 + state.getInt("mYOffset") + 10);
	}

	@Test
	public void theFieldIsDrawnDuringAndAfterAGameButNotBeforeOne() {
		int robot = 0xffa4c639;
		draw();
		// (170,330) is where the android would sit in a laid position; on the start screen no
		// field is drawn there.
		assertNotEquals("no field on the start screen", robot, mBitmap.getPixel(170, 330));

		lay(12, ".......i......", "..............", "..............", "..............", ".......A......");
		ShadowLegacyCanvas canvas = draw();
		assertEquals(robot, androidPixel());
		boolean shaded = false;
		for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
			ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(i);
			// The incendiary at (8,12) is shaded from column 5 to 11 (100 to 240 px), with the top
			// at 12*20-10-60 = 170, three rows above its cell.
			shaded |= rect.left == 100 && rect.right == 240 && rect.top == 12 * 20 - 10 - 60;
		}
		assertTrue("the blast square around the incendiary", shaded);

		blast();
		assertEquals(FirestarterView.OVER, mode());
		assertTrue(blurb().contains(activity.getString(R.string.mode_lose_reason_bombed)));
		canvas = draw();
		assertEquals("the field stays drawn", 0xffaaaaaa, androidPixel());
		// Each draw grows the blast circle by 2 px, from 10 to 12.
		assertEquals("a blast's circle grows", 10, circleOnTheAndroid(canvas), 0);
		assertEquals(12, circleOnTheAndroid(draw()), 0);
		assertTrue("the blast's score: the tree and the trail", bonusX(canvas) > 0);

		trap(0);
		// A trap's circle starts above 10 px and shrinks 2 px per draw; after recreation it is
		// drawn at 30 again.
		float radius = circleOnTheAndroid(draw());
		assertTrue(radius > 10);
		assertEquals("a trap's circle shrinks", radius - 2, circleOnTheAndroid(draw()), 0);
		recreate();
		assertEquals("and is drawn again after recreation", 30, circleOnTheAndroid(draw()), 0);

		blast();
		// The score's x is taken at the default width to compare against the wider view after
		// recreation.
		float x = bonusX(draw());
		RuntimeEnvironment.setQualifiers("w370dp");
		recreate();
		assertEquals("on a wider view the score moves with the grid's 25 px margin", x + 25, bonusX(draw()), 0);
	}

	/** Where the blast's score of 20 is drawn in colour, over its black outline, or 0. */
	private float bonusX(ShadowLegacyCanvas canvas) {
		// The last match wins, since the black outline is drawn before the coloured text.
		float x = 0;
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			if (canvas.getDrawnTextEvent(i).text.equals("20")) {
				x = canvas.getDrawnTextEvent(i).x;
			}
		}
		return x;
	}
}

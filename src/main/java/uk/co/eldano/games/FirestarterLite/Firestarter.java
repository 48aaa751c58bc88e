/*
 * Sets up a full-screen, title-less game screen after showing the EULA and forwards lifecycle
 * events to the game view: pause and resume, saving and restoring its state through a nested
 * bundle, and pausing while the options menu is open. Menu items show instructions, restart the
 * game or finish the activity.
 */
package uk.co.eldano.games.FirestarterLite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

public class Firestarter extends Activity {

	protected static final String PREFERENCES_NAME = "uk.co.eldano.games.FirestarterLite";
	protected static final String PREFERENCE_GAME_HIGH_SCORE = "high.Score";
	protected static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Key for the view's state bundle, written in onSaveInstanceState and read back in onCreate.
	 */
	private static String FREEZE_KEY = "firestarter-view";
	private FirestarterView mFirestarterView;
	private Vibrator mVibrator = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Eula.show(this);
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);
		mVibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		mFirestarterView = findViewById(R.id.firestarter);
		// The view gets this activity before any state is recovered or restored.
		mFirestarterView.setActivity(this);

		if (savedInstanceState == null) {
			// We were just launched -- recover any persisted state
			mFirestarterView.recoverState();
		} else {
			// We are being restored
			Bundle map = savedInstanceState.getBundle(FREEZE_KEY);
			// Without a nested bundle the view keeps its initial state.
			if (map != null) {
				mFirestarterView.restoreState(map);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirestarterView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFirestarterView.pause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBundle(FREEZE_KEY, mFirestarterView.saveState());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.firestarter, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu is about to show, so play halts until onOptionsMenuClosed
		// resumes it; returning true lets the menu appear.
		mFirestarterView.pause();
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		mFirestarterView.resume();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {
		case R.id.instructions:
			Instructions.show(this);
			retval = true;
			break;
		case R.id.level_restart:
			mFirestarterView.restartGame();
			retval = true;
			break;
		case R.id.level_quit:
			finish();
			retval = true;
			break;
		default:
			retval = super.onMenuItemSelected(featureId, item);
		}

		return retval;
	}

	protected void vibrate(int len) {
		try {
			// If no vibrator service was found, the resulting NullPointerException is caught and
			// nothing happens.
			mVibrator.vibrate(len);
		} catch (NullPointerException exp) {
		}
	}

}

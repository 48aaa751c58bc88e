/*
 * Pops up the how-to-play text; the OK button has no listener, so it only dismisses the dialog.
 */
package uk.co.eldano.games.FirestarterLite;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows how to play.
 */
class Instructions {

	static void show(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.menu_instructions)
				.setMessage(R.string.instructions_text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}

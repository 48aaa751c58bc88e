/*
 * Shows a licence dialog that cannot be cancelled until it is accepted. Acceptance is stored as a
 * boolean in the game's private preferences and checked first. Refusing finishes the calling
 * activity without storing anything.
 */
package uk.co.eldano.games.FirestarterLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the licence agreement until it is accepted. Refusing it closes the game.
 */
class Eula {

	static void show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(
				Firestarter.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Once the flag is true, return before any dialog is built, so later launches go straight
		// on.
		if (preferences.getBoolean(Firestarter.PREFERENCE_EULA_ACCEPTED, false)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes at once, so the flag is stored before the dialog closes.
						preferences.edit().putBoolean(Firestarter.PREFERENCE_EULA_ACCEPTED, true).commit();
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
	}
}

/*
 * Checks the licence dialog on a fresh launch. Accepting stores the flag and keeps the activity
 * running. Refusing finishes the activity and stores nothing. A second launch after accepting
 * builds no new dialog.
 */
package uk.co.eldano.games.FirestarterLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The licence agreement on the first launch. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

	private Firestarter firstLaunch() {
		// setup runs create, start and resume, so any dialog raised during startup is already
		// showing when this returns.
		return Robolectric.buildActivity(Firestarter.class).setup().get();
	}

	private boolean accepted(Firestarter activity) {
		return activity.getSharedPreferences(Firestarter.PREFERENCES_NAME, 0)
				.getBoolean(Firestarter.PREFERENCE_EULA_ACCEPTED, false);
	}

	@Test
	public void acceptingIsStoredAndLaterLaunchesDoNotAskAgain() {
		Firestarter activity = firstLaunch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.eula_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.eula_text), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.eula_refuse), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// With cancelling off, neither the back key nor an outside tap can dismiss it without a
		// choice.
		assertFalse("only its buttons close it", shadowOf(dialog).isCancelable());
		assertFalse(accepted(activity));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the queued click handling and dismissal before the checks
		// read the result.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(accepted(activity));
		assertFalse(activity.isFinishing());

		// Preferences last for the whole test, so this launch sees the stored flag; the latest
		// dialog is still the first, so none was built.
		firstLaunch();
		assertSame("no new dialog", dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusingClosesTheGame() {
		Firestarter activity = firstLaunch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Nothing is stored on refusal, so the next launch would ask again.
		assertFalse(accepted(activity));
	}
}

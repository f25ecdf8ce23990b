package com.galsanor.auctioneer.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.InitializationActivity;
import com.galsanor.auctioneer.tools.Data;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start-up version check against the stand-in's version: the update dialog and its choices.
 */
public class VersionCheckTest extends AppTestBase {

	@After
	public void restoreVersion() {
		// Back to the default of version 1, not critical, so a later launch finds no newer version
		// and shows no dialog.
		server.setVersion(1, false);
	}

	/** Launches the app as Android does, with no dialog of an earlier launch counted as its own. */
	private static InitializationActivity launch() {
		ShadowDialog.reset();
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.galsanor.auctioneer",
				InitializationActivity.class.getName()).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(InitializationActivity.class, launch).setup().get();
	}

	private static Dialog updateDialog() {
		// Waits until a dialog exists and is showing, so a missing or dismissed dialog is never
		// returned.
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionOffersTheUpdateOrGoingOnWithoutIt() {
		server.setVersion(2, false);
		InitializationActivity splash = launch();
		// The app is 1.0, so the server's version 2 counts as newer and the dialog must appear.
		assertEquals("Версия: 1.0", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
		updateDialog().findViewById(R.id.btnOk).performClick();
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.galsanor.auctioneer&hl=ru", store.getDataString());
		assertTrue(splash.isFinishing());

		// "Позже" goes on: the references are loaded, then the main screen starts
		Data.SET_REFERENCES(null);
		// References were cleared just above, so the contains check below shows this launch loaded
		// them after "Позже".
		splash = launch();
		updateDialog().findViewById(R.id.btnNo).performClick();
		assertEquals(ActivityMain.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(Data.REFERENCES.contains("RefName"));
	}

	@Test
	public void criticalUpdateOffersOnlyExitAndAnEqualVersionNone() {
		server.setVersion(2, true);
		InitializationActivity exited = launch();
		// A critical update has no "later" choice: the no button reads "Выйти" and ends the app.
		Button exit = (Button) updateDialog().findViewById(R.id.btnNo);
		assertEquals("Выйти", exit.getText().toString());
		exit.performClick();
		assertTrue(exited.isFinishing());

		// the same version as the app's is no update, critical or not: no dialog, straight on
		server.setVersion(1, true);
		InitializationActivity splash = launch();
		assertEquals(ActivityMain.class.getName(), nextStarted(splash).getComponent().getClassName());
		// This null check means something only because launch resets the recorded dialogs first.
		assertNull(ShadowDialog.getLatestDialog());
		// by now the exited one would have gone on too, had it loaded the references
		assertNull(shadowOf(exited).getNextStartedActivity());
	}
}

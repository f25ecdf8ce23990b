/*
 * Checks the dialog the main screen shows when an auction ends, once for a win and once for a
 * loss, on a single ActivityMain. After each showGreetingsDialog call, shown takes the latest
 * dialog, requires it to be a showing WinLooseDialog, and compares its greeting, details, auction
 * number and background colour with the app's resources.
 */
package com.galsanor.auctioneer.room;

import static com.galsanor.auctioneer.room.AuctionRoomTest.colour;
import static com.galsanor.auctioneer.room.AuctionRoomTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.dialogs.WinLooseDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The end of an auction greeted on the main screen (ActivityMain.showGreetingsDialog).
 */
public class GreetingsDialogTest extends AppTestBase {

	@Test
	public void showGreetingsDialogShowsAWinAndALoss() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

		main.showGreetingsDialog(1023, true);
		Dialog win = shown(R.string.win_greetings, R.string.win_details, "№ торгов 1023", R.color.green);
		// The win is closed with OK first, so the latest dialog found after the next call is the
		// loss and not the earlier win.
		win.findViewById(R.id.btnOk).performClick();
		assertFalse(win.isShowing());

		main.showGreetingsDialog(1024, false);
		Dialog loss = shown(R.string.loose_greetings, R.string.loose_details, "№ торгов 1024", R.color.grey);
		// A loss also tints the OK button's text grey, matching the background colour checked in
		// shown.
		assertEquals(main.getResources().getColor(R.color.grey), ((Button) loss.findViewById(R.id.btnOk)).getCurrentTextColor());
	}

	private static Dialog shown(int greeting, int details, String auction, int colour) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WinLooseDialog && dialog.isShowing());
		View root = dialog.findViewById(R.id.llContainerDialog);
		Resources res = dialog.getContext().getResources();
		assertEquals(res.getString(greeting), text(root, R.id.tvWinOrLoose));
		assertEquals(res.getString(details), text(root, R.id.tvDetails));
		assertEquals(auction, text(root, R.id.tvAuctionId));
		assertEquals(res.getColor(colour), colour(root));
		return dialog;
	}
}

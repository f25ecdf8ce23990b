package com.galsanor.auctioneer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.InitializationActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AuctionServer;

/**
 * Runs the app under Robolectric against the stand-in server, which is started before the app's
 * links are first read so that they point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static AuctionServer server;

	@BeforeClass
	public static void startServer() {
		server = AuctionServer.start();
		System.setProperty("auction.server", server.url());
	}

	/**
	 * Lets the main looper run, with the background threads, until the condition holds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Waits until the activity starts another one and returns its intent.
	 */
	public static Intent nextStarted(final Activity activity) {
		final Intent[] started = new Intent[1];
		waitFor("an activity started by " + activity.getClass().getSimpleName(), () -> {
			started[0] = shadowOf(activity).getNextStartedActivity();
			return started[0] != null;
		});
		return started[0];
	}

	/**
	 * Starts the app as Android does, from the package's launch intent, and follows it into the
	 * main screen.
	 */
	public static ActivityMain startApp() {
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.galsanor.auctioneer",
				InitializationActivity.class.getName()).addCategory(Intent.CATEGORY_LAUNCHER);
		InitializationActivity splash = Robolectric.buildActivity(InitializationActivity.class, launch).setup().get();
		return Robolectric.buildActivity(ActivityMain.class, nextStarted(splash)).setup().get();
	}

	/**
	 * The items the list's adapter holds, headers and footers left out.
	 */
	public static List<Object> items(ListView listView) {
		List<Object> items = new ArrayList<Object>();
		for (int i = listView.getHeaderViewsCount(); i < listView.getCount() - listView.getFooterViewsCount(); i++)
			items.add(listView.getItemAtPosition(i));
		return items;
	}
}

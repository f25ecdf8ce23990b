package com.galsanor.auctioneer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (see README): starts the stand-in server, launches the app, prints
 * what the main screen shows and writes a screenshot of it. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		ActivityMain main = startApp();
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		// Waits for a real auction row, not just an info row such as an error.
		waitFor("auction rows", () -> items(list).size() > 0);
		// the photos load on their own threads
		Thread.sleep(1500);
		// At least two row views must be laid out before the screen is read and drawn.
		waitFor("drawn rows", () -> list.getChildCount() > 1);

		System.out.println("Stand-in server: " + server.url());
		System.out.println("Action bar: " + main.getSupportActionBar().getTitle());
		for (Object row : items(list)) {
			if (row instanceof AuctionListItemInfo) {
				AuctionListItemInfo auction = (AuctionListItemInfo) row;
				System.out.println("  №" + auction.get_auctionId() + "  " + auction.get_nameRu() + "  "
						+ auction.get_startDateFormatted() + "  " + auction.get_startCostFormatted() + " ₸");
			} else {
				System.out.println("  " + row);
			}
		}

		// The decor view covers the whole window, action bar included.
		View window = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Relative to the working directory the run starts in.
		File png = new File("target/screenshot-main.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless; the quality argument is ignored for it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}

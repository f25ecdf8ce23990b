/*
 * Drives the auction details screen under Robolectric by opening ActivityAuctionDetails in one of
 * two ways: directly, with a Gson-serialised AuctionListItemInfo in the "chosenItem" extra, or by
 * clicking a row of the main screen's list, which then starts it. Each test checks what the screen
 * shows or what it starts. Expected values come from the catalogue JSON the shared server serves,
 * parsed with the app's own HttpRequestsHelpers, so the tests follow whatever that catalogue
 * holds. Tests that change statics (Data.DOWNLOADS_FOLDER, Data.GET_SHORT_MAIN_LINK,
 * AuctionApplication._authorized) restore them in finally blocks, because statics outlive a single
 * test in the same JVM.
 */
package com.galsanor.auctioneer.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityLogin;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.dialogs.DialogApplication;
import com.galsanor.auctioneer.fragments.FavouritesFragment;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/**
 * The auction details screen against the stand-in: fields and photos, documents, sharing, the
 * favourite mark and where applying leads.
 */
public class AuctionDetailsTest extends AppTestBase {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; the download test points the
	 * downloads folder under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The details of a catalogue auction, opened with "chosenItem" as the list makes it. */
	static ActivityAuctionDetails open(String auctionId) throws Exception {
		// Takes the item from the parsed catalogue rather than building one by hand, so the extra
		// carries every field a list row would. An unknown id fails the test with an
		// AssertionError instead of opening an empty screen.
		for (AuctionListItemInfo a : HttpRequestsHelpers.parseAuctionListJSONArray(server.catalogueJson()))
			if (a.get_auctionId().equals(auctionId))
				return open(a);
		throw new AssertionError("no auction " + auctionId);
	}

	/**
	 * setup() runs the activity through create, start and resume, so the views are filled before
	 * the caller reads them.
	 */
	static ActivityAuctionDetails open(AuctionListItemInfo auction) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAuctionDetails.class)
				.putExtra("chosenItem", new Gson().toJson(auction));
		return Robolectric.buildActivity(ActivityAuctionDetails.class, intent).setup().get();
	}

	/**
	 * Casts without checking, so the id must belong to a TextView or a subclass of it.
	 */
	static String text(ActivityAuctionDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	/** Waits for the list's first page and returns its auctions. */
	static List<Object> rows(ActivityMain main) {
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		// The first page arrives asynchronously. The check also requires the first item to be an
		// AuctionListItemInfo, since until then it may be some other object.
		waitFor("auction rows", () -> items(list).size() > 0 && items(list).get(0) instanceof AuctionListItemInfo);
		return items(list);
	}

	/** Clicks the list row of the auction and opens the details screen the list starts. */
	static ActivityAuctionDetails clickRow(ActivityMain main, AuctionListItemInfo auction) {
		ListView list = (ListView) main.findViewById(R.id.list_view);
		// ListView positions count header views, so the row's index in the items is shifted by the
		// header count: index 2 with one header becomes position 3.
		int position = rows(main).indexOf(auction) + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Robolectric only records the intent the list starts; nextStarted takes it and a new
		// details activity is built from it.
		return Robolectric.buildActivity(ActivityAuctionDetails.class, nextStarted(main)).setup().get();
	}

	@Test
	public void aRowOfTheListOpensTheAuctionWithItsFieldsAndPhotos() throws Exception {
		// Clearing both caches makes the later disk-cache check see only files fetched in this
		// test. isInited guards the calls when the loader has not been configured yet.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearDiskCache();
			ImageLoader.getInstance().clearMemoryCache();
		}
		ActivityMain main = startApp();
		// Takes the first row with more than one photo, so the photo strip has several children to
		// check.
		AuctionListItemInfo row = null;
		for (Object auction : rows(main))
			if (row == null && ((AuctionListItemInfo) auction).get_imageIds().size() > 1)
				row = (AuctionListItemInfo) auction;
		ActivityAuctionDetails details = clickRow(main, row);

		assertEquals("Торги №" + row.get_auctionId(), details.getSupportActionBar().getTitle());
		JSONObject record = null;
		// The raw catalogue JSON, not the parsed item, is the reference, so the screen is compared
		// with what the server sent.
		JSONArray catalogue = new JSONObject(server.catalogueJson()).getJSONArray("Auctions");
		for (int i = 0; i < catalogue.length(); i++)
			if (catalogue.getJSONObject(i).getString("flAuctionId").equals(row.get_auctionId()))
				record = catalogue.getJSONObject(i);
		// keys and views are parallel arrays: the JSON field keys[i] is expected in the view
		// views[i], so both must keep the same length and order.
		String[] keys = {"flAuctionId", "flNameRu", "flAuctionTypeText", "flAuctionStatusText", "flObjectTypeText",
				"flStartDateFormatted", "flObjectAdrOblText", "flObjectInfo", "flSellerInfo", "flBalansHolderInfo",
				"flRequisitions", "flNote"};
		int[] views = {R.id.tvAuctionId, R.id.tvName, R.id.tvAuctionType, R.id.tvStatus, R.id.tvObjectType,
				R.id.tvStartDate, R.id.tvRegion, R.id.tvObjectInfo, R.id.tvSellerInfo, R.id.tvBalansHolder,
				R.id.tvRequisitions, R.id.tvNote};
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], record.getString(keys[i]), text(details, views[i]));
		assertEquals(row.get_startCostFormatted() + " ₸", text(details, R.id.tvStartCost));
		assertEquals(row.get_minCostFormatted() + " ₸", text(details, R.id.tvMinCost));
		assertEquals(row.get_guaranteePaymentCostFormatted() + " ₸", text(details, R.id.tvGuarantee));
		// costs with a fraction show it in two decimals
		AuctionListItemInfo fractional = new Gson().fromJson(new Gson().toJson(row), AuctionListItemInfo.class);
		fractional.set_startCost(1234567.5);
		fractional.set_guaranteePaymentCost(12.25);
		ActivityAuctionDetails withFractions = open(fractional);
		// 1234567.5 is shown grouped by spaces with a comma and two decimals; 12.25 keeps its two
		// decimals.
		assertEquals("1 234 567,50 ₸", text(withFractions, R.id.tvStartCost));
		assertEquals("12,25 ₸", text(withFractions, R.id.tvGuarantee));

		// one image view per photo, each showing the stand-in's original photo fetched from its link
		final LinearLayout photos = (LinearLayout) details.findViewById(R.id.llPhotos);
		JSONArray imageIds = record.getJSONArray("flImageIds");
		assertEquals(imageIds.length(), photos.getChildCount());
		// Passes only when every child holds a bitmap 640 pixels wide, so placeholders or
		// half-loaded images keep it waiting.
		waitFor("loaded photos", () -> {
			for (int i = 0; i < photos.getChildCount(); i++) {
				Drawable shown = ((ImageView) photos.getChildAt(i)).getDrawable();
				if (!(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap().getWidth() != 640)
					return false;
			}
			return true;
		});
		for (int i = 0; i < photos.getChildCount(); i++) {
			// Rebuilds the original-size photo link from the record's object id and the i-th image
			// id. The disk cache is looked up by this link, so a missing file means the photo was
			// not fetched under it.
			String link = server.url() + "/p/ru/auction-get-photo?ObjectId=" + record.getInt("flObjectId") + "&FileId="
					+ imageIds.getInt(i) + "&PhotoSize=Original";
			File fetched = ImageLoader.getInstance().getDiskCache().get(link);
			assertTrue(link, fetched != null && fetched.exists());
			// The cached file must match, byte for byte, a fresh download of the same link.
			assertArrayEquals(served(link), Files.readAllBytes(fetched.toPath()));
		}
	}

	@Test
	public void aChosenDocumentIsDownloadedIntoTheDownloadsFolder() throws Exception {
		// Both statics are saved here and restored in the finally block.
		String folder = Data.DOWNLOADS_FOLDER, host = Data.GET_SHORT_MAIN_LINK;
		Data.DOWNLOADS_FOLDER = tmp.getRoot() + "/Download/";
		try {
			ActivityAuctionDetails details = open("1013");
			details.findViewById(R.id.btnDocuments).performClick();
			ListView documents = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
			// Auction 1013 has two documents; the second one's row shows its file name.
			assertEquals(2, documents.getCount());
			TextView second = (TextView) documents.getAdapter().getView(1, null, documents);
			assertEquals("Проект_договора_1013.txt", second.getText().toString());
			documents.performItemClick(second, 1, 1);
			// The download finishes off the main thread, so the test waits for the toast that
			// reports it.
			waitFor("the saved toast", () -> ShadowToast.getTextOfLatestToast() != null);

			File saved = new File(tmp.getRoot(), "Download/Проект_договора_1013.txt");
			assertEquals("Документ сохранён: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
			// The saved file must equal what the server serves for the second document of auction
			// 1013.
			assertArrayEquals(served(server.url() + "/documents/1013/2"), Files.readAllBytes(saved.toPath()));

			// a link the server does not have: the toast says so and nothing is saved
			ShadowToast.reset();
			// Pointing the base link at a path the server does not serve makes the next download
			// fail.
			Data.GET_SHORT_MAIN_LINK = server.url() + "/gone?";
			details.findViewById(R.id.btnDocuments).performClick();
			documents = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
			documents.performItemClick(documents.getAdapter().getView(0, null, documents), 0, 0);
			waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Не удалось скачать документ", ShadowToast.getTextOfLatestToast());
			// The first document's file must not exist after the failed download.
			assertFalse(new File(saved.getParentFile(), "Информационное_сообщение_1013.txt").exists());
		} finally {
			Data.DOWNLOADS_FOLDER = folder;
			Data.GET_SHORT_MAIN_LINK = host;
		}
	}

	/** What the stand-in serves at the link. */
	static byte[] served(String link) throws Exception {
		// Reads the stream to its end in 4096-byte chunks. read returns -1 at the end, which stops
		// the loop.
		try (InputStream in = new URL(link).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	@Test
	public void sharingSendsThePostOrTheMessageWithTheAuctionsLink() throws Exception {
		ActivityAuctionDetails details = open("1007");
		String link = "https://e-auction.gosreestr.kz/p/ru/GuestViewAuction?AuctionId=1007";

		details.findViewById(R.id.btnShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPost).performClick();
		// getNextStartedActivity removes the intent it returns, so the message check below sees
		// only the second start.
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent post = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, post.getAction());
		assertEquals("text/plain", post.getType());
		assertTrue(post.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
		// Choosing a way to share also closes the share dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		details.findViewById(R.id.btnShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMessage).performClick();
		Intent message = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, message.getAction());
		// The message intent carries no number, only the scheme.
		assertEquals("smsto:", message.getDataString());
		assertTrue(message.getStringExtra("sms_body").endsWith("\n" + link));
	}

	@Test
	public void theFavouriteIsAddedAndRemovedAndTheListsAreTold() throws Exception {
		// Clearing the favourites first makes the stored JSON start from nothing.
		RuntimeEnvironment.getApplication().getSharedPreferences(FavouritesFragment.SP_FAVOURITES, Context.MODE_PRIVATE)
				.edit().clear().commit();
		ActivityAuctionDetails details = open("1005");
		TextView favourite = (TextView) details.findViewById(R.id.btnFavourite);
		assertEquals("В избранное", favourite.getText().toString());
		favourite.performClick();
		assertEquals("Убрать из избранного", favourite.getText().toString());
		// Favourites are stored as JSON under the same key as the preferences file name.
		assertEquals("{\"Ids\":[\"1005\"]}", storedFavourites());
		details.onBackPressed();
		// A changed favourite makes back return isEdited true.
		assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("isEdited", false));

		// opened again, the mark is there, and the back press without a change tells nothing
		details = open("1005");
		assertEquals("Убрать из избранного", ((TextView) details.findViewById(R.id.btnFavourite)).getText().toString());
		details.onBackPressed();
		// The default true means a false result proves the extra is present and set to false.
		assertFalse(shadowOf(details).getResultIntent().getBooleanExtra("isEdited", true));

		details = open("1005");
		details.findViewById(R.id.btnFavourite).performClick();
		assertEquals("В избранное", ((TextView) details.findViewById(R.id.btnFavourite)).getText().toString());
		// Removing the last id leaves an empty Ids array rather than removing the stored value.
		assertEquals("{\"Ids\":[]}", storedFavourites());
		details.onBackPressed();
		assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("isEdited", false));
	}

	/**
	 * Returns null when nothing has been stored yet.
	 */
	static String storedFavourites() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(FavouritesFragment.SP_FAVOURITES, Context.MODE_PRIVATE)
				.getString(FavouritesFragment.SP_FAVOURITES, null);
	}

	@Test
	public void signedOutApplyingOffersTheLoginScreen() throws Exception {
		// The sign-in flag is saved and restored in finally.
		boolean authorized = AuctionApplication._authorized;
		AuctionApplication._authorized = false;
		try {
			ActivityAuctionDetails details = open("1012");
			details.findViewById(R.id.btnApply).performClick();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Подать заявку можно после входа в личный кабинет", shadowOf(offer).getMessage().toString());
			// The dialog's positive button leads to the login screen.
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(ActivityLogin.class.getName(), nextStarted(details).getComponent().getClassName());
		} finally {
			AuctionApplication._authorized = authorized;
		}
	}

	@Test
	public void signedInApplyingOpensTheApplicationDialogOrTheUsersApplication() throws Exception {
		ActivityMain main = signIn();
		AuctionListItemInfo without = null, with = null;
		for (Object row : rows(main)) {
			AuctionListItemInfo auction = (AuctionListItemInfo) row;
			// An empty application id marks an auction the user has not applied for. The loop
			// keeps the first auction of each kind.
			if (auction.get_applicationId().isEmpty() && without == null)
				without = auction;
			else if (!auction.get_applicationId().isEmpty() && with == null)
				with = auction;
		}

		ActivityAuctionDetails details = clickRow(main, without);
		assertEquals("Подать заявку", text(details, R.id.btnApply));
		details.findViewById(R.id.btnApply).performClick();
		boolean applying = false;
		// applying becomes true if any shown DialogApplication is still showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			applying |= dialog instanceof DialogApplication && dialog.isShowing();
		assertTrue(applying);

		details = clickRow(main, with);
		assertEquals("Моя заявка", text(details, R.id.btnApply));
		details.findViewById(R.id.btnApply).performClick();
		Intent view = nextStarted(details);
		assertEquals(ActivityViewApplication.class.getName(), view.getComponent().getClassName());
		// The application screen receives the application as JSON in "chosenItem"; its ids must
		// match the row's.
		ApplicationFullData application = new Gson().fromJson(view.getStringExtra("chosenItem"), ApplicationFullData.class);
		assertEquals(with.get_applicationId(), application.getApplicationId());
		assertEquals(with.get_auctionId(), application.getAuctionId());

		// the session over: back to the main screen, signed out
		server.endSessions();
		details.findViewById(R.id.btnApply).performClick();
		Intent restarted = nextStarted(details);
		assertEquals(ActivityMain.class.getName(), restarted.getComponent().getClassName());
		assertEquals("Время сессии было завершено", ShadowToast.getTextOfLatestToast());
		assertFalse(AuctionApplication._authorized);
	}
}

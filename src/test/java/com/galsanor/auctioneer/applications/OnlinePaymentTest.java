/*
 * Checks online payment from the application dialog. The pay row appears only for an auction that
 * allows it, and opening it starts the payment screen for a result. That screen's web client keeps
 * navigation within the payment pages and finishes on the result link.
 */
package com.galsanor.auctioneer.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityPayment;
import com.galsanor.auctioneer.dialogs.DialogApplication;
import com.galsanor.auctioneer.tools.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class OnlinePaymentTest extends ApplicationsTestBase {

	@Test
	public void thePaymentPageLoadsOnlyTheGatewayAndClosesOnTheResult() throws Exception {
		server.reset();
		ActivityMain main = signIn();
		// no pay row where the auction does not allow online payment
		details(main, 1013).findViewById(R.id.btnApply).performClick();
		DialogApplication apply = dialog(DialogApplication.class);
		// Auction 1013 hides the pay row, while 1014 below shows it.
		assertEquals(View.GONE, apply.findViewById(R.id.llPay).getVisibility());
		apply.dismiss();

		final ActivityAuctionDetails details = details(main, 1014);
		details.findViewById(R.id.btnApply).performClick();
		apply = dialog(DialogApplication.class);
		assertEquals(View.VISIBLE, apply.findViewById(R.id.llPay).getVisibility());
		while (shadowOf(details).getNextStartedActivityForResult() != null)
			; // drops the starts so far (sign-in, details), so the next one is the payment screen's
		apply.findViewById(R.id.llPay).performClick();
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor("the payment screen", () -> (started[0] = shadowOf(details).getNextStartedActivityForResult()) != null);
		// The payment screen is started for a result with request code 2, and the dialog is closed
		// once it starts.
		assertEquals(2, started[0].requestCode);
		assertEquals(ActivityPayment.class.getName(), started[0].intent.getComponent().getClassName());
		String url = started[0].intent.getStringExtra("url");
		assertEquals(Data.PAYMENT_MAIN_EPAY_PAGE + "880001", url);
		assertFalse(apply.isShowing());

		// The payment screen loads the url from its intent as its first page.
		ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class, started[0].intent).setup().get();
		WebView web = (WebView) payment.findViewById(R.id.wvPayment);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A host outside the payment pages is refused: shouldOverrideUrlLoading returns true, the
		// blocked-operation toast shows, and the loaded page stays as it was.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/pay"));
		assertEquals("Операция была заблокирована", ShadowToast.getTextOfLatestToast());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// A page under PAYMENT_JSP_PROCESS loads in the same WebView, and the screen stays open.
		client.shouldOverrideUrlLoading(web, Data.PAYMENT_JSP_PROCESS + "logon.jsp");
		assertEquals(Data.PAYMENT_JSP_PROCESS + "logon.jsp", shadowOf(web).getLastLoadedUrl());
		assertFalse(payment.isFinishing());

		// The result link finishes the screen with RESULT_OK. That result is then delivered to the
		// details screen through receiveResult.
		client.shouldOverrideUrlLoading(web, Data.ONLINE_PAYMENT_RESULT_LINK);
		assertTrue(payment.isFinishing());
		shadowOf(details).receiveResult(started[0].intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
		// back on the details screen, where nothing was paid or applied for
		assertFalse(details.isFinishing());
		assertEquals("Подать заявку", ((Button) details.findViewById(R.id.btnApply)).getText().toString());
	}
}

/*
 * Tests the screen that shows a saved application: changing its payments and bank and saving, and
 * sending it to review signed with a saved certificate. The screen is reached either from the
 * auction's details or from the user's applications list. What was saved is checked against the
 * server through stored, and chosen reduces that to the selected payment amounts followed by the
 * selected bank value. Results go back to the calling screen through receiveResult.
 */
package com.galsanor.auctioneer.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.classes.BankDetails;
import com.galsanor.auctioneer.dialogs.DialogChooseCert;
import com.galsanor.auctioneer.dialogs.DialogChooseWarrantyPayment;
import com.galsanor.auctioneer.dialogs.DialogNotification;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.SpArrayHelper;
import com.galsanor.auctioneer.tools.WarrantyPayment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewApplicationTest extends ApplicationsTestBase {

	/** The user's application for the auction, opened from the auction's details ("Моя заявка"). */
	static ActivityViewApplication open(ActivityMain main, int auctionId) {
		ActivityAuctionDetails details = details(main, auctionId);
		details.findViewById(R.id.btnApply).performClick();
		// For an auction the user has already applied to, the apply button starts the application
		// screen instead of the dialog, and that intent builds the activity.
		return Robolectric.buildActivity(ActivityViewApplication.class, nextStarted(details)).setup().get();
	}

	static String text(ActivityViewApplication activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String chosen(String applicationId) {
		String chosen = "";
		for (WarrantyPayment p : stored(applicationId).getGuaranteePayments())
			chosen += p.getSelected() ? p.getflPaymentAmount() + "; " : "";
		for (BankDetails bank : stored(applicationId).getBankRequisitions())
			chosen += bank.getSelected() ? bank.getValue() : "";
		return chosen;
	}

	@Test
	public void changedPaymentsAndBankAreSaved() throws Exception {
		server.reset();
		final ActivityViewApplication view = open(signIn(), 1001);
		assertEquals("Заявка №20001 на торги №1001", text(view, R.id.tvTittle));
		assertEquals("Создана", text(view, R.id.tvStatus));
		assertEquals("Подпись отсутствует", text(view, R.id.tvSign));
		assertTrue(text(view, R.id.tvWarrantyPayment).endsWith("Всего: 7275000.00тг."));
		assertEquals("7275000.00; 901", chosen("20001"));

		// too little for the guarantee: the server's reason shows and nothing changes
		view.findViewById(R.id.tvWarrantyPayment).performClick();
		DialogChooseWarrantyPayment choose = dialog(DialogChooseWarrantyPayment.class);
		ListView payments = (ListView) choose.findViewById(R.id.lvGuarantees);
		// The first click unchecks the payment already chosen and the second checks 1000000.00.
		// That leaves 1000000.00 against a 7275000.00 guarantee.
		row(payments, "7275000.00").performClick();
		row(payments, "1000000.00").performClick();
		choose.findViewById(R.id.btnOk).performClick();
		view.findViewById(R.id.btnSave).performClick();
		waitFor("the server's answer", () -> view.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
		assertEquals("Сумма выбранных платежей (1 000 000,00 тг.) меньше гарантийного взноса (7 275 000,00 тг.); ",
				text(view, R.id.tvError));
		// The refused save leaves the server's copy unchanged.
		assertEquals("7275000.00; 901", chosen("20001"));

		view.findViewById(R.id.tvWarrantyPayment).performClick();
		choose = dialog(DialogChooseWarrantyPayment.class);
		payments = (ListView) choose.findViewById(R.id.lvGuarantees);
		// 60000000.00 joins the checked 1000000.00 for 61000000.00 in all. Bank position 2 then
		// stands for requisition 903.
		row(payments, "60000000.00").performClick();
		choose.findViewById(R.id.btnOk).performClick();
		((Spinner) view.findViewById(R.id.spBankDetails)).setSelection(2);
		view.findViewById(R.id.btnSave).performClick();
		waitFor("saved", () -> "Заявка сохранена".equals(ShadowToast.getTextOfLatestToast()));
		// Payments come back in the server's order, followed by the bank.
		assertEquals("1000000.00; 60000000.00; 903", chosen("20001"));
		assertEquals(View.GONE, view.findViewById(R.id.tvError).getVisibility());
		assertTrue(text(view, R.id.tvWarrantyPayment).endsWith("Всего: 61000000.00тг."));
		view.onBackPressed();
		// The back press reports isEdited to the caller.
		assertTrue(shadowOf(view).getResultIntent().getBooleanExtra("isEdited", false));
	}

	@Test
	public void sendingToReviewSignsTheApplication() throws Exception {
		server.reset();
		ActivityMain main = signIn();
		// Two certificates are saved in the app's preferences. Position 0 belongs to another
		// person, and position 1 carries the signed-in user's name, which the server checks
		// against the signature.
		new SpArrayHelper(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()))
				.saveArray(Data.SHARED_PREF_CERTIFICATES_RSA, new ArrayList<String>(Arrays.asList(
						keystore("other.p12", "CN=DRUGOY, SERIALNUMBER=IIN987654321098, C=KZ"), keystore("auth.p12", USER_DN))));
		ListView list = myApplications(main);
		// Row 1 is application 20002, still in the created state.
		assertEquals("Создана", status(list, 1));
		shadowOf(list).performItemClick(1);
		Intent opened = nextStarted(main);
		final ActivityViewApplication view = Robolectric.buildActivity(ActivityViewApplication.class, opened).setup().get();
		assertEquals("Заявка №20002 на торги №1002", text(view, R.id.tvTittle));

		// another person's certificate: the server's reason shows, the application stays as it was
		DialogNotification refused = send(view, 0);
		assertEquals("Ошибка!", text(refused, R.id.tvTittle));
		assertEquals("Документ подписан сертификатом другого лица. ", text(refused, R.id.tvText));
		refused.findViewById(R.id.btnOk).performClick();
		waitFor("reloaded", () -> !refused.isShowing());
		assertEquals("Created", stored("20002").getApplicationStatus());

		DialogNotification answer = send(view, 1);
		assertEquals("На рассмотрении", text(answer, R.id.tvTittle));
		assertTrue(text(answer, R.id.tvText).startsWith("Заявка № 20002 направлена на рассмотрение"));
		// Until OK is pressed the screen keeps the old status. The press reloads it from the
		// server, after which it shows the signature, hides the send button, and the server stores
		// OnReview.
		assertEquals("Создана", text(view, R.id.tvStatus));
		answer.findViewById(R.id.btnOk).performClick();
		waitFor("the new status", () -> text(view, R.id.tvStatus).equals("На рассмотрении"));
		assertTrue(text(view, R.id.tvSign).contains("TESTOV TEST"));
		assertEquals(View.GONE, view.findViewById(R.id.btnSend).getVisibility());
		assertEquals("OnReview", stored("20002").getApplicationStatus());
		// the list learns of it and shows the new status
		view.onBackPressed();
		// Delivering the view's result makes the main screen reload the list, so row 1 shows the
		// new status.
		shadowOf(main).receiveResult(opened, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		waitFor("the list reloaded", () -> status(list, 1).equals("На рассмотрении"));
	}

	/** Sends the application signed with the saved certificate at that position; returns the answer. */
	static DialogNotification send(ActivityViewApplication view, int certificate) {
		view.findViewById(R.id.btnSend).performClick();
		Dialog chooser = dialog(DialogChooseCert.class);
		((Spinner) chooser.findViewById(R.id.spCertificates)).setSelection(certificate);
		((EditText) chooser.findViewById(R.id.etPassword)).setText(PASSWORD);
		chooser.findViewById(R.id.btnOk).performClick();
		return dialog(DialogNotification.class);
	}
}

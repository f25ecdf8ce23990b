/*
 * Walks through applying for an auction from its details screen. It covers the application
 * dialog's checks, the payment chooser's totals, a payment typed in by hand, the server's refusal
 * of too small a sum, and the saved application read back from the server. Two more tests cover
 * application data that cannot be read and a session that ended before applying. Each test resets
 * the server first, so applications saved by other tests cannot shift the ids and amounts
 * asserted.
 */
package com.galsanor.auctioneer.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.classes.BankDetails;
import com.galsanor.auctioneer.dialogs.DialogAddWarrantyPayment;
import com.galsanor.auctioneer.dialogs.DialogApplication;
import com.galsanor.auctioneer.dialogs.DialogChooseWarrantyPayment;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.WarrantyPayment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ApplyTest extends ApplicationsTestBase {

	@Test
	public void applyingCreatesTheApplication() throws Exception {
		server.reset();
		ActivityAuctionDetails details = details(signIn(), 1010);
		Button btnApply = (Button) details.findViewById(R.id.btnApply);
		assertEquals("Подать заявку", btnApply.getText().toString());
		btnApply.performClick();
		final DialogApplication apply = dialog(DialogApplication.class);
		final Spinner banks = (Spinner) apply.findViewById(R.id.spBankDetails);
		// The bank spinner fills only after its data loads, and four entries are expected.
		// Position 0 counts as no bank chosen, as the check after the payments are set shows.
		waitFor("bank requisitions", () -> banks.getAdapter() != null && banks.getAdapter().getCount() == 4);

		// saving without payments and without bank requisitions, then with only one of them
		apply.findViewById(R.id.btnOk).performClick();
		assertEquals("Пожалуйста, выберите гарантийные платежи и банковские реквизиты", text(apply, R.id.tvError));
		// Choosing a bank leaves only the payments missing, so the error narrows to them.
		banks.setSelection(1);
		apply.findViewById(R.id.btnOk).performClick();
		assertEquals("Пожалуйста, выберите гарантийные платежи", text(apply, R.id.tvError));

		apply.findViewById(R.id.tvWarrantyPayment).performClick();
		DialogChooseWarrantyPayment choose = dialog(DialogChooseWarrantyPayment.class);
		ListView payments = (ListView) choose.findViewById(R.id.lvGuarantees);
		int count = payments.getCount();
		assertTrue(count > 4);
		row(payments, "1000000").performClick();
		// row() looks the row up again by amount each time, so the checkbox read belongs to the
		// row shown now.
		waitFor("checked", () -> ((CheckBox) row(payments, "1000000").findViewById(R.id.checkbox)).isChecked());
		row(payments, "5000000").performClick();
		// Checked amounts add up: 1000000 + 5000000 shows 6000000.00. A second click on 5000000
		// unchecks it, leaving 1000000.00.
		assertEquals("6000000.00", text(choose, R.id.tvTotalAmount));
		row(payments, "5000000").performClick();
		assertEquals("1000000.00", text(choose, R.id.tvTotalAmount));
		// removing a checked payment takes it out of the total as well
		row(payments, "1000000").findViewById(R.id.btnRemove).performClick();
		// Removing the checked row shrinks the list by one and drops the total from 1000000.00 to
		// 0.00.
		assertEquals(count - 1, payments.getCount());
		assertEquals("0.00", text(choose, R.id.tvTotalAmount));

		// a payment typed in by hand
		choose.findViewById(R.id.btnAdd).performClick();
		DialogAddWarrantyPayment add = dialog(DialogAddWarrantyPayment.class);
		add.findViewById(R.id.btnAdd).performClick();
		// With every field empty, the dialog stays open and shows the fill-all-fields error.
		assertEquals("Пожалуйста, заполните все поля", text(add, R.id.tvError));
		((EditText) add.findViewById(R.id.etWarrantyPaymentAmount)).setText(".");
		((EditText) add.findViewById(R.id.etDocumentNumber)).setText("777");
		((EditText) add.findViewById(R.id.etPaymentPurpose)).setText("Гарантийный взнос");
		((Spinner) add.findViewById(R.id.spDay)).setSelection(4);
		((Spinner) add.findViewById(R.id.spMonth)).setSelection(2);
		add.findViewById(R.id.btnAdd).performClick();
		// an amount that is no number is not added
		assertTrue(add.isShowing());
		assertEquals("Пожалуйста, заполните все поля", text(add, R.id.tvError));
		assertEquals(count - 1, payments.getCount());
		// the decimal comma of a comma locale
		((EditText) add.findViewById(R.id.etWarrantyPaymentAmount)).setText("1500,5");
		add.findViewById(R.id.btnAdd).performClick();
		assertFalse(add.isShowing());
		// The accepted 1500,5 is read as 1500.50. The list is back at count rows, and with nothing
		// else checked the total is 1500.50.
		assertEquals(count, payments.getCount());
		assertEquals("1500.50", text(choose, R.id.tvTotalAmount));
		choose.findViewById(R.id.btnOk).performClick();
		// Day index 4 and month index 2 show as 05.03. The summary drops the trailing zero that
		// the chooser's total keeps.
		assertEquals("1500.5тг. - 05.03.2014; \n \nВсего: 1500.5тг.", text(apply, R.id.tvWarrantyPayment));

		banks.setSelection(0);
		apply.findViewById(R.id.btnOk).performClick();
		assertEquals("Пожалуйста, выберите банковские реквизиты", text(apply, R.id.tvError));
		// the server's reason when the payments do not cover the guarantee
		banks.setSelection(2);
		apply.findViewById(R.id.btnOk).performClick();
		waitFor("the server's answer", () -> text(apply, R.id.tvError).startsWith("Сумма"));
		// The server compares the chosen 1500.50 with the auction's 645000.00 guarantee. Its
		// message formats amounts with space-grouped digits and a decimal comma.
		assertEquals("Сумма выбранных платежей (1 500,50 тг.) меньше гарантийного взноса (645 000,00 тг.); ",
				text(apply, R.id.tvError));

		// the chooser opens again as it was left
		apply.findViewById(R.id.tvWarrantyPayment).performClick();
		DialogChooseWarrantyPayment again = dialog(DialogChooseWarrantyPayment.class);
		ListView rows = (ListView) again.findViewById(R.id.lvGuarantees);
		// Reopening keeps the hand-typed payment and its check, so the list has count rows and the
		// total is 1500.50.
		assertEquals(count, rows.getCount());
		assertEquals("1500.50", text(again, R.id.tvTotalAmount));
		// Adding 60000000 brings the sum to 60001500.50, above the guarantee, so the next save
		// succeeds.
		row(rows, "60000000").performClick();
		again.findViewById(R.id.btnOk).performClick();
		apply.findViewById(R.id.btnOk).performClick();
		Intent view = nextStarted(details);
		assertEquals("Заявка сохранена", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityViewApplication.class.getName(), view.getComponent().getClassName());
		// The saved application gets id 20043 and is read back from the server, not from the
		// screen.
		assertEquals("1010", stored("20043").getAuctionId());
		String chosen = "";
		for (WarrantyPayment p : stored("20043").getGuaranteePayments())
			chosen += p.getSelected() ? p.getflPaymentAmount() + " " + p.getflPaymentNum() + "; " : "";
		// Both checked payments are stored as selected, each listed as amount and number, in the
		// server's order.
		assertEquals("60000000.00 1004; 1500.50 777; ", chosen);
		// Only the requisition with value 902, the one at spinner position 2, is stored as
		// selected.
		for (BankDetails bank : stored("20043").getBankRequisitions())
			assertEquals(bank.getValue().equals("902"), bank.getSelected());

		// back from the application, the auction shows the user's application and tells the list
		ActivityViewApplication application = Robolectric.buildActivity(ActivityViewApplication.class, view).setup().get();
		assertEquals("Заявка №20043 на торги №1010", ((TextView) application.findViewById(R.id.tvTittle)).getText().toString());
		application.onBackPressed();
		// The result is handed to the details screen through receiveResult. After that its button
		// names the user's own application, and its back press reports the edit to the list.
		shadowOf(details).receiveResult(view, shadowOf(application).getResultCode(), shadowOf(application).getResultIntent());
		assertEquals("Моя заявка", btnApply.getText().toString());
		details.onBackPressed();
		assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("isEdited", false));
	}

	@Test
	public void applicationDataThatCannotBeReadIsReported() throws Exception {
		server.reset();
		ActivityAuctionDetails details = details(signIn(), 1012);
		String link = Data.GET_APPLICATION_DATA;
		// The static link points at a path the server does not serve. It is restored in finally so
		// later tests use the real link.
		Data.GET_APPLICATION_DATA = server.url() + "/p/ru/no-such-data/";
		try {
			details.findViewById(R.id.btnApply).performClick();
			waitFor("the error", () -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Data.GET_APPLICATION_DATA = link;
		}
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
	}

	@Test
	public void anEndedSessionLeadsBackToTheMainScreen() throws Exception {
		server.reset();
		ActivityAuctionDetails details = details(signIn(), 1012);
		// Once the server's sessions end, clicking apply takes the app to the main screen with the
		// session-ended toast and clears its signed-in flag.
		server.endSessions();
		details.findViewById(R.id.btnApply).performClick();
		assertEquals(ActivityMain.class.getName(), nextStarted(details).getComponent().getClassName());
		assertEquals("Время сессии было завершено", ShadowToast.getTextOfLatestToast());
		assertFalse(AuctionApplication._authorized);
	}
}

package com.galsanor.auctioneer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.adapters.BankAdapter;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.BankDetails;
import com.galsanor.auctioneer.dialogs.DialogChooseWarrantyPayment;
import com.galsanor.auctioneer.tools.ApplicationSender;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.MyTools;
import com.galsanor.auctioneer.tools.ServerDefinedException;
import com.galsanor.auctioneer.tools.UnauthorizedException;
import com.galsanor.auctioneer.tools.WarrantyPayment;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One application of the user, passed as JSON in "chosenItem". While it is "Created" its
 * guarantee payments and bank requisition can be changed and saved, and it can be sent to review
 * signed. Returns "isEdited" when it changed.
 */
public class ActivityViewApplication extends BaseSlidingActivity implements
		DialogChooseWarrantyPayment.OnWarrantyPaymentChosenListener {
	ApplicationFullData mApplication;
	ArrayList<WarrantyPayment> allPayments, selectedPayments;
	Boolean isEdited;
	TextView tvWarrantyPayment, tvError;
	Spinner spBankDetails;
	ProgressDialog pdLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_application);
		setActionbarTittle("Заявка");
		mApplication = new Gson().fromJson(getIntent().getStringExtra("chosenItem"), ApplicationFullData.class);
		isEdited = getIntent().getBooleanExtra("isEdited", false);
		pdLoading = new ProgressDialog(this);
		pdLoading.setCancelable(false);
		pdLoading.setMessage("Пожалуйста, подождите");
		tvWarrantyPayment = (TextView) findViewById(R.id.tvWarrantyPayment);
		tvError = (TextView) findViewById(R.id.tvError);
		spBankDetails = (Spinner) findViewById(R.id.spBankDetails);

		tvWarrantyPayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies go to the chooser, so a cancelled choice leaves the lists as they were.
				new DialogChooseWarrantyPayment(ActivityViewApplication.this, (ArrayList<WarrantyPayment>) allPayments.clone(),
						(ArrayList<WarrantyPayment>) selectedPayments.clone(), ActivityViewApplication.this).show();
			}
		});
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SaveApplication().execute((BankDetails) spBankDetails.getSelectedItem());
			}
		});
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ApplicationSender(ActivityViewApplication.this, mApplication.getApplicationId(),
						new ApplicationSender.onSendApplicationListener() {
							@Override
							public void onSendApplicationResult() {
								new LoadApplication().execute();
							}
						}).send();
			}
		});
		showApplication();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(MyTools.isNullOrEmpty(text) ? "—" : text);
	}

	private void showApplication() {
		((TextView) findViewById(R.id.tvTittle)).setText("Заявка №" + mApplication.getApplicationId()
				+ " на торги №" + mApplication.getAuctionId());
		setText(R.id.tvStatus, mApplication.getApplicationStatusText());
		setText(R.id.tvCreateDate, mApplication.getApplicationCreateDate());
		setText(R.id.tvReviewDate, mApplication.getApplicationReviewDate());
		setText(R.id.tvRejectReason, mApplication.getRejectReason());
		if (mApplication.getSignDetails() == null)
			setText(R.id.tvSign, "Подпись отсутствует");
		else
			((TextView) findViewById(R.id.tvSign)).setText(ActivityProtocols.getCerDetails(mApplication.getSignDetails()));

		allPayments = mApplication.getGuaranteePayments() == null ? new ArrayList<WarrantyPayment>()
				: mApplication.getGuaranteePayments();
		ArrayList<WarrantyPayment> selected = new ArrayList<WarrantyPayment>();
		for (WarrantyPayment payment : allPayments)
			if (Boolean.TRUE.equals(payment.getSelected()))
				selected.add(payment);
		onWarrantyChosen(selected, allPayments);

		ArrayList<BankDetails> banks = mApplication.getBankRequisitions() == null ? new ArrayList<BankDetails>()
				: mApplication.getBankRequisitions();
		spBankDetails.setAdapter(new BankAdapter(banks, this));
		for (int i = 0; i < banks.size(); i++)
			if (Boolean.TRUE.equals(banks.get(i).getSelected()))
				spBankDetails.setSelection(i);

		// Only an application not yet sent to review can be changed.
		boolean editable = "Created".equalsIgnoreCase(mApplication.getApplicationStatus());
		tvWarrantyPayment.setEnabled(editable);
		spBankDetails.setEnabled(editable);
		findViewById(R.id.btnSave).setVisibility(editable ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnSend).setVisibility(editable ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onWarrantyChosen(ArrayList<WarrantyPayment> selectedItems, ArrayList<WarrantyPayment> allItems) {
		allPayments = allItems;
		selectedPayments = selectedItems;
		String text = "";
		BigDecimal total = new BigDecimal(0);
		for (WarrantyPayment payment : selectedItems) {
			text += payment.getflPaymentAmount() + "тг. - " + payment.getflPaymentDateStr() + "; \n";
			total = total.add(payment.getflPaymentAmount());
		}
		tvWarrantyPayment.setText(selectedItems.isEmpty() ? "Не выбрано" : text + "Всего: " + total + "тг.");
	}

	/**
	 * Called by ApplicationSender once the server took the signed application.
	 */
	public void setEdited(boolean edited, String status) {
		isEdited = edited;
		mApplication.setApplicationStatus(status);
	}

	class SaveApplication extends AsyncTask<BankDetails, Void, AsyncTaskResult<ApplicationFullData>> {
		@Override
		protected void onPreExecute() {
			pdLoading.show();
		}

		@Override
		protected AsyncTaskResult<ApplicationFullData> doInBackground(BankDetails... params) {
			AsyncTaskResult<ApplicationFullData> result = new AsyncTaskResult<ApplicationFullData>();
			try {
				// The edit takes the same form as a new application and answers the same way.
				JSONObject response = new JSONObject(HttpRequestsHelpers.httpPostApplication(Data.EDIT_APPLICATION,
						mApplication.getApplicationId(), selectedPayments, params[0], getApplicationContext()));
				if (!response.getBoolean("Success")) {
					String errorText = "";
					JSONArray errors = response.getJSONArray("Errors");
					for (int i = 0; i < errors.length(); i++)
						errorText += errors.getString(i) + "; ";
					throw new ServerDefinedException(errorText);
				}
				result.value = loadApplication(mApplication.getApplicationId());
			} catch (Exception e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ApplicationFullData> result) {
			pdLoading.dismiss();
			if (result.exception == null) {
				isEdited = true;
				tvError.setVisibility(View.GONE);
				Toast.makeText(ActivityViewApplication.this, "Заявка сохранена", Toast.LENGTH_LONG).show();
			}
			showResult(result);
		}
	}

	/**
	 * The user's application as the server holds it now.
	 */
	static ApplicationFullData loadApplication(String applicationId) throws Exception {
		return HttpRequestsHelpers.parseApplicationFullDataJSON(
				AuctionApplication.httpGet(Data.GET_APPLICATION_BY_IDS + applicationId)).get(0);
	}

	private void showResult(AsyncTaskResult<ApplicationFullData> result) {
		if (result.exception == null) {
			mApplication = result.value;
			showApplication();
		} else if (result.exception.getClass() == UnauthorizedException.class) {
			AuctionApplication.goToMainUnauthorized(result.exception, this);
		} else {
			tvError.setText(new ExceptionReader().getEceptionMessage(result.exception, ""));
			tvError.setVisibility(View.VISIBLE);
		}
	}

	class LoadApplication extends AsyncTask<Void, Void, AsyncTaskResult<ApplicationFullData>> {
		@Override
		protected void onPreExecute() {
			pdLoading.show();
		}

		@Override
		protected AsyncTaskResult<ApplicationFullData> doInBackground(Void... params) {
			AsyncTaskResult<ApplicationFullData> result = new AsyncTaskResult<ApplicationFullData>();
			try {
				result.value = loadApplication(mApplication.getApplicationId());
			} catch (Exception e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ApplicationFullData> result) {
			pdLoading.dismiss();
			showResult(result);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("isEdited", isEdited);
		setResult(RESULT_OK, intent);
		finish();
	}
}

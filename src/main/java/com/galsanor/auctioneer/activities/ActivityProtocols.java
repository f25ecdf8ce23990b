/*
 * Shows one auction protocol, passed in as JSON in the "chosenItem" extra, and lets the user sign
 * it with an RSA certificate. onCreate parses the extra and fills the views through updatePage.
 * The sign button opens a certificate dialog, and its callback onCertificateChosen posts the
 * signature through DocumentSignSender. The server's answer appears in a notification dialog whose
 * OK button starts GetProtocolData, which fetches the protocol again and calls updatePage with the
 * new data. The shared pdLoading dialog is shown while each request runs, and isEdited, set after
 * an error-free signing, is returned to the caller on back press.
 */
package com.galsanor.auctioneer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.ProtocolData;
import com.galsanor.auctioneer.classes.SignDetails;
import com.galsanor.auctioneer.classes.SignDetails.SignInfo;
import com.galsanor.auctioneer.dialogs.DialogChooseCert;
import com.galsanor.auctioneer.dialogs.DialogChooseCert.OnCertificateChosenListener;
import com.galsanor.auctioneer.dialogs.DialogNotification;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.DocumentSignSender;
import com.galsanor.auctioneer.tools.DocumentSignSenderData;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.JsonDateDeserializer;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivityProtocols extends BaseSlidingActivity implements
		OnCertificateChosenListener {

	TextView tvUserSign, tvSellerSign,tvAuctionId,tvStatus,tvDate,tvExpireDate,tvSum;

	/**
	 * Protocol being shown; GetProtocolData replaces it after each reload and updatePage reads it,
	 * so it must be set before updatePage runs.
	 */
	ProtocolData mProtocolData;
	
	Button btnSign;
	
	ProgressDialog pdLoading;
	
	Context mContext;
	
	/**
	 * Sent back as the "isEdited" result extra; it becomes true once a signing response has no
	 * errors and is never reset to false.
	 */
	Boolean isEdited = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTittle("Протокол");
		mContext = this;
		// A single non-cancelable progress dialog is shared by signing and reloading; each request
		// shows it and its result handler dismisses it.
		pdLoading = new ProgressDialog(this);
		pdLoading.setCancelable(false);
		pdLoading.setMessage("Пожалуйста, подождите");
		setContentView(R.layout.activity_protocol);
		String getIntentStr = getIntent().getStringExtra("chosenItem");
		Gson gson = new Gson();

		// Plain Gson with no custom date adapter, unlike the reload in GetProtocolData; the extra
		// must hold a protocol, since updatePage dereferences it right away.
		mProtocolData = gson
				.fromJson(getIntentStr, ProtocolData.class);

		tvUserSign = (TextView) findViewById(R.id.tvUserSign);
		tvSellerSign = (TextView) findViewById(R.id.tvSellerSign);
		tvAuctionId = (TextView) findViewById(R.id.tvAuctionId);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvExpireDate = (TextView) findViewById(R.id.tvExpireDate);
		tvSum = (TextView) findViewById(R.id.tvSum);
		btnSign = (Button) findViewById(R.id.btnSign);
		
		updatePage();
		btnSign.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Lists certificates stored under the RSA key; this activity is passed as the
				// listener, so the choice comes back through onCertificateChosen.
				DialogChooseCert mDialogChooseCert = new DialogChooseCert(
						ActivityProtocols.this, Data.SHARED_PREF_CERTIFICATES_RSA,
						false, null, ActivityProtocols.this);
				mDialogChooseCert.show();
			}
		});
	}

	
	@Override
	public void onBackPressed() {
			// Always reports RESULT_OK; the isEdited extra carries whether a signing succeeded on
			// this screen.
			Intent intent = new Intent();
		    intent.putExtra("isEdited", isEdited);
		    setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.grow_activity, R.anim.slide_left_to_right);		
	}

	/**
	 * Builds an HTML block: the sign date in bold, then one bold title and value line per
	 * SignInfo, each ending with a line break. Titles and values are inserted as-is, so markup
	 * inside them is rendered too.
	 */
	static Spanned getCerDetails(SignDetails signDetails) {
		StringBuilder sb = new StringBuilder();

		sb.append("<b>Дата подписи: </b>" + signDetails.getSignDate());
		sb.append("<br />");

		for (SignInfo si : signDetails.getSignInfo()) {
			sb.append("<b>" + si.getTitle() + ": </b>" + si.getValue());
			sb.append("<br />");
		}

		return Html.fromHtml(sb.toString());
	}
	
	@Override
	public void onCertificateChosen(String path, String password,
			X509Certificate certificate) {
		// Both path and password must be non-empty; otherwise the choice is ignored and nothing is
		// sent.
		if (!path.equals("") && !password.equals("")) {
			DocumentSignSenderData sendData = new DocumentSignSenderData();
			sendData.setId(mProtocolData.getAuctionId());
			sendData.setPassword(password);
			sendData.setPath(path);
			// Form field name for the uploaded signed file, then the protocol-signing endpoint;
			// the protocol is identified by its auction id.
			sendData.setName_fileId("protocol-fileId");
			sendData.setUrl(Data.USER_PROTOCOL_SIGN);
			
			
			DocumentSignSender docSignSender = new DocumentSignSender() {
				@Override
				protected void onPostExecute(AsyncTaskResult<String> result) {

					super.onPostExecute(result);
					
					if (pdLoading != null) {
						pdLoading.dismiss();
					}
					String dialogText = "" , dialogTittle ="";
					// Created with empty title and text; setContent fills it on each path except
					// success when mContext is null.
					DialogNotification mDialogNotification = new DialogNotification(
							ActivityProtocols.this, dialogTittle, dialogText);
					if (result.exception == null) {
						Gson gson = new Gson();
						ActivityProtocolResult mActivityProtocolResult = gson.fromJson(result.value,
								ActivityProtocolResult.class);
						// An empty Errors list means success: the title becomes the server's
						// StatusText and the body stays empty.
						if(mActivityProtocolResult.Errors.size() == 0){
							dialogTittle = mActivityProtocolResult.StatusText;
							isEdited = true;
							if(mContext != null){
								// A "Rejected" status, compared case-insensitively, gets the same
								// grey colors as errors even though it carries no errors.
								if (mActivityProtocolResult.Status.equalsIgnoreCase("Rejected")) {
									mDialogNotification.setColors(mContext
											.getResources().getColor(
													R.color.grey_light_1),
											mContext.getResources().getColor(
													R.color.grey_light_1));
								}
								mDialogNotification.setContent(dialogTittle,
										dialogText);
							}
						} else {
							ArrayList<String> errors = mActivityProtocolResult.Errors;
							String errorText = "";
							// Joins all messages with ". ", e.g. ["A","B"] gives "A. B. ".
							for (String e : errors) {
								errorText+=e +". ";
							}
							
							if(mContext != null){
								mDialogNotification.setColors(mContext
										.getResources().getColor(
												R.color.grey_light_1),
										mContext.getResources().getColor(
												R.color.grey_light_1));
								mDialogNotification.setContent("Ошибка!",
										errorText);
							}
						}
					} else {
						String defaultMessage ="";
						ExceptionReader exReader = new ExceptionReader();
						// The sender failed: ExceptionReader turns the exception into text,
						// falling back to the empty default.
						String message = exReader.getEceptionMessage(result.exception, defaultMessage);
						mDialogNotification.setColors(mContext.getResources()
								.getColor(R.color.grey_light_1), mContext
								.getResources().getColor(
										R.color.grey_light_1));
						mDialogNotification.setContent("Ошибка!", message);
					}
					
					// Whatever the outcome, OK reloads the protocol by auction id so the page
					// shows the server's current state.
					mDialogNotification.btnOk.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							GetProtocolData getProtocolData = new GetProtocolData();
							getProtocolData.execute(mProtocolData.getAuctionId());
							mDialogNotification.dismiss();
						}
					});
					mDialogNotification.show();
				}
			};
			
			// The progress dialog is shown after execute; onPostExecute runs later on the UI
			// thread, so it still finds the dialog showing when it dismisses it.
			docSignSender.execute(sendData);
			if (pdLoading != null) {
				pdLoading.show();
			}
		}

	}

	private void updatePage() {

		
		tvAuctionId.setText(""+mProtocolData.getAuctionId());
		tvStatus.setText(""+mProtocolData.getStatusText());
		tvDate.setText(""+mProtocolData.getAuctionDate());
		// Day first, e.g. 15.03.2024 14:05; the expire date must be non-null or format throws.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		tvExpireDate.setText(""+ df.format(mProtocolData.getExpireDate()));
		tvSum.setText(""+mProtocolData.getAuctionAcceptedCost());
		// A "signed" status, compared case-insensitively, hides the sign button; nothing here
		// makes it visible again, so it stays hidden after later reloads.
		if(mProtocolData.getStatus().equalsIgnoreCase("signed")){
			btnSign.setVisibility(Button.GONE);
		}
		// Each signature block falls back to a fixed "no signature" text when its details are
		// null.
		if (mProtocolData.getSellerSignDetails() != null) {
			Spanned sellerSignString = getCerDetails(mProtocolData
					.getSellerSignDetails());
			tvSellerSign.setText(sellerSignString, BufferType.SPANNABLE);
		} else {
			tvSellerSign.setText("Подпись отсутствует");
		}
		if (mProtocolData.getUserSignDetails() != null) {
			Spanned userSignString = getCerDetails(mProtocolData.getUserSignDetails());
			tvUserSign.setText(userSignString, BufferType.SPANNABLE);
		} else {
			tvUserSign.setText("Подпись отсутствует");
		}
	}
	
	/**
	 * Gson target for the signing response; field names match the JSON keys. Errors is read with
	 * size() directly, so the response is expected to carry it.
	 */
	class ActivityProtocolResult{
		String Status;
		String StatusText;
		ArrayList<String> Errors;
		int AuctionId;
		int ProtocolId;
	}
	
	/**
	 * Reloads one protocol by auction id on a background thread and swaps it into mProtocolData on
	 * success.
	 */
	class GetProtocolData extends AsyncTask<String, Void, AsyncTaskResult<ProtocolData>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pdLoading != null) {
				pdLoading.show();
			}
		}
		
		@Override
		protected AsyncTaskResult<ProtocolData> doInBackground(String... params) {
			String auctionId = params[0];
			
			AsyncTaskResult<ProtocolData> result = new AsyncTaskResult<ProtocolData>();
			// Defaults to an empty ProtocolData so value is non-null even when the request fails.
			result.value = new ProtocolData();
			try {
				String response = AuctionApplication
						.httpGet(Data.GET_PROTOCOL_BY_ID + auctionId);

				GsonBuilder gsonb = new GsonBuilder();

				gsonb.registerTypeAdapter(Date.class,
						new JsonDateDeserializer());
				Gson gson = gsonb.create();
				
				// The response is a JSON array and only its first element is used; an empty array
				// makes get(0) throw, and the catch below records that like any other failure.
				result.value = ((ArrayList<ProtocolData>)gson.fromJson(response, new TypeToken<ArrayList<ProtocolData>>(){}.getType())).get(0);
			} catch (Exception e) {
				e.printStackTrace();
				result.exception = e;
			}
			return result;
		}
		@Override
		protected void onPostExecute(AsyncTaskResult<ProtocolData> result) {
			super.onPostExecute(result);			
			if (result.exception == null) {
				mProtocolData = result.value;
				updatePage();
			} else {
					String defaultMessage ="";
					ExceptionReader exReader = new ExceptionReader();
					String message = exReader.getEceptionMessage(result.exception, defaultMessage);
					// On failure the protocol already shown stays on screen and the message
					// appears as a short toast.
					Toast.makeText(mContext, message,Toast.LENGTH_SHORT).show();
			}
			if (pdLoading != null) {
				pdLoading.dismiss();
			}
		
		}
	}
	
}

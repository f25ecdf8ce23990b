/*
 * Shows a single refund application, passed in as JSON through the "RefundDataItem" extra, and
 * lets the user open the linked auction or application or sign the refund with a stored
 * certificate. onCreate parses the record into mRefundApplicationData and updatePage draws it.
 * Taps on the two id fields start a background fetch, then open a detail screen. The sign button
 * opens a certificate chooser, and onCertificateChosen sends the signed request through
 * DocumentSignSender. Pressing OK on the result dialog runs GetApplicationRefundData, which
 * replaces mRefundApplicationData and calls updatePage again. isEdited notes a successful
 * submission and goes back to the caller when the user presses back.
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
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.RefundApplicationData;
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
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.JsonDateDeserializer;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

public class ActivityRefundApplication extends BaseSlidingActivity implements OnClickListener, OnCertificateChosenListener {
	/**
	 * Set to true only when the signing reply has no errors, and returned to the caller as the
	 * "isEdited" extra in onBackPressed.
	 */
	private Boolean isEdited=false;
	TextView tvSign, tvApplicationId, tvAuctionId, tvStatus, tvNote, tvRefundAmount;
	Button btnFormateRefundApplication;
	ProgressDialog pdLoading;
	Gson gson;
	RefundApplicationData mRefundApplicationData;
	OnCertificateChosenListener mOnCertificateChosenListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionbarTittle("Заявление на возврат");
		this.setContentView(R.layout.activity_refund_application);
		gson=new Gson();
		// The caller supplies the refund record as JSON and plain Gson parses it, whereas the
		// reload task registers a custom Date deserializer.
		String refundApplicationDataJson=getIntent().getStringExtra("RefundDataItem");
		// One non-cancelable dialog is shared by the signing request and the reload task, so the
		// user can't dismiss it while either one runs.
		pdLoading = new ProgressDialog(this);
		pdLoading.setCancelable(false);
		pdLoading.setMessage("Пожалуйста, подождите");
		mRefundApplicationData=gson.fromJson(refundApplicationDataJson, RefundApplicationData.class);
		tvSign=(TextView) findViewById(R.id.tvSign);
		tvApplicationId=(TextView) findViewById(R.id.tvApplicationId);
		tvAuctionId= (TextView) findViewById(R.id.tvAuctionId);
		tvStatus= (TextView) findViewById(R.id.tvStatus);
		tvNote= (TextView) findViewById(R.id.tvNote);
		tvRefundAmount= (TextView) findViewById(R.id.tvRefundAmount);
		btnFormateRefundApplication=(Button) findViewById(R.id.btnFormateRefundApplication);
		btnFormateRefundApplication.setOnClickListener(this);
		// Runs only after mRefundApplicationData is parsed and every view is bound, because
		// updatePage reads both.
		updatePage();
		tvApplicationId.setOnClickListener(this);
		tvAuctionId.setOnClickListener(this);
		// Both id views carry the record, so onClick can read the ids from whichever view was
		// tapped.
		tvApplicationId.setTag(mRefundApplicationData);
		tvAuctionId.setTag(mRefundApplicationData);
		// Passed to the certificate chooser so that the chosen certificate comes back to
		// onCertificateChosen on this activity.
		mOnCertificateChosenListener=this;
	}
	
	
	@Override
	public void onBackPressed() {
		// Always returns RESULT_OK and leaves the caller to decide from isEdited whether to
		// refresh.
		Intent intent = new Intent();
		intent.putExtra("isEdited", isEdited);
		setResult(RESULT_OK, intent);
		finish();
	}


	/**
	 * Fetches the auction by id, takes the first item of the parsed list and opens
	 * ActivityAuctionDetails with it as JSON in "chosenItem"; any failure shows an error dialog
	 * instead.
	 */
	private void openAuctionDetails(int id, final Context cntx){
		class GetAuctionDetails extends AsyncTask<Integer, Void, AsyncTaskResult<AuctionListItemInfo>>{			     
		     /**
		      * Each task creates its own progress dialog on the given context, separate from the
		      * activity's pdLoading.
		      */
		     ProgressDialog pdLoading = new ProgressDialog(cntx);
		     @Override
		     protected void onPreExecute() {
		         super.onPreExecute();
		         pdLoading.setMessage("Пожалуйста, подождите");
		         pdLoading.show();
		     }
		
		     @Override
		     protected AsyncTaskResult<AuctionListItemInfo> doInBackground(Integer... params) {
		    	 ArrayList<AuctionListItemInfo> auctionListItemInfo = new ArrayList<>();
		    	 AsyncTaskResult<AuctionListItemInfo> result=new AsyncTaskResult<>();		         
		         try{
					String responseString = AuctionApplication.httpGet(Data.GET_AUCTION_ARRAY_BY_IDS + (params[0].toString()));
					auctionListItemInfo = HttpRequestsHelpers.parseAuctionListJSONArray(responseString);
					// An empty list makes get(0) throw, which the catch turns into the error path.
					result.value = auctionListItemInfo.get(0);					
				} catch (Exception e) {
					result.exception=e;
				}
				return result;
		     }
		
		    @Override
		    protected void onPostExecute(AsyncTaskResult<AuctionListItemInfo> result) {
		         super.onPostExecute(result);
		         pdLoading.dismiss();
		         if (result.exception == null) {					
					Intent intent = new Intent(cntx.getApplicationContext(), ActivityAuctionDetails.class);
					if (cntx != null) {
						Gson gson = new Gson();
						String chosenItemJsonStr = gson.toJson(result.value).toString();
						intent.putExtra("chosenItem", chosenItemJsonStr);
						cntx.startActivity(intent);
					}
		        } else {					
					if (cntx != null) {
						DialogNotification mDialogNotification=new DialogNotification(cntx, "Ошибка", "Неудалось открыть торги");
						mDialogNotification.show();						
					}
				}
		    }
		}
		GetAuctionDetails mGetAuctionDetails=new GetAuctionDetails();
		mGetAuctionDetails.execute(id);		
	}
	
	/**
	 * Same flow as openAuctionDetails, but Gson parses the reply straight into a list of
	 * ApplicationFullData and the first entry opens ActivityViewApplication.
	 */
	private void openApplicationDetails(int id, final Context cntx){
		class GetApplicationDetails extends AsyncTask<Integer, Void, AsyncTaskResult<ApplicationFullData>>{			     
		     ProgressDialog pdLoading = new ProgressDialog(cntx);
		     @Override
		     protected void onPreExecute() {
		         super.onPreExecute();
		         pdLoading.setMessage("Пожалуйста, подождите");
		         pdLoading.show();
		     }
		
		     @Override
		     protected AsyncTaskResult<ApplicationFullData> doInBackground(Integer... params) {
		    	 AsyncTaskResult<ApplicationFullData> result=new AsyncTaskResult<>();
		    	 ArrayList<ApplicationFullData> mApplicationFullData=new ArrayList<>();
		         try{
		        	 String responseString = AuctionApplication.httpGet(Data.GET_APPLICATION_BY_IDS + (params[0].toString()));
		        	 Gson gson = new Gson(); 
		        	 mApplicationFullData=gson.fromJson(responseString, new TypeToken<ArrayList<ApplicationFullData>>(){}.getType());
					result.value = mApplicationFullData.get(0);					
				} catch (Exception e) {
					result.exception=e;
				}
				return result;
		     }
		
		    @Override
		    protected void onPostExecute(AsyncTaskResult<ApplicationFullData> result) {
		         super.onPostExecute(result);
		         pdLoading.dismiss();
		         if (result.exception==null) {					
					Intent intent = new Intent(cntx.getApplicationContext(), ActivityViewApplication.class);
					if (cntx != null) {
						Gson gson = new Gson();
						String chosenItemJsonStr = gson.toJson(result.value).toString();
						intent.putExtra("chosenItem", chosenItemJsonStr);
						cntx.startActivity(intent);
					}
		        } else {					
					if (cntx != null) {
						DialogNotification mDialogNotification=new DialogNotification(cntx, "Ошибка", "Неудалось открыть торги");
						mDialogNotification.show();						
					}
				}
		    }
		}
		GetApplicationDetails mGetApplicationDetails=new GetApplicationDetails();
		mGetApplicationDetails.execute(id);		
	} 


	@Override
	public void onClick(View v) {
		// The two id fields and the sign button share this listener and are told apart by view id.
		switch (v.getId()) {
		case R.id.tvAuctionId:
			RefundApplicationData mRefundData=(RefundApplicationData) v.getTag();
			openAuctionDetails(mRefundData.getAuctionId(), this);
			break;
		case R.id.tvApplicationId:
			RefundApplicationData nRefundData=(RefundApplicationData) v.getTag();
			openApplicationDetails(nRefundData.getApplicationId(), this);
			break;
		case R.id.btnFormateRefundApplication:
			// The chooser lists the certificates saved under the RSA shared-preferences key; its
			// result comes back through onCertificateChosen.
			DialogChooseCert mDialogChooseCert = new DialogChooseCert(this, Data.SHARED_PREF_CERTIFICATES_RSA, false, null, mOnCertificateChosenListener);
			mDialogChooseCert.show();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Shape of the signing reply for Gson, which maps JSON keys onto these field names, so
	 * renaming a field breaks parsing; an empty Errors list means success.
	 */
	class ActivityRefundApplicationResult {
		int AuctionId;
		int GuaranteeId;
		String Status;
		String StatusText;
		ArrayList<String> Errors;
	}


	@Override
	public void onCertificateChosen(String path, String password,
			X509Certificate certificate) {		
		// Does nothing unless both the path and the password are non-empty; the request is keyed
		// by the guarantee id.
		if (!path.equals("") && !password.equals("")) {
			DocumentSignSenderData sendData = new DocumentSignSenderData();
			sendData.setId(mRefundApplicationData.getGuaranteeId());
			sendData.setPassword(password);
			sendData.setPath(path);
			sendData.setName_fileId("refundApplication-fileId");
			sendData.setUrl(Data.USER_REFUND_APPLICATION_SIGN);
			DocumentSignSender docSignSender = new DocumentSignSender() {
				@Override
				protected void onPostExecute(AsyncTaskResult<String> result) {
					super.onPostExecute(result);
					if (pdLoading != null) {
						pdLoading.dismiss();
					}
					String dialogText = "";
					String dialogTittle = "";
					// Built with empty title and text; each branch below fills it in with
					// setContent.
					final DialogNotification mDialogNotification=new DialogNotification(ActivityRefundApplication.this, dialogTittle, dialogText);
					if (result.exception == null) {
						ActivityRefundApplicationResult mActivityRefundApplicationResult=gson.fromJson(result.value, ActivityRefundApplicationResult.class);
						// On success the server's StatusText becomes the title and the body stays
						// empty.
						if (mActivityRefundApplicationResult.Errors.size()==0) {
							dialogTittle=mActivityRefundApplicationResult.StatusText;
							isEdited=true;
							
							if (ActivityRefundApplication.this != null) {
								// A "Rejected" status, in any letter case, gets the same grey
								// colours as an error.
								if (mActivityRefundApplicationResult.Status.equalsIgnoreCase("Rejected")) {
									mDialogNotification.setColors(getResources().getColor(R.color.grey_light_1),		
											 getResources().getColor(R.color.grey_light_1));	
								}								
								mDialogNotification.setContent(dialogTittle, dialogText);	
							}																	
						} else {							
							ArrayList<String> errors=mActivityRefundApplicationResult.Errors;
							String errorText="";
							// Joins the messages, each followed by ". ", so ["A","B"] gives "A. B.
							// ".
							for (String e : errors) {
								errorText+=e+". ";									
							}							
							if (ActivityRefundApplication.this != null) {								
								mDialogNotification.setColors(getResources().getColor(R.color.grey_light_1),		
										 getResources().getColor(R.color.grey_light_1));								
								mDialogNotification.setContent("Ошибка!", errorText);									
							}
						}											
					} else {
						// A transport or parsing failure shows the message that ExceptionReader
						// extracts.
						ExceptionReader exReader = new ExceptionReader();
						String message = exReader.getEceptionMessage(result.exception, "");
						mDialogNotification.setColors(getResources().getColor(R.color.grey_light_1),		
								 getResources().getColor(R.color.grey_light_1));
						mDialogNotification.setContent("Ошибка!", message);
					}
					// In every branch, OK reloads the record by guarantee id, so the page shows
					// the server's current state even after an error.
					mDialogNotification.btnOk.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							GetApplicationRefundData getApplicationRefundData=new GetApplicationRefundData();
							getApplicationRefundData.execute(mRefundApplicationData.getGuaranteeId());
							mDialogNotification.dismiss();							
						}						
					});
					mDialogNotification.show();	
				}
			};
			docSignSender.execute(sendData);
			// execute returns at once and onPostExecute runs later on the UI thread, so the show
			// here comes before the dismiss there.
			if (pdLoading != null) {
				pdLoading.show();
			}
		}
	}

	private void updatePage() {
		tvApplicationId.setText(""+mRefundApplicationData.getApplicationId());
		tvAuctionId.setText(""+mRefundApplicationData.getAuctionId());
		tvRefundAmount.setText(""+mRefundApplicationData.getRefundAmount());		
		// Only the "Created" status, in any letter case, can still be signed; any other status
		// hides the button and shows the signature details when there are some.
		if (!mRefundApplicationData.getStatus().equalsIgnoreCase("Created")) {
			btnFormateRefundApplication.setVisibility(View.GONE);
			if (mRefundApplicationData.getSign() != null) {				
				Spanned signString = getCerDetails(mRefundApplicationData.getSign());
				tvSign.setText(signString, BufferType.SPANNABLE);
			}
		} else {
			btnFormateRefundApplication.setVisibility(View.VISIBLE);
		}	
		
		tvStatus.setText(""+mRefundApplicationData.getStatusText());
		// A null note shows a placeholder text instead of the word "null".
		if (mRefundApplicationData.getNote()==null) {
			tvNote.setText("Примечание отсутствует");
		} else {
			tvNote.setText(""+ mRefundApplicationData.getNote());
		}

		
		
	}
	
	/**
	 * Builds HTML with the signing date first, then one "<b>title: </b>value<br />" line per
	 * SignInfo, and renders it with Html.fromHtml so the labels show in bold.
	 */
	private Spanned getCerDetails(SignDetails signDetails) {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>Дата подписи: </b>" + signDetails.getSignDate());
		sb.append("<br />");
		for (SignInfo si : signDetails.getSignInfo()) {
			sb.append("<b>" + si.getTitle() + ": </b>" + si.getValue());
			sb.append("<br />");
		}

		return Html.fromHtml(sb.toString());
	}

	
	/**
	 * Reloads the refund record by id, with Date fields parsed by JsonDateDeserializer; on success
	 * it replaces mRefundApplicationData and redraws the page, and on failure it shows a toast.
	 */
	class GetApplicationRefundData extends AsyncTask<String, Void, AsyncTaskResult<RefundApplicationData>>{		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pdLoading != null) {
				pdLoading.show();
			}
		}

		@Override
		protected AsyncTaskResult<RefundApplicationData> doInBackground(String... params) {
			String guaranteeId = params[0];
			AsyncTaskResult<RefundApplicationData> result = new AsyncTaskResult<>();
			// Preset to an empty record; onPostExecute uses it only when no exception was stored.
			result.value = new RefundApplicationData();
			try {
				String response = AuctionApplication.httpGet(Data.GET_USER_REFUND_APPLICATION_BY_IDS + guaranteeId);
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();
				ArrayList<RefundApplicationData> mRefundApplicationData = gson.fromJson(response,
						new TypeToken<ArrayList<RefundApplicationData>>() {
						}.getType());
				// The endpoint returns a list and the first entry is used; an empty list throws
				// and goes to the failure path.
				result.value = mRefundApplicationData.get(0);
			} catch (Exception e) {
				e.printStackTrace();
				result.exception = e;
			}
			return result;
		} 
		
		@Override
		protected void onPostExecute(AsyncTaskResult<RefundApplicationData> result) {
			super.onPostExecute(result);
			if (result.exception == null) {
				mRefundApplicationData=result.value;
				updatePage();			
			} else {
				ExceptionReader exReader = new ExceptionReader();
				String message = exReader.getEceptionMessage(result.exception, "");
				Toast.makeText(ActivityRefundApplication.this, message, Toast.LENGTH_SHORT).show();
			}			
			if (pdLoading != null) {
	         	pdLoading.dismiss();
	        }
		}
	}
}

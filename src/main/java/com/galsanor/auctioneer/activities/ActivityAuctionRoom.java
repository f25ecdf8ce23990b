/*
 * An Android screen shows one auction's static details and its live state, and lets the user enter
 * the auction or confirm the current price. onCreate starts LoadDataAsyncTask, which fetches the
 * listing entry and then the live model. onResume starts an AsyncRefresh chain: each run fetches
 * the live model, waits two seconds, renders it through displayData and calls onRefreshFinished,
 * which starts the next run while isActive holds. displayData stores the model and an action type
 * as tags on btnAction. btnActionTouch reads those tags, asks for confirmation, and sends the
 * request through doAction on a worker thread, whose callbacks come back on the UI thread.
 */
package com.galsanor.auctioneer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.AuctionItemModel;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.dialogs.DialogNotification;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.AuctionModelHelpers;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.JsonDateDeserializer;
import com.galsanor.auctioneer.tools.RefreshListenerInterface;
import com.galsanor.auctioneer.tools.UnauthorizedException;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAuctionRoom extends BaseSlidingActivity implements
		RefreshListenerInterface {

	/**
	 * Callback pair that doAction runs on the UI thread: OnComplete receives the raw POST response
	 * body, and OnError receives the exception thrown by the request.
	 */
	public abstract class OnActionBtnExecuted {
		public abstract void OnComplete(String res);

		public abstract void OnError(Exception ex);
	}

	/*
	 * View elements
	 */
	TextView tvId, tvType, tvCurrentPrice, tvName, tvStatus,
			tvCurrentStep, tvStartPrice, tvMinPrice, tvObjectDescription,
			tvSeller, tvTimeLeft, tvTimeToBegin, tvAuctionStep,
			tvLastConfirmedPrice, tvYourLastConfirmedPrice;

	ImageView ivSalesDetails;
	LinearLayout llStatusContainer, llTimeLeft, llTimeToBegin;
	Button btnAction;
	/**
	 * Held in fields so that the next sync, or onDestroy, can cancel the running countdown before
	 * a new one starts writing to the same TextView.
	 */
	CountDownTimer cdMoveTimer, cdTimerTillStart;
	/*
	 * Auction action types
	 */
	private final static int ActionTypeNone = 0;
	/**
	 * These codes are stored on btnAction under R.id.ACTION_TYPE_TAG_ID by displayData and read
	 * back by btnActionTouch to choose the request. ActionTypeNone is never assigned in this
	 * class.
	 */
	private final static int ActionTypeEnter = 1;
	private final static int ActionTypeConfirmPrice = 2;
	/*
	 * Class members
	 */
	ProgressDialog pdLoading;
	/**
	 * Auction id taken from the launching intent's "id" extra; both the first detail load and
	 * every refresh poll use it.
	 */
	String id;
	/**
	 * Compared with exact equals against the server's StatusText after a price confirmation, so
	 * any difference in wording skips the Holland remapping below.
	 */
	private String PRICE_CONFIRMED = "Цена успешно подтверждена";
	Context mContext;
	MixpanelAPI mixpanel;

	/*
	 * AsyncTask to load data
	 */
	private class LoadDataAsyncTask
			extends
				AsyncTask<String, Void, AsyncTaskResult<SalesDetailsData>> {
		/**
		 * Runs off the UI thread and makes two requests in sequence: the listing entry by id, then
		 * the live model. An exception from either request lands in result.exception instead of
		 * result.value, so onPostExecute sees either a complete SalesDetailsData or an error.
		 */
		@Override
		protected AsyncTaskResult<SalesDetailsData> doInBackground(
				String... params) {
			AsyncTaskResult<SalesDetailsData> result = new AsyncTaskResult<SalesDetailsData>();
			AuctionItemModel mAuctionItemModel = new AuctionItemModel();
			AuctionListItemInfo mAuctionListItemInfo = new AuctionListItemInfo();
			SalesDetailsData mSalesDetailsData = new SalesDetailsData();
			try {
				String responseString = HttpRequestsHelpers.getUrlResponse(
						Data.GET_AUCTION_BY_ID, params[0]);
				mAuctionListItemInfo = HttpRequestsHelpers
						.parseAuctionListJSON(responseString);
				// The model is fetched with the auction id parsed from the listing response, not
				// with params[0], so the two halves always describe the same auction.
				mAuctionItemModel = getAuctionItemModel(mAuctionListItemInfo
						.get_auctionId());
				mSalesDetailsData.mAuctionListItemInfo = mAuctionListItemInfo;
				mSalesDetailsData.mAuctionItemModel = mAuctionItemModel;
				result.value = mSalesDetailsData;

			} catch (Exception e) {
				e.printStackTrace();
				result.exception = e;
			}
			return result;
		}

		/**
		 * Runs on the UI thread. On success it fills the static fields and the photo, then hands
		 * the live model to displayData. Errors become toasts: IOException gets the connection
		 * message, Gson JsonParseException or org.json JSONException gets the read-error text, and
		 * anything else gets ExceptionReader's message.
		 */
		@Override
		protected void onPostExecute(AsyncTaskResult<SalesDetailsData> result) {

			super.onPostExecute(result);
			if (result.exception == null) {
				tvId.setText(" №" + result.value.mAuctionListItemInfo.get_auctionId());

				tvType.setText(""
						+ result.value.mAuctionListItemInfo
								.get_auctionTypeText());

				tvName.setText("" + result.value.mAuctionListItemInfo.get_nameRu());

				tvMinPrice.setText(result.value.mAuctionListItemInfo.get_minCostFormatted());

				tvStartPrice.setText(result.value.mAuctionListItemInfo.get_startCostFormatted());

				tvObjectDescription.setText(result.value
						.mAuctionListItemInfo.get_objectInfo()
						+ "");

				tvSeller.setText(""
						+ result.value.mAuctionListItemInfo.get_sellerInfo());

				// Builds the full-size photo URL by replacing every "Small" with "Original" in the
				// relative path and prefixing Data.MAIN_LINK. For example, "/img/Small/a.jpg"
				// becomes MAIN_LINK + "/img/Original/a.jpg".
				String imgUrl = Data.MAIN_LINK
						+ result.value.mAuctionListItemInfo.get_urlToMainPhoto().replace("Small",
								"Original");
				setImage(ivSalesDetails, imgUrl);

				displayData(result.value.mAuctionItemModel);

			} else if (result.exception instanceof IOException) {
				Toast.makeText(mContext,
						getString(R.string.could_not_connect_to_server),
						Toast.LENGTH_LONG).show();
			} else if (result.exception instanceof JsonParseException
					|| result.exception instanceof JSONException) {
				Toast.makeText(mContext, "Произошла ошибка чтения ответа с сервера",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, new ExceptionReader().getEceptionMessage(result.exception, ""),
						Toast.LENGTH_LONG).show();
			}

		}

		private String getFormattedTimePart(long val) {
			return val < 10 ? "0" + val : val + "";
		}

	}

	/**
	 * The null check covers calls made before onCreate has built the dialog. The refresh loop and
	 * the action callbacks both call show and dismiss, possibly more than once.
	 */
	private void showLoading() {
		if (pdLoading != null) {
			pdLoading.show();
		}
	}

	private void hideLoading() {
		if (pdLoading != null) {
			pdLoading.dismiss();
		}
	}

	/**
	 * Binds the views, wires the button, then starts the first detail load. The onResume call that
	 * follows starts the refresh chain in parallel, so the first live model may come from either
	 * task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales_details_activity);
		mContext = this;
		mixpanel = MixpanelAPI.getInstance(this, Data.MIXPANEL_TOKEN);

		/*
		 * Load view elements
		 */
		ivSalesDetails = (ImageView) findViewById(R.id.ivSalesDetails);
		tvId = (TextView) findViewById(R.id.tvId);
		tvType = (TextView) findViewById(R.id.tvType);
		tvName = (TextView) findViewById(R.id.tvName);
		tvCurrentPrice = (TextView) findViewById(R.id.tvCurrentPrice);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvTimeToBegin = (TextView) findViewById(R.id.tvTimeToBegin);
		tvCurrentStep = (TextView) findViewById(R.id.tvCurrentStep);
		tvYourLastConfirmedPrice = (TextView) findViewById(R.id.tvYourLastConfirmedPrice);
		tvAuctionStep = (TextView) findViewById(R.id.tvAuctionStep);
		tvStartPrice = (TextView) findViewById(R.id.tvStartPrice);
		tvMinPrice = (TextView) findViewById(R.id.tvMinPrice);
		tvLastConfirmedPrice = (TextView) findViewById(R.id.tvLastConfirmedPrice);
		tvObjectDescription = (TextView) findViewById(R.id.tvObjectDescription);
		tvSeller = (TextView) findViewById(R.id.tvSeller);
		llStatusContainer = (LinearLayout) findViewById(R.id.llStatusContainer);
		btnAction = (Button) findViewById(R.id.btnAction);
		btnAction.setEnabled(true);
		llTimeToBegin = (LinearLayout) findViewById(R.id.llTimeToBegin);
		tvTimeLeft = (TextView) findViewById(R.id.tvTimeLeft);
		llTimeLeft = (LinearLayout) findViewById(R.id.llTimeLeft);
		// set actionbar title
		setActionbarTittle("АУКЦИОННЫЙ ЗАЛ");
		// set button action
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnActionTouch(v);
			}
		});
		// load param
		id = getIntent().getStringExtra("id");
		// The dialog is not cancelable, so it stays up until displayData dismisses it.
		pdLoading = new ProgressDialog(mContext);
		pdLoading.setCancelable(false);
		pdLoading.setMessage("Пожалуйста, подождите...");

		LoadDataAsyncTask mLoadDataAsyncTask = new LoadDataAsyncTask();
		mLoadDataAsyncTask.execute(id);
	}

	/**
	 * The polling task currently in flight. startRefresh replaces it and cancels it if it has not
	 * finished.
	 */
	AsyncRefresh mAsyncRefresh;
	/**
	 * True from onResume until onPause. onRefreshFinished reads it to decide whether to poll
	 * again, and the unauthorized branch clears it so the redirect to the main screen happens only
	 * once.
	 */
	private boolean isActive = true;

	/*
	 * Async refresh task for auction model
	 */
	private class AsyncRefresh
			extends
				AsyncTask<RefreshListenerInterface, Void, AsyncTaskResult<AuctionItemModel>> {
		RefreshListenerInterface caller;

		/**
		 * Fetches the live model for the activity's id, then sleeps two seconds whatever the
		 * outcome, so one poll cycle takes the request time plus two seconds. If the sleep is
		 * interrupted, for example by cancel(true), the InterruptedException replaces any fetched
		 * result.
		 */
		@Override
		protected AsyncTaskResult<AuctionItemModel> doInBackground(
				RefreshListenerInterface... params) {
			caller = params[0];

			AsyncTaskResult<AuctionItemModel> result = new AsyncTaskResult<AuctionItemModel>();
			try {

				AuctionItemModel mAuctionItemModel = new AuctionItemModel();
				mAuctionItemModel = getAuctionItemModel(id);
				result.value = mAuctionItemModel;
			} catch (Exception e) {
				result.exception = e;
				e.printStackTrace();
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				result.exception = e;
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * The UnauthorizedException test compares exact classes, so a subclass would fall through
		 * to the toast branch. After any branch, caller.onRefreshFinished schedules the next
		 * cycle. An exception thrown before that call is caught and printed, the call is skipped,
		 * and polling resumes only at the next onResume. A task cancelled with cancel(true) never
		 * reaches this method.
		 */
		@Override
		protected void onPostExecute(AsyncTaskResult<AuctionItemModel> result) {
			super.onPostExecute(result);
			try {
				if (result.exception == null) {
					displayData(result.value);
				} else if (result.exception.getClass() == UnauthorizedException.class) {
					if (isActive == true) { // handle if asynctask is going an
											// activity is paused
						AuctionApplication.goToMainUnauthorized(result.exception, mContext);
						isActive = false;
					}
				} else {
					ExceptionReader exReader = new ExceptionReader();
					Toast.makeText(mContext,
							exReader.getEceptionMessage(result.exception, ""),
							Toast.LENGTH_LONG).show();
				}

				caller.onRefreshFinished();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Cancels a task that has not finished before starting a new one, so a resume does not run a
	 * second chain alongside one that is still sleeping. The activity passes itself as the
	 * RefreshListenerInterface that the task calls back.
	 */
	private void startRefresh() {
		if (mAsyncRefresh != null
				&& mAsyncRefresh.getStatus() != AsyncTask.Status.FINISHED) {
			mAsyncRefresh.cancel(true);
		}
		mAsyncRefresh = new AsyncRefresh();
		mAsyncRefresh.execute(this);
	}

	/**
	 * Shows the loading dialog, which stays until the first refreshed model reaches displayData,
	 * then restarts polling.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		showLoading();
		startRefresh();
	}

	/**
	 * Clearing the flag lets the running cycle finish without scheduling another.
	 */
	@Override
	protected void onPause() {
		isActive = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The countdowns would otherwise tick on, holding the closed screen's views.
		if (cdMoveTimer != null)
			cdMoveTimer.cancel();
		if (cdTimerTillStart != null)
			cdTimerTillStart.cancel();
		super.onDestroy();
	}

	/*
	 * Object to map
	 */
	private class SalesDetailsData {
		AuctionItemModel mAuctionItemModel;
		AuctionListItemInfo mAuctionListItemInfo;
	}

	/*
	 * Map live data to UI form
	 */
	private void displayData(AuctionItemModel result) {
		hideLoading();// hide loading
		tvCurrentPrice.setText(result.CurrentAuctionPrice.toString() + " тг."); // Current Auction Price
		tvStatus.setText(result.StatusText + ""); // Status text
		tvCurrentStep.setText(result.CurrentStepNumber + ""); // Current step number
		tvYourLastConfirmedPrice.setText(result.UserData.MyLastConfirmedPrice.toString()
				+ "тг."); // My last confirmed price
		tvLastConfirmedPrice.setText(result.LastConfirmedPrice.toString()
				+ "тг."); // Last confirmed price
		tvAuctionStep.setText(result.StepCostDeltaCalcDescription + ""); // Step
																		// Cost
																		// Delta
																		// Calc
																		// Description
		updateTimerTillStart(result.StartDate, result.CurrentServerDate,
				tvTimeToBegin);
		// Map button
		btnAction.setTag(result);
		// Entry is offered only to users who have not entered yet; users who have entered get a
		// disabled "entered" button.
		if (result.Status.equalsIgnoreCase("WaitingUserEnter")) { // wait some user enter
			if (!result.UserData.EnteredToAuction) {
				btnAction.setText("Подтвердить участие");
				btnAction.setTag(R.id.ACTION_TYPE_TAG_ID, ActionTypeEnter);
				btnAction.setBackgroundColor(getResources().getColor(
						R.color.blue));
				btnAction.setEnabled(true);
			} else {
				btnAction.setEnabled(false);
				btnAction.setText("Вход выполнен");
				btnAction.setTextColor(getResources().getColor(R.color.white));
				btnAction.setBackgroundColor(getResources().getColor(
						R.color.blue));
			}
		} else if (result.Status.equalsIgnoreCase("Running")) { // Auction is
																// running
			if (result.UserData.PriceAtLeastOneTimeConfirmedByMe) {
				// While my confirmation is the current one, the button is disabled. Otherwise it
				// is re-enabled to confirm the new current price.
				if (result.UserData.MyConfirmIsActual) {
					btnAction.setEnabled(false);
					btnAction.setText("Ваша цена наивысшая");
					btnAction.setBackgroundResource(R.color.green);
					btnAction.setTextColor(getResources().getColor(R.color.white));
				} else {
					btnAction.setBackgroundResource(R.color.red);
					btnAction.setTextColor(getResources().getColor(R.color.white));
					btnAction.setText("Подтвердить "
							+ result.CurrentAuctionPrice + " тг.");
					btnAction.setTag(R.id.ACTION_TYPE_TAG_ID,
							ActionTypeConfirmPrice);
					btnAction.setEnabled(true);
				}
			} else {
				btnAction.setText("Подтвердить "
						+ result.CurrentAuctionPrice + " тг.");
				btnAction.setEnabled(true);
				btnAction.setBackgroundColor(getResources().getColor(
						R.color.blue));
				btnAction.setTextColor(getResources().getColor(R.color.white));
				btnAction.setTag(R.id.ACTION_TYPE_TAG_ID,
						ActionTypeConfirmPrice);
			}
		} else if (result.Status.equalsIgnoreCase("failed")) { // Auction is
																// fail
			btnAction.setEnabled(false);
			btnAction.setBackgroundColor(getResources().getColor(
					R.color.grey_light));
			btnAction.setTextColor(getResources().getColor(R.color.white));
			btnAction.setText("Завершен");
		} else if (result.Status.equalsIgnoreCase("Success")) { // I have won
																// this auction
			if (result.UserData.MyConfirmIsActual) {
				btnAction.setEnabled(false);
				btnAction.setBackgroundColor(getResources().getColor(
						R.color.green));
				btnAction.setTextColor(getResources().getColor(R.color.white));
				btnAction.setText("Вы победитель торгов");
			} else {
				btnAction.setEnabled(false);
				btnAction.setBackgroundColor(getResources().getColor(
						R.color.grey_light));
				btnAction.setTextColor(getResources().getColor(R.color.white));
				btnAction.setText("Завершен");
			}
		} else if (result.Status.equalsIgnoreCase("AcceptingApplications")
				|| result.Status.equalsIgnoreCase("AcceptApplicationsEnd")) {
			// Auction is waiting start
			btnAction.setEnabled(false);
			btnAction.setBackgroundColor(getResources().getColor(
					R.color.grey_light));
			btnAction.setTextColor(getResources().getColor(R.color.white));
			btnAction.setText("Ожидается");
		}

		String status = result.Status;

		// Set move timer
		if (status.equalsIgnoreCase("Running")) {
			// Each poll resyncs the step countdown from the server's step end time, so the
			// displayed time is corrected every cycle.
			llTimeLeft.setVisibility(View.VISIBLE);
			syncMoveTimer(result.StepEndDate, result.CurrentServerDate,
					tvTimeLeft);
			llTimeToBegin.setVisibility(View.GONE);
		} else if (status.equalsIgnoreCase("AcceptingApplications")) {
			llTimeLeft.setVisibility(View.GONE);
			tvStatus.setText("Ожидается");
			llTimeToBegin.setVisibility(View.VISIBLE);
		} else if (status.equalsIgnoreCase("AcceptApplicationsEnd")) {
			llTimeLeft.setVisibility(View.GONE);
			tvStatus.setText("Ожидается");
			llTimeToBegin.setVisibility(View.VISIBLE);
		} else if (status.equalsIgnoreCase("WaitingUserEnter")) {
			llTimeLeft.setVisibility(View.GONE);
			tvStatus.setText("Регистрация участников");
			llTimeToBegin.setVisibility(View.VISIBLE);
		} else if (status.equalsIgnoreCase("Failed")
				|| status.equalsIgnoreCase("Success")) {
			llTimeLeft.setVisibility(View.GONE);
			tvStatus.setText(result.StatusText);
			llTimeToBegin.setVisibility(View.GONE);
		}

	}

	/**
	 * Measures the step's remaining time on the server's clock, so skew in the device clock does
	 * not affect it, and truncates to whole seconds. The timer keeps its own counter, decremented
	 * before each display. For example, 125,700 ms gives 125 s, and the immediate first tick shows
	 * 124 s as "02:04". Hours are dropped by s % 3600. If the distance is zero or negative, no new
	 * timer starts and the text keeps its last value.
	 */
	private void syncMoveTimer(Date StepEndDate, final Date serverDate,
			final TextView tvTimer) {
		long stepEndDistance = StepEndDate.getTime() - serverDate.getTime();
		if (stepEndDistance > 0) {
			if (cdMoveTimer != null) {
				cdMoveTimer.cancel();
			}
			final long totalSeconds = stepEndDistance / 1000;

			cdMoveTimer = new CountDownTimer(totalSeconds * 1000, 1000) {
				long s = totalSeconds;

				@Override
				public void onTick(long millisUntilFinished) {
					s--;
					long secondsRemain = s % 60;
					long minRemain = (s % 3600) / 60;
					tvTimer.setText(getFormattedTimePart(minRemain) + ":"
							+ getFormattedTimePart(secondsRemain));
				}

				@Override
				public void onFinish() {

				}
			}.start();
		}
	}

	/**
	 * Same scheme as syncMoveTimer, but the display includes unbounded hours. For example, 90,061
	 * s ticks first to 90,060 s, shown as "25:01:00". displayData calls this on every poll, even
	 * while the start panel is hidden.
	 */
	private void updateTimerTillStart(Date startDate, final Date serverDate,
			final TextView tvTimer) {
		long stepEndDistance = startDate.getTime() - serverDate.getTime();
		if (stepEndDistance > 0) {
			final long totalSeconds = stepEndDistance / 1000;
			if (cdTimerTillStart != null) {
				cdTimerTillStart.cancel();
			}
			cdTimerTillStart = new CountDownTimer(totalSeconds * 1000, 1000) {
				long s = totalSeconds;

				@Override
				public void onTick(long millisUntilFinished) {
					s--;
					long secondsRemain = s % 60;
					long totalMinutes = (s % 3600) / 60;
					long hoursRemain = s / 3600;
					tvTimer.setText(getFormattedTimePart(hoursRemain) + ":"
							+ getFormattedTimePart(totalMinutes) + ":"
							+ getFormattedTimePart(secondsRemain));
				}

				@Override
				public void onFinish() {

				}
			}.start();
		}
	}

	/*
	 * Get auction item model by id
	 */
	private AuctionItemModel getAuctionItemModel(String id)
			throws JSONException, IOException, UnauthorizedException {
		// A blocking GET with the id appended to the URL. Both async tasks call it off the UI
		// thread. Dates are parsed by JsonDateDeserializer registered on a Gson instance built for
		// each call.
		AuctionItemModel result = new AuctionItemModel();
		String response = AuctionApplication.httpGet(Data.GET_AUCTION_MODEL_BY_ID + id);
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, new JsonDateDeserializer())
				.create();
		result = gson.fromJson(response, AuctionItemModel.class);
		return result;
	}

	/**
	 * Pads to at least two digits: 7 becomes "07" and 12 stays "12".
	 */
	private String getFormattedTimePart(long val) {
		return val < 10 ? "0" + val : val + "";
	}

	/*
	 * Load image to view from server
	 */
	private void setImage(final ImageView imageView, String imgUrl) {
		// The listener callbacks are all empty, so load failures are not reported anywhere in this
		// class.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		imageLoader.displayImage(imgUrl, imageView, AuctionApplication.options,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

				});

	}

	/*
	 * Default method for button action
	 */
	public void btnActionTouch(final View view) {
		// Acts on the model and action-type tags that displayData set on the button. If either tag
		// is absent, the method returns before building a dialog.
		final Button btnAction = (Button) view;

		// Before the first load, or in a status that gives the button no action, there is nothing
		// to act on.
		if (view.getTag() == null || view.getTag(R.id.ACTION_TYPE_TAG_ID) == null)
			return;
		final AuctionItemModel auctionModel = (AuctionItemModel) view.getTag();
		final int actionType = (Integer) view.getTag(R.id.ACTION_TYPE_TAG_ID);
		final DialogNotification confirmDialog = new DialogNotification(
				mContext, "Вы уверены?",
				"Это действие невозможно будет отменить");
		// True only for an EnglandWithStartOffer auction that requires an offer on entry. In that
		// case the entry dialog shows the offer field with the keyboard up.
		final boolean isEnglandWithStartOffer = auctionModel.AuctionTypeRefValue
				.equals("EnglandWithStartOffer")
				&& auctionModel.EnterWithOffer ? true : false;
		if (isEnglandWithStartOffer && actionType == ActionTypeEnter) {
			confirmDialog.setLLContainerStartOffer();
			confirmDialog.etStartOffer.requestFocus();
			confirmDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		confirmDialog.setCancelButton();
		/*
		 * Cancel button clicked
		 */
		confirmDialog.btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		/*
		 * Ok button clicked
		 */
		confirmDialog.btnOk.setOnClickListener(new View.OnClickListener() {

			// For a start-offer entry, the typed text must parse as a positive int. A non-number,
			// a value that overflows int, or a value of zero or less shows a toast and returns
			// before the dismiss, so the confirm dialog stays open for another try.
			@Override
			public void onClick(View v) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				final Gson gson = new Gson();
				showLoading();
				if (isEnglandWithStartOffer && actionType == ActionTypeEnter) {
					try {
						int startOffer = Integer
								.valueOf(confirmDialog.etStartOffer.getText()
										.toString());
						if (startOffer > 0) {
							nameValuePairs.add(new BasicNameValuePair(
									"StartOffer", startOffer + ""));
						} else {
							throw new Exception();
						}

					} catch (Exception e1) {
						Toast.makeText(
								mContext,
								"Произошла ошибка при вводе начальной суммы",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				confirmDialog.dismiss();
				// Disabling the button blocks repeat submits until a later displayData re-enables
				// it.
				btnAction.setEnabled(false);
				switch (actionType) {
					// The response must carry Status and AuctionModel. The AuctionModel text goes
					// to callLoadDataAsyncTask for a full reload, and a Status of "Error" shows
					// StatusText. An exception anywhere in the try skips the remaining steps, but
					// the analytics event below is still tracked.
					case ActionTypeEnter : {
						doAction(Data.USER_ENTER_AUCTION_LINK
								+ auctionModel.AuctionId, nameValuePairs,
								new OnActionBtnExecuted() {

									@Override
									public void OnComplete(String res) {
										try {

											JSONObject enterJsonResponse = new JSONObject(
													res);

											String status = enterJsonResponse
													.getString("Status");
											String model = enterJsonResponse
													.getString("AuctionModel");
											callLoadDataAsyncTask(model);
											if (status
													.equalsIgnoreCase("Error")) {
												String statusText = enterJsonResponse
														.getString("StatusText");
												Toast.makeText(mContext,
														statusText,
														Toast.LENGTH_LONG)
														.show();
											}
											// Updates the captured model in place, stamped with
											// the device's current time, so the analytics event
											// carries the server's state. The reload above redraws
											// the screen.
											AuctionModelHelpers.MapJSONObjectToAuctionModel(
													auctionModel,
													enterJsonResponse
															.getJSONObject("AuctionModel"),
													new Date());

										} catch (Exception e) {
											e.printStackTrace();
										}
										// Shows the loading dialog again. It stays up until the
										// reload or the next poll reaches displayData.
										showLoading();
										JSONObject mixPanelJSon;
										try {
											mixPanelJSon = new JSONObject(
													gson.toJson(auctionModel));
											mixpanel.track("Enter auction",
													mixPanelJSon);
										} catch (JSONException e) {
											e.printStackTrace();

										}

									}

									@Override
									public void OnError(Exception ex) {
										Toast.makeText(mContext, new ExceptionReader().getEceptionMessage(ex, ""),
												Toast.LENGTH_LONG).show();
										showLoading();
									}
								}, btnAction);
						break;
					}
					// Sends the step number the user was shown as "confirmStep", along with the
					// auction id in the URL.
					case ActionTypeConfirmPrice : {
						showLoading();
						nameValuePairs
								.add(new BasicNameValuePair("confirmStep",
										auctionModel.CurrentStepNumber + ""));
						doAction(Data.CONFIRM_AUCTION_PRICE_LINK
								+ auctionModel.AuctionId, nameValuePairs,
								new OnActionBtnExecuted() {

									@Override
									public void OnComplete(String res) {
										try {
											JSONObject enterJsonResponse = new JSONObject(
													res);
											String model = enterJsonResponse
													.getString("AuctionModel");
											callLoadDataAsyncTask(model);
											if (enterJsonResponse.getString(
													"StatusText").equals(
													PRICE_CONFIRMED)) {
												// The captured model is remapped only for Holland
												// auctions with the exact success text. Otherwise
												// the analytics event carries the model as it was
												// when the button was clicked.
												if ("Holland".equals(auctionModel.AuctionType)) {
													AuctionModelHelpers.MapJSONObjectToAuctionModel(
															auctionModel,
															enterJsonResponse
																	.getJSONObject("AuctionModel"),
															new Date());
												}
											}

										} catch (Exception ex) {
											ex.printStackTrace();
										}
										showLoading();
										JSONObject mixPanelJSon;
										try {
											mixPanelJSon = new JSONObject(
													gson.toJson(auctionModel));
											mixpanel.track("Price confirmed",
													mixPanelJSon);
										} catch (JSONException e) {
											e.printStackTrace();

										}
									}

									@Override
									public void OnError(Exception ex) {
										Toast.makeText(mContext, new ExceptionReader().getEceptionMessage(ex, ""),
												Toast.LENGTH_LONG).show();
										showLoading();
									}
								}, btnAction);
						break;
					}
					default : {
					}
				}
				// Runs right after the requests are dispatched and before their callbacks, so the
				// events tracked inside those callbacks are not part of this flush.
				mixpanel.flush();
			}
		});
		// Show notification dialog
		confirmDialog.show();
	}

	/*
	 * Do action if dialog answer OK
	 */
	private void doAction(final String url,
			final List<NameValuePair> nameValuePairs,
			final OnActionBtnExecuted onExecuteCallback, final View rootView) {

		// Runs the blocking POST on a new thread. The outcome is posted through rootView onto the
		// UI thread, which lets the callbacks touch views: OnComplete receives the response body,
		// and OnError receives any exception from the request.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					final String response = AuctionApplication.httpPost(url,
							nameValuePairs);

					rootView.post(new Runnable() {

						@Override
						public void run() {

							onExecuteCallback.OnComplete(response);

						}
					});

				} catch (final Exception ex) {
					rootView.post(new Runnable() {

						@Override
						public void run() {

							onExecuteCallback.OnError(ex);

						}
					});

				}

			}
		}).start();
	}

	/**
	 * Parses the AuctionModel JSON text and starts a fresh LoadDataAsyncTask for its AuctionId. A
	 * missing key throws JSONException from getString, so the check below filters out only an
	 * empty id.
	 */
	public void callLoadDataAsyncTask(String model) throws JSONException {
		JSONObject jsonResult = new JSONObject(model);
		String auctionId = jsonResult.getString("AuctionId");
		if (auctionId != null && !auctionId.isEmpty()) {
			LoadDataAsyncTask mLoadDataAsyncTask = new LoadDataAsyncTask();
			mLoadDataAsyncTask.execute(auctionId);
		}
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * AsyncRefresh calls this at the end of each cycle. Because the next poll starts only while
	 * active, polling stops after onPause and restarts through onResume.
	 */
	@Override
	public void onRefreshFinished() {
		if (isActive) {
			startRefresh();
		}
	}
}

/*
 * Shows auction lobby rows for SalesRoomReadyToUseVariables entries with price, id, type, name,
 * photo, a status line and an overlay colour chosen by auction status. getView inflates a new row
 * on every call and fills it. For auctions not yet running or finished it also starts a ticking
 * countdown to the start, keeping that CountDownTimer per position in mTimersTillStart so the next
 * bind of the position can cancel it. Running auctions get a one-off mm:ss of the time left in the
 * current step. All time arithmetic uses the server date carried in each entry.
 */
package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.SalesRoomReadyToUseVariables;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;

public class AuctionLobbyAdapter extends ArrayAdapter<SalesRoomReadyToUseVariables>{

	Context mContext;
	ArrayList<SalesRoomReadyToUseVariables> mSalesRoomReadyToUseVariables;
	LayoutInflater mInflater;
	/** The countdown of each row position, cancelled when the position is bound again. */
	SparseArray<CountDownTimer> mTimersTillStart = new SparseArray<CountDownTimer>();

	/**
	 * The resource argument is not used; the super call passes R.layout.sales_list_item while
	 * getView inflates auction_lobby_list_item.
	 */
	public AuctionLobbyAdapter(Context context, int resource,
			ArrayList<SalesRoomReadyToUseVariables> objects) {
		super(context, R.layout.sales_list_item, objects);
		mSalesRoomReadyToUseVariables = objects;
		mContext = context;
	}
	
	
	@Override
	public int getCount() {
		return mSalesRoomReadyToUseVariables.size();
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		// Timer from the previous bind of this position, or null, fetched so it can be cancelled
		// when a new one replaces it.
		CountDownTimer cdTimerTillStart = mTimersTillStart.get(position);
		
		// The context must be an ActivityMain or the cast throws; because every call inflates a
		// fresh row, nothing from an earlier binding carries over.
		LayoutInflater inflater = ((ActivityMain)mContext).getLayoutInflater();
		view = inflater.inflate(R.layout.auction_lobby_list_item, parent, false);
		
		TextView tvCurrPrice = (TextView)view.findViewById(R.id.tvCurrPrice);
		TextView tvTimeRemaining = (TextView)view.findViewById(R.id.tvTimeRemaining);
		TextView tvStatus = (TextView)view.findViewById(R.id.tvStatus);
		TextView tvAuctionId = (TextView)view.findViewById(R.id.tvAuctionId);
		TextView tvAuctionType = (TextView)view.findViewById(R.id.tvAuctionType);
		ImageView ivAuctionType = (ImageView)view.findViewById(R.id.ivAuctionType);
		TextView tvObjectName = (TextView)view.findViewById(R.id.tvObjectName);
		ImageView ivImage = (ImageView)view.findViewById(R.id.ivImage);
		LinearLayout llOverlay = (LinearLayout)view.findViewById(R.id.llOverlay);

		tvCurrPrice.setText(mSalesRoomReadyToUseVariables.get(position).CurrentAuctionPrice + " тг");
		tvAuctionId.setText(mSalesRoomReadyToUseVariables.get(position).AuctionId + "");
		tvAuctionType.setText(mSalesRoomReadyToUseVariables.get(position).AuctionType + "");
		tvObjectName.setText(mSalesRoomReadyToUseVariables.get(position).NameRu + "");
		String imgUrl =  (Data.MAIN_LINK + mSalesRoomReadyToUseVariables.get(position).UrlToMainPhoto.replace("Small", "Original"));

		setImage(view, R.id.ivImage, imgUrl);
		
		// Status must be non-null, since equalsIgnoreCase is called on it; every comparison
		// ignores case.
		String status = mSalesRoomReadyToUseVariables.get(position).Status;

 		// Any other status, unknown ones included, gets a countdown to StartDate measured from
 		// CurrentServerDate, so the device clock does not enter the calculation. When the start is
 		// already reached the old timer is returned and stored again.
 		if(!status.equalsIgnoreCase("Running") && !status.equalsIgnoreCase("Failed") && !status.equalsIgnoreCase("Success")) {
			mTimersTillStart.put(position, updateTimerTillStart(mSalesRoomReadyToUseVariables.get(position).StartDate, mSalesRoomReadyToUseVariables.get(position).CurrentServerDate, 
					tvTimeRemaining, cdTimerTillStart));
		}
		
		// The step time is written into tvStatus once here and does not tick.
		if(status.equalsIgnoreCase("Running")) {
			tvTimeRemaining.setText("");
			syncTimer(mSalesRoomReadyToUseVariables.get(position).StepEndDate, mSalesRoomReadyToUseVariables.get(position).CurrentServerDate, 
					tvStatus);
			// Установка цвета
			if(mSalesRoomReadyToUseVariables.get(position).UserData.PriceAtLeastOneTimeConfirmedByMe){
				
				if(mSalesRoomReadyToUseVariables.get(position).UserData.MyConfirmIsActual){
					llOverlay.setBackgroundResource(R.color.my_green_20A);
				}else {
					llOverlay.setBackgroundResource(R.color.my_red_20A);
				}
			}
		}
		else if(status.equalsIgnoreCase("AcceptingApplications")) { 
			tvStatus.setText("Ожидается");
			llOverlay.setBackgroundResource(android.R.color.transparent);
		}
		else if(status.equalsIgnoreCase("AcceptApplicationsEnd")){
			tvStatus.setText("Ожидается");
			llOverlay.setBackgroundResource(android.R.color.transparent);
		}
		else if(status.equalsIgnoreCase("WaitingUserEnter")){
			tvStatus.setText("регистрация участников");
			llOverlay.setBackgroundResource(android.R.color.transparent);
		}
		else if(status.equalsIgnoreCase("Failed") || status.equalsIgnoreCase("Success")){
			tvTimeRemaining.setText("");
			llOverlay.setBackgroundResource(R.color.black_A10);
			tvStatus.setText( "Завершен: " + mSalesRoomReadyToUseVariables.get(position).StatusText);
		}
		else{
			llOverlay.setBackgroundResource(android.R.color.transparent);
		}
		
		return view;
	}

	/**
	 * Ticking mm:ss to the step end with hours dropped by the modulo: 3725 s left shows "02:04" on
	 * the first tick, because s is decremented before formatting.
	 */
	private void syncMoveTimer(Date StepEndDate,
			Date serverDate, final TextView tvTimer,
			CountDownTimer cdMoveTimer) {
		
		final long stepEndDistance = StepEndDate.getTime() - serverDate.getTime();
		if(stepEndDistance > 0) {
			if(cdMoveTimer != null)
				cdMoveTimer.cancel();
			final long totalSeconds = stepEndDistance/1000;
			new CountDownTimer(totalSeconds * 1000, 1000) {
				
				long s = totalSeconds;
				public void onTick(long millisUntilFinished) {

					s--;
					long secondsRemain = s % 60;
					long minRemain = ((s % 3600) / 60);

					tvTimer.setText(getFormattedTimePart(minRemain) + ":" + 
							getFormattedTimePart(secondsRemain));
				}

				public void onFinish() {
				}
			}.start();
		}
		
	}
	
	/**
	 * One-off hh:mm:ss until the start; nothing is written when the start is not in the future.
	 */
	private void syncTimerTillStart(Date startDate, Date serverDate, final TextView tvTimer) {
		
		final long stepEndDistance = startDate.getTime() - serverDate.getTime();
		if(stepEndDistance > 0) {
			
			final long totalSeconds = stepEndDistance/1000;
			long h = totalSeconds/3600;
			long minRemain = ((totalSeconds % 3600) / 60);
			long secondsRemain = totalSeconds % 60;

			tvTimer.setText(getFormattedTimePart(h) + ":" + getFormattedTimePart(minRemain) + ":" +
					getFormattedTimePart(secondsRemain));
		}
		
	}
	
	/**
	 * Ticking hh:mm:ss countdown to the start. The timer passed in is cancelled only when it is
	 * non-null. Returns the new timer, or the one passed in when the start is not in the future.
	 */
	private CountDownTimer updateTimerTillStart(Date startDate, Date serverDate, final TextView tvTimer, CountDownTimer cdTimerTillStart) {
		// Integer division drops the sub-second remainder, so the countdown runs in whole seconds.
		final long stepEndDistance = startDate.getTime() - serverDate.getTime();
		if(stepEndDistance > 0) {
				final long totalSeconds = stepEndDistance/1000;
				if(cdTimerTillStart != null){
					cdTimerTillStart.cancel();
				}
				cdTimerTillStart = new CountDownTimer(totalSeconds * 1000, 1000) {

					long s = totalSeconds;
					// Example: 3,725,400 ms gives totalSeconds 3725; the first tick shows s 3724
					// as "01:02:04" (3724/3600 = 1, 124/60 = 2, 3724 % 60 = 4).
					public void onTick(long millisUntilFinished) {

						s--;
						long secondsRemain = s % 60;
						long minRemain = ((s % 3600) / 60);
						long h = (s / 3600);

						tvTimer.setText(getFormattedTimePart(h) + ":" + getFormattedTimePart(minRemain) + ":" + 
								getFormattedTimePart(secondsRemain));
					}

					public void onFinish() {
					}
					}.start();

			}
			return cdTimerTillStart;
	}
	
	/**
	 * Minutes are not wrapped, so 125 s shows "02:05" and 3700 s shows "61:40"; nothing is written
	 * when the step end is not after the server time.
	 */
	private void syncTimer(Date StepEndDate, Date serverDate, final TextView tvTimer) {
		final long stepEndDistance = StepEndDate.getTime() - serverDate.getTime();
		if(stepEndDistance > 0) {
			
			final long totalSeconds = stepEndDistance/1000;
			long min = totalSeconds/60;
			long secondsRemain = totalSeconds % 60;
			tvTimer.setText(getFormattedTimePart(min) + ":" +	getFormattedTimePart(secondsRemain));
		}
		
	}

	
	class ViewHolder{
		ImageView ivImage;
		TextView tvName,tvId,tvType, tvCurrPrice, tvTimeRemaining, tvStatus;
		RelativeLayout rlStatusContainer;
		CountDownTimer cdTimerTillStart;
	}
	
	
	/**
	 * Values below 10 get a leading zero, e.g. 7 gives "07"; 12 stays "12".
	 */
	private String getFormattedTimePart(long val){
		String formated = "";
		if(val < 10)
			formated = "0" + val;
		else
			formated = "" + val;
		
		return formated;
	}
	
	/**
	 * The loader singleton is initialised with the default configuration on each call; no callback
	 * touches the view, so any placeholder or failure image depends on AuctionApplication.options.
	 */
	private void setImage(View parentRow, int imgId, String imgUrl) {
		ImageView imageView = (ImageView) parentRow.findViewById(imgId);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		imageLoader.displayImage(imgUrl, imageView, AuctionApplication.options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
}

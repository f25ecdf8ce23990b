/*
 * Keeps a list of auctions refreshed by polling while the fragment is resumed. onResume shows a
 * blocking progress dialog and calls startRefresh, which runs an AsyncRefresh task. The task
 * fetches the list through AuctionRoomRefreshHelper and waits two seconds. It then hands the
 * result to displayData and calls onRefreshFinished, which starts the next task only while
 * isActive is true. onPause or an UnauthorizedException clears isActive, so the loop ends after
 * the task in flight completes; displayData shows either a one-line placeholder or auction rows
 * that open ActivityAuctionRoom.
 */
package com.galsanor.auctioneer.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionRoom;
import com.galsanor.auctioneer.adapters.AuctionLobbyAdapter;
import com.galsanor.auctioneer.classes.SalesRoomReadyToUseVariables;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.AuctionRoomRefreshHelper;
import com.galsanor.auctioneer.tools.RefreshListenerInterface;
import com.galsanor.auctioneer.tools.UnauthorizedException;

import java.util.ArrayList;

public class AuctionLobbyFragment extends Fragment implements
		RefreshListenerInterface {
	ListView lvtAuctions;
	AsyncRefresh mAsyncRefresh;
	ProgressDialog pdLoading;
	private boolean isActive = true;
	Context mContext = getActivity();

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.listview, container, false);
		pdLoading = new ProgressDialog(getActivity());
		// Not cancelable, so it stays up until the next displayData call dismisses it.
		pdLoading.setCancelable(false);
		pdLoading.setMessage("Пожалуйста, подождите");
		lvtAuctions = (ListView) rootView.findViewById(R.id.listView);
		mContext = getActivity();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		if (pdLoading != null)
			pdLoading.show();
		startRefresh();
	}

	private void startRefresh() {
		// A task still pending or running is cancelled first; a cancelled AsyncTask skips
		// onPostExecute, so its onRefreshFinished never fires and only one polling chain is alive
		// at a time.
		if (mAsyncRefresh != null
				&& mAsyncRefresh.getStatus() != AsyncTask.Status.FINISHED)
			mAsyncRefresh.cancel(true);
		showLog("start");
		mAsyncRefresh = new AsyncRefresh();
		mAsyncRefresh.execute(this);
	}

	@Override
	public void onPause() {
		isActive = false;
		showLog("onDestroy");
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		mContext = getActivity();
		super.onAttach(activity);
	}

	/**
	 * Обработка данных
	 * 
	 * @param mSalesRoomReadyToUseVariables
	 */
	public void displayData(
			final ArrayList<SalesRoomReadyToUseVariables> mSalesRoomReadyToUseVariables,
			Exception e) {
		if (pdLoading != null)
			pdLoading.dismiss();
		try {
			if (e != null) {
				// Exact class match: only UnauthorizedException itself leads to the unauthorized
				// screen, and only while the fragment is active, so a paused fragment does not
				// navigate.
				if (e.getClass() == UnauthorizedException.class) {
					if (isActive) {
						AuctionApplication.goToMainUnauthorized(e, mContext);
					}
					// Прекратить обновление списка
					isActive = false;
				}

				// The placeholder row opens nothing.
				lvtAuctions.setOnItemClickListener(null);
				lvtAuctions.setAdapter(new ArrayAdapter<String>(getActivity()
						.getBaseContext(), R.layout.single_info_list_row,
						new String[] { getString(R.string.could_not_connect_to_server) }));

			} else if (mSalesRoomReadyToUseVariables.size() < 1) {
				// An empty but successful result gets the same single info row as an error, with
				// no click handling.
				lvtAuctions.setOnItemClickListener(null);
				lvtAuctions.setAdapter(new ArrayAdapter<String>(getActivity()
						.getBaseContext(), R.layout.single_info_list_row,
						new String[] { "Найдено торгов в зале: 0 ..." }));
			} else {
				// A non-empty result has three cases. With no adapter yet, one is created with a
				// click listener. An existing AuctionLobbyAdapter is refilled in place, with
				// change notifications off during clear and addAll so the list redraws once at
				// notifyDataSetChanged. Any other adapter, such as a placeholder row left by an
				// earlier error or empty result, is replaced.
				if (lvtAuctions.getAdapter() == null) {
					AuctionLobbyAdapter mAuctionLobbyAdapter = new AuctionLobbyAdapter(
							mContext, R.layout.sales_list_item,
							mSalesRoomReadyToUseVariables);
					lvtAuctions.setAdapter(mAuctionLobbyAdapter);

					lvtAuctions
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long arg3) {
									Intent openItemIntent = new Intent(
											mContext,
											ActivityAuctionRoom.class);
									// The row position indexes straight into the list this
									// listener captured; the auction id travels to
									// ActivityAuctionRoom as a String extra named id.
									String id = ""
											+ mSalesRoomReadyToUseVariables
													.get(position).AuctionId;
									openItemIntent.putExtra("id", id);
									startActivity(openItemIntent);
									getActivity().overridePendingTransition(
											R.anim.slide_to_left,
											R.anim.slide_to_right);
								}
							});
				} else if ((lvtAuctions.getAdapter()).getClass() == AuctionLobbyAdapter.class) {
					((AuctionLobbyAdapter) lvtAuctions.getAdapter()).setNotifyOnChange(false);
					(((AuctionLobbyAdapter) lvtAuctions.getAdapter())).clear();
					(((AuctionLobbyAdapter) lvtAuctions.getAdapter()))
								.addAll(mSalesRoomReadyToUseVariables);
					(((AuctionLobbyAdapter) lvtAuctions.getAdapter()))
								.notifyDataSetChanged();
				} else {
					AuctionLobbyAdapter mAuctionLobbyAdapter = new AuctionLobbyAdapter(
							mContext, R.layout.sales_list_item,
							mSalesRoomReadyToUseVariables);
					lvtAuctions.setAdapter(mAuctionLobbyAdapter);
					lvtAuctions
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long arg3) {
									Intent openItemIntent = new Intent(
											mContext,
											ActivityAuctionRoom.class);
									String id = ""
											+ mSalesRoomReadyToUseVariables
													.get(position).AuctionId;
									openItemIntent.putExtra("id", id);
									startActivity(openItemIntent);
								}
							});
				}
				
			}

		} catch (Exception exc) {
			// Any exception while updating the list is only logged; polling continues because
			// onPostExecute calls onRefreshFinished after displayData returns.
			exc.printStackTrace();

		}
	}

	private void showLog(String mgs) {
		Log.d("LOG_AUCTION_ROOM", mgs);
	}

	@Override
	public void onRefreshFinished() {
		if (isActive) {
			startRefresh();
		}
	}

	private class AsyncRefresh
			extends
			AsyncTask<RefreshListenerInterface, Void, AsyncTaskResult<ArrayList<SalesRoomReadyToUseVariables>>> {
		RefreshListenerInterface caller;

		@Override
		protected AsyncTaskResult<ArrayList<SalesRoomReadyToUseVariables>> doInBackground(
				RefreshListenerInterface... params) {
			// The caller is the fragment itself, passed in startRefresh, and is called back in
			// onPostExecute to schedule the next poll.
			caller = params[0];
			AsyncTaskResult<ArrayList<SalesRoomReadyToUseVariables>> result = new AsyncTaskResult<ArrayList<SalesRoomReadyToUseVariables>>();

			try {
				AuctionRoomRefreshHelper mHelper = new AuctionRoomRefreshHelper(
						getActivity().getApplicationContext());
				ArrayList<SalesRoomReadyToUseVariables> mSalesRoomReadyToUseVariables = new ArrayList<SalesRoomReadyToUseVariables>();
				mSalesRoomReadyToUseVariables = mHelper
						.getSalesRoomReadyToUseVariables();
				result.value = mSalesRoomReadyToUseVariables;

			} catch (Exception e) {
				// A failed fetch leaves value null and stores the exception, which displayData
				// turns into the could-not-connect row.
				result.exception = e;
				e.printStackTrace();
			}
			try {
				// The pause after the fetch sets the polling interval: each cycle takes the fetch
				// time plus two seconds.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				result.exception = e;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(
				AsyncTaskResult<ArrayList<SalesRoomReadyToUseVariables>> result) {
			super.onPostExecute(result);
			displayData(result.value, result.exception);
			try {
				caller.onRefreshFinished();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

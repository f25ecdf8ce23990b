/*
 * Shows the signed-in user's applications and pages through them in groups of ten. updateList
 * fetches every id first and then the full data of the first ten. Whenever the last row comes into
 * view, the scroll listener starts LoadMoreDataTask, which fetches the next ten counted from the
 * number already loaded and appends them. isLoadingMore is the shared gate: both tasks set it
 * while running, so the scroll listener does not start a second load. Pull-to-refresh, and a
 * return from the application screen flagged isEdited, both restart from the first page.
 */
package com.galsanor.auctioneer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.adapters.ApplicationListAdapter;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.UnauthorizedException;

import java.util.ArrayList;

/**
 * The user's applications: first the ids of all of them, then the first ten in full; reaching
 * the end of the list loads the next ten.
 */
public class ApplicationsFragment extends Fragment {
	ListView listView;
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Applications loaded so far; its size is the offset of the next page.
	 */
	ArrayList<ApplicationFullData> mApplicationsLimited;
	/**
	 * Every id of the user's applications, in the order the server gave them; pages are cut from
	 * this list.
	 */
	ArrayList<Integer> mApplicationIds;
	ApplicationListAdapter adapter;
	View loadingFooter;
	/**
	 * True while a load runs, and after paging has stopped; the scroll listener starts a page only
	 * when it is false.
	 */
	Boolean isLoadingMore;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ActivityMain) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_my_applications));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list_fragment, container, false);
		listView = (ListView) rootView.findViewById(R.id.lvList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The info rows shown for an empty list or an error are plain strings.
				if (!(listView.getItemAtPosition(position) instanceof ApplicationFullData))
					return;
				Intent intent = new Intent(getActivity(), ActivityViewApplication.class);
				// The tapped application is passed as its Gson JSON under the "chosenItem" extra.
				intent.putExtra("chosenItem", new Gson().toJson(listView.getItemAtPosition(position)));
				// Started for a result so that onActivityResult can reload the list when the
				// application was changed.
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
			}
		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.actionbar_blue, R.color.green);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling down reloads from the first page and drops the pages loaded so far.
				updateList();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row, footer included, is on screen. Example: 6 rows visible
				// from row 5 out of 11 gives 5 + 6 = 11, so the next page is asked for.
				if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !isLoadingMore)
					new LoadMoreDataTask().execute(mApplicationIds);
			}
		});
		loadingFooter = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.loading_footer, null, false);
		// Added before any adapter is set and hidden until a page load shows it.
		listView.addFooterView(loadingFooter);
		loadingFooter.setVisibility(View.GONE);

		updateList();
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result carrying isEdited true reloads; coming back without data keeps the loaded
		// pages.
		if (data != null && data.getBooleanExtra("isEdited", false))
			updateList();
	}

	/**
	 * Joins the ids of the next page, from the number already loaded up to ten more, with "_".
	 */
	private static String nextPageIds(ArrayList<Integer> ids, int loaded) {
		String idsString = "";
		// Example: ids 4, 9, 15 with 0 loaded give "4_9_15"; with 23 ids and 20 loaded, positions
		// 20 to 22 are joined; once loaded reaches the size, the string is empty.
		for (int i = loaded; i < Math.min(ids.size(), loaded + 10); i++)
			idsString += (i > loaded ? "_" : "") + ids.get(i);
		return idsString;
	}

	public void updateList() {
		// Old pages and ids are dropped before the request, so paging finds nothing to load until
		// the new answer arrives.
		mApplicationsLimited = new ArrayList<ApplicationFullData>();
		mApplicationIds = new ArrayList<Integer>();
		// Before onCreateView there is no list, so only the reset is done.
		if (listView == null)
			return;

		class LoadDataAsync extends AsyncTask<Void, Void, AsyncTaskResult<ArrayList<ApplicationFullData>>> {
			/**
			 * Filled in the background and copied to mApplicationIds only on success.
			 */
			ArrayList<Integer> ids = new ArrayList<Integer>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Posted to the layout rather than set at once, so the spinner turns on when the
				// main thread next runs the layout's queue.
				mSwipeRefreshLayout.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(true);
					}
				});
				// Keeps the scroll listener from starting a page while the whole list reloads.
				isLoadingMore = true;
			}

			@Override
			protected AsyncTaskResult<ArrayList<ApplicationFullData>> doInBackground(Void... params) {
				AsyncTaskResult<ArrayList<ApplicationFullData>> result = new AsyncTaskResult<ArrayList<ApplicationFullData>>();
				result.value = new ArrayList<ApplicationFullData>();
				try {
					ids = HttpRequestsHelpers.parseApplicationIdsJSON(AuctionApplication.httpGet(Data.GET_APPLICATION_IDS));
					// The first page is ids 0 to 9; with no ids, no second request is made and the
					// result stays an empty list.
					String idsString = nextPageIds(ids, 0);
					if (!idsString.equals(""))
						result.value = HttpRequestsHelpers.parseApplicationFullDataJSON(
								AuctionApplication.httpGet(Data.GET_APPLICATION_BY_IDS + idsString));
				} catch (Exception e) {
					result.exception = e;
				}
				return result;
			}

			@Override
			protected void onPostExecute(AsyncTaskResult<ArrayList<ApplicationFullData>> result) {
				super.onPostExecute(result);
				try {
					// Cleared on every answer, failed or not, so paging can resume after a reload.
					isLoadingMore = false;
					mSwipeRefreshLayout.setRefreshing(false);
					if (result.exception == null) {
						mApplicationsLimited = result.value;
						// Ids are taken only here, so a failed reload leaves the empty list set by
						// updateList.
						mApplicationIds = ids;
						adapter = new ApplicationListAdapter(mApplicationsLimited, listView.getContext());
						// An empty result shows a single info row instead, which the click handler
						// ignores.
						if (mApplicationsLimited.size() > 0)
							listView.setAdapter(adapter);
						else
							listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.single_info_list_row,
									new String[] { "Заявок найдено: 0 ..." }));
					} else if (result.exception.getClass() == UnauthorizedException.class) {
						// The exception is matched by exact class, so a subclass of
						// UnauthorizedException falls through to the general message row.
						AuctionApplication.goToMainUnauthorized(result.exception, getActivity());
					} else {
						listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.single_info_list_row,
								new String[] { new ExceptionReader().getEceptionMessage(result.exception, "") }));
					}
				} catch (NullPointerException e) {
					// the fragment was left before the answer came
					e.printStackTrace();
				}
			}
		}
		new LoadDataAsync().execute();
	}

	/**
	 * Gets the id list as its parameter but reads the offset from mApplicationsLimited when it
	 * runs.
	 */
	private class LoadMoreDataTask extends AsyncTask<ArrayList<Integer>, Void, AsyncTaskResult<ArrayList<ApplicationFullData>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoadingMore = true;
			// The footer is the only sign of a page load; the swipe spinner is left alone.
			loadingFooter.setVisibility(View.VISIBLE);
		}

		@Override
		protected AsyncTaskResult<ArrayList<ApplicationFullData>> doInBackground(ArrayList<Integer>... params) {
			AsyncTaskResult<ArrayList<ApplicationFullData>> result = new AsyncTaskResult<ArrayList<ApplicationFullData>>();
			result.value = new ArrayList<ApplicationFullData>();
			try {
				// Example: 23 ids with 10 loaded asks for positions 10 to 19; with all 23 loaded,
				// the string is empty and no request is made.
				String idsString = nextPageIds(params[0], mApplicationsLimited.size());
				if (!idsString.equals(""))
					result.value = HttpRequestsHelpers.parseApplicationFullDataJSON(
							AuctionApplication.httpGet(Data.GET_APPLICATION_BY_IDS + idsString));
			} catch (Exception e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ArrayList<ApplicationFullData>> result) {
			super.onPostExecute(result);
			try {
				if (result.exception == null) {
					// After an empty page the flag stays set, so no more pages are asked for
					// until the list is reloaded.
					if (result.value.size() > 0)
						isLoadingMore = false;
					// New rows go after those already shown, keeping the order of the ids.
					mApplicationsLimited.addAll(result.value);
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					// A failed page is only reported, and the flag stays set, so further pages
					// wait for a reload.
					Toast.makeText(getActivity(), new ExceptionReader().getEceptionMessage(result.exception, ""),
							Toast.LENGTH_SHORT).show();
				}
				// Hidden after every answer, success or failure.
				loadingFooter.setVisibility(View.GONE);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
}

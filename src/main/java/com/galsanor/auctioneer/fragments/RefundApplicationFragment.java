/*
 * Shows the signed-in user's refund applications in a swipe-to-refresh list that loads in pages.
 * updateList clears the shared lists and runs a task that first fetches every application id, then
 * the records for the first ten ids. When the list is scrolled to its end, LoadMoreDataTask takes
 * the next ten ids from mApplicationId and appends their records to mRefundDataLimited, the list
 * the adapter was built over. isLoadingMore lets only one load run at a time, and a swipe or an
 * edit reported back from the detail screen starts updateList again.
 */
package com.galsanor.auctioneer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityRefundApplication;
import com.galsanor.auctioneer.adapters.RefundListAdapter;
import com.galsanor.auctioneer.classes.RefundApplicationData;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.JsonDateDeserializer;

import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.conn.HttpHostConnectException;

public class RefundApplicationFragment extends Fragment {
	RefundListAdapter adapter;
	ListView listView;
	Boolean isLoadingMore;
	View loadingFooter;
	ArrayList<RefundApplicationData> mRefundDataLimited;
	SwipeRefreshLayout mSwipeRefreshLayout;
	ArrayList<Integer> mApplicationId;
	
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Casts the host to ActivityMain, so this fragment can only be attached to that activity.
		ActionBar actionbar = ((ActivityMain)getActivity()).getSupportActionBar();
		actionbar.setTitle(getString(R.string.title_refund_applications));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list_fragment, container, false);
		
		listView = (ListView) rootView.findViewById(R.id.lvList);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);

		mSwipeRefreshLayout.setColorSchemeResources(R.color.actionbar_blue, R.color.green);
		
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				updateList();
			}
		});

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer counts in totalItemCount, so the end-of-list check in onScroll includes the
		// footer row. It is added before any adapter is set.
		loadingFooter = layoutInflater.inflate(R.layout.loading_footer, null, false);
		listView.addFooterView(loadingFooter);
		loadingFooter.setVisibility(View.GONE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The info rows shown for an empty list or an error are plain strings.
				if (!(listView.getItemAtPosition(position) instanceof RefundApplicationData))
					return;
				Gson gson  = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();
				
				Intent intent = new Intent(getActivity(), ActivityRefundApplication.class);
				// The tapped record is passed to the detail screen as JSON under the key the
				// detail activity reads, "RefundDataItem".
				intent.putExtra("RefundDataItem", gson.toJson(listView.getItemAtPosition(position)));
				
				// Started through the host activity with request code 1, so the result first goes
				// to that activity.
				getActivity().startActivityForResult(intent, 1);
				
				getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// True when the last visible row is the last item, footer included. For example,
				// rows 5 to 14 visible out of 15 gives 5+10 == 15. The zero check skips an empty
				// list.
				if (firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0) 
                {
					// isLoadingMore is set inside execute by onPreExecute, which runs at once on
					// the UI thread. updateList has therefore already set it before any scroll
					// event can arrive.
					if (!isLoadingMore) {
						new LoadMoreDataTask().execute(mApplicationId);
					}
                }
				
			}
		});
		
		updateList();
		
		return rootView;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an edit reported by the detail screen reloads the list. A missing flag counts as
		// false.
		if(data.getBooleanExtra("isEdited", false)) {
			updateList();
		}
	}
	
	public void updateList() {
		// Fresh lists replace the fields. A LoadMoreDataTask already running keeps its own
		// reference and appends to the old list.
		mRefundDataLimited = new ArrayList<RefundApplicationData>();
		mApplicationId = new ArrayList<Integer>();
		
		if (listView != null) {
			class LoadDataAsync extends AsyncTask<Void, Void, AsyncTaskResult<RefundApplicationDataWithIds>> {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// Posted to the view's queue so the spinner is turned on after the layout pass
					// that onCreateView starts.
					mSwipeRefreshLayout.post(new Runnable() {
		                @Override
		                public void run() {
		                    mSwipeRefreshLayout.setRefreshing(true);
		                }
		            });
		            
					// Blocks scroll-triggered paging until the first page has arrived.
					isLoadingMore = true;
				}


				@Override
				protected AsyncTaskResult<RefundApplicationDataWithIds> doInBackground(
						Void... params) {
					AsyncTaskResult<RefundApplicationDataWithIds> result = new AsyncTaskResult<RefundApplicationDataWithIds>();
					result.value = new RefundApplicationDataWithIds(); 
					ArrayList<RefundApplicationData> RefundData = new ArrayList<RefundApplicationData>();
					ArrayList<Integer> applicationId = new ArrayList<Integer>();
					try {
						String response = AuctionApplication.httpGet(Data.GET_USER_REFUND_APPLICATION_IDS);
						
						Gson gson = new Gson();

						// The first request returns the full id list. Only this list decides how
						// many pages can follow.
						applicationId = gson.fromJson(response, new TypeToken<ArrayList<Integer>>(){}.getType()); 
					
						// Joins up to ten ids with underscores. For example, ids [4, 7, 9] give
						// "4_7_9", and 25 ids give only the first ten.
						int count = Math.min(applicationId.size(), 10);
						
						String idsString = "";
						
						for (int i = 0; i < count; i++) {
							if (i > 0) {
								idsString += "_";
							}
							idsString += String.valueOf(applicationId.get(i));
						}
						
						String responseString = AuctionApplication.httpGet(Data.GET_USER_REFUND_APPLICATION_BY_IDS + idsString);
						
						RefundData = gson.fromJson(responseString, new TypeToken<ArrayList<RefundApplicationData>>(){}.getType());
						
						result.value.setApplicationId(applicationId);
						result.value.setRefundData(RefundData);
					} catch (Exception e) {
						result.exception = e;
					}
					return result;
				}

				
		        protected void onPostExecute(AsyncTaskResult<RefundApplicationDataWithIds> result) {
		            super.onPostExecute(result);
		            
					try {
						// Cleared before the result is checked, so paging is allowed again after
						// both success and failure.
						isLoadingMore = false;

						mSwipeRefreshLayout.setRefreshing(false);
	
						if (result.exception == null) {
						
							mRefundDataLimited = result.value.getRefundData();
							// Later pages index into this full id list, starting at the number of
							// records already loaded.
							mApplicationId = result.value.getApplicationId();
							
							adapter = new RefundListAdapter(listView.getContext(), mRefundDataLimited);
							
							if (mRefundDataLimited.size() > 0) {
								// The adapter is built over the same list object that
								// LoadMoreDataTask appends to before it calls
								// notifyDataSetChanged.
								listView.setAdapter(adapter);
							} else { //if returned 0 items
								// An info row replaces the adapter when nothing comes back. Its
								// item is a String, which onItemClick passes over.
								listView.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.single_info_list_row, new String[] {"Заявлений на возврат гарантийных взносов найдено: 0 ..."}));
							}
							
							// getActivity returns null if the fragment was detached while the task
							// ran, so the toast is skipped then.
							Context cntx = getActivity();
							
							if (cntx != null) {
								// Shows the count of all ids, not of the rows shown. With 25 ids,
								// the toast says 25 while ten rows are listed.
								Toast.makeText(getActivity(),
										"Найдено заявлений на возврат гарантийных взносов: "
												+ mApplicationId.size(),
										Toast.LENGTH_LONG).show();
							}
						} else {
							// The exact class is compared, so a subclass of either exception gets
							// the general error row.
							if (result.exception.getClass() == HttpHostConnectException.class
									|| result.exception.getClass() == SSLException.class) {
								listView.setAdapter(new ArrayAdapter<String>(
										getActivity(),
										R.layout.single_info_list_row,
										new String[] { getString(R.string.could_not_connect_to_server) }));
							} else { // other error
								listView.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(),
										R.layout.single_info_list_row, new String[] { getString(R.string.error_occured_while_loading) }));
							}
						}
					} catch (NullPointerException | IllegalStateException nullE ) {
						nullE.printStackTrace();
					}
				}
			}
			
			LoadDataAsync mLoadDataAsync = new LoadDataAsync();
	        mLoadDataAsync.execute();
		}
	}
	
	/**
	 * Fetches the next page of at most ten records, picking ids by position after the records
	 * already loaded.
	 */
	private class LoadMoreDataTask extends AsyncTask<ArrayList<Integer>, Void, AsyncTaskResult<ArrayList<RefundApplicationData>>> {
		/** The list this page extends, taken on the UI thread; a refresh replaces the field, not it. */
		ArrayList<RefundApplicationData> loadedData;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        loadedData = mRefundDataLimited;
	        isLoadingMore = true;
			// Shows the footer spinner while the page loads. onPostExecute hides it in both the
			// success and the failure branch.
			loadingFooter.setVisibility(View.VISIBLE);
	    }

		@Override
		protected AsyncTaskResult<ArrayList<RefundApplicationData>> doInBackground(
				ArrayList<Integer>... params) {
			AsyncTaskResult<ArrayList<RefundApplicationData>> result = new AsyncTaskResult<ArrayList<RefundApplicationData>>();
			result.value = new ArrayList<RefundApplicationData>();
			// The id list that was in mApplicationId when execute was called.
			ArrayList<Integer> ids = params[0];
			
			try {
				// For example, with 25 ids and 10 loaded, counter = min(25, 20) = 20, so ids at
				// positions 10 to 19 are requested. With 20 loaded, counter = 25 and five ids are
				// requested. With all 25 loaded, the loop does not run.
				int counter = Math.min(ids.size(), loadedData.size()+10 /*max page size*/);

	            String applicationIds = "";
	            for (int i = loadedData.size(); i < counter; i++) {
	            	// An underscore goes before every id except the first in this page, since i
	            	// starts at loadedData.size().
	            	if (i > loadedData.size()) {
	            		applicationIds += "_";
	            	}
	                applicationIds += String.valueOf(ids.get(i));
	            }
	            
	            String responseString = "";
	            // No request is sent once every id has been loaded, and the result stays an empty
	            // list.
	            if (!applicationIds.equals("")) {
					responseString = AuctionApplication.httpGet(Data.GET_USER_REFUND_APPLICATION_BY_IDS + applicationIds);
	            }
				
				if (!responseString.equals("")) {
					Gson gson = new Gson();
	
					result.value = gson.fromJson(responseString,
							new TypeToken<ArrayList<RefundApplicationData>>(){}.getType());
				}
			} catch (Exception e) {
				result.exception = e;
				e.printStackTrace();
			}
			return result;
		}
		protected void onPostExecute(AsyncTaskResult<ArrayList<RefundApplicationData>> result) {
            super.onPostExecute(result);
			try {
				if (result.exception == null) {
					// isLoadingMore is reset only when records arrived. An empty page or a failure
					// leaves it true, so scrolling starts no new loads until updateList's task
					// clears it.
					if (result.value.size() > 0) {
						isLoadingMore = false;
					}
	
					for (int i = 0; i < result.value.size(); i++) {
						// Appends in server order after the rows already shown.
						loadedData.add(result.value.get(i));
					}
					
					// adapter stays null until the first page has loaded successfully, so there is
					// nothing to notify before then.
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Same exact-class check as in updateList. Here it picks a short toast and
					// leaves the rows already shown in place.
					if (result.exception.getClass() == HttpHostConnectException.class
							|| result.exception.getClass() == SSLException.class) {
						Toast.makeText(getActivity(),
								getString(R.string.could_not_connect_to_server),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_occured_while_loading),
								Toast.LENGTH_SHORT).show();
					}
					result.exception.printStackTrace();
				}
				
				loadingFooter.setVisibility(View.GONE);
			} catch (NullPointerException | IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Carries both the id list and the first page of records out of doInBackground as one value,
	 * so onPostExecute can store both fields together.
	 */
	class RefundApplicationDataWithIds{
		ArrayList<RefundApplicationData> RefundData;
		
		public ArrayList<RefundApplicationData> getRefundData() {
			return RefundData;
		}
		
		public void setRefundData(ArrayList<RefundApplicationData> refundData) {
			this.RefundData = refundData;
		}
		
		ArrayList<Integer> applicationId;
		
		public ArrayList<Integer> getApplicationId() {
			return applicationId;
		}
		
		public void setApplicationId(ArrayList<Integer> applicationId) {
			this.applicationId = applicationId;
		}
	}
}

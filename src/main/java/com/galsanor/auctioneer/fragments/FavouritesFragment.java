/*
 * Shows the user's favourite auctions as a paged list with pull-to-refresh. The auction ids come
 * as JSON from shared preferences and are fetched from the server in pages of up to ten.
 * updateFavouritesList rereads the ids and loads the first page on a GetListAsyncTask, and that
 * page replaces the list's adapter. Scrolling to the bottom starts a LoadDataTask, which appends
 * the next page to the same favourites list. The isLoadingMore flag and the loading footer are
 * shared by both tasks so that only one page load starts at a time.
 */
package com.galsanor.auctioneer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.adapters.AuctionListAdapter;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.FavouritesIds;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFragment extends Fragment{
	ListView lvFavourites;
	/**
	 * Holds the loaded items. updateFavouritesList sets it to null, and then the first page
	 * replaces it. LoadDataTask appends to it and calls notifyDataSetChanged on favAdapter.
	 */
	ArrayList<AuctionListItemInfo> favourites = new ArrayList<AuctionListItemInfo>();
	AuctionListAdapter favAdapter;
	Gson gson;
	/**
	 * Serves both as the name of the preferences file and as the key of the FavouritesIds JSON
	 * inside it.
	 */
	public static String SP_FAVOURITES="SP_FAVOURITES";
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * While true, scrolling starts no page load; it is set while the first page or a further page
	 * is loading.
	 */
	Boolean isLoadingMore;
	View loadingFooter;
	/**
	 * Ids in the order they are paged. Its size is compared with the stored ids in
	 * onActivityResult.
	 */
	ArrayList<String> mAuctionIds;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ((ActivityMain) getActivity()).getSupportActionBar().setTitle("Избранное");
        gson = new Gson();
        
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        lvFavourites = (ListView) rootView.findViewById(R.id.lvList);
        
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService
                (Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so it can be attached as a list footer, and stays hidden until a
        // further page is requested.
        loadingFooter = inflater2.inflate(R.layout.loading_footer, null, false);

        
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById
                (R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.actionbar_blue, R.color.green);
        
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateFavouritesList();
            }
        });
        
        // The footer is added before updateFavouritesList sets any adapter. It counts in
        // totalItemCount even while it is GONE.
        lvFavourites.addFooterView(loadingFooter);
        loadingFooter.setVisibility(View.GONE);
        isLoadingMore=false;
        
        final MixpanelAPI mixpanel =
        	    MixpanelAPI.getInstance(getActivity(), Data.MIXPANEL_TOKEN);
        
        lvFavourites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
            	Intent intent = new Intent(getActivity().getApplicationContext(), 
            		ActivityAuctionDetails.class);
                // favourites is null while a reload runs, and empty when the list only shows a
                // message row, so clicks on those rows do nothing.
                if (favourites != null && !favourites.isEmpty()) {
                	AuctionListItemInfo chosenAuctionListItemInfo =
                			(AuctionListItemInfo) lvFavourites.getItemAtPosition(position);
                	String chosenItemJsonStr = gson.toJson(chosenAuctionListItemInfo).toString();
                    intent.putExtra("chosenItem", chosenItemJsonStr);
                    // The request code is matched in onActivityResult to decide whether the list
                    // must be reloaded.
                    startActivityForResult(intent, AuctionsListFragment.REQUEST_CODE_AUCTION_DETAILS);
                    getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
                        	
                        	// If the JSON cannot be parsed, the event is still tracked with an
                        	// empty JSONObject.
                        	JSONObject jsonObj = new JSONObject();
                    		try {
                    			jsonObj = new JSONObject(chosenItemJsonStr);
                    		} catch (JSONException e) {
                    			e.printStackTrace();
                    		}
                        	mixpanel.track("Auction details viewed", jsonObj);
                        	mixpanel.flush();
                }
            }
        });
        
        lvFavourites.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		        // Fires when the last row, footer included, is visible. For example, first 3 plus
		        // visible 7 equals total 10, so a load starts. The nonzero check skips a list with
		        // no rows.
		        if ((firstVisibleItem + visibleItemCount) == totalItemCount &&
		        	totalItemCount!=0){
		            if (!isLoadingMore){
		               	 isLoadingMore=true;
			               	 loadingFooter.setVisibility(View.VISIBLE);
			               	 new LoadDataTask().execute(mAuctionIds);
		            }
		        }
			}
		});
        
        updateFavouritesList();
        return rootView;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == AuctionsListFragment.REQUEST_CODE_AUCTION_DETAILS){
    		// An edited auction always causes a full reload.
    		if (data.getBooleanExtra("isEdited", false)){
    			updateFavouritesList();
    		} else {
    			// Otherwise the list reloads only if the stored ids are fewer than the loaded
    			// ones. For example, 5 loaded and 4 stored means one favourite was removed in the
    			// details screen.
    			SharedPreferences prefs = getActivity().getSharedPreferences(SP_FAVOURITES, Context.MODE_PRIVATE);
    			FavouritesIds fav = gson.fromJson(prefs.getString(SP_FAVOURITES, ""), FavouritesIds.class);
                if (mAuctionIds.size() > (fav == null ? 0 : fav.getIds().size()))
                	updateFavouritesList();        			
    		}
    	}
    }
    
	/**
	 * Loads the next page of up to ten auctions, starting at the index equal to the number already
	 * in favourites.
	 */
	private class LoadDataTask extends AsyncTask<ArrayList<String>, Void, 
	AsyncTaskResult<ArrayList<AuctionListItemInfo>>>{
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected AsyncTaskResult<ArrayList<AuctionListItemInfo>> doInBackground(
				ArrayList<String>... params) {
			AsyncTaskResult<ArrayList<AuctionListItemInfo>> result = new AsyncTaskResult<ArrayList<AuctionListItemInfo>>();
			result.value = new ArrayList<AuctionListItemInfo>();
			ArrayList<String> ids = params[0];
			try {
				// With 25 ids and 10 loaded, counter is 20 and ids 10 to 19 are joined. Once every
				// id is loaded, counter equals favourites.size(), so the string stays empty, no
				// request is sent and the result is empty.
				int counter = Math.min(ids.size(),
						favourites.size() + 10);
				String auctionIds = "";
				for (int i = favourites.size(); i < counter; i++) {
					// The loop starts at favourites.size(), so an underscore goes before every id
					// of the page but its first.
					if (i > favourites.size()) {
						auctionIds += "_";
					}
					auctionIds += ids.get(i);
				}
				String responseString = "";
				if (!auctionIds.equals(""))
					responseString = AuctionApplication.httpGet(
							Data.GET_AUCTION_ARRAY_BY_IDS + auctionIds);
				if (!responseString.equals(""))
					result.value = HttpRequestsHelpers
							.parseAuctionListJSONArray(responseString);
			} catch (Exception e) {
				result.exception = e;
				e.printStackTrace();
			}
			return result;
		}
	
		@Override
		protected void onPostExecute(AsyncTaskResult<ArrayList<AuctionListItemInfo>> result) {
			super.onPostExecute(result);
			try{
				if (result.exception == null) {
					// The flag is cleared only when the page brought items. An empty page or an
					// error leaves it true, so reaching the end again sends no request until the
					// next full reload.
					if (result.value.size() > 0)
						isLoadingMore=false;
					for (int i = 0; i < result.value.size(); i++) {
						favourites.add(result.value.get(i));
					}
					if (favAdapter!=null)
						favAdapter.notifyDataSetChanged();
				} else {
					// There is error, maybe without internet connection
					
					if ((result.exception.getClass() == HttpHostConnectException.class) || 
							(result.exception.getClass() == SSLException.class)) {
						// Only an exception whose class is exactly HttpHostConnectException or
						// SSLException gets the connection message. Any other class, subclasses
						// included, gets the general loading error.
						Toast.makeText(getActivity(), getString(R.string.could_not_connect_to_server), 
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), 
								getString(R.string.error_occured_while_loading), Toast.LENGTH_SHORT).show();
					}
					result.exception.printStackTrace();
				}
				// The footer is hidden on both success and error. A NullPointerException or an
				// IllegalStateException, for example after the fragment is detached, is only printed.
				loadingFooter.setVisibility(View.GONE);
			} catch (NullPointerException | IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Rereads the stored ids and reloads the first page. It is called on create, on
     * pull-to-refresh and from onActivityResult.
     */
    public void updateFavouritesList(){
        // Getting favourites
    	favourites = null;
    	SharedPreferences prefs = 
    			this.getActivity().getSharedPreferences(
    			      SP_FAVOURITES, 
    			      Context.MODE_PRIVATE);
    	String prefsJson = prefs.getString(SP_FAVOURITES, "");
    	// Gson returns null for the empty default string, so with nothing stored mAuctionIds stays
    	// empty.
    	FavouritesIds fav = gson.fromJson(prefsJson, FavouritesIds.class);
    	
    	
    	mAuctionIds = new ArrayList<String>();
    	if (fav != null)
    		mAuctionIds.addAll(fav.getIds());
    	

		if (lvFavourites != null) {
			class GetListAsyncTask extends
			AsyncTask<Integer, Void, AsyncTaskResult<ArrayList<AuctionListItemInfo>>> {
		
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// With no ids, the spinner is not shown and isLoadingMore is left unchanged.
					if (mAuctionIds.size() >= 1) {
						mSwipeRefreshLayout.post(new Runnable() {
							@Override
							public void run() {
								mSwipeRefreshLayout.setRefreshing(true);
							}
						});
		
						// Blocks scroll-triggered page loads until the first page has arrived.
						isLoadingMore=true;
					}
				}
		
				@Override
				protected AsyncTaskResult<ArrayList<AuctionListItemInfo>> doInBackground(
						Integer... params) {
					AsyncTaskResult<ArrayList<AuctionListItemInfo>> result = 
							new AsyncTaskResult<ArrayList<AuctionListItemInfo>>();
					try {
						// The first page takes at most ten ids. For example, three ids a, b and c
						// give "a_b_c".
						int count = Math.min(mAuctionIds.size(),
								10);
						String idsString = "";
						for (int i = 0; i < count; i++) {
							if (i > 0)
								idsString += "_";
							idsString += mAuctionIds.get(i);
						}
		
						if (!idsString.equals("")) {
							String responseString = AuctionApplication
									.httpGet(Data.GET_AUCTION_ARRAY_BY_IDS
											+ idsString);
							result.value = HttpRequestsHelpers
									.parseAuctionListJSONArray(responseString);
						} else {
							// With no ids no request is sent, and the empty result leads to the
							// "no favourites" row.
							result.value = new ArrayList<AuctionListItemInfo>();
						}
					} catch (Exception e) {
						result.exception = e;
					}
		
					return result;
				}
		
				@Override
				protected void onPostExecute(
						AsyncTaskResult<ArrayList<AuctionListItemInfo>> result) {
					// Stop refresh animation
					if (mSwipeRefreshLayout!=null)
						mSwipeRefreshLayout.setRefreshing(false);
					// The flag is cleared whatever the outcome, so scrolling can load the next
					// page after this one.
					if (isLoadingMore!=null)
						isLoadingMore=false;
					try {
						if (result.exception == null) {
							// A new adapter is built on this list, and later pages from
							// LoadDataTask are appended to it.
							favourites = result.value;
		
							if (favourites.size() > 0) {
								favAdapter = new AuctionListAdapter(
										lvFavourites.getContext(),
										favourites, R.layout.auction_list_item_wide);
								lvFavourites.setAdapter(favAdapter);
							} else {
								lvFavourites.setAdapter(new ArrayAdapter<String>(
										getActivity().getBaseContext(),
										R.layout.single_info_list_row,
										new String[] { "Нет избранных торгов..." }));
							}
						} else {	
							if ((result.exception.getClass() == HttpHostConnectException.class) || 
									(result.exception.getClass() == SSLException.class)) {
								lvFavourites.setAdapter(new ArrayAdapter<String>(
										getActivity(), R.layout.single_info_list_row,
										new String[] { getString(R.string.could_not_connect_to_server) }));
							} else {
								lvFavourites.setAdapter(new ArrayAdapter<String>(
										getActivity().getBaseContext(),
										R.layout.single_info_list_row,
										new String[] { getString(R.string.error_occured_while_loading) }));
							} 
						}
					} catch (NullPointerException | IllegalStateException e) {
						// Covers the fragment being detached before the task finishes, where
						// getActivity may be null or getString throws IllegalStateException.
						e.printStackTrace();
					}
				}
			}
			
			GetListAsyncTask mGetListAsyncTask=new GetListAsyncTask();
			mGetListAsyncTask.execute();
		}
    }
}

/*
 * Shows a paged list of auctions fetched from a server, with pull-to-refresh, a sort menu, a
 * switch between two row layouts and a details screen opened on tap. updateList sends the current
 * filter to the server, which answers with the full ordered list of matching auction ids, then
 * fetches the data of the first ten ids and installs an adapter. As the user scrolls to the
 * bottom, LoadDataTask fetches the next ten ids after those already loaded and appends them to the
 * same list. The fields auctionListLimited, mAuctionIds, isLoadingMore and lastFilter are shared
 * by the UI callbacks and both tasks, and a full reload always goes through updateList, which
 * resets them.
 */
package com.galsanor.auctioneer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.adapters.AuctionListAdapter;
import com.galsanor.auctioneer.classes.AuctionListFilterQueryArgs;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.MyEncoder;
import com.galsanor.auctioneer.tools.MyTools;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionsListFragment extends Fragment {
	/**
	 * Layout resource ids for the two row styles; once onCreateView has run, currentListItemLayout
	 * holds one of them and passes it to each new AuctionListAdapter.
	 */
	private final int LIST_ITEM_LAYOUT_WIDE = R.layout.auction_list_item_wide, LIST_ITEM_LAYOUT_NORMAL = R.layout.auction_list_item_normal;
	/**
	 * Request code for the details screen; onActivityResult only reacts to results that carry it.
	 */
	public static final int REQUEST_CODE_AUCTION_DETAILS = 101;
	
	int currentListItemLayout;
	ListView 						lvAuctionList;
	/**
	 * Auctions loaded so far for the current filter, in the order of mAuctionIds; its size is also
	 * the index of the next id LoadDataTask fetches. updateList replaces it with a new empty list.
	 */
	ArrayList<AuctionListItemInfo> 	auctionListLimited = new ArrayList<AuctionListItemInfo>();
	/**
	 * Full ordered id list the server returned for the current filter; only a leading part of it
	 * has data loaded at any moment.
	 */
	ArrayList<String> 				mAuctionIds;
	ImageView 						ivChangeLayout;
	TextView 						tvNumberOfAuctions;
	
	SwipeRefreshLayout 				mSwipeRefreshLayout;
	AuctionListAdapter 				adapter;
	/**
	 * True while a first-page or next-page load is running, so the scroll listener does not start
	 * a second one.
	 */
	Boolean 						isLoadingMore;
	View 							loadingFooter;
	/**
	 * Filter of the last list request, reused by pull-to-refresh, the sort menu and the reload
	 * after an edit; null until a filter is passed in or a sort is chosen.
	 */
	private AuctionListFilterQueryArgs lastFilter;
	
	/**
	 * Builds the list screen, wires its listeners and starts the first load; the host must be
	 * ActivityMain, because the title is set through a cast to it.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	((ActivityMain)getActivity()).getSupportActionBar().setTitle("Электронные торги в Казахстане");
    	
    	View rootView = inflater.inflate(R.layout.listview_parallax, container, false);
    	lvAuctionList = (ListView)rootView.findViewById(R.id.list_view);
    	
    	//load the progressbar as footer
        loadingFooter = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_footer,
        null,false);
    	
    	mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
    	final LinearLayout llAuctionListBar =  (LinearLayout)rootView.findViewById(R.id.llAuctionListBar);
    	
    	mSwipeRefreshLayout.setColorSchemeResources(R.color.actionbar_blue, R.color.green);
		
    	// Pull-to-refresh repeats the last request from scratch and drops any pages already
    	// loaded.
    	mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateList(lastFilter);
			}
		});
    	
    	// Header and footer are both added here, before the list task sets an adapter in its
    	// onPostExecute.
    	lvAuctionList.addFooterView(loadingFooter);  //attach the loading view as footer
    	loadingFooter.setVisibility(View.GONE);      //initially set the loading view invisible
    	
    	// Must be set before the scroll listener is attached: the listener compares it with ==,
    	// which unboxes the Boolean, so a null value would throw.
    	isLoadingMore = false;
    	final MixpanelAPI mixpanel = MixpanelAPI.getInstance(this.getActivity(), Data.MIXPANEL_TOKEN);
    	currentListItemLayout = LIST_ITEM_LAYOUT_NORMAL;
    	// Определяем нажатие на отдельный элемент в лист вью
    	lvAuctionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the empty header added below, so taps on it are ignored.
				if(position == 0)
					return;
				
				AuctionListItemInfo chosenItem = new AuctionListItemInfo();
				Intent intent = new Intent(getActivity().getApplicationContext(), ActivityAuctionDetails.class);
	    		
	    		// While the no-results or error message adapter is shown, this list is empty, so
	    		// returning here also keeps the message string from being cast to
	    		// AuctionListItemInfo below.
	    		if (auctionListLimited.equals(null) || auctionListLimited.isEmpty())
	    			return; // still loading
	    		
	    		chosenItem = (AuctionListItemInfo) lvAuctionList.getItemAtPosition(position);
	    		Gson gson = new Gson();
                // The item travels to the details screen as a Gson JSON string under the extra
                // "chosenItem".
                String chosenItemJsonStr = gson.toJson(chosenItem).toString();
	    		intent.putExtra("chosenItem", chosenItemJsonStr);
	    		
	    		startActivityForResult(intent, REQUEST_CODE_AUCTION_DETAILS);
	    		getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
	    		
	    		// The same JSON is parsed into a JSONObject to serve as the event properties; if
	    		// parsing fails, an empty object is sent instead. flush asks Mixpanel to send the
	    		// queued events now.
	    		JSONObject jsonObj = new JSONObject();  
                try {
					jsonObj = new JSONObject(chosenItemJsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		mixpanel.track("Auction details viewed", jsonObj);
	    		mixpanel.flush();
	    	}
		});
    	
        lvAuctionList.setOnScrollListener(new AbsListView.OnScrollListener(){
        	
        	// First visible position from the previous callback, kept inside this listener so it
        	// can tell scrolling down from scrolling up.
        	int mLastFirstVisibleItem = 0;
        	
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			// It takes 4 arguments:
	        // - firstVisibleItem is the index of the first visible view
	        // - visibleItemCount is the number of visible views
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){

	            // totalItemCount includes the header and footer rows, so this holds once the last
	            // position, the footer, is on screen; for example, header, 10 auctions and footer
	            // give 12, reached when firstVisibleItem is 5 and visibleItemCount is 7.
	            if(firstVisibleItem+visibleItemCount==totalItemCount && totalItemCount!=0) 
	                if(isLoadingMore == false) {
	                 	isLoadingMore = true;
	                 	loadingFooter.setVisibility(View.VISIBLE);
	                 	// The whole id list is passed; LoadDataTask picks the next ten ids after
	                 	// those already in auctionListLimited.
	                 	new LoadDataTask().execute(mAuctionIds);
	                }
	            
	            int currentFirstVisibleItem = lvAuctionList.getFirstVisiblePosition();
                // Scrolling down hides the bar above the list with a slide-up animation, and
                // scrolling up brings it back; the visibility checks stop the animation from
                // restarting on every scroll callback.
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    if(llAuctionListBar.getVisibility() == View.VISIBLE) {
                    	Animation toToAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_to_top);
                    	llAuctionListBar.startAnimation(toToAnim);
                    	llAuctionListBar.setVisibility(View.GONE);
                    }
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                	if(llAuctionListBar.getVisibility() == View.GONE) {
	                	Animation toToAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_from_top);
                    	llAuctionListBar.startAnimation(toToAnim);
                    	llAuctionListBar.setVisibility(View.VISIBLE);
                    }
                }
                mLastFirstVisibleItem = currentFirstVisibleItem;
	         }
        });
 		
        LayoutInflater inflater1 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerViewProfile = inflater1.inflate(R.layout.empty_header, null, false);
        // Added as not selectable; it takes position 0 and shifts every auction one position down,
        // which is why the click handler skips position 0.
        lvAuctionList.addHeaderView(headerViewProfile, null, false);
        
    	ivChangeLayout = (ImageView)rootView.findViewById(R.id.ivChangeLayout);
    	tvNumberOfAuctions = (TextView)rootView.findViewById(R.id.tvNumberOfAuctions);
    	
    	FrameLayout btnChangeView = (FrameLayout) rootView.findViewById(R.id.flChangeLayout);
    	btnChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	changeView();
            }
        });
    	
    	final FrameLayout flSortBy = (FrameLayout) rootView.findViewById(R.id.flSortBy);
    	flSortBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	PopupMenu popup = new PopupMenu(getActivity(), flSortBy);
	            MenuInflater inflater = popup.getMenuInflater(); 
	            inflater.inflate(R.menu.sort_by_menu, popup.getMenu());

	            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	    			public boolean onMenuItemClick(MenuItem item) {
	    				// Created on first use so sorting works before any filter exists; the
	    				// chosen order then stays in lastFilter for later refreshes.
	    				if(lastFilter == null)
	    					lastFilter = new AuctionListFilterQueryArgs();
	    				
	    	            // Each Up item maps to a descending order string and each Down item to an
	    	            // ascending one; an unmatched item leaves the order as it was but still
	    	            // reloads.
	    	            switch(item.getItemId()) {
	    		            case R.id.byDateUp: 
	    		            	lastFilter.setOrderBy("datedesc");
	    		            	break;
	    	            	case R.id.byDateDown:
	    	            		lastFilter.setOrderBy("dateasc");
	    		            	break;
	    	            	case R.id.byIdUp:   
	    	            		lastFilter.setOrderBy("auctioniddesc");
	    		            	break;
	    	            	case R.id.byIdDown:    
	    	            		lastFilter.setOrderBy("auctionidasc");
	    		            	break;
	    	            	case R.id.byStartDateUp:  
	    	            		lastFilter.setOrderBy("startpricedesc");
	    		            	break;
	    	            	case R.id.byStartDateDown:    
	    	            		lastFilter.setOrderBy("startpriceasc");
	    		            	break;
	    	            	default:
	    	            		break;
	    	            }
	    	            
	    				updateList(lastFilter);
	    				return true;
	                }
	             });

            	popup.show();
            }
    	});
    	
    	// First load; on a first creation lastFilter is null, and updateList falls back to a new
    	// default filter.
    	updateList(lastFilter);
    	
    	return rootView;
    }
    
    public void changeView() {
    	// Each layout is paired with the icon named after the other one: wide rows show
    	// ic_list_normal and normal rows show ic_list_wide.
    	if(currentListItemLayout == LIST_ITEM_LAYOUT_WIDE) {
    		currentListItemLayout = LIST_ITEM_LAYOUT_NORMAL;
    		ivChangeLayout.setImageResource(R.drawable.ic_list_wide);
    	}
    	else {
    		currentListItemLayout = LIST_ITEM_LAYOUT_WIDE;
    		ivChangeLayout.setImageResource(R.drawable.ic_list_normal);
    	}
    	
    	// It switches the row layout of the rows already shown; before the first auctions are
    	// shown there are none, and the adapter made for them takes the layout chosen here.
    	if (adapter != null)
    		adapter.chamgeLayout(currentListItemLayout);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from scratch only when the details screen returned an intent with isEdited set
		// to true; a result with no intent gives null data and keeps the list as it is.
		if (requestCode == REQUEST_CODE_AUCTION_DETAILS) {
			if (data != null && data.getBooleanExtra("isEdited", false)) {
				updateList(lastFilter);
			}
		}
	}
	
	@Override
	 public void onPause() {
	  super.onPause();
	 
	 }

	/**
	 * Stores text in the fragment arguments under the key "msg", which the framework keeps when it
	 * re-creates the fragment.
	 */
	public static AuctionsListFragment newInstance(String text) {
		AuctionsListFragment f = new AuctionsListFragment();
	    Bundle b = new Bundle();
	    b.putString("msg", text);

	    f.setArguments(b);

	    return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	// Обновление списка с помощью AsyncTask,
	// так как операции с сетью нельзя 
	// выполнять в главном потоке
	public void updateList(AuctionListFilterQueryArgs filter) {
		// выполнять парсинг на заднем плане
		
		lastFilter = filter;
		// Both lists are replaced at once, so page offsets restart at zero even before the new
		// response arrives.
		auctionListLimited = new ArrayList<AuctionListItemInfo>();
		mAuctionIds = new ArrayList<String>();
    	
    	// Before onCreateView the list view is null; in that case only the filter and the emptied
    	// lists are stored, and the call from onCreateView later loads with that filter.
    	if (lvAuctionList != null) {
    		// Final copy for the task class below; a null filter is sent as a freshly constructed
    		// one.
    		final AuctionListFilterQueryArgs listFilter = filter == null ? new AuctionListFilterQueryArgs() : filter;
        	
    		class GetListAsyncTask extends AsyncTask<Integer, Void, AsyncTaskResult<AuctionIdsWithData>> {
				@Override
			    protected void onPreExecute () {
			    	super.onPreExecute();
			    	// Posted to the layout's message queue, so the spinner is switched on even
			    	// when this runs from onCreateView before the view is attached.
			    	mSwipeRefreshLayout.post(new Runnable() {
			    		 @Override
			    		 public void run() {
			    	      mSwipeRefreshLayout.setRefreshing(true);
			    		 }
					});
			    	// Stops the scroll listener from starting a page load against the lists that
			    	// were just cleared, until onPostExecute clears the flag.
			    	isLoadingMore = true;
			    }
			    
			    @Override
			    protected AsyncTaskResult<AuctionIdsWithData> doInBackground(Integer... params) {
			    	AsyncTaskResult<AuctionIdsWithData> result = new AsyncTaskResult<AuctionIdsWithData>();
			    	ArrayList<AuctionListItemInfo> auctions = new ArrayList<AuctionListItemInfo>();
			    	ArrayList<String> auctionIds = new ArrayList<String>();
			    	AuctionIdsWithData mAuctionIdsWithData = new AuctionIdsWithData();
			    	
			    	try {
			    		String response = getUrlResponse(Data.AUCTION_LIST_LINK, listFilter);
				    	// This local list shadows the field; the field itself is replaced only in
				    	// onPostExecute on the main thread.
				    	ArrayList<String> mAuctionIds = HttpRequestsHelpers.parseAuctionIdsJSON(response);
				    	
			    		// The first page holds at most ten auctions, requested in one call with
			    		// their ids joined by underscores: ids 7, 12 and 30 give "7_12_30". With
			    		// no ids the request is skipped and the page is empty.
			    		int count = Math.min(mAuctionIds.size(), 10);
						String idsString = "";
						
						for(int i = 0; i < count; i++) {
							if(i > 0)
								idsString += "_";
							idsString += mAuctionIds.get(i);
						}
						
						if(!idsString.equals("")) {
							String responseString = AuctionApplication.httpGet(Data.GET_AUCTION_ARRAY_BY_IDS + idsString);
					    	auctions = HttpRequestsHelpers.parseAuctionListJSONArray(responseString);
						}
						
						// The full id list is returned along with the first page so later pages
						// and the total count can use it.
						mAuctionIdsWithData.setAuctionId(mAuctionIds);
						mAuctionIdsWithData.setAuctionArray(auctions);
						
						result.value = mAuctionIdsWithData;
			    	} catch (Exception e) {
			    		// Any failure, from the network or from parsing, reaches onPostExecute in
			    		// result.exception instead of being thrown.
			    		result.exception = e;
			    		e.printStackTrace();
			    	}
			    	
			    	return result;
			    }
	
			    @Override
			    protected void onPostExecute(AsyncTaskResult<AuctionIdsWithData> result)   {
			    	try {
				    	mSwipeRefreshLayout.setRefreshing(false);
				    	isLoadingMore = false;
				    	
				    	if (result.exception == null) {
				    		// LoadDataTask later appends to this same list and calls
				    		// notifyDataSetChanged on the adapter built from it.
				    		mAuctionIds = result.value.getAuctionIdArray();
					    	auctionListLimited = result.value.getAuctionArray();
					    	
					    	// A non-empty first page gets a new adapter with the current row
					    	// layout; an empty page shows a single message row instead and leaves
					    	// the adapter field unchanged.
					    	if (auctionListLimited.size() > 0) {
					    		adapter = new AuctionListAdapter(lvAuctionList.getContext(), auctionListLimited, currentListItemLayout);
					    		lvAuctionList.setAdapter(adapter);
					    	}
					    	else {
					    		lvAuctionList.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.single_info_list_row, 
						    	    new String [] { "По вашему поиску торгов не найдено..." } ));
					    	}
				    		
				    		// Shows the total number of matching ids, not the number loaded: 37
				    		// ids show 37 while only 10 rows are on screen.
				    		if (tvNumberOfAuctions != null)
				    			tvNumberOfAuctions.setText("" + mAuctionIds.size());
				    	} else if (result.exception instanceof ConnectException || result.exception.getClass() == SSLException.class) {
							// A refused connection is HttpHostConnectException with Android's HttpClient
							// and its parent ConnectException with the HttpClient of other hosts.
							lvAuctionList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.single_info_list_row, 
					    		    new String [] { getString(R.string.could_not_connect_to_server) } ));
						} else {
							lvAuctionList.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.single_info_list_row, 
						    	    new String [] { getString(R.string.error_occured_while_loading) } ));
						}
			    	} catch (NullPointerException | IllegalStateException nullE) {
			    		// These exceptions come up when the task finishes after the fragment has
			    		// left its activity, for instance when getActivity() returns null; the
			    		// result is then dropped.
			    		nullE.printStackTrace();
			    	}
			    }
			}
				
			GetListAsyncTask mGetListAsyncTask = new GetListAsyncTask();
			mGetListAsyncTask.execute();
    	}
	}
	
	/**
	 * True for null or empty, the cases in which getUrlResponse sends a default value instead of a
	 * list.
	 */
	private static boolean isNullOrEmptyArray(ArrayList<String> val) {
		if (val == null || val.isEmpty())
			return true;
		
		return false;
	}
	
	/*
	 * Строит параметры запроса из переданного фильтра для ядра и делает запрос
	 * Возвращает JSON строку с результатами запроса
	 * 
	 *  @param url the url to make a request to
	 *  @param filter the Auction List Filter filled with necessary values 
	 */
	private static String getUrlResponse(String url, AuctionListFilterQueryArgs filter) throws Exception {
		// Each optional filter field becomes one request parameter, added only when it is set; for
		// the list fields and regions, an unset value sends a default instead.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		String flNameRu, flSellerName;

		if (!MyTools.isNullOrEmpty(filter.getName())) {
			// Text values, the order string among them, go through MyEncoder.convertToUTF8 before
			// being added.
			flNameRu = MyEncoder.convertToUTF8(filter.getName());
			params.add(new BasicNameValuePair("flNameRu", flNameRu));
		}
		if (!MyTools.isNullOrEmpty(filter.getSellerName())) {
			flSellerName = MyEncoder.convertToUTF8(filter.getSellerName());
			params.add(new BasicNameValuePair("flSellerName", flSellerName));
		}
		// For prices, both 0 and -1 mean not set, so a limit of exactly 0 is never sent.
		if ((filter.getStartPriceFrom() != 0) && (filter.getStartPriceFrom() != -1))
			params.add(new BasicNameValuePair("flStartPriceFrom", (filter.getStartPriceFrom() + "")));
		if ((filter.getStartPriceTo() != 0) && (filter.getStartPriceTo() != -1))
			params.add(new BasicNameValuePair("flStartPriceTo", (filter.getStartPriceTo() + "")));
		if ((filter.getGuaranteePriceFrom() != 0) && (filter.getGuaranteePriceFrom() != -1))
			params.add(new BasicNameValuePair("flGuaranteePaymentCostFrom", (filter.getGuaranteePriceFrom() + "")));
		if ((filter.getGuaranteePriceTo() != 0) && (filter.getGuaranteePriceTo() != -1))
			params.add(new BasicNameValuePair("flGuaranteePaymentCostTo", (filter.getGuaranteePriceTo() + "")));
		// Dates are turned into strings by MyTools.calendarToString.
		if ((filter.getDateFrom() != null))
			params.add(new BasicNameValuePair("flStartDateFrom", MyTools.calendarToString(filter.getDateFrom())));
		if ((filter.getDateTo() != null))
			params.add(new BasicNameValuePair("flStartDateTo", MyTools.calendarToString(filter.getDateTo())));
		if ((!MyTools.isNullOrEmpty(filter.getOrderBy()))) {
			String orderBy = MyEncoder.convertToUTF8(filter.getOrderBy());
			params.add(new BasicNameValuePair("orderBy", orderBy));
		}
		
		// Each list is joined with underscores: every element is followed by "_" and the last one
		// is cut off, so [A, B] becomes "A_B_" and then "A_B". The emptiness check matters,
		// because an empty string would make substring throw.
		if (!isNullOrEmptyArray(filter.getObjType())) {
			String objTypeString = "";
			for(int i=0; i < filter.getObjType().size(); i++) {
				objTypeString += filter.getObjType().get(i).toString() + "_";
			}
			objTypeString = objTypeString.substring(0, objTypeString.length() - 1);
			params.add(new BasicNameValuePair("flObjectType", objTypeString));
		} else {
			// An unset object type is sent as ALL, and so are an unset auction type and unset
			// regions.
			params.add(new BasicNameValuePair("flObjectType", "ALL"));
		}
		
		if (!isNullOrEmptyArray(filter.getAuctionType())) {
			String auctionTypeString = "";
			for(int i=0; i < filter.getAuctionType().size(); i++) {
				auctionTypeString += filter.getAuctionType().get(i).toString() + "_";
			}
			auctionTypeString = auctionTypeString.substring(0, auctionTypeString.length() - 1);
			params.add(new BasicNameValuePair("flAuctionType", auctionTypeString));
		} else {
			params.add(new BasicNameValuePair("flAuctionType", "ALL"));
		}
		
		if (!isNullOrEmptyArray(filter.getAuctionStatus())) {
			String statusTypeString = "";
			for(int i=0; i < filter.getAuctionStatus().size(); i++) {
				statusTypeString += filter.getAuctionStatus().get(i).toString() + "_";
			}
			statusTypeString = statusTypeString.substring(0, statusTypeString.length() - 1);
			params.add(new BasicNameValuePair("flAuctionStatus", statusTypeString));
		} else {
			// Unlike the other list fields, an unset status is sent as AcceptingApplications
			// instead of ALL.
			params.add(new BasicNameValuePair("flAuctionStatus", "AcceptingApplications"));
		}
		
		if (!MyTools.isNullOrEmpty(filter.getObjAdrObl()))
			params.add(new BasicNameValuePair("flObjAdrObl", filter.getObjAdrObl()));
		else
			params.add(new BasicNameValuePair("flObjAdrObl", "ALL"));

		if (!MyTools.isNullOrEmpty(filter.getSellerAdrObl()))
			params.add(new BasicNameValuePair("flSellerAdrObl", filter.getSellerAdrObl()));
		else 
			params.add(new BasicNameValuePair("flSellerAdrObl", "ALL"));
		
		// Any exception from the request propagates to the caller's doInBackground, which stores
		// it in the result.
		String response = HttpRequestsHelpers.getUrlResponse(url, params);
		return response;
	}
	
	// загрузить очередную порцию данных
	private class LoadDataTask extends AsyncTask<ArrayList<String>, Void, AsyncTaskResult<ArrayList<AuctionListItemInfo>>> {
	    @Override
	    protected void onPreExecute () {
	    	super.onPreExecute();
	    }
	    
	    @Override
	    protected AsyncTaskResult<ArrayList<AuctionListItemInfo>> doInBackground(ArrayList<String>... params) {
	    	AsyncTaskResult<ArrayList<AuctionListItemInfo>> result = new AsyncTaskResult<ArrayList<AuctionListItemInfo>>();
	    	result.value = new ArrayList<AuctionListItemInfo>();
	    	
	    	// The only parameter is the full id list; this task fetches the next ten ids after
	    	// those already loaded.
	    	ArrayList<String> ids = params[0];
	    	
	    	try {
	    		// auctionListLimited.size() is taken as the index of the first id not yet loaded,
	    		// which holds only while each earlier request returned one auction per id. With 23
	    		// ids: 10 loaded gives ids 10 to 19, 20 loaded gives ids 20 to 22, and 23 loaded
	    		// gives an empty string.
	    		int counter = Math.min(ids.size(), (auctionListLimited.size()+10));
				String auctionIds = "";
				
				for(int i=auctionListLimited.size(); i<counter; i++) {
					// An underscore goes before every id except the first of this batch.
					if(i > (auctionListLimited.size()))
						auctionIds += "_";
					auctionIds += ids.get(i);
				}
				
				String responseString = "";
				// With all ids loaded the string is empty, so no request is made and the result is
				// an empty list.
				if(!auctionIds.equals(""))
					responseString = AuctionApplication.httpGet(Data.GET_AUCTION_ARRAY_BY_IDS + auctionIds);
				
				if(!responseString.equals("")) {
		    		result.value = HttpRequestsHelpers.parseAuctionListJSONArray(responseString);
				}
	    	} catch (Exception e) {
	    		result.exception = e;
	    		e.printStackTrace();
	    	}
	    	
	    	return result;
	    }

	    @Override
	    protected void onPostExecute(AsyncTaskResult<ArrayList<AuctionListItemInfo>> result)   {
	    	super.onPostExecute(result);
	    	try {
		    	if (result.exception == null) {
			    	if (result.value.size() > 0) {
			    		// The flag is cleared only when auctions arrived; after an empty batch or
			    		// an error it stays true, so the scroll listener starts no further page
			    		// loads until updateList runs again.
			    		isLoadingMore = false;
			    	}
			    	
			    	for (int i=0; i< result.value.size(); i++) {
			    		// New rows are appended in order to the list the adapter was built on, and
			    		// notifyDataSetChanged then redraws them.
			    		auctionListLimited.add(result.value.get(i));
			    	}
			    	
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
		    	} else {
		    		// Same split as in the first load, but shown as a toast so the rows already
		    		// loaded stay visible; getClass() == matches SSLException itself only, so its
		    		// subclasses get the general error message.
		    		if(result.exception instanceof ConnectException || result.exception.getClass() == SSLException.class) {
						Toast.makeText(getActivity(), getString(R.string.could_not_connect_to_server), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_occured_while_loading), Toast.LENGTH_SHORT).show();
					}
		    		
			    	result.exception.printStackTrace();
		    	}
		    	
		    	// спрятать "загрузка" вью 
		    	loadingFooter.setVisibility(View.GONE);
	    	} catch (NullPointerException | IllegalStateException e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Carries both results of the first load out of doInBackground: the full id list and the
	 * auctions of the first page.
	 */
	private class AuctionIdsWithData {
		ArrayList<String> auctionIdsArray;
		ArrayList<AuctionListItemInfo> auctionsArray;
		
		public void setAuctionId(ArrayList<String> mAuctionIds) {
			this.auctionIdsArray = mAuctionIds;
		}
		
		public ArrayList<String> getAuctionIdArray() {
			return auctionIdsArray;
		}
		
		public void setAuctionArray(ArrayList<AuctionListItemInfo> mAuctions) {
			this.auctionsArray = mAuctions;
		}
		
		public ArrayList<AuctionListItemInfo> getAuctionArray() {
			return auctionsArray;
		}
	}
}

/*
 * Shows a paged list of refunds loaded from the server. updateList first downloads the full list
 * of refund ids, then the details of at most the first 10 ids, and installs either a
 * PaymentsRefundsAdapter or a one-row message. Scrolling to the bottom starts LoadMoreDataTask,
 * which requests up to 10 further ids after those already loaded and appends the results to the
 * list the adapter holds. The isLoadingMore flag, shared by both tasks and the scroll listener,
 * keeps a second page request from starting while one runs. Tapping a row serializes that record
 * to JSON and passes it to ActivityPaymentsRefunds under "chosenItem".
 */
package com.galsanor.auctioneer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityPaymentsRefunds;
import com.galsanor.auctioneer.classes.PaymentRefundData;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.JsonDateDeserializer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Фрагмент списка возвратов
 *
 */
public class PaymentsRefundsFragment extends Fragment {

	/**
	 * Records currently shown; LoadMoreDataTask appends to this same object, so the adapter built
	 * from it sees the new rows.
	 */
	ArrayList<PaymentRefundData> mPaymentsRefundsData;
	/**
	 * Every refund id returned by the server, in server order; paging indexes into it starting at
	 * the number of records already loaded.
	 */
	ArrayList<Integer> mPaymentsRefundIds;
	/**
	 * Parses server responses with JsonDateDeserializer for Date fields and also serializes the
	 * tapped record for the detail screen.
	 */
	Gson gson = new GsonBuilder()
    .registerTypeAdapter(Date.class, new JsonDateDeserializer())
    .create();
	
	/**
	 * Set true in each task's onPreExecute; the scroll listener unboxes it to decide whether
	 * another page may be requested.
	 */
	Boolean isLoadingMore;
	ListView listView;
	PaymentsRefundsAdapter adapter;
	/**
	 * Shown only while a page request runs.
	 */
	View loadingFooter;
	SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment assumes its host is ActivityMain in order to reach the action bar.
        ActionBar actionbar = ((ActivityMain)this.getActivity()).getSupportActionBar();
		actionbar.setTitle(getString(R.string.title_payments_refunds));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list_fragment, container, false);
		listView = (ListView) rootView.findViewById(R.id.lvList);

		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						
						Intent intent = new Intent(getActivity().getApplicationContext(), 
						  ActivityPaymentsRefunds.class);
						
						PaymentRefundData chosenPaymentsRefundsData = new PaymentRefundData();
						// If nothing was loaded, the list shows a message row and the tap starts
						// nothing.
						if(mPaymentsRefundsData == null || mPaymentsRefundsData.isEmpty()) {
							//TODO: Обработка в случае ошибок загрузки
						}
						else {								
							// getItemAtPosition goes through the wrapped adapter, so a data row's
							// position maps straight to its record.
							chosenPaymentsRefundsData = (PaymentRefundData) listView.getItemAtPosition(position);									
							String chosenItemJsonStr = gson.toJson(chosenPaymentsRefundsData).toString();
							intent.putExtra("chosenItem", chosenItemJsonStr);	
						
							startActivity(intent);
				            getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
						}
					}});
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.actionbar_blue, R.color.green);
	    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// Pull to refresh reloads from scratch, replacing both lists and the adapter.
					updateList();
				}
	    });	
	    
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState)
	        {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {
	            // totalItemCount includes the footer: with 10 rows plus the footer it is 11, so
	            // firstVisibleItem 4 with 7 visible gives 4 + 7 = 11 and triggers a page.
	            if(firstVisibleItem + visibleItemCount == totalItemCount 
	            		&& totalItemCount != 0 && !isLoadingMore)
	            {
	            	//Если долистали до конца списка,
	            	//то загружаем следующие возвраты
	            	new LoadMoreDataTask().execute(mPaymentsRefundIds);
	            }
	        }
	    });
	    
        //Создаем "Загрузка" footer 
		loadingFooter = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.loading_footer, null, false);
	    // The footer is added before any adapter is set, so the list wraps later adapters in a
	    // HeaderViewListAdapter; the pre-KitKat branch of LoadMoreDataTask casts to that type.
	    listView.addFooterView(loadingFooter);
	    loadingFooter.setVisibility(View.GONE); //Пока не надо    

		updateList();
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Асинхронная загрузка списка возвратов с сервера
	 */
	public void updateList() {
		
		// Both lists are emptied right away; onPostExecute then replaces them with the downloaded
		// ones.
		mPaymentsRefundsData = new ArrayList<PaymentRefundData>();
		mPaymentsRefundIds = new ArrayList<Integer>();
		
		// Before onCreateView has run there is no list view, and nothing is loaded.
		if (listView != null) {	
						
	    	class LoadDataAsync extends AsyncTask<Void, Void, AsyncTaskResult<PaymentsRefundsDataWithIds>> {
	    		
	    		@Override
	    		protected void onPreExecute() {
	    			super.onPreExecute();
	    			
	    			//Show refresher on top
				    mSwipeRefreshLayout.post(new Runnable() {
				        @Override
		        		public void run() {
				            mSwipeRefreshLayout.setRefreshing(true);
				        }
				    });			    
				    
				    // Blocks scroll paging while a full reload is in progress.
				    isLoadingMore = true;
	    		}
	    		
	    		@Override
	    		protected AsyncTaskResult<PaymentsRefundsDataWithIds> doInBackground(Void... params) {
	    			
	    			AsyncTaskResult<PaymentsRefundsDataWithIds> result = 
							new AsyncTaskResult<PaymentsRefundsDataWithIds>();
	    			result.value = new PaymentsRefundsDataWithIds();

	    			String response;
	    			// These locals shadow the fragment fields, so the background thread only fills
	    			// the result object and never writes the fields.
	    			ArrayList<PaymentRefundData> mPaymentsRefundsData = new ArrayList<PaymentRefundData>();
	    			ArrayList<Integer> mPaymentsRefundsIds = new ArrayList<Integer>();

					String idsString = "";
	    			
	    			try {	
	    				
	    				response = AuctionApplication.httpGet(Data.GET_PAYMENT_REFUNDS_IDS);
	    				mPaymentsRefundsIds = gson.fromJson(response, new TypeToken<ArrayList<Integer>>(){}.getType());

						//Берём не более 10 первых
	    				int count = Math.min(mPaymentsRefundsIds.size(), 10);

	    				// Ids are joined with underscores, for example [5, 8, 13] gives "5_8_13",
	    				// and only the first 10 are used.
	    				for (int i = 0; i < count; i++){
							if(i>0) idsString += "_";
							idsString += String.valueOf(mPaymentsRefundsIds.get(i));
		    			}

						// With no ids, no second request is sent and the data list stays empty.
						if(!idsString.equals("")){
		    				String s = AuctionApplication.httpGet(Data.GET_PAYMENT_REFUNDS_BY_IDS
		    						+ idsString);
		    				mPaymentsRefundsData = gson.fromJson(s, new TypeToken<ArrayList<PaymentRefundData>>(){}.getType());
						}

	    				result.value.setPaymentsRefundsIds(mPaymentsRefundsIds);
	    				result.value.setPaymentsRefundsData(mPaymentsRefundsData);	    				
	    				
	    			}
					catch(Exception e) {
						// Any failure is stored for onPostExecute instead of being thrown on the
						// worker thread.
						result.exception = e;
					}
	    			
	    			return result;
	    		}
				
				@Override
				protected void onPostExecute(AsyncTaskResult<PaymentsRefundsDataWithIds> result) {
					super.onPostExecute(result);
					try {
						// Cleared on error too, so scrolling can still try to page.
						isLoadingMore = false;
						mSwipeRefreshLayout.setRefreshing(false);					
						// The error branch compares exact exception classes, so only
						// HttpHostConnectException and SSLException themselves get the connection
						// message; every other exception gets the generic one.
						if (result.exception == null) {
							
							//Сохраняем загруженные возвраты
							mPaymentsRefundsData = result.value.getPaymentsRefundsData();
							mPaymentsRefundIds = result.value.getPaymentsRefundsIds();
						
			    			// The adapter holds the same list object as mPaymentsRefundsData,
			    			// which LoadMoreDataTask later grows.
			    			adapter = new PaymentsRefundsAdapter(listView.getContext(), mPaymentsRefundsData);
			    			
							if(mPaymentsRefundsData.size() > 0)
								listView.setAdapter(adapter);
							else {
				    			listView.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(),
										R.layout.single_info_list_row, new String[]{"Возвратов найдено: 0 ..."}));
							}
							
							// The count shown is the number of ids, not of loaded rows: 25 ids
							// give 25 although at most 10 rows appear.
							Context cntx = getActivity();
							if (cntx != null)
							{
								Toast.makeText(getActivity(), "Найдено возвратов: " + 
										mPaymentsRefundIds.size(), Toast.LENGTH_LONG).show();
							}
						} 
						else {
							
							//В случае ошибки загрузки
							if(result.exception.getClass() == HttpHostConnectException.class 
									|| result.exception.getClass() == SSLException.class) 
								listView.setAdapter(new ArrayAdapter<String>(getActivity(),
										R.layout.single_info_list_row, 
										new String[]{getString(R.string.could_not_connect_to_server)}));
							else
								listView.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(),
										R.layout.single_info_list_row, 
										new String[]{getString(R.string.error_occured_while_loading)}));
						}
					}
					catch(NullPointerException | IllegalStateException nullE)
					{
						// Catches, for example, a null activity or getString on a fragment that is
						// no longer attached, when the task finishes after the view is gone.
						nullE.printStackTrace();
					}
				}
			}
				    	
	    	LoadDataAsync mLoadDataAsync = new LoadDataAsync();
	    	mLoadDataAsync.execute();	    	
		}
	}
	
	/**
	 * Хранилище для загруженых данных по возвратам
	 *
	 */
	class PaymentsRefundsDataWithIds {
		
		/**
		 * Carries both downloaded lists from the background thread to onPostExecute in one result.
		 */
		ArrayList<PaymentRefundData> PaymentsRefundsData;
		ArrayList<Integer> PaymentsRefundsIds;

		public ArrayList<PaymentRefundData> getPaymentsRefundsData() {
			return PaymentsRefundsData;
		}
		public void setPaymentsRefundsData(ArrayList<PaymentRefundData> PaymentsRefundsData) {
			this.PaymentsRefundsData = PaymentsRefundsData;
		}

		public ArrayList<Integer> getPaymentsRefundsIds() {
			return PaymentsRefundsIds;
		}
		public void setPaymentsRefundsIds(ArrayList<Integer> PaymentsRefundsIds) {
			this.PaymentsRefundsIds = PaymentsRefundsIds;
		}
	}

	/**
	 * Адаптер для отображения списка возвратов
	 *
	 */
	public class PaymentsRefundsAdapter extends ArrayAdapter<PaymentRefundData> {

		/**
		 * Caches the row's text views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView tvGarPayId;
			TextView tvSum;
			TextView tvDate;
			TextView tvStatus;
	    }
	    
	    Context mContext;
	    ArrayList<PaymentRefundData> values;
	    
	    public PaymentsRefundsAdapter(Context context, ArrayList<PaymentRefundData> values) {
	        // The layout given to super is not used for rows, since getView inflates its own
	        // layout and never calls super.
	        super(context, R.layout.auction_list_row, values);
	        mContext = context;
	        this.values = values;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	// ViewHolder buffers the assessed views from the layout to avoid 
	    	// repeated lookups
	        ViewHolder holder;
	        // A null convertView means no recycled row, so one is inflated and tagged with its
	        // holder.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	            LayoutInflater inflater = (LayoutInflater)mContext
	            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.payments_refunds_list_item, parent, false);
	            
	            //Lookup view for data population
	            holder.tvGarPayId = (TextView) convertView.findViewById(R.id.tvGarPayId);
	            holder.tvSum = (TextView) convertView.findViewById(R.id.tvSum);
	            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
	            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
	            convertView.setTag(holder);
	        }
	        else 
	        	holder = (ViewHolder) convertView.getTag();
	        
	        // Positions index values directly; the footer row is served by the wrapping adapter
	        // and never reaches here.
	        PaymentRefundData mPaymentsRefundsData = values.get(position);
	        
	        // Populate the data into the template view using the data object
	        holder.tvGarPayId.setText("" + mPaymentsRefundsData.getGarPayId());
	        holder.tvSum.setText("" + mPaymentsRefundsData.getSum());
	        
	        Date date = mPaymentsRefundsData.getDateSent();
	        // The date format follows the device's locale and date settings.
	        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext().getApplicationContext());
	        holder.tvDate.setText(dateFormat.format(date));
	        
	        return convertView;
	    }
	}
	
	/**
	 * The full id list arrives as the first parameter; the page to fetch is derived from how many
	 * records are already loaded.
	 */
	private class LoadMoreDataTask extends AsyncTask<ArrayList<Integer>, Void, 
	AsyncTaskResult<ArrayList<PaymentRefundData>>> {
		/** The list this page extends, taken on the UI thread; a refresh replaces the field, not it. */
		ArrayList<PaymentRefundData> loadedData;
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        loadedData = mPaymentsRefundsData;
	        // Stops further scroll events from starting another task while this one runs.
	        isLoadingMore = true;
	        loadingFooter.setVisibility(View.VISIBLE);  
	    }

	    @Override   	
	    protected AsyncTaskResult<ArrayList<PaymentRefundData>> doInBackground(
	    		ArrayList<Integer>... params) {

			AsyncTaskResult<ArrayList<PaymentRefundData>> result = 
					new AsyncTaskResult<ArrayList<PaymentRefundData>>();
			result.value = new ArrayList<PaymentRefundData>();
			
			ArrayList<Integer> ids = params[0];
				
			String responseString;
			try {
				
				//Берём следующие 10
				int counter = Math.min(ids.size(), loadedData.size() + 10);

				String paymentsRefundsIds = "";
				// With 25 ids and 10 loaded, counter is min(25, 20) = 20, so ids 10 to 19 are
				// requested; once every id is loaded the loop runs zero times and no request is
				// sent.
				for (int i = loadedData.size(); i < counter; i++){
					// Puts a separator before every id of the page except the first.
					if(i > loadedData.size()){
						paymentsRefundsIds += "_";
					}
					paymentsRefundsIds += String.valueOf(ids.get(i));
    			}

                responseString = "";
				if(!paymentsRefundsIds.equals("")){
                    responseString = AuctionApplication.httpGet(Data.GET_PAYMENT_REFUNDS_BY_IDS + paymentsRefundsIds);
				}
				
				// An empty response string leaves the empty result list in place.
				if(!responseString.equals("")) {
					result.value = gson.fromJson(responseString, new TypeToken<ArrayList<PaymentRefundData>>(){}.getType());
				}
			}
			catch(Exception e) {
				result.exception = e;
				e.printStackTrace();
			}

			return result;
	    }
	    
	    @Override
	    protected void onPostExecute(AsyncTaskResult<ArrayList<PaymentRefundData>> result) {
			super.onPostExecute(result);              
			try {
				if (result.exception == null) {
					
					// Only a page with rows clears the flag; an empty page leaves it true, so
					// paging stops until updateList resets it.
					if(result.value.size() > 0) isLoadingMore = false;
					
					// Appends to the list captured in onPreExecute, which the adapter holds unless
					// a refresh replaced it.
					for(int k = 0; k < result.value.size(); k++)
						loadedData.add(result.value.get(k));
					
					// Before KitKat, the unwrapped adapter is set again and the scroll position is
					// restored by hand; later versions only notify the adapter.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						//1) save index and top position
						int index = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						// Offset of the first visible row from the list's top padding, used to
						// restore the exact scroll position.
						int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
	
						//2) reset adapter
						listView.setAdapter(((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter());
		
						//3) restore
						listView.setSelectionFromTop(index, top);  
					}
					else {
						// The adapter field is null until the first successful load.
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}                  
				}	
				else {
					// As in updateList, only the exact classes HttpHostConnectException and
					// SSLException get the connection message.
					if(result.exception.getClass() == HttpHostConnectException.class 
							|| result.exception.getClass() == SSLException.class) 
						Toast.makeText(getActivity(), 
								getString(R.string.could_not_connect_to_server), 
								Toast.LENGTH_SHORT).show();                  
					else 
						Toast.makeText(getActivity(), getString(R.string.error_occured_while_loading), 
							Toast.LENGTH_SHORT).show();
					
					// Prints the stack trace after the user has been notified.
					result.exception.printStackTrace();  
				}	
				
	            // The footer is hidden on both success and error, but not when a
	            // NullPointerException or an IllegalStateException skips this line.
	            loadingFooter.setVisibility(View.GONE);            
			}
			catch(NullPointerException | IllegalStateException e) {
				e.printStackTrace();
			}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	
	    }
	}
}

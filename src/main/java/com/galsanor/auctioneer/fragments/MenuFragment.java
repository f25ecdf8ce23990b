/*
 * Builds the navigation drawer menu and handles its clicks. Authorized users see all eight
 * sections and everyone else only the auction list and favourites. A click on a menu item hands
 * that MenuItems to ActivityMain.changeFragment and closes the drawer. The information and
 * privatization rows open their own activities. The login row either opens ActivityLogin or calls
 * unAuthorize, which requests logout off the main thread and then restarts the app from its launch
 * activity.
 */
package com.galsanor.auctioneer.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityInformation;
import com.galsanor.auctioneer.activities.ActivityLogin;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityPrivatizationWave;
import com.galsanor.auctioneer.adapters.NavigationDrawerAdapter;
import com.galsanor.auctioneer.classes.MenuItems;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.MyTools;
import com.galsanor.auctioneer.tools.UnauthorizedException;

import java.util.ArrayList;

public class MenuFragment extends Fragment {
    ListView mListView;
    LinearLayout llLogin;
    Context mContext;
    NavigationDrawerAdapter mNavigationDrawerAdapter;
    /**
     * Ids stored in each MenuItems and read back by ActivityMain through the clicked item. Both
     * lists add items in ascending id order, so each item's position equals its id.
     */
    public static final int AUCTION_LIST = 0;
    public static final int FAVAOURITES_LIST = 1;
    public static final int AUCTION_ROOM = 2;
    public static final int MY_APPLICATIONS = 3;
    public static final int REFUND_APPLICATIONS = 4;
    public static final int PROTOCOLS = 5;
    public static final int ENUMERATIONS = 6;
    public static final int REFUNDS = 7;
    
    TextView tvLogin;
    
    ProgressDialog pdWait;
    
    /**
     * Each entry pairs a menu id with its title string resource and icon drawable.
     */
    private final MenuItems auctionList = new MenuItems(AUCTION_LIST, R.string.title_auction_list,
            R.drawable.ic_list);

    private final MenuItems favourites_list = new MenuItems(FAVAOURITES_LIST, 
    		R.string.title_favourites_list, R.drawable.ic_star);

    private final MenuItems auctionRoom = new MenuItems(AUCTION_ROOM,
            R.string.title_auction_room, R.drawable.ic_auction_room);

    private final MenuItems myApplications = new MenuItems(MY_APPLICATIONS,
            R.string.title_my_applications, R.drawable.ic_application);
    
    private final MenuItems refundApplications = new MenuItems(REFUND_APPLICATIONS,
            R.string.title_refund_applications, R.drawable.ic_refund_application);
    
    private final MenuItems protocols = new MenuItems(PROTOCOLS,
            R.string.title_protocols, R.drawable.ic_protocols);
    
    private final MenuItems enumerations = new MenuItems(ENUMERATIONS,
            R.string.title_payments_enumerations, R.drawable.ic_enumerations);
    
    private final MenuItems refunds = new MenuItems(REFUNDS,
            R.string.title_payments_refunds, R.drawable.ic_refunds);
    
    /**
     * Filled in onCreateView according to the authorization state, and backs the drawer adapter.
     */
    ArrayList<MenuItems> items = new ArrayList<MenuItems>();
        
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity();

		// Created here so that unAuthorize can show it and its task can dismiss it.
		pdWait = new ProgressDialog(mContext);
		pdWait.setMessage("Загрузка....");
        
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);
        
        tvLogin = (TextView) rootView.findViewById(R.id.tvLogin);
        llLogin = (LinearLayout) rootView.findViewById(R.id.llLogin);
        
        tvLogin = (TextView) rootView.findViewById(R.id.tvLogin);
        LinearLayout llInformation = (LinearLayout) rootView.findViewById
                (R.id.llInformation);
        LinearLayout llPrivatizationWave = (LinearLayout) rootView.findViewById
                (R.id.llPrivatizationWave);

        // This reads authorization through getAuthorized(), while the click handler and onResume
        // read the static _authorized field.
        if (((AuctionApplication)getActivity().getApplicationContext()).getAuthorized()){
        	items.add(auctionList);
            items.add(favourites_list);
        	items.add(auctionRoom);
        	items.add(myApplications);
        	items.add(refundApplications);
        	items.add(protocols);
        	items.add(enumerations);
        	items.add(refunds);
        	
        	// onResume runs after onCreateView and overwrites this text with its own.
        	tvLogin.setText("Выйти из личного кабинета");
        } else {
        	items.add(auctionList);
        	items.add(favourites_list);
        }	
        
        
        mListView = (ListView) rootView
                .findViewById(R.id.lvMenuList);
        mNavigationDrawerAdapter = new NavigationDrawerAdapter(getActivity(), items);
        mListView.setAdapter(mNavigationDrawerAdapter);
        
        llLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logs out when authorized; otherwise opens the login screen.
				if (AuctionApplication._authorized){
					unAuthorize();
				} else {
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
    				startActivity(intent);
				}
			}
		});
        
        llInformation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).toggle();
                // The drawer is toggled before the new activity starts, in the same way as for the
                // privatization row below.
                Intent intent = new Intent(getActivity(), ActivityInformation.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
            }
        });

        llPrivatizationWave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).toggle();
                Intent intent = new Intent(getActivity(), ActivityPrivatizationWave.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The clicked MenuItems is taken from the adapter, so ActivityMain gets its id and
                // not the row position.
                MenuItems menu = (MenuItems) mListView.getItemAtPosition(position);
                ((ActivityMain) getActivity()).changeFragment(menu);
                ((ActivityMain) getActivity()).toggle();
            }
        });
        // Called after the adapter is attached, so the list's items exist when the height is set.
        MyTools.setListViewHeightBasedOnItems(mListView);
        return rootView;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Refreshed on every resume, so after returning from ActivityLogin the row shows the
    	// current state.
    	if (AuctionApplication._authorized){
    		tvLogin.setText("Выйти");
    	} else {
    		tvLogin.setText("Войти в личный кабинет");
    	}
    }
    
    
    /**
     * Shows the wait dialog, then sends the logout request on a background task. Success, or an
     * UnauthorizedException, clears authorization and restarts the app.
     */
    public void unAuthorize(){
    	
    	pdWait.show();
    	class UnAuthorize extends AsyncTask<Void, Void, AsyncTaskResult<String>>{
    	
    		@Override
    		protected AsyncTaskResult<String> doInBackground(Void... params) {
    			AsyncTaskResult<String> result = new AsyncTaskResult<String>();
    			try {
    				// Only the thrown exception matters; the returned body is never read.
    				result.value = AuctionApplication.httpGet(Data.USER_LOGOUT_LINK);
    												
    			} catch (Exception e) {
    				result.exception = e;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(AsyncTaskResult<String> result){
    			super.onPostExecute(result);
    			pdWait.dismiss();
    			
    			// Logout fails only on an exception other than UnauthorizedException. An
    			// UnauthorizedException is handled the same as success.
    			if ( result.exception != null && (result.exception.getClass() != UnauthorizedException.class)) {
    				Toast.makeText(mContext, 
    						"Неудалось выйти из системы", Toast.LENGTH_SHORT).show();
    			} else {
    				((AuctionApplication)mContext.getApplicationContext()).setAuthorized(false);
    				
    				
    				
    				// The package's launch intent with CLEAR_TOP and CLEAR_TASK restarts the app
    				// at its entry screen, so screens built while authorized are not kept.
    				Intent i = getActivity().getBaseContext().getPackageManager()
    			             .getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
    			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			    startActivity(i);

    			}	
    		}
    	}
    	
    	UnAuthorize mUnAuthorize = new UnAuthorize();
    	mUnAuthorize.execute();
    	
    }
}

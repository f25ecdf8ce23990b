/*
 * Shows protocols from the server in a list, loaded ten at a time, with pull-to-refresh and more
 * rows loaded on scroll. updateList first fetches every protocol id, then fetches details for the
 * first ten. When the list is scrolled to its footer, LoadMoreDataTask fetches the next ten ids
 * from that stored list. Both tasks share mProtocolIds, mProtoolDataLimited, adapter and the
 * isLoadingMore flag, and the scroll listener checks that flag before starting a load. Tapping a
 * row opens ActivityProtocols with that protocol as JSON, and an "isEdited" reply reloads the
 * list.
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
import com.galsanor.auctioneer.activities.ActivityProtocols;
import com.galsanor.auctioneer.adapters.ProtocolsAdapter;
import com.galsanor.auctioneer.classes.ProtocolData;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.JsonDateDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.conn.HttpHostConnectException;

public class ProtocolFragment extends Fragment {
    //Members
    ProtocolsAdapter adapter;
    ListView listView;
    /**
     * Protocols loaded so far, in the same order as the leading entries of mProtocolIds; its size
     * is the index where the next page of ids starts.
     */
    ArrayList<ProtocolData> mProtoolDataLimited;
    /**
     * Every id returned by the server; only the first mProtoolDataLimited.size() of them have
     * details loaded.
     */
    ArrayList<Integer> mProtocolIds;

    /**
     * Boxed, so it must be assigned before onScroll unboxes it; updateList does this, since
     * AsyncTask.execute runs onPreExecute on the calling thread before returning.
     */
    Boolean isLoadingMore;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Footer row shown only while LoadMoreDataTask runs; it also counts in the list's
     * totalItemCount.
     */
    View loadingFooter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Change ActionBar title
        ActionBar actionbar = ((ActivityMain) getActivity()).getSupportActionBar();
        // Assumes the host is ActivityMain; the cast fails in any other activity.
        actionbar.setTitle(getString(R.string.title_protocols));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.lvList);
        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingFooter = inf.inflate(R.layout.loading_footer, null, false);
        listView.addFooterView(loadingFooter);
        loadingFooter.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);

        //Set SwipeRefresLayout listener
        mSwipeRefreshLayout.setColorSchemeResources(R.color.actionbar_blue,
                R.color.green);
        // Pull-to-refresh discards everything loaded and starts again from the first page.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });


        //Set ListView item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity().getApplicationContext(), ActivityProtocols.class);

                ProtocolData chosenProtocol = new ProtocolData();

                // A tap does nothing while the list is empty, which is the case during a reload
                // and whenever a placeholder row is shown.
                if (!mProtoolDataLimited.equals(null) && !mProtoolDataLimited.isEmpty()) {
                    //Get chosen item
                    chosenProtocol = (ProtocolData) listView.getItemAtPosition(position);

                    //Serialize to json
                    final Gson gson = new Gson();
                    String chosenItemJsonStr = gson.toJson(chosenProtocol).toString();
                    // The protocol's JSON and its id are sent together; both come from the same
                    // position, because data and ids share order.
                    intent.putExtra("chosenItem", chosenItemJsonStr);
                    intent.putExtra("protocolId", mProtocolIds.get(position));

                    // Request code 1; the reply arrives in onActivityResult.
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
                }

            }
        });

        // Runs before the scroll listener is attached, so isLoadingMore is already true when
        // onScroll first reads it.
        updateList();


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // True when the last row, footer included, is on screen; isLoadingMore stops a
                // second task while one is running.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !isLoadingMore) {
                    new LoadMoreDataTask().execute(mProtocolIds);
                }

            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only when the returned intent carries isEdited true; any other reply leaves the
        // list as it is.
        if (data != null && data.getBooleanExtra("isEdited", false)){
            this.updateList();
        }
    }

    public void updateList(){

        // Both lists are reset at once, so taps made during the reload find an empty list and are
        // ignored.
        mProtoolDataLimited = new ArrayList<>();
        mProtocolIds = new ArrayList<>();

        // Before onCreateView there is no list, so a call then starts no task, though the lists
        // are still cleared.
        if (listView != null) {

            /**
             * Async task class to load protocols
             */
            class LoadDataAsync extends AsyncTask<Void, Void, AsyncTaskResult<ProtocolDataWithIds>> {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });

                    // Keeps LoadMoreDataTask from starting while the first page loads.
                    isLoadingMore = true;
                }

                @Override
                protected AsyncTaskResult<ProtocolDataWithIds> doInBackground(Void... params) {

                    AsyncTaskResult<ProtocolDataWithIds> result = new AsyncTaskResult<>();
                    result.value = new ProtocolDataWithIds();
                    ArrayList<ProtocolData> mProtocolData = new ArrayList<>();
                    // Local lists shadow the fields; the fields are replaced only on the UI thread
                    // in onPostExecute.
                    ArrayList<Integer> mProtocolIds = new ArrayList<>();

                    try {
                        //Get protocol IDs
                        String response = AuctionApplication.httpGet(Data.GET_PROTOCOL_IDS);
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();

                        Type listType = new TypeToken<ArrayList<Integer>>() {
                        }.getType();
                        mProtocolIds = gson.fromJson(response, listType);

                        //Make Ids html sendable to server
                        int count = Math.min(mProtocolIds.size(), 10);
                        String idsString = "";
                        for (int i = 0; i < count; i++) {
                            if (i > 0)
                                idsString += "_";
                            idsString += String.valueOf(mProtocolIds.get(i));
                        }

                        //Get first 10 protocol data
                        if (!idsString.equals("")) {
                            String responseString = AuctionApplication.httpGet(Data.GET_PROTOCOL_BY_ID + idsString);

                            listType = new TypeToken<ArrayList<ProtocolData>>() {
                            }.getType();
                            mProtocolData = gson.fromJson(responseString, listType);
                        }

                        result.value.protocolId = mProtocolIds;
                        result.value.protocolData = mProtocolData;
                    }
                    catch(Exception e){
                        // Any failure, parse errors included, goes back to the UI thread in
                        // result.exception instead of being thrown on the worker thread.
                        result.exception = e;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(AsyncTaskResult<ProtocolDataWithIds> result) {
                    super.onPostExecute(result);

                    try {

                        mSwipeRefreshLayout.setRefreshing(false);
                        isLoadingMore = false;


                        if (result.exception == null){

                            mProtoolDataLimited = result.value.protocolData;
                            mProtocolIds = result.value.protocolId;

                            //If protocols found, show them
                            if (mProtoolDataLimited.size() > 0) {
                                adapter = new ProtocolsAdapter(listView.getContext(), mProtoolDataLimited);
                                listView.setAdapter(adapter);
                            } else {
                                // Placeholder row built from a plain string adapter; the tap guard
                                // and the empty data list keep it from being opened.
                                listView.setAdapter(new ArrayAdapter(getActivity().getBaseContext(), R.layout.single_info_list_row, new String[]{"Протоколов найдено: 0 ..."}));
                            }

                            Context cntx = getActivity();
                            if (cntx != null) {
                                // The count is the number of all ids, not only the ten loaded; the
                                // null check skips the toast once the fragment is detached.
                                Toast.makeText(getActivity(), "Протоколов найдено: " + mProtocolIds.size(), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            // Exact class comparison, so subclasses of these exceptions get the
                            // generic error row.
                            if (result.exception.getClass() == HttpHostConnectException.class || result.exception.getClass() == SSLException.class)
                                listView.setAdapter(new ArrayAdapter(getActivity(), R.layout.single_info_list_row, new String[]{getString(R.string.could_not_connect_to_server)}));
                            else
                                listView.setAdapter(new ArrayAdapter(getActivity().getBaseContext(), R.layout.single_info_list_row, new String[]{getString(R.string.error_occured_while_loading)}));

                        }

                    }
                    catch (NullPointerException | IllegalStateException nullE){
                        // Catches failures when the fragment is no longer attached, such as
                        // getString throwing IllegalStateException or getActivity returning null.
                        nullE.printStackTrace();
                    }
                }
            }

            LoadDataAsync mLoadDataAsync = new LoadDataAsync();
            mLoadDataAsync.execute();
        }
    }

    /**
     * Loads the next page of at most ten protocols, using the id list passed in and the current
     * size of mProtoolDataLimited as the offset.
     */
    private class LoadMoreDataTask extends AsyncTask<ArrayList<Integer>, Void, AsyncTaskResult<ArrayList<ProtocolData>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoadingMore = true;
            // The footer spinner stays visible until onPostExecute hides it.
            loadingFooter.setVisibility(View.VISIBLE);
        }

        @Override
        protected AsyncTaskResult<ArrayList<ProtocolData>> doInBackground(ArrayList<Integer>... params) {
            AsyncTaskResult<ArrayList<ProtocolData>> result = new AsyncTaskResult<>();
            result.value = new ArrayList<>();

            ArrayList<Integer> ids = params[0];
            try {
                // With 10 loaded and 25 ids, counter is min(25, 20) = 20, so ids at positions 10
                // to 19 are requested; with 12 ids only positions 10 and 11 are.
                int counter = Math.min(ids.size(), mProtoolDataLimited.size() + 10);
                String protocolIds = "";
                for (int i = mProtoolDataLimited.size(); i < counter; i++){
                    // The loop starts at the loaded size, so every id except the first in this
                    // page is preceded by an underscore, as in "a_b_c".
                    if (i > mProtoolDataLimited.size())
                        protocolIds += "_";
                    protocolIds += String.valueOf(ids.get(i));
                }

                if (!protocolIds.equals("")) {
                    String responseString = AuctionApplication.httpGet(Data.GET_PROTOCOL_BY_ID + protocolIds);
                    // An empty response leaves result.value as an empty list, which counts as an
                    // empty page.
                    if (!responseString.equals("")) {
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();
                        result.value = gson.fromJson(responseString, new TypeToken<ArrayList<ProtocolData>>() {}.getType());
                    }
                }
            } catch (Exception e) {
                result.exception = e;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<ProtocolData>> result) {
            super.onPostExecute(result);

            try {
                if (result.exception == null) {
                    // isLoadingMore is reset only for a non-empty page, so after an empty page or
                    // an error, scrolling starts no further loads until updateList's onPostExecute
                    // clears the flag.
                    if (result.value.size() > 0) {
                        isLoadingMore = false;
                    }

                    for (int i = 0; i < result.value.size(); i++) {
                        // New rows are appended after those already loaded, so their positions
                        // line up with the matching ids in mProtocolIds.
                        mProtoolDataLimited.add(result.value.get(i));
                    }

                    if (adapter != null) {
                        // Skipped when no ProtocolsAdapter has been created yet.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (result.exception.getClass() == HttpHostConnectException.class || result.exception.getClass() == SSLException.class) {
                        Toast.makeText(getActivity(), getString(R.string.could_not_connect_to_server), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_occured_while_loading), Toast.LENGTH_SHORT).show();
                    }
                    result.exception.printStackTrace();
                }
                // The footer is hidden after both success and error.
                loadingFooter.setVisibility(View.GONE);
            }
            catch (NullPointerException | IllegalStateException e){
                // Catches failures after detachment, for example getString throwing
                // IllegalStateException when a toast is built.
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds both lists, so LoadDataAsync's doInBackground can return them together in one
     * AsyncTaskResult.
     */
    class ProtocolDataWithIds{
        ArrayList<ProtocolData> protocolData;
        ArrayList<Integer> protocolId;
    }
}

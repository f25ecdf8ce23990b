/*
 * Loads one auction by id in the background and opens ActivityAuctionDetails for it.
 * viewAuctionDetails defines and runs a local AsyncTask. Its onPreExecute shows a progress dialog,
 * and doInBackground fetches and parses the auction list, keeping the first item. onPostExecute
 * hides the dialog. It then either passes that item as JSON to the details screen, or shows a
 * generic error alert for any failure.
 */
package com.galsanor.auctioneer.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;

import java.util.ArrayList;

public class AuctionDetailsViewer  {

    public void viewAuctionDetails(int id, final Context cntx, final Activity activity) {
        // Declared inside the method so it can use cntx and activity, which must be final for
        // that.
        class GetAuctionDetails extends AsyncTask<Integer, Void, AsyncTaskResult<AuctionListItemInfo>> {

            ProgressDialog pdLoading = new ProgressDialog(cntx);

            //this method will be running on UI thread
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pdLoading.setMessage("Пожалуйста, подождите");
                pdLoading.show();
            }

            @Override
            protected AsyncTaskResult<AuctionListItemInfo> doInBackground(Integer... params) {
                AsyncTaskResult<AuctionListItemInfo> result = new AsyncTaskResult<AuctionListItemInfo>();
                ArrayList<AuctionListItemInfo> resultList = new ArrayList<AuctionListItemInfo>();
                AuctionListItemInfo resultItemInfo;
                try {
                    // The id is appended to the URL as text, for example 42 gives
                    // GET_AUCTION_ARRAY_BY_IDS + "42"; this runs off the UI thread.
                    String responseString = AuctionApplication.httpGet(Data.GET_AUCTION_ARRAY_BY_IDS + params[0].toString());
                    resultList = HttpRequestsHelpers.parseAuctionListJSONArray(responseString);
                    // An empty list throws IndexOutOfBoundsException here; it is caught below, so
                    // an empty reply ends in the error alert.
                    resultItemInfo = resultList.get(0);
                    result.value = resultItemInfo;
                } catch (Exception e) {
                    result.exception = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(AsyncTaskResult<AuctionListItemInfo> result) {
                super.onPostExecute(result);
                pdLoading.dismiss();
                if (result.exception == null) {
                    if(cntx!=null){
                        Intent intent = new Intent(cntx.getApplicationContext(), ActivityAuctionDetails.class);
                        Gson gson = new Gson();
                        // The item is re-serialized to JSON because the Intent carries it as a
                        // string extra under "chosenItem".
                        String chosenItemJsonStr = gson.toJson(result.value).toString();
                        intent.putExtra("chosenItem", chosenItemJsonStr);
                        if (activity != null) {
                            // Starting from the activity sends the result back to its
                            // onActivityResult with request code 1; if activity is null, the
                            // intent is built but nothing opens.
                            activity.startActivityForResult(intent, 1); // activity request code
                            activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
                        }
                    }
                } else {
                    if(cntx!=null){
                        new AlertDialog.Builder(cntx)
                                .setTitle("Произошла ошибка")
                                .setMessage("Неудалось открыть торги")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only closes the alert; the user stays on the current
                                        // screen.
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }
            }
        }
        GetAuctionDetails mGetAuctionDetails = new GetAuctionDetails();
        // The id is boxed to an Integer and arrives as params[0] in doInBackground.
        mGetAuctionDetails.execute(id);
    }

}

/*
 * Fetches a payment page URL for an auction in the background. doInBackground sends a GET with the
 * auction id as its query, parses the JSON into EpayUrlClass and returns its EpayUrl. Subclasses
 * supply the UI work that runs before and after.
 */
package com.galsanor.auctioneer.tools;

import android.os.AsyncTask;

import com.google.gson.Gson;

public abstract class OpenPaymentAsync extends AsyncTask<String, Void, AsyncTaskResult<String>> {

    @Override
    protected abstract void onPreExecute();

    @Override
    protected abstract void onPostExecute(AsyncTaskResult<String> result);

    @Override
    protected AsyncTaskResult<String> doInBackground(String... params) {
        AsyncTaskResult<String> result = new AsyncTaskResult<String>();
        try {
            // params[0] is the auction id. Calling execute with no arguments throws here, and the
            // exception ends up in result.exception.
            String json = AuctionApplication.httpGet(Data.GET_ONLINE_PLAYMENT_URL + "?AuctionId=" + params[0]);
            Gson gson = new Gson();

            EpayUrlClass urlClass = gson.fromJson(json, EpayUrlClass.class);
            result.value = urlClass.getEpayUrl();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including bad or empty JSON, is handed back in result rather than
            // thrown. onPostExecute must therefore check exception before value.
            result.exception = e;
        }
        return result;
    }

    private class EpayUrlClass {
        /**
         * The field name must match the JSON key exactly for Gson to fill it.
         */
        String EpayUrl;

        public String getEpayUrl() {
            return EpayUrl;
        }

        public void setEpayUrl(String epayUrl) {
            EpayUrl = epayUrl;
        }
    }
}

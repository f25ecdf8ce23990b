/*
 * Fetches auction data with the application's httpGet and hands the parsed JSON to
 * AuctionModelHelpers. It can fetch one full model by id, a list of full models, or a list of
 * shortened models. JSON errors and the declared network and authorization exceptions pass
 * straight up to the caller.
 */
package com.galsanor.auctioneer.tools;

import com.galsanor.auctioneer.classes.AuctionItemModel;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionModelProviders {

    /**
     * Supplies httpGet; fixed at construction.
     */
    final AuctionApplication _app;

    public AuctionModelProviders(AuctionApplication app) {
        this._app = app;
    }

    public AuctionItemModel getAuctionItem(int auctionId) throws IOException, JSONException, UnauthorizedException {

        // The id is appended directly to the URL constant with no separator or encoding.
        String result = _app.httpGet(Data.GET_AUCTION_MODEL_BY_ID +auctionId);
        AuctionItemModel auctionModel = new AuctionItemModel();

        // Throws JSONException if the response body is not a single JSON object.
        JSONObject jsonObject = new JSONObject(result);

        AuctionModelHelpers.MapJSONObjectToAuctionModel(auctionModel, jsonObject, new Date());

        return auctionModel;

    }

    public AuctionItemModel[] getAuctionItems() throws JSONException, IOException, UnauthorizedException {

        String result = _app.httpGet(Data.GET_AUCTION_MODEL_V2);
        JSONArray jsonArray = new JSONArray(result);

        AuctionItemModel[] auctionItemModels = new AuctionItemModel[jsonArray.length()];
        AuctionItemModel auctionModel;
        JSONObject jsonObject;
        // One timestamp is taken before the loop, so every model from a single call reports the
        // same ModelUpdatedLocalDate.
        Date modelUpdatedDate = new Date();

        for (int i = 0;  i < jsonArray.length(); i++) {
            auctionModel = new AuctionItemModel();
            jsonObject = jsonArray.optJSONObject(i);

            AuctionModelHelpers.MapJSONObjectToAuctionModel(auctionModel, jsonObject, modelUpdatedDate);

            auctionItemModels[i] = auctionModel;
        }

        return auctionItemModels;
    }

    public AuctionItemModelShorten[] getAuctionItemsShorten() throws JSONException, IOException, UnauthorizedException {

        String result = _app.httpGet(Data.GET_AUCTION_MODEL_SHORTEN_LINK);
        JSONArray jsonArray = new JSONArray(result);

        AuctionItemModelShorten[] auctionItemModels = new AuctionItemModelShorten[jsonArray.length()];
        AuctionItemModelShorten auctionModel;
        JSONObject jsonObject;
        Date modelUpdatedDate = new Date();

        for (int i = 0;  i < jsonArray.length(); i++) {
            auctionModel = new AuctionItemModelShorten();
            jsonObject = jsonArray.optJSONObject(i);

            AuctionModelHelpers.MapJSONObjectToAuctionModelShorten(auctionModel, jsonObject, modelUpdatedDate);

            auctionItemModels[i] = auctionModel;
        }

        return auctionItemModels;
    }
}

/*
 * Builds the sales-room list by merging two sources for each auction. First it loads the full
 * models through AuctionModelProviders. Then it makes one request per auction id through
 * HttpRequestsHelpers to get the name, type text, formatted start date and photo URL. The two
 * lists are paired by index into SalesRoomReadyToUseVariables rows. All requests run synchronously
 * on the calling thread, one list request plus one per auction.
 */
package com.galsanor.auctioneer.tools;

import android.content.Context;
import android.util.Log;

import com.galsanor.auctioneer.classes.AuctionItemModel;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.SalesRoomReadyToUseVariables;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class AuctionRoomRefreshHelper {
    private String LOG = "LOG_AUCTION_MODEL_INTENT_SERVICE";
    /**
     * Must be the AuctionApplication instance, because getAuctionItemModel casts it; any other
     * Context throws ClassCastException.
     */
    Context appContext;
    public AuctionRoomRefreshHelper(Context appContext) {
        this.appContext = appContext;
    }
    /**
     * Fetch and parse failures are thrown to the caller. A failure while pairing the two lists is
     * caught and turns the result into null, so callers must handle both outcomes. An empty server
     * list yields an empty result.
     */
    public ArrayList<SalesRoomReadyToUseVariables> getSalesRoomReadyToUseVariables() throws Exception     {            //Call to get parsed data
        ArrayList<SalesRoomReadyToUseVariables> arraySalesRoomReadyToUseVariables = new ArrayList();
        ArrayList<AuctionItemModel> auctionItemModels = new ArrayList<>();
        ArrayList<AuctionListItemInfo> auctionListItemInfo = new ArrayList<>();
        ArrayList<Integer> auctionIds = new ArrayList<>();
        // The ids are taken from the models in list order, so auctionListItemInfo.get(i) describes
        // the same auction as auctionItemModels.get(i). The empty lists allocated above are simply
        // replaced.
        auctionItemModels = getAuctionItemModel();
        auctionIds = getAuctionIds(auctionItemModels);
        auctionListItemInfo = getAuctionListItemInfo(auctionIds);
        try {
            for (int i = 0; i<auctionItemModels.size(); i++) {
                SalesRoomReadyToUseVariables mSalesRoomReadyToUseVariables = new SalesRoomReadyToUseVariables();
                mSalesRoomReadyToUseVariables.AuctionId = auctionItemModels.get(i).AuctionId;
                // Relies on the index pairing set up above; the two lists have equal length
                // because one info entry is added per id.
                mSalesRoomReadyToUseVariables.NameRu = auctionListItemInfo.get(i).get_nameRu();
                mSalesRoomReadyToUseVariables.CanEnterToAuction = auctionItemModels.get(i).CanEnterToAuction;
                mSalesRoomReadyToUseVariables.CurrentStepNumber = auctionItemModels.get(i).CurrentStepNumber;
                mSalesRoomReadyToUseVariables.StepCostDeltaCalcDescription = auctionItemModels.get(i).StepCostDeltaCalcDescription;
                mSalesRoomReadyToUseVariables.MinimalPrice = auctionItemModels.get(i).MinimalPrice;
                mSalesRoomReadyToUseVariables.Status = auctionItemModels.get(i).Status;
                mSalesRoomReadyToUseVariables.StatusText = auctionItemModels.get(i).StatusText;
                mSalesRoomReadyToUseVariables.StatusDescription = auctionItemModels.get(i).StatusDescription;
                mSalesRoomReadyToUseVariables.AuctionType = auctionItemModels.get(i).AuctionType;
                mSalesRoomReadyToUseVariables.AuctionTypeText= auctionListItemInfo.get(i).get_auctionTypeText();
                mSalesRoomReadyToUseVariables.StartDate = auctionItemModels.get(i).StartDate;
                mSalesRoomReadyToUseVariables.CurrentServerDate = auctionItemModels.get(i).CurrentServerDate;
                mSalesRoomReadyToUseVariables.StepEndDate = auctionItemModels.get(i).StepEndDate;
                mSalesRoomReadyToUseVariables.ModelUpdatedLocalDate = auctionItemModels.get(i).ModelUpdatedLocalDate;
                mSalesRoomReadyToUseVariables.StartDateFormatted = auctionListItemInfo.get(i).get_startDateFormatted();
                mSalesRoomReadyToUseVariables.UrlToMainPhoto = auctionListItemInfo.get(i).get_urlToMainPhoto();
                // Assigned by reference, so the row and its source model share one
                // UserContextInfo.
                mSalesRoomReadyToUseVariables.UserData = auctionItemModels.get(i).UserData;
                mSalesRoomReadyToUseVariables.CurrentAuctionPrice = auctionItemModels.get(i).CurrentAuctionPrice;
                arraySalesRoomReadyToUseVariables.add(mSalesRoomReadyToUseVariables);
            }
        } catch (Exception e) {
            // Rows built before the failure are discarded rather than returned as a partial list.
            arraySalesRoomReadyToUseVariables = null;
            Log.d(LOG, "EXCEPTION getSalesRoomReadyToUseVariables: " + e);
        }
        return arraySalesRoomReadyToUseVariables;
    }
    /**
     * Copies the provider's array into a list in the same order; an empty array gives an empty
     * list.
     */
    private ArrayList<AuctionItemModel> getAuctionItemModel() throws IOException, JSONException, UnauthorizedException {
        ArrayList<AuctionItemModel> auctionItemModels = new ArrayList<>();

        AuctionModelProviders auctionModelProviders =
                new AuctionModelProviders((AuctionApplication) appContext);
        AuctionItemModel[] auctionItemModelsArray = auctionModelProviders.getAuctionItems();

        if (auctionItemModelsArray!=null)
            for (int i = 0; i<auctionItemModelsArray.length; i++)
                auctionItemModels.add(auctionItemModelsArray[i]);
        return auctionItemModels;
    }

    private ArrayList<Integer> getAuctionIds(ArrayList<AuctionItemModel> auctionItemModels) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (AuctionItemModel mAuctionItemModels : auctionItemModels) {
            ids.add(mAuctionItemModels.AuctionId);
        }
        return ids;
    }
    /**
     * Makes one request per id, in order. Any failed request or parse aborts the whole refresh
     * with an exception. A null id list returns null.
     */
    private ArrayList<AuctionListItemInfo> getAuctionListItemInfo(ArrayList<Integer> auctionIds) throws Exception {
        ArrayList<AuctionListItemInfo> auctions;
        if (auctionIds==null) {
            auctions = null;
        } else {
            auctions = new ArrayList<>();
            String responseString = "";
            for (int i = 0; i < auctionIds.size(); i++) {
                responseString = HttpRequestsHelpers.getUrlResponse(Data.GET_AUCTION_BY_ID, auctionIds.get(i));
                AuctionListItemInfo mAuctionListItemInfo = HttpRequestsHelpers.parseAuctionListJSON(responseString);
                auctions.add(mAuctionListItemInfo);
            }
        }
        return auctions;
    }
}

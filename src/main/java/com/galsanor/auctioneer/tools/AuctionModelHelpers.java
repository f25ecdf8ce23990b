/*
 * Turns auction JSON from the server into model objects. There are two full mappings, one that
 * fills a caller-supplied AuctionItemModel and one that builds and returns a new one, plus a
 * reduced mapping into AuctionItemModelShorten. Each mapping reads scalar fields with the strict
 * org.json getters and converts nested date objects through getDateFromJson. It then rebuilds the
 * ConfirmedSteps list in array order and builds a fresh UserContextInfo from the "UserData"
 * object. Any missing or unconvertible key throws JSONException out of the mapping.
 */
package com.galsanor.auctioneer.tools;

import android.util.Log;

import com.galsanor.auctioneer.classes.AuctionItemModel;
import com.galsanor.auctioneer.classes.ConfirmedSteps;
import com.galsanor.auctioneer.classes.UserContextInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionModelHelpers {

    /**
     * Fills the given model in place. If a key fails partway, the fields assigned before it stay
     * set on the caller's object. The date argument is the caller's local fetch time and is stored
     * as ModelUpdatedLocalDate, separate from the server-reported CurrentServerDate.
     */
    public static void MapJSONObjectToAuctionModel(AuctionItemModel auctionModel, JSONObject jsonAuctionModel, Date jsonAuctionModelGetDate) throws JSONException {

        // Each get* call throws JSONException when its key is absent or its value cannot be
        // converted to the requested type, so every key below is required.
        auctionModel.AuctionId = jsonAuctionModel.getInt("AuctionId");
        auctionModel.AuctionType = jsonAuctionModel.getString("AuctionType");
        auctionModel.CanEnterToAuction = jsonAuctionModel.getBoolean("CanEnterToAuction");
        auctionModel.CurrentAuctionPrice = jsonAuctionModel.getDouble("CurrentAuctionPrice");
        auctionModel.CurrentStepNumber = jsonAuctionModel.getInt("CurrentStepNumber");
        auctionModel.LastConfirmedPrice = jsonAuctionModel.getDouble("LastConfirmedPrice");
        auctionModel.MinimalPrice = jsonAuctionModel.getDouble("MinimalPrice");
        auctionModel.ObjectFullDescription = jsonAuctionModel.getString("ObjectFullDescription");
        auctionModel.SellerFullDescription = jsonAuctionModel.getString("SellerFullDescription");
        auctionModel.StartPrice = jsonAuctionModel.getDouble("StartPrice");
        auctionModel.Status = jsonAuctionModel.getString("Status");
        auctionModel.StatusText = jsonAuctionModel.getString("StatusText");
        auctionModel.StatusDescription = jsonAuctionModel.getString("StatusDescription");
        auctionModel.StepCostDeltaCalcDescription = jsonAuctionModel.getString("StepCostDeltaCalcDescription");
        // Dates arrive as nested objects of numeric components rather than strings;
        // getDateFromJson rebuilds each one.
        auctionModel.CurrentServerDate = getDateFromJson(jsonAuctionModel.getJSONObject("CurrentServerDateJson"));
        auctionModel.StartDate = getDateFromJson(jsonAuctionModel.getJSONObject("StartDateJson"));
        auctionModel.StepEndDate = getDateFromJson(jsonAuctionModel.getJSONObject("StepEndDateJson"));
        auctionModel.ModelUpdatedLocalDate =  jsonAuctionModelGetDate;

        // A missing array throws. An empty array yields an empty list rather than null.
        JSONArray jsonConfirmedSteps = jsonAuctionModel.getJSONArray("ConfirmedSteps");

        // A new list is built on every call, so re-mapping an existing model replaces its steps
        // instead of appending to them.
        ArrayList<ConfirmedSteps> confirmedSteps = new ArrayList<ConfirmedSteps>();

        JSONObject jsonStep;
        ConfirmedSteps step;

        // Steps keep the server's array order; nothing here sorts them by StepNum.
        for (int j = 0; j < jsonConfirmedSteps.length(); j++) {

            jsonStep = jsonConfirmedSteps.getJSONObject(j);
            step = new ConfirmedSteps();
            step.StepNum = jsonStep.getInt("StepNum");
            step.BuyerAuctionNumber =jsonStep.getString("BuyerAuctionNumber");
            step.ConfirmedPrice = jsonStep.getDouble("ConfirmedPrice");
            step.ConfirmDate = getDateFromJson(jsonStep.getJSONObject("ConfirmDateJson"));
            confirmedSteps.add(step);
        }

        auctionModel.ConfirmedSteps = confirmedSteps;

        // "UserData" must be a nested object; a fresh UserContextInfo replaces any previous one on
        // the model.
        JSONObject jsonUserData = jsonAuctionModel.getJSONObject("UserData");

        UserContextInfo userData = new UserContextInfo();

        userData.EnteredToAuction = jsonUserData.getBoolean("EnteredToAuction");
        // Debug log of the parsed flag, emitted once for each auction mapped, so a list fetch logs
        // once per item.
        Log.d("EnteredToAuction", userData.EnteredToAuction.toString());
        userData.MyAuctionNumber=jsonUserData.getString("MyAuctionNumber");
        userData.MyConfirmIsActual=jsonUserData.getBoolean("MyConfirmIsActual");
        userData.MyLastConfirmedPrice=jsonUserData.getDouble("MyLastConfirmedPrice");
        userData.PriceAtLeastOneTimeConfirmedByMe=jsonUserData.getBoolean("PriceAtLeastOneTimeConfirmedByMe");

        userData.ProtocolLink=jsonUserData.getString("ProtocolLink");

        auctionModel.UserData = userData;

    }

    /**
     * Same field-by-field mapping as MapJSONObjectToAuctionModel, but it builds the model itself,
     * so a JSONException leaves the caller with nothing rather than a half-filled object. A key
     * renamed in one mapping must be renamed in the others too.
     */
    public AuctionItemModel getAuctionItemModelFromJson(JSONObject jsonAuctionModel, Date jsonAuctionModelGetDate) throws JSONException {

        AuctionItemModel auctionModel = new AuctionItemModel();

        auctionModel.AuctionId = jsonAuctionModel.getInt("AuctionId");
        auctionModel.AuctionType = jsonAuctionModel.getString("AuctionType");
        auctionModel.CanEnterToAuction = jsonAuctionModel.getBoolean("CanEnterToAuction");
        auctionModel.CurrentAuctionPrice = jsonAuctionModel.getDouble("CurrentAuctionPrice");
        auctionModel.CurrentStepNumber = jsonAuctionModel.getInt("CurrentStepNumber");
        auctionModel.LastConfirmedPrice = jsonAuctionModel.getDouble("LastConfirmedPrice");
        auctionModel.MinimalPrice = jsonAuctionModel.getDouble("MinimalPrice");
        auctionModel.ObjectFullDescription = jsonAuctionModel.getString("ObjectFullDescription");
        auctionModel.SellerFullDescription = jsonAuctionModel.getString("SellerFullDescription");
        auctionModel.StartPrice = jsonAuctionModel.getDouble("StartPrice");
        auctionModel.Status = jsonAuctionModel.getString("Status");
        auctionModel.StatusText = jsonAuctionModel.getString("StatusText");
        auctionModel.StatusDescription = jsonAuctionModel.getString("StatusDescription");
        auctionModel.StepCostDeltaCalcDescription = jsonAuctionModel.getString("StepCostDeltaCalcDescription");
        auctionModel.CurrentServerDate = getDateFromJson(jsonAuctionModel.getJSONObject("CurrentServerDateJson"));
        auctionModel.StartDate = getDateFromJson(jsonAuctionModel.getJSONObject("StartDateJson"));
        auctionModel.StepEndDate = getDateFromJson(jsonAuctionModel.getJSONObject("StepEndDateJson"));
        auctionModel.ModelUpdatedLocalDate =  jsonAuctionModelGetDate;

        JSONArray jsonConfirmedSteps = jsonAuctionModel.getJSONArray("ConfirmedSteps");

        ArrayList<ConfirmedSteps> confirmedSteps = new ArrayList<ConfirmedSteps>();

        JSONObject jsonStep;
        ConfirmedSteps step;

        for (int j = 0; j < jsonConfirmedSteps.length(); j++) {

            jsonStep = jsonConfirmedSteps.getJSONObject(j);
            step = new ConfirmedSteps();
            step.StepNum = jsonStep.getInt("StepNum");
            step.BuyerAuctionNumber =jsonStep.getString("BuyerAuctionNumber");
            step.ConfirmedPrice = jsonStep.getDouble("ConfirmedPrice");
            step.ConfirmDate = getDateFromJson(jsonStep.getJSONObject("ConfirmDateJson"));
            confirmedSteps.add(step);
        }

        auctionModel.ConfirmedSteps = confirmedSteps;

        JSONObject jsonUserData = jsonAuctionModel.getJSONObject("UserData");

        UserContextInfo userData = new UserContextInfo();

        userData.EnteredToAuction = jsonUserData.getBoolean("EnteredToAuction");
        Log.d("EnteredToAuction", userData.EnteredToAuction.toString());
        userData.MyAuctionNumber=jsonUserData.getString("MyAuctionNumber");
        userData.MyConfirmIsActual=jsonUserData.getBoolean("MyConfirmIsActual");
        userData.MyLastConfirmedPrice=jsonUserData.getDouble("MyLastConfirmedPrice");
        userData.PriceAtLeastOneTimeConfirmedByMe=jsonUserData.getBoolean("PriceAtLeastOneTimeConfirmedByMe");

        userData.ProtocolLink=jsonUserData.getString("ProtocolLink");

        auctionModel.UserData = userData;

        return auctionModel;
    }

    /**
     * Reduced mapping for the list view: it skips type, object descriptions, start and minimal
     * prices and the start date, and leaves the local fetch date unset even though it is passed in.
     */
    public static void MapJSONObjectToAuctionModelShorten(AuctionItemModelShorten auctionModelShorten, JSONObject jsonAuctionModel, Date jsonAuctionModelGetDate) throws JSONException {

        auctionModelShorten.AuctionId = jsonAuctionModel.getInt("AuctionId");
        auctionModelShorten.CanEnterToAuction = jsonAuctionModel.getBoolean("CanEnterToAuction");
        auctionModelShorten.CurrentAuctionPrice = jsonAuctionModel.getDouble("CurrentAuctionPrice");
        auctionModelShorten.CurrentStepNumber = jsonAuctionModel.getInt("CurrentStepNumber");
        auctionModelShorten.LastConfirmedPrice = jsonAuctionModel.getDouble("LastConfirmedPrice");
        auctionModelShorten.Status = jsonAuctionModel.getString("Status");
        auctionModelShorten.StatusText = jsonAuctionModel.getString("StatusText");
        auctionModelShorten.StatusDescription = jsonAuctionModel.getString("StatusDescription");
        auctionModelShorten.StepCostDeltaCalcDescription = jsonAuctionModel.getString("StepCostDeltaCalcDescription");
        auctionModelShorten.CurrentServerDate = getDateFromJson(jsonAuctionModel.getJSONObject("CurrentServerDateJson"));
        auctionModelShorten.StepEndDate = getDateFromJson(jsonAuctionModel.getJSONObject("StepEndDateJson"));

        // Step parsing is identical to the full mappings, so both model types carry the same
        // ConfirmedSteps entries.
        JSONArray jsonConfirmedSteps = jsonAuctionModel.getJSONArray("ConfirmedSteps");

        ArrayList<ConfirmedSteps> confirmedSteps = new ArrayList<ConfirmedSteps>();

        JSONObject jsonStep;
        ConfirmedSteps step;

        for (int j = 0; j < jsonConfirmedSteps.length(); j++) {

            jsonStep = jsonConfirmedSteps.getJSONObject(j);
            step = new ConfirmedSteps();
            step.StepNum = jsonStep.getInt("StepNum");
            step.BuyerAuctionNumber =jsonStep.getString("BuyerAuctionNumber");
            step.ConfirmedPrice = jsonStep.getDouble("ConfirmedPrice");
            step.ConfirmDate = getDateFromJson(jsonStep.getJSONObject("ConfirmDateJson"));
            confirmedSteps.add(step);
        }

        auctionModelShorten.ConfirmedSteps = confirmedSteps;

        JSONObject jsonUserData = jsonAuctionModel.getJSONObject("UserData");

        UserContextInfo userData = new UserContextInfo();

        // Unlike the two full mappings, this one does not log the EnteredToAuction value.
        userData.EnteredToAuction = jsonUserData.getBoolean("EnteredToAuction");
        userData.MyAuctionNumber=jsonUserData.getString("MyAuctionNumber");
        userData.MyConfirmIsActual=jsonUserData.getBoolean("MyConfirmIsActual");
        userData.MyLastConfirmedPrice=jsonUserData.getDouble("MyLastConfirmedPrice");
        userData.PriceAtLeastOneTimeConfirmedByMe=jsonUserData.getBoolean("PriceAtLeastOneTimeConfirmedByMe");

        userData.ProtocolLink=jsonUserData.getString("ProtocolLink");

        auctionModelShorten.UserData = userData;

    }


    /**
     * Builds a Date from Year, Month, Day, Hour, Minute and Second in the device's default time
     * zone. The server components are therefore read as local wall-clock time.
     */
    private static Date getDateFromJson(JSONObject dateJsonObject) throws JSONException {

        // getInstance starts from the current moment. The six-argument set below leaves
        // MILLISECOND untouched, so the result keeps the current millisecond value.
        Calendar calendar = Calendar.getInstance();

        calendar.set(dateJsonObject.getInt("Year"),
                dateJsonObject.getInt("Month") - 1, // Calendar month is 0-based
                dateJsonObject.getInt("Day"),
                dateJsonObject.getInt("Hour"),
                dateJsonObject.getInt("Minute"),
                dateJsonObject.getInt("Second"));

        // The calendar is lenient by default, so out-of-range components roll over instead of
        // failing. For example, Month 13 becomes index 12, which resolves to January of the
        // following year.
        return calendar.getTime();
    }

}

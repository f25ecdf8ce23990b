/*
 * Fetches server responses over HTTP GET or POST and turns their JSON bodies into the app's model
 * objects. Some request methods hand off to AuctionApplication's httpGet or httpPost. The others
 * run an HttpGet on their own client and read the body through convertInputStreamToString. The
 * parsers take the resulting strings. Most read fields one by one with org.json getters, which
 * throw JSONException on a missing key or wrong type. Gson reads the application list and
 * serializes the payment upload. The class has no fields, so its static methods share no state and
 * need no call order.
 */
package com.galsanor.auctioneer.tools;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.BankDetails;
import com.galsanor.auctioneer.classes.InfoToApply;
import com.galsanor.auctioneer.classes.RefItem;
import com.galsanor.auctioneer.classes.Reference;
import com.galsanor.auctioneer.classes.ReferencesStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestsHelpers {


    /**
     * Encodes params as a form query in UTF-8 and appends it after "?". For example, pairs page=2
     * and q="a b" turn "…/list" into "…/list?page=2&q=a+b". A URL that already has a query would
     * get a second "?". A null or empty list leaves the URL unchanged.
     */
    public static String getUrlResponse(String url,
                                        List<NameValuePair> params) throws Exception {
        if (params != null && !params.isEmpty()) {
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            url += "?" + paramString;

        }
        // The request itself is made by AuctionApplication.httpGet, and the URL is logged only
        // after that call returns.
        String result = AuctionApplication.httpGet(url);
        Log.d("URLREQUIEST", "url: " + url);
        return result;


    }

    /**
     * Appends id directly to URL with no separator, so "…/auction/" with 42 becomes
     * "…/auction/42". Each call builds a new DefaultHttpClient.
     */
    public static String getUrlResponse(String URL,
                                        int id) throws Exception {
        String result = "";
        InputStream inputStream = null;
        HttpClient httpclient = new DefaultHttpClient();
        URL += id;

        HttpGet httpGet = new HttpGet(
                URL);
        // execute GET REQUEST
        HttpResponse httpResponse = httpclient.execute(httpGet);
        // receive response as inputStream
        inputStream = httpResponse.getEntity().getContent();

        // convert inputstream to string
        if (inputStream != null) {
            // A 401 status is checked only when the entity has content, and it is checked before
            // the body is read. An unauthorized reply therefore surfaces as UnauthorizedException
            // rather than as a body string.
            if (httpResponse.getStatusLine().getStatusCode() == 401) {
                throw new UnauthorizedException("Время сессии было завершено");
            }
            result = convertInputStreamToString(inputStream);
        } else
            throw new Exception("\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0406\u0421\u2039\u0420\u0457\u0420\u0455\u0420\u00bb\u0420\u0405\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u00b7\u0420\u00b0\u0420\u0457\u0421\u0402\u0420\u0455\u0421\u0403");


        return result;
    }

    /**
     * Works like the int overload, but ids is appended as given. There is no 401 check, so an
     * unauthorized reply comes back as an ordinary body string.
     */
    public static String getUrlResponse(String URL,
                                        String ids) throws Exception {
        String result = "";
        InputStream inputStream = null;
        HttpClient httpclient = new DefaultHttpClient();
        URL += ids;

        HttpGet httpGet = new HttpGet(
                URL);
        // execute GET REQUEST
        HttpResponse httpResponse = httpclient.execute(httpGet);
        // receive response as inputStream
        inputStream = httpResponse.getEntity().getContent();

        // convert inputstream to string
        if (inputStream != null) {
            result = convertInputStreamToString(inputStream);
        } else
            throw new Exception("\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0406\u0421\u2039\u0420\u0457\u0420\u0455\u0420\u00bb\u0420\u0405\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u00b7\u0420\u00b0\u0420\u0457\u0421\u0402\u0420\u0455\u0421\u0403");

        return result;
    }


    /**
     * Sends URL unchanged and reads the body whatever the status code. Unlike the overloads above,
     * it has no null check on the content stream.
     */
    public static String getUrlResponse(String URL) throws Exception {
        String result = "";
        InputStream inputStream = null;
        // create HttpClient
        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpGet = new HttpGet(
                URL);
        // execute GET REQUEST
        HttpResponse httpResponse = httpclient.execute(httpGet);
        // receive response as inputStream
        inputStream = httpResponse.getEntity().getContent();

        result = convertInputStreamToString(inputStream);

        return result;
    }

    /**
     * Takes the HttpClient from the application object through AuctionModelProviders instead of
     * creating one. That is the difference between this method and the getUrlResponse overloads.
     */
    public static String getHttpGetRequestAuthorized(String url, Context mContext) throws Exception {
        AuctionModelProviders mAuctionModelProviders = new AuctionModelProviders((AuctionApplication) mContext.getApplicationContext());
        HttpClient httpclient = mAuctionModelProviders._app.getHttpClient();
        HttpGet get = new HttpGet(url);

        HttpResponse response = httpclient.execute(get);
        // The body is returned for any status.
        return convertInputStreamToString(response.getEntity().getContent());
    }

    public static String httpPostApplication(String URL, String AuctionId, ArrayList<WarrantyPayment> mWarrantyPayment, BankDetails mBankDetails, Context appContext) throws Exception {


        // Each WarrantyPayment is copied field by field into a WarrantyPaymentWithoutSelected. The
        // selection flag is not copied, so the Gson JSON sent as GuaranteePaymentsEditor carries
        // only the payment fields listed below.
        Gson gson = new Gson();
        ArrayList<WarrantyPayment> wp = mWarrantyPayment;
        ArrayList<WarrantyPaymentWithoutSelected> mWarrantyPaymentWithoutSelected = new ArrayList();

        for (int i = 0; i < wp.size(); i++) {

            WarrantyPaymentWithoutSelected tempWp = new WarrantyPaymentWithoutSelected();
            tempWp.setflApplicationId(wp.get(i).getflApplicationId());
            tempWp.setflGarPayId(wp.get(i).getflGarPayId());
            tempWp.setflPaymentAmount(wp.get(i).getflPaymentAmount());
            tempWp.setflPaymentDateStr(wp.get(i).getflPaymentDateStr());
            tempWp.setflPaymentId(wp.get(i).getflPaymentId());
            tempWp.setflPaymentNum(wp.get(i).getflPaymentNum());
            tempWp.setflPurpose(wp.get(i).getflPurpose());
            mWarrantyPaymentWithoutSelected.add(tempWp);
        }

        String jSonWarranty = gson.toJson(mWarrantyPaymentWithoutSelected);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The form sends the chosen bank details' value, an application note that is always empty,
        // and the payment JSON. It is posted to URL + AuctionId through
        // AuctionApplication.httpPost.
        nameValuePairs.add(new BasicNameValuePair("flUserBankRequisitions", mBankDetails.getValue()));
        nameValuePairs.add(new BasicNameValuePair("flApplicationNote", ""));
        nameValuePairs.add(new BasicNameValuePair("GuaranteePaymentsEditor", jSonWarranty));

        String result = AuctionApplication.httpPost(URL + AuctionId, nameValuePairs);

        return result;


    }

    /**
     * Expects a top-level array of objects, each with a RefName and an Items array of Value/Text
     * pairs. Every reference gets its items before it is added to the store, in server order.
     */
    public static ReferencesStore parseReferenceStoreJSON(String referencesJSON) throws JSONException {
        ReferencesStore referencesStore = new ReferencesStore();
        JSONArray refStoreJSONArray = new JSONArray(referencesJSON);
        for (int i = 0; i < refStoreJSONArray.length(); i++) {
            JSONObject refJSONObject = refStoreJSONArray.getJSONObject(i);
            Reference reference = new Reference(refJSONObject.getString("RefName"));
            JSONArray itemsArray = refJSONObject.getJSONArray("Items");
            for (int j = 0; j < itemsArray.length(); j++) {
                JSONObject refItemJSON = itemsArray.getJSONObject(j);
                reference.addRefItem(new RefItem(refItemJSON.getString("Value"), refItemJSON.getString("Text")));
            }
            referencesStore.addReference(reference);
        }
        return referencesStore;
    }

    /**
     * Reads only the first element of "Auctions". An empty array makes getJSONObject(0) throw
     * JSONException. Unlike parseAuctionListJSONArray, it does not read flApplicationId,
     * flIsOnlinePaymentAvailable, or the document description and size.
     */
    public static AuctionListItemInfo parseAuctionListJSON(String jsonStr) throws JSONException {
        JSONArray auctionItemArray = new JSONObject(jsonStr).getJSONArray("Auctions");
        JSONObject auctionItem = auctionItemArray.getJSONObject(0);


        AuctionListItemInfo auctionListItemInfo = new AuctionListItemInfo();
        auctionListItemInfo.set_auctionId(auctionItem.getString("flAuctionId"));
        auctionListItemInfo.set_auctionType(auctionItem.getString("flAuctionType"));
        auctionListItemInfo.set_auctionTypeText(auctionItem.getString("flAuctionTypeText"));
        auctionListItemInfo.set_objectType(auctionItem.getString("flObjectType"));
        auctionListItemInfo.set_objectTypeText(auctionItem.getString("flObjectTypeText"));
        auctionListItemInfo.set_nameRu(auctionItem.getString("flNameRu"));
        auctionListItemInfo.set_guaranteePaymentCost(auctionItem.getDouble("flGuranteePaymentCost"));
        auctionListItemInfo.set_minCost(auctionItem.getDouble("flMinCost"));
        auctionListItemInfo.set_startCost(auctionItem.getDouble("flStartCost"));
        auctionListItemInfo.set_startDateFormatted(auctionItem.getString("flStartDateFormatted"));
        auctionListItemInfo.set_objectAdrObl(auctionItem.getString("flObjectAdrObl"));
        auctionListItemInfo.set_objectAdrOblText(auctionItem.getString("flObjectAdrOblText"));
        auctionListItemInfo.set_urlToMainPhoto(auctionItem.getString("flUrlToMainPhoto"));
        auctionListItemInfo.set_objectInfo(auctionItem.getString("flObjectInfo"));
        auctionListItemInfo.set_sellerInfo(auctionItem.getString("flSellerInfo"));
        auctionListItemInfo.set_requisitions(auctionItem.getString("flRequisitions"));
        auctionListItemInfo.set_auctionStatus(auctionItem.getString("flAuctionStatus"));
        auctionListItemInfo.set_auctionStatusText(auctionItem.getString("flAuctionStatusText"));
        auctionListItemInfo.set_balansHolderInfo(auctionItem.getString("flBalansHolderInfo"));
        auctionListItemInfo.set_note(auctionItem.getString("flNote"));
        auctionListItemInfo.set_objectId(auctionItem.getInt("flObjectId"));

        // Image ids are kept as integers in server order. An empty flImageIds array gives an empty
        // list, not null.
        JSONArray imgIdsArrayJSON = auctionItem.getJSONArray("flImageIds");
        ArrayList<Integer> imgIdsInt = new ArrayList<Integer>();
        int imgId;
        for (int j = 0; j < imgIdsArrayJSON.length(); j++) {
            imgId = imgIdsArrayJSON.getInt(j);
            imgIdsInt.add(imgId);
        }
        auctionListItemInfo.set_imageIds(imgIdsInt);

        JSONArray documentsArrayJSON = auctionItem.getJSONArray("flDocuments");
        ArrayList<Auction_document> mAuction_documents = new ArrayList<Auction_document>();
        JSONObject fileJSON;
        for (int j = 0; j < documentsArrayJSON.length(); j++) {
            fileJSON = documentsArrayJSON.getJSONObject(j);
            Auction_document tempAuction_document = new Auction_document();
            tempAuction_document.set_document_name(fileJSON.getString("FileName"));
            tempAuction_document.set_document_link(fileJSON.getString("Link"));
            mAuction_documents.add(tempAuction_document);

        }
        auctionListItemInfo.set_auction_documents(mAuction_documents);

        return auctionListItemInfo;
    }

    /**
     * A JSON error is printed and thrown on, so no result with unset lists is returned.
     */
    public static InfoToApply parseInfoToApplyJSON(String jSonResult) throws JSONException {
        // Both lists start empty and are attached to the result only after both arrays have
        // parsed.
        InfoToApply mInfoToApply = new InfoToApply();
        ArrayList<WarrantyPayment> mWarrantyPayment = new ArrayList<WarrantyPayment>();
        ArrayList<BankDetails> mBankDetails = new ArrayList<BankDetails>();
        JSONObject jsonResult;
        try {
            jsonResult = new JSONObject(jSonResult);

            JSONArray mWarrantyPaymentJSONArray = jsonResult
                    .getJSONArray("GuaranteePayments");
            for (int i = 0; i < mWarrantyPaymentJSONArray.length(); i++) {
                JSONObject warrantyItem = mWarrantyPaymentJSONArray
                        .getJSONObject(i);
                WarrantyPayment tempWarrantyPayment = new WarrantyPayment();
                tempWarrantyPayment
                        .setflPaymentId(warrantyItem.getString("flPaymentId"));
                // The amount string is parsed with the US number format, where "," groups digits
                // and "." is the decimal point. "1,500" parses as Long 1500, giving BigDecimal
                // 1500, and "1,234.50" parses as Double 1234.5, giving 1234.5. If parsing fails,
                // the amount stays 0.
                BigDecimal decimal = new BigDecimal(0);
                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                try {
                    decimal = new BigDecimal(nf.parse(
                            warrantyItem.getString("flPaymentAmount"))
                            .toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                tempWarrantyPayment.setflPaymentAmount(decimal);
                tempWarrantyPayment.setflGarPayId(warrantyItem
                        .getString("flGarPayId"));
                tempWarrantyPayment.setflPaymentDateStr(warrantyItem
                        .getString("flPaymentDateStr"));
                tempWarrantyPayment.setflPurpose(warrantyItem
                        .getString("flPurpose"));
                tempWarrantyPayment.setSelected(warrantyItem
                        .getBoolean("Selected"));
                tempWarrantyPayment.setflApplicationId(warrantyItem.getString("flApplicationId"));
                tempWarrantyPayment.setflPaymentNum(warrantyItem.getString("flPaymentNum"));
                mWarrantyPayment.add(tempWarrantyPayment);
            }

            JSONArray mBankRequisitionsJSONArray = jsonResult
                    .getJSONArray("BankRequisitions");
            for (int i = 0; i < mBankRequisitionsJSONArray.length(); i++) {
                JSONObject bankRequisitionItem = mBankRequisitionsJSONArray
                        .getJSONObject(i);
                BankDetails tempBankDetails = new BankDetails();
                tempBankDetails.setValue(bankRequisitionItem
                        .getString("Value"));
                tempBankDetails.setText(bankRequisitionItem
                        .getString("Text"));
                tempBankDetails.setSelected(bankRequisitionItem
                        .getBoolean("Selected"));
                mBankDetails.add(tempBankDetails);
            }
            mInfoToApply.setWarrantyPayment(mWarrantyPayment);
            mInfoToApply.setBankDetails(mBankDetails);

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return mInfoToApply;
    }

    /**
     * The empty list created first is replaced by whatever Gson returns. The TypeToken subclass
     * keeps the ArrayList<ApplicationFullData> element type, so Gson builds ApplicationFullData
     * objects rather than maps.
     */
    public static ArrayList<ApplicationFullData> parseApplicationFullDataJSON(String jsonString) {
        ArrayList<ApplicationFullData> mApplicationFullData = new ArrayList<ApplicationFullData>();
        Gson gson = new Gson();
        mApplicationFullData = gson.fromJson(jsonString, new TypeToken<ArrayList<ApplicationFullData>>() {
        }.getType());
        return mApplicationFullData;
    }

    public static ArrayList<AuctionListItemInfo> parseAuctionListJSONArray(String jsonStr) throws JSONException {
        JSONObject jsonResult = new JSONObject(jsonStr);
        JSONArray auctionItemArray = jsonResult.getJSONArray("Auctions");
        ArrayList<AuctionListItemInfo> auctions = new ArrayList<AuctionListItemInfo>();
        // Builds one AuctionListItemInfo per element of "Auctions", keeping server order. Every
        // field is required, and one missing key aborts the whole list with JSONException.
        for (int i = 0; i < auctionItemArray.length(); i++) {
            JSONObject auctionItem = auctionItemArray.getJSONObject(i);


            AuctionListItemInfo auctionListItemInfo = new AuctionListItemInfo();
            auctionListItemInfo.set_applicationId(auctionItem.getString("flApplicationId"));
            auctionItem.getString("flApplicationId");
            auctionListItemInfo.set_auctionId(auctionItem.getString("flAuctionId"));
            auctionListItemInfo.set_auctionType(auctionItem.getString("flAuctionType"));
            auctionListItemInfo.set_auctionTypeText(auctionItem.getString("flAuctionTypeText"));
            auctionListItemInfo.set_objectType(auctionItem.getString("flObjectType"));
            auctionListItemInfo.set_objectTypeText(auctionItem.getString("flObjectTypeText"));
            auctionListItemInfo.set_nameRu(auctionItem.getString("flNameRu"));
            auctionListItemInfo.set_guaranteePaymentCost(auctionItem.getDouble("flGuranteePaymentCost"));
            auctionListItemInfo.set_minCost(auctionItem.getDouble("flMinCost"));
            auctionListItemInfo.set_startCost(auctionItem.getDouble("flStartCost"));
            auctionListItemInfo.set_startDateFormatted(auctionItem.getString("flStartDateFormatted"));
            auctionListItemInfo.set_objectAdrObl(auctionItem.getString("flObjectAdrObl"));
            auctionListItemInfo.set_objectAdrOblText(auctionItem.getString("flObjectAdrOblText"));
            auctionListItemInfo.set_urlToMainPhoto(auctionItem.getString("flUrlToMainPhoto"));
            auctionListItemInfo.set_objectInfo(auctionItem.getString("flObjectInfo"));
            auctionListItemInfo.set_sellerInfo(auctionItem.getString("flSellerInfo"));
            auctionListItemInfo.set_requisitions(auctionItem.getString("flRequisitions"));
            auctionListItemInfo.set_auctionStatus(auctionItem.getString("flAuctionStatus"));
            auctionListItemInfo.set_auctionStatusText(auctionItem.getString("flAuctionStatusText"));
            auctionListItemInfo.set_balansHolderInfo(auctionItem.getString("flBalansHolderInfo"));
            auctionListItemInfo.set_note(auctionItem.getString("flNote"));
            auctionListItemInfo.set_objectId(auctionItem.getInt("flObjectId"));
            auctionListItemInfo.set_isOnlinePaymentAvailable(auctionItem.getBoolean("flIsOnlinePaymentAvailable"));

            JSONArray imgIdsArrayJSON = auctionItem.getJSONArray("flImageIds");
            ArrayList<Integer> imgIdsInt = new ArrayList<Integer>();
            int imgId;
            for (int j = 0; j < imgIdsArrayJSON.length(); j++) {
                imgId = imgIdsArrayJSON.getInt(j);
                imgIdsInt.add(imgId);
            }
            auctionListItemInfo.set_imageIds(imgIdsInt);

            JSONArray documentsArrayJSON = auctionItem.getJSONArray("flDocuments");
            ArrayList<Auction_document> mAuction_documents = new ArrayList<Auction_document>();
            JSONObject fileJSON;
            // Unlike parseAuctionListJSON, this loop also requires FileDescription and FileSize on
            // each document.
            for (int j = 0; j < documentsArrayJSON.length(); j++) {
                fileJSON = documentsArrayJSON.getJSONObject(j);
                Auction_document tempAuction_document = new Auction_document();
                tempAuction_document.set_document_name(fileJSON.getString("FileName"));
                tempAuction_document.set_document_link(fileJSON.getString("Link"));
                tempAuction_document.setDocument_description(fileJSON.getString("FileDescription"));
                tempAuction_document.setDocument_size(fileJSON.getString("FileSize"));
                mAuction_documents.add(tempAuction_document);

            }
            auctionListItemInfo.set_auction_documents(mAuction_documents);
            auctions.add(auctionListItemInfo);
        }

        return auctions;
    }

    /**
     * Collects only flAuctionId from each element of "Auctions", as strings, in array order.
     */
    public static ArrayList<String> parseAuctionIdsJSON(String jsonStr) throws JSONException {
        JSONArray auctionIdsArray = new JSONObject(jsonStr).getJSONArray("Auctions");
        ArrayList<String> auctions = new ArrayList<String>();
        for (int i = 0; i < auctionIdsArray.length(); i++) {
            auctions.add(auctionIdsArray.getJSONObject(i).getString("flAuctionId"));
        }
        return auctions;
    }

    /**
     * Reads "Applications" and takes flApplicationId with getInt. A non-numeric id throws
     * JSONException.
     */
    public static ArrayList<Integer> parseApplicationIdsJSON(String jsonStr) throws JSONException {
        JSONArray auctionIdsArray = new JSONObject(jsonStr).getJSONArray("Applications");
        ArrayList<Integer> auctions = new ArrayList<Integer>();
        for (int i = 0; i < auctionIdsArray.length(); i++) {
            auctions.add(auctionIdsArray.getJSONObject(i).getInt("flApplicationId"));
        }
        return auctions;
    }


    /**
     * Decodes with the platform default charset and joins lines with no separator. A body of
     * "a\nb" comes back as "ab". The stream is closed after the last line is read.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();

        return result;

    }

}

/*
 * Lets the user apply to an auction by picking warranty payments and bank details, or go to online
 * payment instead. Showing the dialog starts GetApplicationData, which loads the available
 * payments and banks into defaultValues and the bank spinner. A separate chooser dialog reports
 * the user's picks back through onWarrantyChosen into selectedValues. The OK button checks both
 * choices and runs SaveApplication, which posts the application, fetches the created record and
 * opens ActivityViewApplication. Each background task shows and hides the shared pdLoading
 * progress dialog, and the host context is cast to ActivityAuctionDetails to start the follow-up
 * activities.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityPayment;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.adapters.BankAdapter;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.BankDetails;
import com.galsanor.auctioneer.classes.InfoToApply;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.OpenPaymentAsync;
import com.galsanor.auctioneer.tools.ServerDefinedException;
import com.galsanor.auctioneer.tools.UnauthorizedException;
import com.galsanor.auctioneer.tools.WarrantyPayment;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the warranty chooser's listener itself, so the chooser's result comes back to
 * onWarrantyChosen on this same instance.
 */
public class DialogApplication extends Dialog implements DialogChooseWarrantyPayment.OnWarrantyPaymentChosenListener {

    /**
     * Server data for this auction, null until GetApplicationData finishes. onWarrantyChosen
     * replaces its warranty list with the chooser's full list, so the next time the chooser opens
     * it sees what was changed.
     */
    InfoToApply defaultValues;
    /**
     * Starts empty, so pressing OK before any choice fails the size check. onWarrantyChosen
     * replaces the whole list rather than changing it in place.
     */
    ArrayList<WarrantyPayment> selectedValues = new ArrayList<WarrantyPayment>();

    // GUI parts
    Spinner spBankDetails;
    TextView tvAmount;
    TextView tvDocumentId;
    TextView tvDate;
    TextView tvPaymentPurpose;
    Button btnOk;
    Button btnCancel;
    TextView tvWarrantyPayment;
    TextView tvError;
    LinearLayout llPay;
    /**
     * Guards openPaymentPage: the payment task clears it in onPreExecute and sets it again in
     * onPostExecute, so taps made while a request is running are ignored.
     */
    Boolean isAsyncFinished = true;
    /**
     * Holds this dialog for the anonymous listeners below, where this would refer to the listener
     * object.
     */
    DialogApplication mDialogApplication;
    TextView tvMinWarranty;
    AuctionListItemInfo auction;

    // Derived from the auction passed by the parent
    String auctionId;

    Context mContext;
    ProgressDialog pdLoading;

    /**
     * The formatted guarantee cost, read once at construction and later shown in tvMinWarranty.
     */
    String minWarranty;
    /**
     * The layout is set here, before onCreate runs, so findViewById in onCreate can find the
     * views, and the window is stretched to the parent's width. The progress dialog cannot be
     * cancelled by the user, so only a task's dismiss call closes it.
     */
    public DialogApplication(Context context, AuctionListItemInfo auction) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_application);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        mDialogApplication = this;
        this.auction  = auction;
        this.auctionId = auction.get_auctionId();
        mContext = context;
        pdLoading = new ProgressDialog(mContext);
        pdLoading.setCancelable(false);
        pdLoading.setMessage("Пожалуйста, подождите");

        this.minWarranty = auction.get_guaranteePaymentCostFormatted();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        spBankDetails = (Spinner) findViewById(R.id.spBankDetails);
        tvAmount = (TextView) findViewById(R.id.tvAmount);
        tvDocumentId = (TextView) findViewById(R.id.tvDocumentId);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvPaymentPurpose = (TextView) findViewById(R.id.tvPaymentPurpose);
        btnOk = (Button) findViewById(R.id.btnOk);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        tvWarrantyPayment = (TextView) findViewById(R.id.tvWarrantyPayment);
        tvError = (TextView) findViewById(R.id.tvError);
        llPay = (LinearLayout) findViewById(R.id.llPay);
        tvMinWarranty = (TextView) findViewById(R.id.tvMinWarranty);
        // For example, a formatted cost of "50 000" shows as "(50 000 ₸)".
        tvMinWarranty.setText("(" + minWarranty + " ₸)");
        tvWarrantyPayment.setText("Не выбрано");
        // The payment row is visible only when the auction offers online payment.
        if(auction.get_isOnlinePaymentAvailable()){
            llPay.setVisibility(LinearLayout.VISIBLE);
        } else{
            llPay.setVisibility(LinearLayout.GONE);
        }

        if(auction.get_isOnlinePaymentAvailable()){
            llPay.setVisibility(LinearLayout.VISIBLE);
        }

        llPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentPage();
            }
        });

        tvWarrantyPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Propagate data to dialog
                DialogChooseWarrantyPayment mDialogChooseWarrantyPayment = new DialogChooseWarrantyPayment(
                        mContext,
                        (ArrayList<WarrantyPayment>) defaultValues.getWarrantyPayment().clone(),
                        (ArrayList<WarrantyPayment>) selectedValues.clone(),
                        mDialogApplication
                );
                // The chooser gets shallow copies of both lists, so its edits reach this dialog
                // only through onWarrantyChosen. It reads defaultValues, which is set only once
                // GetApplicationData has finished.
                mDialogChooseWarrantyPayment.show();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check errors
                BankAdapter bankAdapter = (BankAdapter) spBankDetails.getAdapter();
                // The selected item id is used as the adapter position. Position 0 holds the "not
                // selected" placeholder that GetApplicationData adds.
                int pos = (int) spBankDetails.getSelectedItemId();
                BankDetails bankDetails = (BankDetails) bankAdapter.getItem(pos);

                // A single message covers the case where both choices are missing, before the
                // checks for one missing choice. The bank placeholder is recognised by its value
                // string, which must match the one set in GetApplicationData.
                if (selectedValues.size() < 1 &&
                        bankDetails.getValue().equals("Не выбрано")
                        ) {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("Пожалуйста, выберите гарантийные платежи и банковские реквизиты");
                } else if (selectedValues.size() < 1) {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("Пожалуйста, выберите гарантийные платежи");
                } else if (bankDetails.getValue().equals("Не выбрано")) {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("Пожалуйста, выберите банковские реквизиты");
                } else {
                    try {
                        SaveApplication mSaveApplication = new SaveApplication();

                        // The arguments travel as Objects and SaveApplication.doInBackground casts
                        // them back by position, so this order must match the casts there.
                        mSaveApplication.execute(
                                Data.SAVE_APPLICATION,
                                auctionId,
                                selectedValues,
                                bankDetails,
                                mContext.getApplicationContext()
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // A new fetch runs on every show, so reopening the dialog reloads the payments and banks
        // and resets the spinner.
        GetApplicationData mGetApplicationData = new GetApplicationData();
        mGetApplicationData.execute(auctionId);
    }

    /**
     * Requests a payment URL for the auction. On success it opens ActivityPayment with the URL as
     * the "url" extra, using request code 2, and closes this dialog. On failure it shows the
     * message from ExceptionReader in a toast and leaves the dialog open.
     */
    private void openPaymentPage(){
        if (isAsyncFinished) {
            OpenPaymentAsync openPaymentAsync = new OpenPaymentAsync(){

                @Override
                protected void onPreExecute() {
                    pdLoading.show();
                    isAsyncFinished = false;
                }

                @Override
                protected void onPostExecute(AsyncTaskResult<String> urlResult) {
                    pdLoading.dismiss();
                    isAsyncFinished = true;
                    if (urlResult.exception == null) {
                        Intent intent = new Intent(mContext, ActivityPayment.class);
                        intent.putExtra("url", urlResult.value);
                        ((ActivityAuctionDetails) mContext).startActivityForResult(intent, 2);
                        dismiss();
                    } else {
                        ExceptionReader exReader = new ExceptionReader();
                        String exceptionText = exReader.getEceptionMessage(urlResult.exception, "");
                        Toast.makeText(mContext, exceptionText, Toast.LENGTH_LONG).show();
                    }
                }
            };
            openPaymentAsync.execute(auctionId);
        }
    };


    /**
     * Loads the payment options and bank details for the auction and fills the spinner. A null
     * result is treated as an expired session.
     */
    class GetApplicationData extends AsyncTask<String, Void, InfoToApply> {
        Exception mException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pdLoading != null) {
                pdLoading.show();
            }
        }

        @Override
        protected InfoToApply doInBackground(String... params) {
            String auctionId = params[0];
            // Starts as a non-null object, so when an exception is thrown a non-null value is
            // returned and onPostExecute reaches the mException branch instead of the
            // session-expired one.
            InfoToApply mInfoToApply = new InfoToApply();
            try {

                // The auction id is appended directly to the endpoint path.
                String result = HttpRequestsHelpers.getHttpGetRequestAuthorized(Data.GET_APPLICATION_DATA + auctionId, mContext);
                // The helper returns the literal string "401" for an unauthorized request, and
                // that case yields null instead of parsed data. Any exception is kept for
                // onPostExecute to show.
                if (result.equals("401")) {
                    mInfoToApply = null;
                } else {
                    mInfoToApply = HttpRequestsHelpers.parseInfoToApplyJSON(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mException = e;
            }
            return mInfoToApply;
        }

        @Override
        protected void onPostExecute(InfoToApply mInfoToApply) {
            super.onPostExecute(mInfoToApply);

            if (pdLoading != null) {
                pdLoading.dismiss();
            }

            // Null only comes from the "401" answer: the dialog closes and the user is sent to the
            // main screen as unauthorized.
            if (mInfoToApply == null) {
                dismiss();
                AuctionApplication.goToMainUnauthorized(new UnauthorizedException("Время сессии было завершено"), mContext);
                return;
            }
            if (mException != null) {
                dismiss();
                Toast.makeText(mContext, new ExceptionReader().getEceptionMessage(mException, ""), Toast.LENGTH_LONG).show();
                return;
            }
            defaultValues = mInfoToApply;

            // Put a "not selected" placeholder in front of the bank list
            BankDetails bankWithDefault = new BankDetails();
            bankWithDefault.setSelected(false);
            bankWithDefault.setText("Не выбрано");
            bankWithDefault.setValue("Не выбрано");

            // The placeholder goes first, so spinner position 0 means no bank has been chosen
            // until the user picks one from the server's list.
            ArrayList<BankDetails> bankWithDefaultArray = new ArrayList<BankDetails>();
            bankWithDefaultArray.add(bankWithDefault);

            bankWithDefaultArray.addAll(mInfoToApply.getBankDetails());

            spBankDetails.setAdapter(new BankAdapter(bankWithDefaultArray, mContext));
        }
    }
    /**
     * Calls Spinner's protected onDetachedFromWindow through reflection. Any failure, such as the
     * method not being found, is only printed.
     */
    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the summary text from scratch on each call. For example, picks of 1000 on date A
     * and 500 on date B give "1000тг. - A; " and "500тг. - B; " on separate lines, then a line
     * holding a single space, then "Всего: 1500тг.". An empty selection shows "Не выбрано" again.
     */
    @Override
    public void onWarrantyChosen(ArrayList<WarrantyPayment> selectedItems, ArrayList<WarrantyPayment> allItemsArray) {
        defaultValues.setWarrantyPayment(allItemsArray);
        selectedValues = selectedItems;

        String displayWarranty = "";
        // BigDecimal keeps the sum of the money amounts exact, with no floating-point rounding.
        BigDecimal totalAmount = new BigDecimal(0);
        for (WarrantyPayment selectedWp:
             selectedValues) {
            displayWarranty = displayWarranty + selectedWp.getflPaymentAmount()
                    + "тг. - "
                    + selectedWp.getflPaymentDateStr()
                    + "; \n";
            totalAmount = totalAmount.add(selectedWp.getflPaymentAmount());
        }

        if(selectedValues.size() < 1){
            displayWarranty = "Не выбрано";
        } else{
            displayWarranty += " " + "\n" + "Всего: " + totalAmount + "тг.";
        }

        tvWarrantyPayment.setText(displayWarranty);
    }

    /**
     * Posts the application, then fetches the created record by its id. The result's value carries
     * that record's JSON, and its exception field carries any failure.
     */
    class SaveApplication extends AsyncTask<Object, Void, AsyncTaskResult<String>> {
        Gson gson = new Gson();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pdLoading != null) {
                pdLoading.show();
            }
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(Object... params) {
            AsyncTaskResult<String> result = new AsyncTaskResult<String>();
            ResponseToCreation mResponseToCreation = new ResponseToCreation();
            try{
                String response = HttpRequestsHelpers.httpPostApplication(
                        (String)params[0],
                        (String)params[1],
                        (ArrayList<WarrantyPayment>)params[2],
                        (BankDetails)params[3],
                        (Context)params[4]
                        );
                // Gson maps the response onto ResponseToCreation by field name.
                mResponseToCreation = gson.fromJson(response, ResponseToCreation.class);
            } catch(Exception e){
                result.exception = e;
                return result;
            }

            // Errors reported by the server are joined into one message, so ["a","b"] becomes "a;
            // b; ", and this is wrapped in a ServerDefinedException.
            if(!mResponseToCreation.Success){
                String errorText = "";
                for (String error:
                     mResponseToCreation.Errors) {
                    errorText += error + "; ";
                }
                result.exception = new ServerDefinedException(errorText);
            } else{
                try {
                    // Reached only when Success is true; the new ApplicationId is appended to the
                    // lookup URL.
                    String resultJson = AuctionApplication.httpGet(Data.GET_APPLICATION_BY_IDS + mResponseToCreation.ApplicationId);
                    result.value = resultJson;

                    // Analytics
                    try {
                        // Analytics errors are caught here, so a tracking failure does not mark an
                        // already saved application as failed. The auction is serialized with Gson
                        // into the event's properties, and flush sends the queued events.
                        MixpanelAPI mixpanel =
                                MixpanelAPI.getInstance(mContext, Data.MIXPANEL_TOKEN);
                        JSONObject auctionJson =
                                new JSONObject(gson.toJson(auction));
                        mixpanel.track("Application save", auctionJson);
                        mixpanel.flush();
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                } catch(Exception e){
                    result.exception = e;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> mAsyncTaskResult) {
            super.onPostExecute(mAsyncTaskResult);
            if (pdLoading != null) {
                pdLoading.dismiss();
            }
            // On either condition the message goes into tvError and the dialog stays open, so the
            // user can change the choices and press OK again.
            if (mAsyncTaskResult.exception != null || mAsyncTaskResult.value == null) {
                ExceptionReader eReader = new ExceptionReader();
                tvError.setText(eReader.getEceptionMessage(mAsyncTaskResult.exception, ""));
                tvError.setVisibility(View.VISIBLE);
            } else{
                try {
                    ArrayList<ApplicationFullData> mApplicationFullData = new ArrayList<>();
                    mApplicationFullData = HttpRequestsHelpers.parseApplicationFullDataJSON(mAsyncTaskResult.value);
                    Gson gson = new Gson();
                    // Only the first parsed record is passed on, serialized to JSON in the
                    // "chosenItem" extra.
                    String jSonObject = gson.toJson(mApplicationFullData.get(0));

                    Toast.makeText(getContext(), "Заявка сохранена", Toast.LENGTH_LONG).show();
                    // The dialog closes before the activity starts. The host activity's auction is
                    // given the new application id, and any parse or cast error ends in a generic
                    // connection-error toast.
                    dismiss();
                    Intent intnt = new Intent(mContext, ActivityViewApplication.class);
                    intnt.putExtra("chosenItem", jSonObject);
                    intnt.putExtra("isEdited", true);
                    ((ActivityAuctionDetails) mContext).auctionItemInfo.set_applicationId("" + mApplicationFullData.get(0).getApplicationId());
                    ((ActivityAuctionDetails) mContext).startActivityForResult(intnt, 0);
                } catch(Exception e){
                    Toast.makeText(getContext(), "Ошибка соединения с сервером", Toast.LENGTH_LONG).show();
                }

            }
        }
    };

    /**
     * Gson target for the save response. The field names are capitalized to match the JSON keys,
     * since Gson uses field names as keys by default.
     */
    class ResponseToCreation{
        Boolean Success;
        ArrayList<String> Errors;
        int ApplicationId;
    }
}

/*
 * Shows the details of one payment, passed in as JSON under the "chosenItem" extra, then loads a
 * list of bank details from the server into a spinner. onCreate parses the extra with Gson into
 * EnumerationData, fills the text views from it and starts GetBankDetails. That task shows the
 * progress dialog, fetches and parses the list off the main thread, and on completion either fills
 * the spinner or shows the error in a toast. Back returns an isEdited flag to the calling activity
 * as its result.
 */
package com.galsanor.auctioneer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.adapters.BankAdapter;
import com.galsanor.auctioneer.classes.BankDetails;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.EnumerationData;
import com.galsanor.auctioneer.tools.ExceptionReader;

import java.util.ArrayList;

public class ActivityEnumeration extends BaseSlidingActivity{
    /**
     * Created in onCreate before GetBankDetails starts; the task shows it before the request and
     * dismisses it once the result arrives.
     */
    ProgressDialog pdLaoding;
    LinearLayout llRefundInfoBox;
    TextView tvEnumerationId,tvStatus,tvDate,tvRecieverXIN,tvRecipientName,
            tvSenderXIN, tvKNP,tvRefundAmount,tvSenderName, tvBankComission,
            tvTotatlRefundAmount, tvPurpose;
    Spinner spBankDetails;
    Context mContext;
    /**
     * Sent back to the caller under "isEdited" when the user leaves with Back.
     */
    Boolean isEdited=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTittle("Перечисление");
        setContentView(R.layout.activitiy_enumeration);
        pdLaoding = new ProgressDialog(this);
        pdLaoding.setMessage("Пожалуйста, подождите");

        String getIntentStr = getIntent().getStringExtra("chosenItem");
        Gson gson = new Gson();
        // Every value shown in the views below is read from this parsed object.
        final EnumerationData enumData  = gson.fromJson( getIntentStr, EnumerationData.class);

        llRefundInfoBox = (LinearLayout)findViewById(R.id.llRefundInfoBox);
        tvEnumerationId = (TextView)findViewById(R.id.tvEnumerationId);
        tvStatus = (TextView)findViewById(R.id.tvStatus);
        tvDate = (TextView)findViewById(R.id.tvDate);
        tvRecieverXIN = (TextView)findViewById(R.id.tvRecieverXIN);
        tvRecipientName = (TextView)findViewById(R.id.tvRecipientName);
        tvSenderXIN = (TextView)findViewById(R.id.tvSenderXIN);
        tvKNP = (TextView)findViewById(R.id.tvKNP);
        tvRefundAmount = (TextView)findViewById(R.id.tvRefundAmount);
        tvSenderName = (TextView)findViewById(R.id.tvSenderName);
        tvBankComission = (TextView)findViewById(R.id.tvBankComission);
        tvTotatlRefundAmount = (TextView)findViewById(R.id.tvTotatlRefundAmount);
        tvPurpose = (TextView)findViewById(R.id.tvPurpose);

        spBankDetails = (Spinner)findViewById(R.id.spBankDetails);

        mContext=this;

        // Prefixing "" turns whatever the getter returns into its String form before it is shown.
        tvEnumerationId.setText(""+enumData.
                getPaymentNumber());
        tvStatus.setText(""+enumData.getStatusText());
        tvDate.setText(""+enumData.getPaymentDate());
        tvPurpose.setText(""+enumData.getPurpose());
        tvKNP.setText(enumData.getKnp());
        tvTotatlRefundAmount.setText(""+enumData.getTotalSum());
        tvBankComission.setText(enumData.getFee().toString());
        tvRecieverXIN.setText(enumData.getRecipientXin());
        tvRecipientName.setText(enumData.getRecipientName());
        tvSenderXIN.setText(enumData.getSenderXin());
        tvSenderName.setText(enumData.getSenderName());
        tvTotatlRefundAmount.setText(enumData.getTotalSum());
        tvRefundAmount.setText(""+enumData.getPaymentSum());
        new GetBankDetails().execute();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling: sets RESULT_OK with the isEdited flag, then
        // finishes.
        Intent intent = new Intent();
        intent.putExtra("isEdited",isEdited);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Loads the list of bank details for the spinner; onCreate starts it.
     */
    class GetBankDetails extends AsyncTask<Void, Void,
            AsyncTaskResult<ArrayList<BankDetails>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pdLaoding!=null) {
                pdLaoding.show();
            }
        }

        @Override
        protected AsyncTaskResult<ArrayList<BankDetails>> doInBackground(Void... params) {
            // Exceptions are not thrown out of the background thread. Any failure in the request
            // or parsing is stored in the result, and onPostExecute checks it on the main thread.
            AsyncTaskResult<ArrayList<BankDetails>> result = new AsyncTaskResult<ArrayList<BankDetails>>();
            try {
                String response = AuctionApplication.httpGet(Data.GET_BANK_REQUISITIONS);
                Gson gson = new Gson();
                // The TypeToken gives Gson the full generic ArrayList<BankDetails> type, which it
                // needs to build list elements of the right class.
                result.value = gson.fromJson(response, new TypeToken<ArrayList<BankDetails>>() {
                }.getType());

            } catch (Exception e) {
                e.printStackTrace();
                result.exception=e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<BankDetails>> asyncTaskResult) {
            super.onPostExecute(asyncTaskResult);
            if (pdLaoding!=null) {
                pdLaoding.dismiss();
            }
            if (asyncTaskResult.exception==null){
                // A placeholder entry goes at index 0, ahead of the server's entries, so the
                // spinner starts with nothing chosen; three banks from the server give four
                // spinner rows.
                BankDetails bankWithDefault = new BankDetails();
                bankWithDefault.setSelected(false);
                bankWithDefault.setText("Не выбрано");
                bankWithDefault.setValue("Не выбрано");

                ArrayList<BankDetails> bankWithDefaultArray =  new ArrayList<BankDetails>();
                bankWithDefaultArray.add(bankWithDefault);
                bankWithDefaultArray.addAll(asyncTaskResult.value);

                spBankDetails.setAdapter(new BankAdapter(bankWithDefaultArray, mContext));
            }else{
                // ExceptionReader turns the stored exception into the message shown in the toast.
                ExceptionReader exReader = new ExceptionReader();
                String message=exReader.getEceptionMessage(asyncTaskResult.exception,"");
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }

        }
    }
}

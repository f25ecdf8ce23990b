/*
 * Shows a list of ProtocolData records as rows of the protocol_list_item layout, and opens an
 * auction's detail screen when the auction id in a row is tapped. getView reuses row views through
 * a ViewHolder kept in each row's tag, and stores the row's ProtocolData in the id TextView's tag.
 * onClick reads that tag back and passes the auction id to openAuctionDetails. There a background
 * task shows a progress dialog, fetches and parses the auction by id, then starts
 * ActivityAuctionDetails with the auction as JSON or shows an error dialog.
 */
package com.galsanor.auctioneer.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.ProtocolData;
import com.galsanor.auctioneer.dialogs.DialogNotification;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;

import java.util.ArrayList;

public class ProtocolsAdapter extends ArrayAdapter<ProtocolData> implements View.OnClickListener {
    Context mContext;
    /**
     * The same list given to the base adapter; getView reads rows from it by position, so changes
     * to it show on the next redraw.
     */
    ArrayList<ProtocolData> values;

    public ProtocolsAdapter(Context context, ArrayList<ProtocolData> values) {
        super(context, R.layout.auction_list_row, values);
        this.mContext = context;
        this.values = values;
    }

    /**
     * ViewHolder является оптимизацией, чтобы хранить данные, не нуждаясь в постоянном
     * повторном нахождении findViewById(int) представлений. Представления android.view.View.onDraw
     * слишком часто, и поиск представлений каждый раз будет слишком дорогостоящим здесь
     * (зная сколько Вам понадобятся данные, так что пусть каждый ViewHolder
     * хранит ints, представления и так далее ...)
     */
    private class ViewHolder {
        TextView tvDate;
        TextView tvAuctionId;
        TextView tvSum;
        TextView tvStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // convertView is null only when the list has no recycled row to offer, so inflating and
        // looking up views happens once per row view, not once per bind.
        if (convertView == null) {
            holder = new ViewHolder(); // создаём новый ViewHolder

            // Создаём иерархию представлений из XML-файла
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.protocol_list_item, parent, false);

            // Находим все необходимые представления в иерархии
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvAuctionId = (TextView) convertView.findViewById(R.id.tvAuctionId);
            holder.tvSum = (TextView) convertView.findViewById(R.id.tvSum);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            // The listener is attached once per inflated row because the adapter itself handles
            // clicks; the row's data is found from the view's tag at click time, not captured
            // here.
            holder.tvAuctionId.setOnClickListener(this);

            // сохраняем данные ViewHolder с представлением с помощью setTag (Object)
            convertView.setTag(holder);
        }
        else {
            // получаем данные ViewHolder
            holder = (ViewHolder) convertView.getTag();
        }


        ProtocolData mProtocolData = values.get(position);
        // Concatenating with "" makes every value a String, so setText never takes a number as a
        // resource id; a null value is shown as the text "null".
        holder.tvAuctionId.setText("" + mProtocolData.getAuctionId());
        holder.tvSum.setText("" + mProtocolData.getAuctionAcceptedCost());
        holder.tvStatus.setText("" + mProtocolData.getStatusText());
        // toString is called directly, so getAuctionDate must not return null for any row.
        holder.tvDate.setText(mProtocolData.getAuctionDate().toString());

        // The tag is overwritten on every bind, so a recycled row opens the auction it currently
        // shows and not the one it showed before.
        holder.tvAuctionId.setTag(mProtocolData);

        return convertView;
    }

    @Override
    public void onClick(View v) {

        // Only tvAuctionId has this adapter as its listener, so the default branch ignores any
        // other view.
        switch (v.getId())
        {
            case R.id.tvAuctionId:
                ProtocolData mProtocolData = (ProtocolData) v.getTag();
                // getContext() returns the context given to the base class, which is the same one
                // kept in mContext.
                openAuctionDetails(mProtocolData.getAuctionId(), getContext());
                break;
            default:
                break;
        }
    }

    /**
     * Declares a local AsyncTask that closes over cntx, then starts it with the id as its only
     * parameter.
     */
    private void openAuctionDetails(String id, final Context cntx)
    {
        class GetAuctionDetails extends AsyncTask<String, Void, AsyncTaskResult<AuctionListItemInfo>>
        {
            /**
             * The dialog is created with the task object, on the calling thread, which is the UI
             * thread when the call comes from onClick.
             */
            ProgressDialog pdLoading = new ProgressDialog(cntx);

            protected void onPreExecute()
            {
                super.onPreExecute();

                pdLoading.setMessage("Пожалуйста, подождите");
                pdLoading.show();
            }

            protected AsyncTaskResult<AuctionListItemInfo> doInBackground(String... params)
            {
                AsyncTaskResult<AuctionListItemInfo> res = new AsyncTaskResult<AuctionListItemInfo>();

                try {
                    // params[0] is the id passed to execute below, appended to the
                    // GET_AUCTION_ARRAY_BY_IDS address.
                    String responseString = AuctionApplication.httpGet(Data.GET_AUCTION_ARRAY_BY_IDS + params[0].toString());

                    ArrayList<AuctionListItemInfo> list_auction_data = HttpRequestsHelpers.parseAuctionListJSONArray(responseString);

                    // An empty parsed list makes get(0) throw IndexOutOfBoundsException, which the
                    // catch below stores, so a missing auction ends in the error dialog.
                    res.value = list_auction_data.get(0);
                }
                catch(Exception ex)
                {
                    // Any failure is stored rather than thrown, so onPostExecute on the UI thread
                    // can choose between opening the screen and showing the error.
                    res.exception = ex;
                }

                return res;
            }

            protected void onPostExecute(AsyncTaskResult<AuctionListItemInfo> res)
            {
                super.onPostExecute(res);

                // The dialog is dismissed before the branch so it closes on both success and
                // failure.
                pdLoading.dismiss();

                if(res.exception == null)
                {
                    Intent i = new Intent(cntx.getApplicationContext(), ActivityAuctionDetails.class);

                    if(cntx != null) {
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(res.value).toString();
                        // The auction goes to the next screen as a Gson JSON string under the key
                        // "chosenItem".
                        i.putExtra("chosenItem", jsonStr);
                        cntx.startActivity(i);
                    }
                }
                else
                {
                    if(cntx != null) {
                        DialogNotification mDialogNotification = new DialogNotification(cntx, "Ошибка", "Неудалось открыть торги");
                        mDialogNotification.show();
                    }
                }
            }
        }

        GetAuctionDetails mGetAuctionDetails = new GetAuctionDetails();
        mGetAuctionDetails.execute(id);
    }
}

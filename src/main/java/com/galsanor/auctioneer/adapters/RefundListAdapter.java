package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.RefundApplicationData;

import java.util.ArrayList;

/**
 * List adapter for refund applications; each row shows the application id, auction id, refund
 * amount and status text.
 */
public class RefundListAdapter extends ArrayAdapter<RefundApplicationData>
{

    Context mContext;
    ArrayList<RefundApplicationData> values;

    public RefundListAdapter(Context context, ArrayList<RefundApplicationData> values) {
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
    private class ViewHolder
    {
        TextView tvApplicationId;
        TextView tvAuctionId;
        TextView tvRefundAmount;
        TextView tvStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated and its holder tagged only when nothing can be recycled. Otherwise
        // the holder stored on the recycled row is reused, which saves repeating the findViewById
        // lookups.
        if (convertView == null) {
            holder = new ViewHolder(); // создаём новый ViewHolder

            // Создаём иерархию представлений из XML-файла
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.refund_application_list_item, parent, false);

            // Находим все необходимые представления в иерархии
            holder.tvApplicationId = (TextView) convertView.findViewById(R.id.tvApplicationId);
            holder.tvAuctionId = (TextView) convertView.findViewById(R.id.tvAuctionId);
            holder.tvRefundAmount = (TextView) convertView.findViewById(R.id.tvRefundAmount);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);

            // сохраняем данные ViewHolder с представлением с помощью setTag (Object)
            convertView.setTag(holder);
        }
        else {
            // получаем данные ViewHolder
            holder = (ViewHolder) convertView.getTag();
        }


        // The empty-string prefix turns each value into text, and a null value is shown as "null".
        RefundApplicationData mRefundData = values.get(position);
        holder.tvApplicationId.setText("" + mRefundData.getApplicationId());
        holder.tvAuctionId.setText("" + mRefundData.getAuctionId());
        // The amount is appended after a tenge sign with no number formatting.
        holder.tvRefundAmount.setText("Сумма возврата ₸ " + mRefundData.getRefundAmount());
        holder.tvStatus.setText("" + mRefundData.getStatusText());

        return convertView;
    }

}

package com.galsanor.auctioneer.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.PaymentRefundData;

import java.text.DateFormat;

/**
 * One guarantee payment refund, passed as JSON in "chosenItem".
 */
public class ActivityPaymentsRefunds extends BaseSlidingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payments_refunds);
		setActionbarTittle("Возврат");
		PaymentRefundData refund = new Gson().fromJson(getIntent().getStringExtra("chosenItem"), PaymentRefundData.class);

		setText(R.id.tvGarPayId, "" + refund.getGarPayId());
		setText(R.id.tvStatus, refund.getStatus());
		setText(R.id.tvSource, refund.getSource());
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		setText(R.id.tvDateSent, refund.getDateSent() == null ? "" : dateFormat.format(refund.getDateSent()));
		setText(R.id.tvSum, refund.getSum());
		setText(R.id.tvSenderName, refund.getSenderName());
		setText(R.id.tvSenderXin, refund.getSenderXin());
		setText(R.id.tvRecipientName, refund.getRecipientName());
		setText(R.id.tvRecipientXin, refund.getRecipientXin());
		setText(R.id.tvPurpose, refund.getPurpose());
		setText(R.id.tvExpense, refund.getExpense());
		setText(R.id.tvKnp, refund.getKnp());
		setText(R.id.tvOrderN, refund.getOrderN());
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}

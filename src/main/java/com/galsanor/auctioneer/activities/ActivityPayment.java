package com.galsanor.auctioneer.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.tools.MyAppWebViewClient;

/**
 * Online payment of a guarantee: the payment page from "url" in a WebView that only follows the
 * payment gateway's links, closing when the gateway reaches the result page.
 */
public class ActivityPayment extends BaseSlidingActivity implements MyAppWebViewClient.WebViewListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		setActionbarTittle("Оплата гарантийного взноса");
		WebView wvPayment = (WebView) findViewById(R.id.wvPayment);
		wvPayment.getSettings().setJavaScriptEnabled(true);
		wvPayment.setWebViewClient(new MyAppWebViewClient(this));
		wvPayment.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onWebFinishedListener() {
		setResult(RESULT_OK);
		finish();
	}
}

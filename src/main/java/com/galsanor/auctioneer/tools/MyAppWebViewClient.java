/*
 * Keeps a WebView inside a fixed set of payment pages. Each navigation goes through
 * shouldOverrideUrlLoading, which does one of three things: it tells the listener when the result
 * link is reached, loads URLs that start with an allowed prefix, or shows a short toast for
 * anything else. Any SSL error cancels the load.
 */
package com.galsanor.auctioneer.tools;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

public class MyAppWebViewClient extends WebViewClient {

    public interface WebViewListener {
        void onWebFinishedListener();
    }

    WebViewListener mWebViewListener;
    /**
     * URL prefixes, filled once in the constructor from Data constants. A navigation is loaded
     * only if it starts with one of them.
     */
    ArrayList<String> allowedLinks;

    public MyAppWebViewClient(WebViewListener mWebViewListener) {
        this.mWebViewListener = mWebViewListener;
        allowedLinks = new ArrayList<String>();
        allowedLinks.add(Data.PAYMENT_MAIN_EPAY_PAGE);
        allowedLinks.add(Data.PAYMENT_HELP_PAGE);
        allowedLinks.add(Data.PAYMENT_CARD_SECURE);
        allowedLinks.add(Data.PAYMENT_JSP_PROCESS);
        allowedLinks.add(Data.PAYMENT_3DSECURE);
        allowedLinks.add(Data.PAYMENT_CHEQUE_PAGE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        if (uri.toString().contains("epay.gov.kz/GosReestr/Epay.KKB/IndexNoBudget.aspx")){
        }
        // The match is exact apart from case. On a match the listener is told and nothing is
        // loaded, so the host decides what happens next.
        if (uri.toString().equalsIgnoreCase(Data.ONLINE_PAYMENT_RESULT_LINK)) {
            mWebViewListener.onWebFinishedListener();
        } else {
            boolean isAllowed = false;
            for (int i = 0; i < allowedLinks.size(); i++) {
                if (uri.toString().startsWith(allowedLinks.get(i))) {
                    isAllowed = true;
                }
            }
            if (isAllowed)
                view.loadUrl(url);
            else
                Toast.makeText(view.getContext(), "Операция была заблокирована", Toast.LENGTH_SHORT).show();
        }
        // Returning true in every branch means the WebView never follows a link by itself. Allowed
        // links are loaded only by the explicit loadUrl call above.
        return true;
    }

    private void skipPSHEPpage(WebView view) {
        view.loadUrl("javascript:WebForm_DoPostBackWithOptions(new WebForm_PostBackOptions(&quot;ctl00$ctl00$ctl00$TopContent$BottomLineContent_1$BottomLineContent_2$NextButton&quot;, &quot;&quot;, false, &quot;&quot;, &quot;https://epay.kkb.kz/jsp/process/logon.jsp&quot;, false, false)) ");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling stops the page load on any certificate error, with no way to proceed.
        handler.cancel();
    }
}

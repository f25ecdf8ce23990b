/*
 * Application subclass holding state shared across the process: an authorization flag with change
 * listeners, image caching options, cached bank details and one shared Apache HttpClient. httpGet
 * and httpPost run requests through that client and return the response body as a string, and
 * httpGet turns a 401 into UnauthorizedException. goToMainUnauthorized handles that case. It
 * clears the flag and the client, so the next request builds a fresh DefaultHttpClient with its
 * own cookies, and restarts ActivityMain in a new task.
 */
package com.galsanor.auctioneer.tools;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.BankDetails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AuctionApplication extends Application {
	public static boolean _authorized;
	/**
	 * One shared option set that caches loaded images both in memory and on disk.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			 .cacheOnDisk(true)
			 .cacheInMemory(true)
			 .build();
	/**
	 * Listeners are only added in the code shown and are kept for the life of the Application
	 * object.
	 */
	private ArrayList<IOnAuthorizedListener> onAuthorizedListeners = new ArrayList<IOnAuthorizedListener>();
	ArrayList<BankDetails> bankRequisitions;
	
	private static HttpContext _httpContext = null;
	
	public ArrayList<BankDetails> getBankRequisitions() {
		return bankRequisitions;
	}
	public void setBankRequisitions(ArrayList<BankDetails> bankRequisitions) {
		this.bankRequisitions = bankRequisitions;
	}
	public static HttpContext getHttpContext() {
		if (_httpContext==null) return null;
		else {
			_httpContext = new BasicHttpContext();
			BasicCookieStore cookieStore = new BasicCookieStore();
			_httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	    	return _httpContext;
		}
	}
	private static HttpClient _httpClient;
	
    /**
     * Creates the client lazily and hands out the same one until goToMainUnauthorized sets it to
     * null; a DefaultHttpClient keeps its own cookie store, so the session lives with this
     * instance.
     */
    public static HttpClient getHttpClient() {
    	if (_httpClient != null) {
			return _httpClient;
		} else {
			_httpClient = new DefaultHttpClient();
			return _httpClient;
		}
    }
       
    public static String httpGet(String url) throws IOException, UnauthorizedException {
    	HttpGet httpGet = new HttpGet(url);
		// Sends the header that marks an XMLHttpRequest-style call.
		httpGet.setHeader("X-Requested-With", "XMLHttpRequest");

            HttpResponse response = getHttpClient().execute(httpGet, getHttpContext());
            
            StatusLine statusLine = response.getStatusLine();
            // A 401 becomes UnauthorizedException so callers can return the user to the main
            // screen; its body is read off first, so the shared client's connection is freed.
            if (statusLine.getStatusCode() == 401) {
            	response.getEntity().consumeContent();
            	throw new UnauthorizedException("Время сессии было завершено");
            }

            // Any status other than 401, including other errors, comes back as plain body text for
            // the caller to parse.
            return EntityUtils.toString(response.getEntity());     

    }

	/**
	 * Form-encodes postData as UTF-8; no status check is made here, so a 401 body is returned like
	 * any other.
	 */
	public static String httpPost(String url, List<NameValuePair> postData) throws IOException {
		HttpPost request = new HttpPost(url);
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
        request.setEntity(entity);
        HttpResponse response = getHttpClient().execute(request, getHttpContext());
        return EntityUtils.toString(response.getEntity());
    }

    
    public static void goToMainUnauthorized(Exception e, Context mContext) {
    	Toast toast = Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG);
        toast.show();
        // Sets the static flag directly, so listeners added through addOnAuthorizedListener are
        // not told of this logout.
        AuctionApplication._authorized = false;
        AuctionApplication._httpClient = null;
        Intent intent = new Intent(mContext, ActivityMain.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TASK removes the existing
        // activities, so Back cannot return to screens that needed the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
        
    }

    
    public interface IOnAuthorizedListener{
		void onAuthorized(boolean authorized);
	}
	
    public void setAuthorized(boolean authorized) {
        AuctionApplication._authorized = authorized; 
        // Notifies every non-null listener with the new value on each call, even if the value did
        // not change.
        for(IOnAuthorizedListener listener : onAuthorizedListeners) if(listener!=null)listener.onAuthorized(AuctionApplication._authorized);
    }
    public boolean getAuthorized() {
        return AuctionApplication._authorized;
    }
    
	public void addOnAuthorizedListener(IOnAuthorizedListener onAuthorizedListener){
		onAuthorizedListeners.add(onAuthorizedListener);
	}   
    
}

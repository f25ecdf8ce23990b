package com.galsanor.auctioneer.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.dialogs.DialogChooseCert;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.CertificateReader;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.ServerDefinedException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in to the personal cabinet: the user picks an EDS authentication certificate, the key the
 * server gives is signed with it and posted back; on success the app restarts signed in.
 */
public class ActivityLogin extends BaseSlidingActivity implements DialogChooseCert.OnCertificateChosenListener {
	String certPath, certPassword;
	X509Certificate certificate;
	TextView tvCertInfo, tvError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setActionbarTittle("Вход в личный кабинет");
		tvCertInfo = (TextView) findViewById(R.id.tvCertInfo);
		tvError = (TextView) findViewById(R.id.tvError);

		findViewById(R.id.btnChooseCert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogChooseCert(ActivityLogin.this, Data.SHARED_PREF_CERTIFICATES_AUTH, true, null,
						ActivityLogin.this).show();
			}
		});
		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (certificate == null)
					tvError.setText("Пожалуйста, выберите сертификат ЭЦП");
				else
					new LogIn().execute();
			}
		});
	}

	@Override
	public void onCertificateChosen(String path, String password, X509Certificate mCert) {
		certPath = path;
		certPassword = password;
		certificate = mCert;
		tvError.setText("");
		CertificateReader reader = new CertificateReader();
		reader.printCertInfo(tvCertInfo, reader.getCertInfo(mCert));
	}

	class LogIn extends AsyncTask<Void, Void, AsyncTaskResult<String>> {
		@Override
		protected AsyncTaskResult<String> doInBackground(Void... params) {
			AsyncTaskResult<String> result = new AsyncTaskResult<String>();
			try {
				CertificateReader reader = new CertificateReader();
				String key = reader.getLogInUnsignedData("LoginKeyToSign", Data.USER_LOGIN_AJAX_INDIVIDUAL_LINK);
				ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("server-provided-unsigned-data", key));
				form.add(new BasicNameValuePair("client-signed-data", reader.Sign(certPath, certPassword.toCharArray(), key)));
				form.add(new BasicNameValuePair("client-cert-data", Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)));
				JSONObject response = new JSONObject(AuctionApplication.httpPost(Data.USER_LOGIN_AJAX_INDIVIDUAL_LINK, form));
				if (!response.getBoolean("Success")) {
					String errorText = "";
					JSONArray errors = response.getJSONArray("Errors");
					for (int i = 0; i < errors.length(); i++)
						errorText += errors.getString(i) + " ";
					throw new ServerDefinedException(errorText.trim());
				}
			} catch (Exception e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<String> result) {
			if (result.exception == null) {
				((AuctionApplication) getApplication()).setAuthorized(true);
				Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else {
				tvError.setText(new ExceptionReader().getEceptionMessage(result.exception, ""));
			}
		}
	}
}

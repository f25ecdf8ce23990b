package com.galsanor.auctioneer.tools;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.galsanor.auctioneer.classes.UnsignedData;

import java.security.cert.Certificate;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs the sign-a-server-document exchange off the main thread. It fetches the data to sign from
 * url plus id, signs it with the first private key in the caller's PKCS12 file, and posts the
 * signature, the base64 certificate and the server's document fields back to the same address. The
 * outcome travels back in an AsyncTaskResult.
 */
public abstract class DocumentSignSender extends AsyncTask<DocumentSignSenderData, Void, AsyncTaskResult<String>> {

	protected Gson gson;

	@Override
	protected AsyncTaskResult<String> doInBackground(DocumentSignSenderData... params) {

		// Only the first parameter is used.
		DocumentSignSenderData dSSData = params[0];

		AsyncTaskResult<String> result = new AsyncTaskResult<String>();
		gson = new Gson();
		// Starts empty, so a failed run reports an empty value alongside its exception.
		result.value = "";

		try {
			String unsignedDataString = AuctionApplication.httpGet(dSSData
					.getUrl() + dSSData.getId());

			UnsignedData mUnsignedData = gson.fromJson(
					unsignedDataString, UnsignedData.class);

			// Errors reported by the server stop the run before any key file is opened and surface
			// as a CertException.
			if (mUnsignedData.getErrors().size() != 0) {
				throw new CertException(mUnsignedData.getErrors());
			}

			CertificateReader mCertificateReader = new CertificateReader();

			String signedData = mCertificateReader.Sign(dSSData.getPath(),
					dSSData.getPassword().toCharArray(),
					mUnsignedData.getUnsignedData());

			// The file is opened a second time to get the certificate for the same first key alias
			// that was used for signing.
			Certificate certificate = mCertificateReader.GetCertificate(
					dSSData.getPath(), dSSData.getPassword().toCharArray());

			String publicCert = Base64.encodeToString(certificate.getEncoded(),
					Base64.DEFAULT);

			ArrayList<NameValuePair> namePairApplication = new ArrayList<NameValuePair>();

			namePairApplication.add(new BasicNameValuePair(
					"server-provided-unsigned-data", mUnsignedData
							.getUnsignedData()));
			namePairApplication.add(new BasicNameValuePair(
					"client-signed-data", signedData));
			namePairApplication.add(new BasicNameValuePair(
					"client-cert-data", publicCert));
			namePairApplication.add(new BasicNameValuePair("DocNumber",
					mUnsignedData.getDocNumber()));
			// The name of the file-id field comes from the caller, so each kind of document can
			// use its own form key.
			namePairApplication.add(new BasicNameValuePair(dSSData.getName_fileId(),
					mUnsignedData.getFileId()));

			result.value = AuctionApplication
					.httpPost(
							dSSData.getUrl() + dSSData.getId(),
							namePairApplication);
			
		} catch (Exception e) {
			// Every failure, whether network, parsing or key store, is caught here and returned
			// rather than thrown.
			result.exception = e;
		}

		return result;
	}

}

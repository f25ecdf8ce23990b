/*
 * Loads a PKCS12 key store from a file, takes the first alias that holds a private key, and either
 * signs text with that key or returns the certificate for that alias; both paths go through
 * GetAliases and use its first entry. getCertInfo turns an X509 certificate into a CertInfo by
 * splitting the issuer and subject names with the inner DNParser, which relies on the CSV
 * splitter. printCertInfo then renders that CertInfo as simple HTML in a TextView.
 */
package com.galsanor.auctioneer.tools;

import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.galsanor.auctioneer.classes.CertInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONObject;

public class CertificateReader {
	
	/**
	 * Fetches the URL through the application's HTTP helper, parses the body as a JSON object and
	 * returns the string under the given key; a missing key or a body that is not JSON makes
	 * JSONObject throw, and that exception reaches the caller.
	 */
	public String getLogInUnsignedData(String JSONName, String url) throws Exception{
		String response = AuctionApplication.httpGet(url);
		
		JSONObject jsonObject = new JSONObject(response);
        String LoginKeyToSign = jsonObject.getString(JSONName);
        return LoginKeyToSign;
	}
	
	public String Sign(String keyStoreFile, char[] pwd,
			String messageToSign)
			throws FileNotFoundException, KeyStoreException, IOException,
			Exception {

		// The same password opens the store here and, in the overload below, unlocks the private
		// key, so a file whose key password differs from its store password fails at getKey.
		FileInputStream inputStream = new FileInputStream(keyStoreFile);
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		keystore.load(inputStream, pwd);

		// Only aliases that hold a key entry count, and when there are several the first one
		// returned is used and the rest are ignored.
		List<String> aliases = GetAliases(keystore);

		if (aliases.isEmpty()) {
			throw new Exception(
					"Нет ни одного сертификата с закрытым ключом");
		}

		return Sign(keystore, aliases.get(0), pwd, messageToSign);
	}

	public String Sign(KeyStore keystore, String keyAlias, char[] pwd,
			String messageToSign)
			throws FileNotFoundException, KeyStoreException, IOException,
			Exception {

		X509Certificate mainCertificate = (X509Certificate) keystore
				.getCertificate(keyAlias);

		Certificate[] certsChain = keystore.getCertificateChain(keyAlias);
		Collection certsCollection = new ArrayList();

		for (int i = 0; i < certsChain.length; i++) {
			certsCollection.add(certsChain[i]);
		}

		Provider provider = keystore.getProvider();

		PrivateKey privateKey = (PrivateKey) keystore.getKey(keyAlias, pwd);

		// The signature algorithm is taken from the certificate's own signature algorithm name and
		// resolved through the key store's provider, so the private key has to suit that
		// algorithm.
		Signature sign = Signature.getInstance(mainCertificate.getSigAlgName(),
				provider);

		sign.initSign(privateKey);

		// getBytes() encodes with the platform default charset, so whoever verifies the signature
		// has to hash the same byte form of the text.
		byte[] bytes = messageToSign.getBytes();
		sign.update(bytes);
		byte[] signature = sign.sign();

		// Base64.DEFAULT wraps its output with line breaks, so the returned string can contain
		// newlines.
		return Base64.encodeToString(signature, Base64.DEFAULT);
	}

	public List<String> GetAliases(KeyStore keyStore) throws KeyStoreException,
			Exception {
		Enumeration<String> aliasesEnum = keyStore.aliases();
		
		List<String> keyAliases = new ArrayList<String>();
		
		// A store with no aliases yields an empty list, which both loaders turn into an exception.
		if (!aliasesEnum.hasMoreElements()){
			keyAliases = new ArrayList<String>();
		} else {
			while (aliasesEnum.hasMoreElements()) {
				
				String keyAlias = aliasesEnum.nextElement();
				// Entries that hold only a trusted certificate are skipped, since they carry no
				// private key to sign with.
				boolean isKey = keyStore.isKeyEntry(keyAlias);
				if (isKey) {
					keyAliases.add(keyAlias);
				}
			}
		}
		return keyAliases;
	}

	public void printCertInfo(TextView textView, CertInfo certInfo) {
			
			// Labels are bold, lines are joined with break tags, and string concatenation prints
			// any null field as the word null.
			StringBuilder sb = new StringBuilder();

			sb.append("<b>Кому выдан: </b>" + certInfo.Owner);
			sb.append("<br />");

			sb.append("<b>Кем выдан: </b>" + certInfo.Issuer);
			sb.append("<br />");

			sb.append("<b>Действителен с: </b>" + certInfo.ValidFrom + " по " + certInfo.ValidTo);
			sb.append("<br />");

			sb.append("<b>Алгоритм ключа: </b>" + certInfo.Alg);
			sb.append("<br />");

			sb.append("<b>ИИН: </b>" + certInfo.IIN);
			sb.append("<br />");
			
			// The BIN line is added only for a non-empty value, so certificates without one show
			// no empty label.
			if(certInfo.BIN!=null && !certInfo.BIN.isEmpty()){ 
				sb.append("<b>БИН: </b>" + certInfo.BIN);
				sb.append("<br />");
			}

			sb.append("<b>Эл. почта: </b>" + certInfo.Email);

			// Html.fromHtml turns the tags into spans, and the view is made visible only after its
			// text is set.
			textView.setText(Html.fromHtml(sb.toString()),
					TextView.BufferType.SPANNABLE);
			textView.setVisibility(View.VISIBLE);
		}

	public Certificate GetCertificate(String filePath, char[] pwd)
			throws Exception {
		FileInputStream inputStream = new FileInputStream(filePath);
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		keystore.load(inputStream, pwd);

		List<String> aliases = GetAliases(keystore);

		if (aliases.isEmpty()) {
			throw new Exception(
					"Нет ни одного сертификата с закрытым ключом");
		}

		// Returns the certificate for the same first key alias that Sign uses, so the two match
		// when both load the same file with the same password.
		return keystore.getCertificate(aliases.get(0));
	}
	
	public CertInfo getCertInfo(X509Certificate currentCertificate){
		
		CertInfo certInfo = new CertInfo();
		
		certInfo.Alg = currentCertificate.getSigAlgName();
		// Issuer keeps only the CN value of the issuer name, while IssuerDN keeps the full string.
		certInfo.Issuer = new DNParser(
				currentCertificate.getIssuerDN().getName())
				.GetAttr("CN");
		certInfo.IssuerDN = currentCertificate.getIssuerDN().getName();
		
		DNParser subjectDnParser = new DNParser(
				currentCertificate.getSubjectDN().getName());
		
		// Prefixing an empty string turns a missing OU into the text null, which fails the prefix
		// test instead of throwing; for OU=BIN123 the value becomes 123, and any other OU leaves
		// BIN null.
		certInfo.BIN = ("" + subjectDnParser.GetAttr("OU"))
				.startsWith("BIN") ? subjectDnParser.GetAttr(
				"OU").substring(3) : null;

		certInfo.Email = subjectDnParser.GetAttr("E");

		// The same rule applies to SERIALNUMBER: IIN123 gives 123, and anything else gives null.
		certInfo.IIN = ("" + subjectDnParser.GetAttr("SERIALNUMBER"))
				.startsWith("IIN") ? subjectDnParser.GetAttr(
				"SERIALNUMBER").substring(3) : null;

		
		 certInfo.Owner = subjectDnParser.GetAttr("CN");
		 
		 certInfo.SubjectDN = currentCertificate.getSubjectDN()
					.getName();

			// Dates are formatted as day.month.year in the device's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

			certInfo.ValidFrom = df.format(currentCertificate
					.getNotBefore());

			certInfo.ValidTo = df.format(currentCertificate.getNotAfter());
			
			return certInfo;
		 
	}

	public class DNParser {

		/**
		 * Holds the comma-separated parts of one distinguished name, untrimmed; GetAttr trims each
		 * part on lookup.
		 */
		List<String> _dnParts = new ArrayList<String>();

		public DNParser(String dn) {

			CSV csv = new CSV();

			_dnParts = csv.parse(dn);

			// Each part is also printed to standard output.
			for (String part : _dnParts) {
				System.out.println(part);
			}
		}

		/**
		 * Returns the value of the first part that starts with the key followed by an equals sign,
		 * matched case-sensitively, or null when none does; for CN=A B, OU=BIN5 the part "
		 * OU=BIN5" is trimmed and GetAttr("OU") returns BIN5.
		 */
		public String GetAttr(String key) {
			for (String part : _dnParts) {
				part = part.trim();
				if (part.startsWith(key + "=")) {
					return part.substring(key.length() + 1);
				}
			}

			return null;
		}
	}

	class CSV {

		public static final char DEFAULT_SEP = ',';
		protected char fieldSep;
		/**
		 * The list is reused: each parse clears it and returns the same object, so a later parse
		 * on the same CSV replaces the earlier result.
		 */
		protected List list = new ArrayList();

		public CSV() {
			this(DEFAULT_SEP);
		}

		public CSV(char sep) {
			fieldSep = sep;
		}

		public List parse(String line) {
			StringBuffer sb = new StringBuffer();
			list.clear();
			int i = 0;

			// An empty line gives one empty field rather than none.
			if (line.length() == 0) {
				list.add(line);
				return list;
			}

			do {
				sb.setLength(0);
				if (i < line.length() && line.charAt(i) == '"')
					i = advQuoted(line, sb, ++i);
				else
					i = advPlain(line, sb, i);
				list.add(sb.toString());
				// Each advance returns the separator's index or the line length, so stepping one
				// past it skips the separator; a,b yields a and b, and a trailing separator as in
				// "a," adds no empty last field.
				i++;
			} while (i < line.length());

			return list;
		}

		/**
		 * Called with i just after the opening quote: a doubled quote adds one quote, a quote
		 * before the separator ends the field there, and a quote as the last character ends the
		 * line, with none of these closing quotes copied; any other quote is copied. For "x,y",z
		 * the field is x,y and the returned index points at the comma before z.
		 */
		protected int advQuoted(String s, StringBuffer sb, int i) {
			int j;
			int len = s.length();
			for (j = i; j < len; j++) {
				if (s.charAt(j) == '"' && j + 1 < len) {
					if (s.charAt(j + 1) == '"')
						j++; // handle escaped
					else if (s.charAt(j + 1) == fieldSep) { // ok end of field
						j++;
						break;
					}
				} else if (s.charAt(j) == '"' && j + 1 == len) { // end of line
					break;
				}
				sb.append(s.charAt(j)); // regular character.
			}
			return j;
		}

		protected int advPlain(String s, StringBuffer sb, int i) {
			int j;

			// Without a separator the rest of the line becomes the field and the line length is
			// returned, which ends parse's loop.
			j = s.indexOf(fieldSep, i); // look for separator
			if (j == -1) { // none found
				sb.append(s.substring(i));
				return s.length();
			} else {
				sb.append(s.substring(i, j));
				return j;
			}
		}
	}
}

/*
 * Part of the stand-in for the auction service's servers (not the real service). Checks EDS
 * signatures the way the app makes them (CertificateReader: the certificate's own signature
 * algorithm over the text, the signature Base64 with line breaks, the certificate as Base64 DER),
 * names the signer and describes a signature for the SignDetails the app shows.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

final class Signing {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

	private Signing() {
	}

	/** Random ASCII letters and digits: keys to sign, session ids, nonces. */
	static String randomKey(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		return sb.toString();
	}

	/** The posted certificate (Base64 DER, line breaks allowed), or null when it cannot be read. */
	static X509Certificate certificate(String base64) {
		if (base64 == null)
			return null;
		try {
			byte[] der = Base64.getMimeDecoder().decode(base64);
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (CertificateException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Null when the signature of the text is good at the given time, else the reason. The app signs
	 * String.getBytes() in the platform charset; UTF-8 is tried first, then the platform charset.
	 */
	static String check(X509Certificate cert, String text, String signature, long now) {
		if (text == null || signature == null)
			return "Не переданы подписанные данные";
		try {
			cert.checkValidity(new Date(now));
		} catch (CertificateException e) {
			return "Срок действия сертификата истёк или ещё не наступил";
		}
		byte[] sig;
		try {
			sig = Base64.getMimeDecoder().decode(signature);
		} catch (IllegalArgumentException e) {
			return "Подпись передана в неверном формате";
		}
		Set<Charset> charsets = new LinkedHashSet<Charset>();
		charsets.add(StandardCharsets.UTF_8);
		charsets.add(Charset.defaultCharset());
		try {
			for (Charset charset : charsets) {
				Signature verifier = Signature.getInstance(cert.getSigAlgName());
				verifier.initVerify(cert.getPublicKey());
				verifier.update(text.getBytes(charset));
				if (verifier.verify(sig))
					return null;
			}
		} catch (GeneralSecurityException e) {
			return "Подпись не прошла проверку: " + e.getMessage();
		}
		return "Подпись не прошла проверку";
	}

	/** An attribute of the certificate's subject (CN, SERIALNUMBER, ...), or null. */
	static String subject(X509Certificate cert, String type) {
		return attribute(cert.getSubjectX500Principal(), type);
	}

	private static String attribute(X500Principal principal, String type) {
		String name = principal.getName(X500Principal.RFC2253,
				Collections.singletonMap("2.5.4.5", "SERIALNUMBER"));
		try {
			for (Rdn rdn : new LdapName(name).getRdns())
				if (rdn.getType().equalsIgnoreCase(type))
					return String.valueOf(rdn.getValue());
		} catch (InvalidNameException e) {
			return null;
		}
		return null;
	}

	/** The user a certificate stands for: its SERIALNUMBER (e.g. "IIN123456789012"), else its CN. */
	static String userKey(X509Certificate cert) {
		String serial = subject(cert, "SERIALNUMBER");
		return serial != null ? serial : String.valueOf(subject(cert, "CN"));
	}

	/** The individual's IIN from SERIALNUMBER=IIN..., or "". */
	static String iin(X509Certificate cert) {
		String serial = subject(cert, "SERIALNUMBER");
		return serial != null && serial.startsWith("IIN") ? serial.substring(3) : "";
	}

	/** SignDetails {SignDate, SignInfo:[{Title, Value}]} of a signature made with the certificate. */
	static JsonObject details(X509Certificate cert, long signedAt) {
		JsonArray info = new JsonArray();
		info.add(Json.obj("Title", "Владелец", "Value", subject(cert, "CN")));
		if (!iin(cert).isEmpty())
			info.add(Json.obj("Title", "ИИН", "Value", iin(cert)));
		info.add(Json.obj("Title", "Кем выдан", "Value", attribute(cert.getIssuerX500Principal(), "CN")));
		info.add(Json.obj("Title", "Серийный номер сертификата", "Value", cert.getSerialNumber().toString(16)));
		info.add(Json.obj("Title", "Срок действия", "Value",
				"с " + Json.day(cert.getNotBefore().getTime()) + " по " + Json.day(cert.getNotAfter().getTime())));
		info.add(Json.obj("Title", "Алгоритм подписи", "Value", cert.getSigAlgName()));
		return Json.obj("SignDate", Json.stamp(signedAt), "SignInfo", info);
	}

	/** SignDetails of a signature put on by an organisation (the seller), for the protocols. */
	static JsonObject organisation(String name, String signer, long signedAt) {
		JsonArray info = new JsonArray();
		info.add(Json.obj("Title", "Организация", "Value", name));
		info.add(Json.obj("Title", "Подписал", "Value", signer));
		return Json.obj("SignDate", Json.stamp(signedAt), "SignInfo", info);
	}
}

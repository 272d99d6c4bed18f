package com.dradeza.union.utils;

import com.dradeza.union.common.SDKConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs requests and verifies notifications with signMethod "01" of version 5.1.0: the fields but
 * signature, sorted by key and joined as key=value with '&', are hashed with SHA-256, and the
 * lowercase hex of that hash is signed with SHA256withRSA. The keys are named in SDKConfig.
 */
public class AcpService
{
	/**
	 * Adds certId (the signing certificate's serial number) and signature to the fields.
	 */
	public static Map<String, String> sign(Map<String, String> data, String encoding) throws Exception
	{
		SDKConfig config = new SDKConfig();
		char[] password = config.getSignCertPwd().toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(config.getSignCertPath()))
		{
			keyStore.load(in, password);
		}
		String alias = keyStore.aliases().nextElement();

		Map<String, String> signed = new TreeMap<String, String>(data);
		signed.put("certId", ((X509Certificate) keyStore.getCertificate(alias)).getSerialNumber().toString());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) keyStore.getKey(alias, password));
		signer.update(digest(signed, encoding));
		signed.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
		return signed;
	}

	/**
	 * Signs the fields and returns them as a query string, each value URL-encoded.
	 */
	public static String getSign(Map<String, String> data, String encoding) throws Exception
	{
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : sign(data, encoding).entrySet())
		{
			query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append("=");
			query.append(URLEncoder.encode(e.getValue(), encoding));
		}
		return query.toString();
	}

	/**
	 * An HTML page whose form posts each field as a hidden input to url and submits itself on load.
	 */
	public static String createAutoFormHtml(String url, Map<String, String> data, String encoding)
	{
		StringBuilder html = new StringBuilder();
		html.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + encoding + "\"/></head>\n");
		html.append("<body onload=\"document.forms[0].submit();\">\n");
		html.append("<form action=\"" + url + "\" method=\"post\">\n");
		for (Map.Entry<String, String> e : data.entrySet())
		{
			html.append("<input type=\"hidden\" name=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\"/>\n");
		}
		html.append("</form>\n</body></html>");
		return html.toString();
	}

	/**
	 * Verifies signature with the public key of UnionPay's verification certificate.
	 */
	public static boolean validate(Map<String, String> data, String encoding) throws Exception
	{
		X509Certificate cert;
		try (InputStream in = new FileInputStream(new SDKConfig().getValidateCertPath()))
		{
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(digest(data, encoding));
		return verifier.verify(Base64.getDecoder().decode(data.get("signature")));
	}

	private static byte[] digest(Map<String, String> data, String encoding) throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(data).entrySet())
		{
			if (!"signature".equals(e.getKey()))
			{
				text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append("=").append(e.getValue());
			}
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(encoding));
		return HexFormat.of().formatHex(hash).getBytes(encoding);
	}
}

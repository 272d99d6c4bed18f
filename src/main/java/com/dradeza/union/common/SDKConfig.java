package com.dradeza.union.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings in union.properties on the classpath: UnionPay's front request URL, the interface
 * version, the merchant id, the merchant's signing keystore (PKCS12) with its password, and
 * UnionPay's verification certificate.
 */
public class SDKConfig
{
	private Properties properties = new Properties();

	public SDKConfig() throws IOException
	{
		try (InputStream in = SDKConfig.class.getResourceAsStream("/union.properties"))
		{
			properties.load(in);
		}
	}

	public String getFrontRequestUrl()
	{
		return properties.getProperty("union.frontRequestUrl");
	}

	public String getVersion()
	{
		return properties.getProperty("union.version");
	}

	public String getMerchantId()
	{
		return properties.getProperty("union.merchantId");
	}

	public String getSignCertPath()
	{
		return properties.getProperty("union.signCert.path");
	}

	public String getSignCertPwd()
	{
		return properties.getProperty("union.signCert.pwd");
	}

	public String getValidateCertPath()
	{
		return properties.getProperty("union.validateCert.path");
	}
	
}

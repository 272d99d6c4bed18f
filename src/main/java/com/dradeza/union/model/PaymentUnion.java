/*
 * Carries the data for one outgoing payment: transaction type, shopper reference, payment method,
 * and the front and back return URLs. The order id, currency and amount come from inherited
 * getters. UnionInterface stores the type, shopper reference and inherited fields, and
 * UnionService puts the URLs into the signed request.
 */
package com.dradeza.union.model;

public class PaymentUnion extends CommonUnion
{
	private String trxType;
	private String shopperRefNo;
	private String paymentMethod;
	private String frontUrl;
	private String backUrl;
	
	public PaymentUnion()
	{
		
	}

	public String getTrxType()
	{
		return trxType;
	}

	public void setTrxType(String trxType)
	{
		this.trxType = trxType;
	}

	public String getShopperRefNo()
	{
		return shopperRefNo;
	}

	public void setShopperRefNo(String shopperRefNo)
	{
		this.shopperRefNo = shopperRefNo;
	}

	public String getPaymentMethod()
	{
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod)
	{
		this.paymentMethod = paymentMethod;
	}

	public String getFrontUrl()
	{
		return frontUrl;
	}

	public void setFrontUrl(String frontUrl)
	{
		this.frontUrl = frontUrl;
	}

	public String getBackUrl()
	{
		return backUrl;
	}

	public void setBackUrl(String backUrl)
	{
		this.backUrl = backUrl;
	}
	
}

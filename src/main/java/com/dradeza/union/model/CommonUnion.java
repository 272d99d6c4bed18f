package com.dradeza.union.model;

/**
 * Fields shared by a payment and its response. amount is in major units (614.8); the request
 * sends it in cents.
 */
public class CommonUnion
{
	private String orderId;
	private String currency;
	private double amount;

	public String getOrderId()
	{
		return orderId;
	}

	public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}
	
}

// Stand-in for the billing helper's purchase record.
package com.inapp.billing.util;

public class Purchase
{
	private final String sku;
	private final String orderId;
	private final String developerPayload;
	private final String token;

	/**
	 * Fields are passed in here, where the helper's Purchase parses them from JSON.
	 */
	public Purchase(String sku, String orderId, String developerPayload, String token)
	{
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getSku()
	{
		return sku;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public String getToken()
	{
		return token;
	}
}

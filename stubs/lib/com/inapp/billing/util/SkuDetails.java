// Stand-in for the billing helper's product details: the formatted price, its micro units and scale.
package com.inapp.billing.util;

public class SkuDetails
{
	private final String price;
	private final String microPrice;
	private final int priceScale;

	public SkuDetails(String price, String microPrice, int priceScale)
	{
		this.price = price;
		this.microPrice = microPrice;
		this.priceScale = priceScale;
	}

	public String getPrice()
	{
		return price;
	}

	public String getMicroPrice()
	{
		return microPrice;
	}

	public int getPriceScale()
	{
		return priceScale;
	}
}

// Stand-in for the Facebook Android SDK 3.x: a user, made from a device Facebook account.
package com.facebook.model;

public class GraphUser
{
	private final String id;
	private final String name;

	public GraphUser(String accountName)
	{
		// A stable numeric id from the account name
		id = Integer.toString(accountName.hashCode() & Integer.MAX_VALUE);
		name = accountName;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}

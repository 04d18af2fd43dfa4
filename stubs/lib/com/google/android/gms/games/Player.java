// Stand-in for Play Games' Player: c() is getDisplayName, b_() is getPlayerId.
package com.google.android.gms.games;

public final class Player
{
	private final String name;
	private final String id;

	public Player(final String name, final String id)
	{
		this.name = name;
		this.id = id;
	}

	/** c: getDisplayName */
	public String c()
	{
		return name;
	}

	/** b_: getPlayerId */
	public String b_()
	{
		return id;
	}
}

// Stand-in for Play Games' Player.
package com.google.android.gms.games;

/**
 * Play Games declares Player as an interface, not a class.
 */
public final class Player
{
	private final String name;
	private final String id;

	public Player(final String name, final String id)
	{
		this.name = name;
		this.id = id;
	}

	public String getDisplayName()
	{
		return name;
	}

	public String getPlayerId()
	{
		return id;
	}
}

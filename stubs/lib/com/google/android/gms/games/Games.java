// Stand-in for Play Games' entry point: Games.Players.getCurrentPlayer.
package com.google.android.gms.games;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Games
{
	public static final Players Players = new Players();

	public static final class Players
	{
		/** the connected account's player (id stable for the account name), or null */
		public Player getCurrentPlayer(final GoogleApiClient client)
		{
			final Account account = client.getAccount();
			if (null == account)
				return null;
			return new Player(account.name, UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString());
		}
	}
}

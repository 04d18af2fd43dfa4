// Stand-in for Play Games' players API (obfuscated Games.Players as b.o): a() is getCurrentPlayer.
package com.google.android.gms.games.b;

import android.accounts.Account;

import com.google.android.gms.common.api.c;
import com.google.android.gms.games.Player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class o
{
	/** a: the connected account's player (id stable for the account name), or null */
	public static Player a(final c client)
	{
		final Account account = client.getAccount();
		if (null == account)
			return null;
		return new Player(account.name, UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString());
	}
}

/*
 * Stand-in for the licence library's checker (f: context, policy n, public key). The licence server
 * is not rebuilt: every check is answered "not licensed", so no check is ever passed.
 */
package com.a.a.u;

import android.content.Context;

public class f
{
	/** the server's not-licensed response code */
	public static final int NOT_LICENSED = 1;

	public f(Context context, n policy, String publicKey)
	{
	}

	/** checkAccess(callback): answers not licensed */
	public void a(g callback)
	{
		callback.a(NOT_LICENSED, 0);
	}

	/** onDestroy: releases the checker; the stand-in holds no server connection */
	public void a()
	{
	}
}

/*
 * Stand-in for the licence library's server-managed policy (n: context and obfuscator a). The
 * licence server is not rebuilt, so the policy never allows access.
 */
package com.a.a.u;

import android.content.Context;

public class n
{
	public n(Context context, a obfuscator)
	{
	}
}

/*
 * Stand-in for the licence library's obfuscator (a: built from a salt, the package name and the
 * device id). The licence server is not rebuilt, so nothing is ever stored to obfuscate.
 */
package com.a.a.u;

public class a
{
	public a(byte[] salt, String packageName, String deviceId)
	{
	}
}

/*
 * Stand-in for the HockeyApp SDK's obfuscated crash manager listener.
 */
package net.hockeyapp.android;

public class c
{
	/** onCrashesFound(): called when an earlier run left crash reports */
	public void a()
	{
	}
}

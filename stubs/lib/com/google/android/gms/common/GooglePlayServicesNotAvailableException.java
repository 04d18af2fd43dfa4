// Stand-in for Play services' obfuscated e: GooglePlayServicesNotAvailableException.
package com.google.android.gms.common;

public final class e extends Exception
{
}

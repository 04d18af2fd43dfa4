// Stand-in for Play services' obfuscated d: GooglePlayServicesRepairableException.
package com.google.android.gms.common;

public final class d extends Exception
{
}

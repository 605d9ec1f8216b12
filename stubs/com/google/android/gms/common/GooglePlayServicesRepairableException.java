// Stand-in for Google Play services' GooglePlayServicesRepairableException (declared, never thrown here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

// Stand-in for Google Play services' Result: the common type of answers a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {
}

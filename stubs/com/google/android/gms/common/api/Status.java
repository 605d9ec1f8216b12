// Stand-in for Google Play services' Status: the answer of a call that only succeeds or fails; the
// stand-in only ever answers success, so it carries nothing.
package com.google.android.gms.common.api;

public class Status implements Result {
}

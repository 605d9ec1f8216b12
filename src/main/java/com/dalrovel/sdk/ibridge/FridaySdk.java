/*
 * Declares an empty public class that has no fields or methods.
 */
package com.dalrovel.sdk.ibridge;

public class FridaySdk {}

/*
 * Holds one permission name string as a compile-time constant.
 */
package com.torbenix.grant;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.dalrovel.laplace.hk.permission.C2D_MESSAGE";
    }
}

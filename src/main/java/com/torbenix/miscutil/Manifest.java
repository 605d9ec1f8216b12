/*
 * Exposes a single permission-name string constant under a nested permission class.
 */
package com.torbenix.miscutil;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalrovel.laplace.hk.permission.C2D_MESSAGE";
    }
}

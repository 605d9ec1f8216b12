/*
 * Exposes the same permission-name constant as the other Manifest classes, for this package.
 */
package com.torbenix.lss.inhouse.resources;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalrovel.laplace.hk.permission.C2D_MESSAGE";
    }
}

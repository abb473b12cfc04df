/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package com.tortelix.referearn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.tortelix.referearn.permission.C2D_MESSAGE";
    }
}

/*
 * One permission name string constant, nested under a permission class, for other code to
 * reference.
 */
package com.selnenix.cartunes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selnenix.cartunes.permission.C2D_MESSAGE";
    }
}

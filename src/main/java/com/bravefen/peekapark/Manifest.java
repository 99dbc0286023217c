/*
 * Exposes one permission-name string as a constant nested under a permission class.
 */
package com.bravefen.peekapark;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.bravefen.peekapark.permission.MAPS_RECEIVE";
    }
}

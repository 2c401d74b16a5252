/*
 * Holds one permission-name string constant, reachable as Manifest.permission.android56.
 */
package com.ralledor.android56.ems;

public final class Manifest {
    public static final class permission {
        public static final String android56="getui.permission.GetuiService.com.app365.android56";
    }
}

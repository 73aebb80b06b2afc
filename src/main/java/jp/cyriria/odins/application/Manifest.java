/*
 * Exposes the package's custom permission name as a compile-time string constant.
 */
package jp.cyriria.odins.application;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "jp.cyriria.odins.permission.C2D_MESSAGE";
    }
}

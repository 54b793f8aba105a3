/*
 * Holds a custom permission name as a constant in a nested class.
 */
package com.arellomobile.dragonrevenge;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mysterytag.dragonrevenge.permission.C2D_MESSAGE";
    }
}

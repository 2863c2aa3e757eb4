/* Stand-in for Fast Android Networking's Priority: only the constants the app uses. */
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only MEDIUM here; the library also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}

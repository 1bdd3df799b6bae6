/*
 * Null-tolerant equality test; Playlist.matches uses it to compare keys that may be null.
 */
package com.fenvera.songs.bryou;

final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * Two nulls are equal; a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

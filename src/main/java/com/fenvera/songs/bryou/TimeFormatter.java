/*
 * Formats durations for display as m:ss, or as h:mm:ss once an hour is reached.
 */
package com.fenvera.songs.bryou;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as elapsed time: 0 gives "0:00", 65000 gives "1:05" and 3723000 gives
     * "1:02:03".
     */
    static String format(int ms) {
        // Integer division drops the remainder, so 999 ms shows as "0:00"; minutes wrap at 60
        // because hours are shown separately.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}

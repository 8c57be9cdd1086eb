package com.melrevik.nasthmaninatyadaf;

final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; negative values count as 0.
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}

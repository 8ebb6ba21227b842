package com.ralbenor.app;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The clocks the recordings name: BOOTTIME for samples, wall time for labels and folder names. */
final class Clock {
    private Clock() {}

    /** BOOTTIME in ns: the timebase of camera REALTIME timestamps and AudioTimestamp BOOTTIME. */
    static long now() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Folder name for a new recording, e.g. "20261217_0930_45123": date, "_", hour and minute
     * (History reads chars 0-7 and 9-12), then seconds and millis so two recordings in one minute
     * don't clash. Names sort by time. Locale.US keeps the digits ASCII whatever the app language.
     */
    static String sessionId() {
        return new SimpleDateFormat("yyyyMMdd_HHmm_ssSSS", Locale.US).format(new Date());
    }

    /** Wall time, ISO 8601 with offset, e.g. "2026-12-17T09:30:45.123+09:00". */
    static String wallIso() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }
}

package com.veldevel.ocp.common.event;

import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tells whether an event keeps happening: it has "continually occurred" once at least times
 * occurrences fall within the last windowSeconds seconds. For example, with (5, 300) and one
 * occurrence a minute, the fifth occurrence in a row makes it true.
 */
public class ContinualEvent {

    private final int times;
    private final long windowSeconds;
    private final Deque<OffsetDateTime> occurrences = new ArrayDeque<>();

    public ContinualEvent(int times, long windowSeconds) {
        this.times = times;
        this.windowSeconds = windowSeconds;
    }

    public synchronized void eventOccurred(OffsetDateTime time) {
        occurrences.addLast(time);
        dropExpired(time);
    }

    public synchronized boolean isContinualOccurred(OffsetDateTime now) {
        dropExpired(now);
        return occurrences.size() >= times;
    }

    private void dropExpired(OffsetDateTime now) {
        OffsetDateTime windowStart = now.minusSeconds(windowSeconds);
        while (!occurrences.isEmpty() && !occurrences.peekFirst().isAfter(windowStart)) {
            occurrences.removeFirst();
        }
    }
}

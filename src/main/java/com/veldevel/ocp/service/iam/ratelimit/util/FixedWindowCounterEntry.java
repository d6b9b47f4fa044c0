/*
 * Counts permits for one fixed window measured in whole epoch seconds. The window runs
 * windowLength seconds from startTime and allows threshold permits. It restarts lazily on the
 * first acquire after it ends. acquire and setThreshold are synchronized on the entry.
 */
package com.veldevel.ocp.service.iam.ratelimit.util;

import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FixedWindowCounterEntry extends AbstractCounterEntry {
    private volatile int threshold;
    private volatile int remainingCount;
    private int startTime;
    private int windowLength;

    private void refresh() {
        if (expired()) {
            this.remainingCount = this.threshold;
            this.startTime = currentTimeSeconds();
        }
    }

    public FixedWindowCounterEntry(int windowLength, int threshold) {
        this.threshold = threshold;
        this.remainingCount = threshold;
        this.startTime = currentTimeSeconds();
        this.windowLength = windowLength;
    }

    private int getResetTime() {
        return (startTime + windowLength - currentTimeSeconds());
    }

    private boolean expired() {
        // The comparison is strict: a 60-second window started at 1000 is still live at 1060 and
        // expired at 1061.
        return startTime + windowLength < currentTimeSeconds();
    }

    @Override
    public boolean expired(int expireTimeSec) {
        // Uses the same test with a grace period of expireTimeSec seconds added to the end of the
        // window.
        return startTime + windowLength + expireTimeSec < currentTimeSeconds();
    }

    @Override
    public void copyProperties(AbstractCounterEntry entry) {
        if (!(entry instanceof FixedWindowCounterEntry)) {
            return;
        }
        // Only the threshold is copied, so the start time is kept. The remaining count resets only
        // if the threshold differs.
        setThreshold(((FixedWindowCounterEntry) entry).getThreshold());
    }

    @Override
    public synchronized RateLimitResult acquire() {
        if (expired()) {
            refresh();
        }
        // Example with threshold 3: calls succeed with remaining counts 2, 1 and 0, then fail with
        // 0 until the window restarts.
        if (remainingCount <= 0) {
            return RateLimitResult.unSuccessfulResult(0, getResetTime(), threshold);
        }
        remainingCount--;
        return RateLimitResult.successfulResult(remainingCount, getResetTime(), threshold);
    }

    public synchronized void setThreshold(int newThreshold) {
        if (threshold == newThreshold) {
            return;
        }
        // A new limit restarts the count at the full new limit but keeps the window's start time.
        this.remainingCount = newThreshold;
        this.threshold = newThreshold;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof FixedWindowCounterEntry)) {
            return false;
        }
        // Equality looks only at window length. RateLimitCounter's indexOf and contains rely on
        // this to pair cached and fresh entries.
        return this.windowLength == ((FixedWindowCounterEntry) object).getWindowLength();
    }

    private int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

}

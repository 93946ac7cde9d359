package app.vpn;

public final class RetryBackoff {

    public boolean enabled;
    public int failureCount;
    public int backoffLevel;
    public long nextAllowedTime;

    /** Enables the policy again and clears its failures and delay. */
    public final synchronized void reset() {
        this.enabled = true;
        this.failureCount = 0;
        this.backoffLevel = 0;
        this.nextAllowedTime = 0L;
    }

    /**
     * Returns true when a retry may start now; the delay before the next one
     * doubles from 5 s per retry and is capped at 60 s.
     */
    public final synchronized boolean tryAttempt(long now, boolean healthy, boolean forceRetry) {
        if (!this.enabled) {
            return false;
        }
        // A healthy check clears all state and does not itself permit a retry.
        if (healthy) {
            this.failureCount = 0;
            this.backoffLevel = 0;
            this.nextAllowedTime = 0L;
            return false;
        }
        // Every unhealthy check counts as a failure, even when it returns false.
        int failures = this.failureCount + 1;
        this.failureCount = failures;
        // The previous delay must have elapsed, and either forceRetry is set or there have been 3
        // or more failures.
        if (now >= this.nextAllowedTime && (forceRetry || failures >= 3)) {
            int exp = Math.min(this.backoffLevel, 4);
            // Levels 0..4 give 5, 10, 20, 40, 60 s (80 s capped). Higher levels stay at 60 s.
            long delay = Math.min(5000L << exp, 60000L);
            this.nextAllowedTime = now + delay;
            this.backoffLevel++;
            return true;
        }
        return false;
    }
}

package com.seltezo.orderprinter;

/**
 * Small state rules for the in-app updater.
 */
final class UpdateRecovery {
    enum Overrun {NONE, STALE_RELEASE, HARD_LIMIT}

    private UpdateRecovery() {
    }

    /**
     * A pending APK is retried when it is newer than the minimum usable version,
     * has a name, and differs from the installed version or name.
     */
    static boolean retry(int currentVersion, String currentName,
                         int pendingVersion, String pendingName,
                         int minimumUsableVersion) {
        // The version must be strictly above the minimum. An equal version is rejected, as is a
        // null or empty name.
        if (pendingVersion <= minimumUsableVersion || pendingName == null
                || pendingName.isEmpty()) return false;
        // A difference in either field is enough, so the same version under another name still
        // retries.
        return pendingVersion != currentVersion || !pendingName.equals(currentName);
    }

    /**
     * Split one elapsed value into the two independent thresholds;
     * the hard limit is checked first.
     */
    static Overrun overrun(long elapsedMs, long staleMs, long hardMs) {
        // Both checks are strict. With stale 1000 and hard 5000, an elapsed 6000 gives HARD_LIMIT
        // and 5000 gives STALE_RELEASE.
        if (elapsedMs > hardMs) return Overrun.HARD_LIMIT;
        if (elapsedMs > staleMs) return Overrun.STALE_RELEASE;
        return Overrun.NONE;
    }

    /**
     * Download metadata only applies when the run did not time out and the
     * version is not already current.
     */
    static boolean metadataApplies(boolean timedOut, boolean versionIsCurrent) {
        return !timedOut && !versionIsCurrent;
    }
}

package yo.lib.mp.model.appdata

import database.PlatformDriver
import platform.Platform
import time.TimeUtils

/**
 * Records until when each downloaded appdata file (by its path relative to the appdata folder, such
 * as "landscape/village/winter") is in use; the purge removes files whose time has passed.
 */
class AppdataRepository {
    private val expiries = HashMap<String, Long>()

    /**
     * Marks the file as used for ttlMs more milliseconds from now; an earlier mark is never shortened.
     */
    @Synchronized
    fun markFileUsage(relativePath: String, ttlMs: Long) {
        val expires = Platform.currentTimeMs() + ttlMs
        val current = expiries[relativePath]
        if (current != null && current >= expires) return
        expiries[relativePath] = expires
        // The purge reads the records from the database.
        PlatformDriver.driver.execute(null, "INSERT OR REPLACE INTO appdata_file (path, date) VALUES (?, ?)", 2) {
            bindString(0, relativePath)
            bindString(1, TimeUtils.format(expires))
        }
    }

    /**
     * Until when the file is in use, in epoch milliseconds, or 0 when it was never marked.
     */
    @Synchronized
    fun getExpiry(relativePath: String): Long = expiries[relativePath] ?: 0L
}

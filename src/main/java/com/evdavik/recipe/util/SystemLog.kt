package com.evdavik.recipe.util

import java.io.IOException

object SystemLog {

    /**
     * The log lines this app's process has written so far, as dumped by logcat (an app can read
     * only its own entries). When logcat cannot be run, the text says why instead.
     */
    fun extractLogToString(): String {
        return try {
            // -d dumps the buffer and exits instead of streaming; merging stderr puts logcat's own
            // errors into the text.
            val process = ProcessBuilder("logcat", "-d", "-v", "threadtime")
                .redirectErrorStream(true)
                .start()
            // Read to the end before waitFor, so logcat cannot stall on a full output pipe.
            val log = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            log
        } catch (e: IOException) {
            "Log not available: ${e.message}"
        }
    }
}

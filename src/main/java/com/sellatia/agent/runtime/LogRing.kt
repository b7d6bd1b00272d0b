/*
 * Each added line is cut to 4000 characters, registered secrets are replaced with ***, and
 * credential-shaped text is then scrubbed. The line is kept in a deque that drops its oldest entry
 * at capacity, and one lock guards every method.
 */
package com.sellatia.agent.runtime

/**
 * Ring buffer for daemon output with best-effort secret redaction.
 * Secrets registered via [addSecret] are redacted exactly, and
 * credential-shaped patterns are scrubbed generically.
 */
internal class LogRing(private val capacity: Int) {
    private val lines = ArrayDeque<String>()
    private val secrets = LinkedHashSet<String>()

    /** Register a secret value to be redacted; values shorter than 6 chars are ignored. */
    @Synchronized
    fun addSecret(secret: String) {
        if (secret.length >= 6) secrets.add(secret)
    }

    @Synchronized
    fun add(raw: String): String {
        var line = raw.take(4000)
        for (secret in secrets) {
            line = line.replace(secret, "***")
        }
        // Group 1 keeps the key, separator and any bearer prefix, so "token=abc123" becomes
        // "token=***" and "Bearer xyz" becomes "Bearer ***".
        line = GENERIC.replace(line) { "${it.groupValues[1]}***" }
        if (lines.size >= capacity) lines.removeFirst()
        lines.addLast(line)
        return line
    }

    @Synchronized
    fun tail(n: Int): List<String> = lines.toList().takeLast(n.coerceAtLeast(0))

    companion object {
        private val GENERIC = Regex(
            """(?i)((?:api[_-]?key|token|secret|password|authorization)["']?\s*[:=]\s*["']?(?:bearer\s+)?|bearer\s+)[^\s"',}]+""",
        )
    }
}

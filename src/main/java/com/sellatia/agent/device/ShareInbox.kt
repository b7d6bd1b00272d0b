package com.sellatia.agent.device

import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Stages an incoming share to the app's private inbox.
 *
 * Pure functions over [File], so JVM-testable with a temp dir. Oversized or
 * unreadable files are SKIPPED and reported in the [Result], never thrown.
 */
object ShareInbox {

    /** One attachment to stage; [open] returns null when it cannot be read. */
    class Source(val name: String?, val mime: String?, val size: Long?, val open: () -> InputStream?)

    /** A file that was staged. */
    class Item(val file: File, val mime: String)

    /** Why a source was not staged. */
    enum class Skip { COUNT, SIZE, TOTAL, UNREADABLE }

    /**
     * skipped lists sanitized names with their reason, in source order.
     */
    class Result(
        val dir: File,
        val text: String,
        val textTruncated: Boolean,
        val items: List<Item>,
        val skipped: List<Pair<String, Skip>>,
    )

    /** Sources beyond this count are skipped with [Skip.COUNT]. */
    const val MAX_ITEMS = 10

    /**
     * 100 MiB per file; the total below allows 200 MiB.
     */
    const val MAX_FILE_BYTES = 100L * 1024 * 1024
    const val MAX_TOTAL_BYTES = 200L * 1024 * 1024

    /** Shared text beyond this length is truncated. */
    const val MAX_TEXT_CHARS = 50_000

    /**
     * The message text: the trimmed subject, then every non-blank trimmed text
     * part, newline joined. The subject is dropped when the body already
     * contains it. The second value tells whether the text was truncated to
     * [MAX_TEXT_CHARS].
     */
    fun draftText(subject: String?, texts: List<String>): Pair<String, Boolean> {
        val body = texts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        val head = subject?.trim().orEmpty()
        val combined = when {
            // A plain substring test: subject "Hi" is dropped for body "Hi there".
            head.isEmpty() || body.contains(head) -> body
            body.isEmpty() -> head
            else -> "$head\n$body"
        }
        return if (combined.length <= MAX_TEXT_CHARS) {
            combined to false
        } else {
            combined.take(MAX_TEXT_CHARS) to true
        }
    }

    /**
     * Stage [sources] under `root/<id>/`.
     *
     * @throws IllegalStateException when the inbox directory cannot be
     *   created.
     */
    fun receive(
        root: File,
        id: String,
        subject: String?,
        texts: List<String>,
        sources: List<Source>,
        maxFile: Long = MAX_FILE_BYTES,
        maxTotal: Long = MAX_TOTAL_BYTES,
    ): Result {
        val dir = File(root, id).also {
            check(it.isDirectory || it.mkdirs()) { "cannot create $it" }
        }
        val (text, truncated) = draftText(subject, texts)
        val items = ArrayList<Item>()
        val skipped = ArrayList<Pair<String, Skip>>()
        var total = 0L
        for ((index, source) in sources.withIndex()) {
            val wanted = GuestPaths.sanitizeName(source.name)
            // A negative declared size means unknown.
            val size = source.size?.takeIf { it >= 0L }
            when {
                // The index counts every source, including earlier skipped ones, so source eleven
                // onward is always skipped.
                index >= MAX_ITEMS -> skipped += wanted to Skip.COUNT
                size != null && size > maxFile -> skipped += wanted to Skip.SIZE
                // Only a declared size can be rejected up front; an unknown size is stopped by the
                // copy cap below.
                size != null && total + size > maxTotal -> skipped += wanted to Skip.TOTAL
                else -> {
                    val target = GuestPaths.createUnique(dir, wanted)
                    // Copy under a hard cap of the byte budget left. The
                    // declared size is a hint and can be absent or wrong.
                    val cap = minOf(maxFile, maxTotal - total)
                    val bytes = try {
                        source.open()?.use { input ->
                            target.outputStream().use { copyCapped(input, it, cap) }
                        }
                    } catch (_: Exception) {
                        // A failure from open, read or write is reported as UNREADABLE, including
                        // a failed write to the inbox.
                        null
                    }
                    when {
                        bytes == null -> {
                            target.delete()
                            skipped += wanted to Skip.UNREADABLE
                        }
                        bytes < 0 -> {
                            target.delete()
                            // Attribute the skip to the budget that bound the
                            // copy: the total when it left less than a full file.
                            skipped += wanted to if (total + maxFile > maxTotal) Skip.TOTAL else Skip.SIZE
                        }
                        else -> {
                            total += bytes
                            // Unknown types are stored as opaque bytes.
                            items += Item(target, source.mime ?: "application/octet-stream")
                        }
                    }
                }
            }
        }
        return Result(dir, text, truncated, items, skipped)
    }

    /**
     * Move the named staged files into [target] and delete the staging
     * directory, even when the move fails.
     *
     * [target] is null when nothing was chosen, in which case only the
     * directory is deleted. Returns the moved files; nothing happens for a
     * malformed or missing [id].
     */
    fun finish(root: File, id: String, names: List<String>, target: File?): List<File> {
        val dir = shareDir(root, id) ?: return emptyList()
        val saved = mutableListOf<File>()
        try {
            if (target != null && names.isNotEmpty()) {
                check(target.isDirectory || target.mkdirs()) { "cannot create $target" }
                for (name in names) {
                    val staged = File(dir, name)
                    // A name must not reach outside the staging directory.
                    if (!staged.isFile || staged.parentFile?.canonicalFile != dir.canonicalFile) {
                        continue
                    }
                    val dest = GuestPaths.createUnique(target, staged.name)
                    if (!staged.renameTo(dest)) {
                        // Crossing filesystems: fall back to a copy.
                        staged.copyTo(dest, overwrite = true)
                    }
                    saved += dest
                }
            }
        } finally {
            // Runs even when the target check throws; the exception still propagates after
            // cleanup.
            dir.deleteRecursively()
        }
        return saved
    }

    /**
     * The staging directory for [id], or null when the id is malformed or no
     * such directory exists.
     *
     * `/`, `.` and `\` are outside the pattern, so the id cannot traverse out
     * of [root].
     */
    private fun shareDir(root: File, id: String): File? {
        // Ids are 1 to 64 letters, digits or hyphens.
        if (!id.matches(Regex("[A-Za-z0-9-]{1,64}"))) return null
        return File(root, id).takeIf { it.isDirectory }
    }

    /**
     * Delete every entry under [root] except the one named [keep].
     */
    fun sweep(root: File, keep: String?) {
        // A missing root gives null and nothing happens; a null keep deletes every entry.
        root.listFiles()?.forEach { dir ->
            if (dir.name != keep) dir.deleteRecursively()
        }
    }

    /**
     * Copy [input] to [output] and return the bytes copied, or -1 once more
     * than [max] bytes would be written.
     */
    fun copyCapped(input: InputStream, output: OutputStream, max: Long): Long {
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return copied
            copied += read
            // Checked before writing, so output never exceeds max bytes. A stream of exactly max
            // bytes still succeeds, and an overshoot leaves a partial file for the caller to
            // delete.
            if (copied > max) return -1L
            output.write(buffer, 0, read)
        }
    }
}

package com.sellatia.agent.device

import com.sellatia.agent.runtime.TarExtractor
import com.sellatia.agent.runtime.deleteTree
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Installs skills, each a gzip'd tar, into the engine's `skills` directory under its slug, and keeps
 * in `skills.json` beside it the version of each skill this app installed there.
 */
object SkillInstaller {
    private val SLUG = Regex("[a-z0-9]+(-[a-z0-9]+)*")

    /** Lower-case letters and digits in dash-separated words: one safe directory name. */
    fun validSlug(slug: String): Boolean = slug.length <= 64 && SLUG.matches(slug)

    /** Null when no skill of that name is there, "foreign" when this app did not install it, else its version. */
    fun state(engine: File, slug: String): String? {
        if (!File(engine, "skills/$slug").exists()) return null
        return records(engine).optString(slug).ifEmpty { "foreign" }
    }

    /**
     * Downloads the archive through [open], refuses it when it is larger than [size] or its sha256
     * differs, unpacks it beside the skills and only then swaps it in for an earlier install. A
     * foreign skill of the same name is replaced only with [replaceForeign].
     */
    @Synchronized
    fun install(
        engine: File,
        slug: String,
        version: String,
        url: String,
        sha256: String,
        size: Long,
        replaceForeign: Boolean,
        open: (String) -> InputStream,
    ) {
        require(validSlug(slug)) { "not a valid skill name: $slug" }
        if (!replaceForeign && state(engine, slug) == "foreign") {
            throw IOException("a skill named $slug is already installed")
        }
        val target = File(engine, "skills/$slug")
        val work = File(engine, ".skills-tmp/$slug")
        work.deleteTree()
        work.mkdirs()
        try {
            val archive = File(work, "download")
            val digest = MessageDigest.getInstance("SHA-256")
            val copied = open(url).use { input ->
                archive.outputStream().use { ShareInbox.copyCapped(DigestInputStream(input, digest), it, size) }
            }
            if (copied < 0) throw IOException("the download is larger than $size bytes")
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(sha256, ignoreCase = true)) throw IOException("the download's sha256 does not match")
            val tree = File(work, "tree")
            GZIPInputStream(archive.inputStream()).use { TarExtractor(tree).extract(it) }
            target.parentFile?.mkdirs()
            val old = File(work, "old")
            if (target.exists() && !target.renameTo(old)) throw IOException("could not replace $slug")
            if (!tree.renameTo(target)) {
                old.renameTo(target)
                throw IOException("could not install $slug")
            }
            val records = records(engine).put(slug, version)
            File(engine, "skills.json").writeText(records.toString())
        } finally {
            work.deleteTree()
        }
    }

    private fun records(engine: File): JSONObject =
        File(engine, "skills.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
}

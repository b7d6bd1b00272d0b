package com.sellatia.agent.runtime

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.security.DigestInputStream
import java.security.MessageDigest
import org.json.JSONObject
import org.tukaani.xz.XZInputStream

/**
 * Installs the bundled guest rootfs into app-private storage: extract the
 * bundled xz tar, verify its sha256, then swap it into place and record the
 * result in an install marker.
 */
class RuntimeInstaller(private val context: Context, private val manifest: RuntimeManifest) {

    private val base = File(context.filesDir, "runtime")
    val rootfs: File = File(base, "rootfs")
    private val staging = File(base, "rootfs.tmp")
    private val retired = File(base, "rootfs.old")
    private val marker = File(base, "installed.json")

    /**
     * A missing rootfs directory or an unparseable marker both count as not installed.
     */
    private fun installed(): JSONObject? = if (rootfs.isDirectory && marker.isFile) {
        runCatching { JSONObject(marker.readText()) }.getOrNull()
    } else null

    /**
     * An empty version is reported as none.
     */
    fun installedVersion(): String? = installed()?.optString("runtimeVersion")?.takeIf { it.isNotEmpty() }

    fun isCurrent(): Boolean {
        val m = installed() ?: return false
        return m.optString("runtimeVersion") == manifest.runtimeVersion &&
            m.optString("sha256").equals(manifest.sha256, ignoreCase = true)
    }

    fun storage(): StorageCheck =
        StorageCheck(if (isCurrent()) 0L else spaceNeeded(compressedSize()), freeBytes())

    private fun compressedSize(): Long =
        if (manifest.size > 0) manifest.size
        else runCatching {
            context.assets.openFd("runtime/${manifest.rootfsFile}").use { it.length }
        }.getOrDefault(0L)

    private fun freeBytes(): Long {
        // The override file is honoured only in debuggable builds.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            File(context.filesDir, "free-bytes.override").takeIf { it.isFile }?.let { file ->
                file.readText().trim().toLongOrNull()?.let { return it }
            }
        }
        return context.filesDir.usableSpace
    }

    fun install(onProgress: (done: Long, total: Long) -> Unit) {
        base.mkdirs()
        // Clear any debris from an interrupted run before starting.
        staging.deleteTree()
        retired.deleteTree()

        val storage = storage()
        if (!storage.enough) throw InsufficientStorageException(storage)

        try {
            unpack(onProgress)
        } catch (e: Throwable) {
            staging.deleteTree()
            throw e
        }

        // Dropping the marker first means an interruption from here on leaves installed() null, so
        // isCurrent() is false and the next run reinstalls.
        marker.delete()
        // Two renames briefly leave neither tree in place.
        if (rootfs.exists() && !rootfs.renameTo(retired)) {
            throw IOException("could not replace the old rootfs")
        }
        if (!staging.renameTo(rootfs)) {
            throw IOException("could not activate the rootfs")
        }
        // Flush the renamed tree to disk before the marker claims it is installed.
        syncFilesystems()
        marker.writeText(
            JSONObject()
                .put("runtimeVersion", manifest.runtimeVersion)
                .put("sha256", manifest.sha256)
                .toString(),
        )
        // The old tree is removed only after the new marker is written.
        retired.deleteTree()
    }

    private fun unpack(onProgress: (Long, Long) -> Unit) {
        staging.mkdirs()
        val total = manifest.size
        val digest = MessageDigest.getInstance("SHA-256")
        var reported = 0L

        context.assets.open("runtime/${manifest.rootfsFile}", AssetManager.ACCESS_STREAMING).use { asset ->
            val counted = DigestInputStream(asset, digest).let { digested ->
                CountingStream(digested) { read ->
                    if (read - reported >= PROGRESS_STEP) {
                        reported = read
                        onProgress(read, total)
                    }
                }
            }
            // The buffer sits above the counter, so counting sees bulk reads rather than single
            // bytes.
            val xz = XZInputStream(counted.buffered(65536))
            TarExtractor(staging).extract(xz)
            // Read both streams to their end so the digest covers the whole asset.
            val buf = ByteArray(65536)
            // Drain the xz stream, then the raw stream, so the digest also covers bytes after the
            // tar end marker and the xz trailer.
            while (xz.read(buf) >= 0) Unit
            while (counted.read(buf) >= 0) Unit
        }

        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // Both sides are lowercase hex: "%02x" here, and load() lowercases the manifest value.
        if (actual != manifest.sha256) {
            throw IOException("runtime package is corrupt (sha256 mismatch)")
        }
        onProgress(total, total)

        // Empty top-level directories expected inside the rootfs.
        for (dir in listOf("root", "tmp", "dev", "proc", "sys")) {
            // Created only after the digest has been verified.
            File(staging, dir).mkdirs()
        }
    }

    /**
     * Remove the installed runtime so the next install starts fresh.
     * `filesDir/runtime` is always removed. Unless [keepHome] is set, the
     * home directory is cleared as well, sparing [USER_WORK]; those paths
     * are removed only when [deleteProjects] is set.
     *
     * Symlinks are removed without being followed.
     */
    fun reset(keepHome: Boolean = true, deleteProjects: Boolean = false) {
        resetTargets(context.filesDir, keepHome, deleteProjects).forEach { it.deleteTree() }
    }

    private class CountingStream(
        input: InputStream,
        private val onRead: (Long) -> Unit,
    ) : FilterInputStream(input) {
        private var count = 0L

        override fun read(): Int {
            val value = super.read()
            // The -1 returned at end of stream is not counted.
            if (value >= 0) advance(1)
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            if (read > 0) advance(read.toLong())
            return read
        }

        private fun advance(read: Long) {
            count += read
            onRead(count)
        }
    }

    companion object {
        private const val PROGRESS_STEP = 512L * 1024

        /**
         * The user's own files under home, which are removed only when
         * that is asked for explicitly.
         */
        val USER_WORK = listOf(
            "projects",
            ".local/share",
            ".waku/projects",
            ".waku/worktrees",
        )

        /**
         * Bytes needed to install: the compressed size times [UNPACK_FACTOR].
         */
        fun spaceNeeded(compressedSize: Long): Long = compressedSize.coerceAtLeast(0) * UNPACK_FACTOR

        /**
         * Everything to remove, in order, with `filesDir/runtime` first.
         * Never contains a target whose parent resolves outside [filesDir].
         */
        fun resetTargets(filesDir: File, keepHome: Boolean, deleteProjects: Boolean): List<File> {
            val runtime = File(filesDir, "runtime")
            val home = File(filesDir, "home")
            val userWork = USER_WORK.map { File(home, it) }
            val out = mutableListOf(
                File(runtime, "installed.json"),
                File(runtime, "rootfs"),
                File(runtime, "rootfs.tmp"),
                File(runtime, "rootfs.old"),
            )
            // exists() || isLink also catches dangling symlinks.
            if (deleteProjects) out += userWork.filter { it.exists() || isLink(it) }
            if (!keepHome) collect(home, userWork, out)
            // The separator stops a sibling such as "files2" from matching the "files" prefix.
            // Only the parent is canonicalized, so a target that is itself a symlink stays in the
            // list and deleteTree removes the link alone.
            val prefix = filesDir.canonicalPath + File.separator
            return out.filter { target ->
                val parent = target.parentFile ?: return@filter false
                (parent.canonicalPath + File.separator + target.name).startsWith(prefix)
            }
        }

        private fun collect(dir: File, keep: List<File>, out: MutableList<File>) {
            val children = dir.list() ?: return
            for (name in children.sorted()) {
                val child = File(dir, name)
                when {
                    // File equality compares paths, so the entries are matched by their path as
                    // built here.
                    child in keep -> continue
                    // The trailing separator keeps "proj" from counting as a parent of "projects".
                    keep.any { it.path.startsWith(child.path + File.separator) } -> {
                        // Holds kept data but is not itself kept: descend.
                        // A symlink is removed whole, never followed.
                        if (!isLink(child)) collect(child, keep, out)
                    }
                    else -> out += child
                }
            }
        }

        // java.io.File.exists() is false for a dangling symlink.
        private fun isLink(file: File): Boolean =
            Files.isSymbolicLink(file.toPath())

        const val UNPACK_FACTOR = 3L

        private fun syncFilesystems() {
            val process = ProcessBuilder("/system/bin/sync")
                .redirectErrorStream(true)
                .start()
            // Read the merged output so the child process cannot block on a full pipe.
            process.inputStream.use { it.readBytes() }
            process.waitFor()
        }
    }
}

/**
 * Remove this file recursively and unconditionally. Reads link metadata
 * and never descends through a symbolic link.
 */
fun File.deleteTree() {
    val stat = try {
        Os.lstat(path)
    } catch (e: ErrnoException) {
        // A path that cannot be lstat'ed, such as a missing one, is a no-op.
        return
    }
    val mode = stat.st_mode
    if (OsConstants.S_ISDIR(mode)) {
        // Give the owner rwx so the directory can be listed and emptied.
        if (mode and OsConstants.S_IRWXU != OsConstants.S_IRWXU) {
            // A chmod failure is ignored, and deletion is still attempted.
            runCatching { Os.chmod(path, OsConstants.S_IRWXU) }
        }
        list()?.forEach { File(this, it).deleteTree() }
    }
    delete()
}

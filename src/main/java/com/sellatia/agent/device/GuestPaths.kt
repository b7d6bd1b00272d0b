package com.sellatia.agent.device

import android.content.Context
import java.io.File

/**
 * Maps the paths the guest sees under proot to host files and back. Guest `/root` is
 * `filesDir/home` and guest `/tmp` is `cacheDir/proot-tmp`, the two binds DaemonProcess makes; every
 * other absolute guest path lies in the rootfs, `filesDir/runtime/rootfs`.
 */
object GuestPaths {
    fun home(context: Context): File = File(context.filesDir, "home")

    /** Host directories with their guest prefix, most specific first. */
    private fun roots(context: Context): List<Pair<File, String>> = listOf(
        home(context) to "/root",
        File(context.cacheDir, "proot-tmp") to "/tmp",
        File(context.filesDir, "runtime/rootfs") to "",
    )

    /** A null, relative or `..` path is refused with an IllegalArgumentException. */
    fun toHost(context: Context, guestPath: String?): File {
        require(guestPath != null && guestPath.startsWith("/")) { "not an absolute guest path: $guestPath" }
        val parts = guestPath.split('/').filter { it.isNotEmpty() && it != "." }
        require(".." !in parts) { "a guest path may not contain ..: $guestPath" }
        val (base, prefix) = roots(context).first { (_, prefix) -> prefix.isEmpty() || "/${parts.firstOrNull()}" == prefix }
        return parts.drop(if (prefix.isEmpty()) 0 else 1).fold(base, ::File)
    }

    /** The guest path of a host file that lies under one of the guest's roots. */
    fun toGuest(context: Context, file: File): String {
        val path = file.absolutePath
        for ((root, prefix) in roots(context)) {
            val base = root.absolutePath
            if (path == base) return prefix.ifEmpty { "/" }
            if (path.startsWith(base + File.separator)) return prefix + path.substring(base.length)
        }
        throw IllegalArgumentException("not a guest file: $file")
    }

    /**
     * Creates a new, empty file of the sanitized [name] in [dir]; a taken name gets a counter before
     * its extension, e.g. `notes-2.txt`.
     */
    fun createUnique(dir: File, name: String?): File {
        val clean = sanitizeName(name)
        val dot = clean.lastIndexOf('.').takeIf { it > 0 } ?: clean.length
        var file = File(dir, clean)
        var n = 1
        while (!file.createNewFile()) {
            n++
            file = File(dir, "${clean.substring(0, dot)}-$n${clean.substring(dot)}")
        }
        return file
    }

    /** A file name for [name]: separators replaced, never empty, `.` or `..`. */
    fun sanitizeName(name: String?): String {
        val clean = name.orEmpty().replace('/', '_').replace('\\', '_').trim()
        return if (clean.isEmpty() || clean == "." || clean == "..") "file" else clean
    }
}

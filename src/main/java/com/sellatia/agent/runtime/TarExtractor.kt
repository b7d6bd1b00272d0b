package com.sellatia.agent.runtime

import android.system.Os
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * Unpacks a tar stream into [dir]: directories, regular files with their modes, symbolic links and
 * hard links (commons-compress reads the headers, GNU and pax long names included). An entry that
 * would land outside [dir], also through a link unpacked before it, is refused with an IOException.
 */
class TarExtractor(dir: File) {
    private val root = dir.canonicalFile

    /** Reads entries up to the tar's end marker and leaves [input] open for the caller. */
    fun extract(input: InputStream) {
        val tar = TarArchiveInputStream(input)
        while (true) {
            val entry = tar.nextEntry ?: break
            val target = inside(entry.name)
            if (entry.isDirectory) {
                target.mkdirs()
                continue
            }
            target.parentFile?.mkdirs()
            // An entry replaces what an earlier one left there, never writing through its link.
            Files.deleteIfExists(target.toPath())
            when {
                entry.isSymbolicLink -> Files.createSymbolicLink(target.toPath(), Paths.get(entry.linkName))
                entry.isLink -> Files.createLink(target.toPath(), inside(entry.linkName).toPath())
                entry.isFile -> {
                    target.outputStream().use { tar.copyTo(it) }
                    Os.chmod(target.path, entry.mode and 4095)
                }
            }
        }
    }

    /** The entry's file: its parent resolved through any links, which must stay within [root]. */
    private fun inside(name: String): File {
        val file = File(root, name).normalize()
        if (file == root) return root
        val resolved = File(file.parentFile.canonicalFile, file.name)
        if (!resolved.path.startsWith(root.path + File.separator)) {
            throw IOException("tar entry outside the target directory: $name")
        }
        return resolved
    }
}

package com.sellatia.agent.device

import java.io.File
import java.nio.file.Files

/** The engine's settings file, and the commands its guest can run. */
object EngineFiles {
    private const val SETTINGS = "settings.json"

    /** The guest's PATH, after the home's own bin directories. */
    private val PATH = listOf(
        "/root/.local/bin", "/root/bin",
        "/usr/local/sbin", "/usr/local/bin", "/usr/sbin", "/usr/bin", "/sbin", "/bin",
    )

    /** The settings file's text, or null when there is none. */
    fun read(engine: File): String? = File(engine, SETTINGS).takeIf { it.isFile }?.readText()

    fun write(engine: File, text: String) {
        engine.mkdirs()
        File(engine, SETTINGS).writeText(text)
    }

    /** Whether [command] is an executable file on the guest's PATH, its links followed as the guest would. */
    fun commandExists(rootfs: File, home: File, command: String): Boolean {
        if (command.isEmpty() || '/' in command || command == "." || command == "..") return false
        return PATH.any { dir ->
            resolve(rootfs, home, "$dir/$command")?.let { it.isFile && it.canExecute() } == true
        }
    }

    /**
     * The host file of [guestPath], each link resolved inside the guest: an absolute target starts
     * again at the guest's root and `..` stops there, so no link leads out of the rootfs. Null after
     * 40 links.
     */
    private fun resolve(rootfs: File, home: File, guestPath: String): File? {
        val rest = ArrayDeque(guestPath.split('/'))
        val done = ArrayList<String>()
        var links = 0
        while (rest.isNotEmpty()) {
            when (val name = rest.removeFirst()) {
                "", "." -> {}
                ".." -> done.removeLastOrNull()
                else -> {
                    done += name
                    val path = host(rootfs, home, done).toPath()
                    if (Files.isSymbolicLink(path)) {
                        if (++links > 40) return null
                        val target = Files.readSymbolicLink(path).toString()
                        done.removeLast()
                        if (target.startsWith("/")) done.clear()
                        target.split('/').asReversed().forEach(rest::addFirst)
                    }
                }
            }
        }
        return host(rootfs, home, done)
    }

    /** Guest `/root` is the home directory; the rest lies in the rootfs. */
    private fun host(rootfs: File, home: File, parts: List<String>): File =
        if (parts.firstOrNull() == "root") parts.drop(1).fold(home, ::File) else parts.fold(rootfs, ::File)
}

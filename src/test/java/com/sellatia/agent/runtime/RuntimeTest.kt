/*
 * Tests the runtime plugin and the classes behind it: installing the bundled rootfs, starting and
 * stopping the daemon through a service, storage checks, reset and device info, plus TarExtractor,
 * RuntimeInstaller.resetTargets and LogRing called directly. Starting follows a fixed order. First
 * comes install. Then a start call leaves the phase at starting until host.runServices runs the
 * requested service, after which that start call resolves. The phases checked here are
 * notInstalled, installing, installed, starting, running and error.
 */
package com.sellatia.agent.runtime

import android.content.pm.ApplicationInfo
import com.sellatia.agent.error
import com.sellatia.agent.ok
import com.sellatia.agent.startApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    private val host = startApp()
    private val files = host.app.filesDir
    /**
     * The api key must never appear in the logs.
     */
    private val gateway = """{"gatewayUrl":"https://gateway.test/v1","apiKey":"sk-live-abcdef123456"}"""

    private fun status() = host.ok("LlaiRuntime", "getStatus")

    private fun startDaemon() {
        host.ok("LlaiRuntime", "install")
        val start = host.call("LlaiRuntime", "start", gateway)
        // Calls run one after another on the plugins' thread: once this one answers, start has asked for the service.
        assertEquals("starting", status().getString("phase"))
        host.runServices()
        assertTrue(host.await(start)!!.getBoolean("success"))
    }

    @Test
    fun getStatusGivesTheBundledVersion() {
        val status = status()
        assertEquals("notInstalled", status.getString("phase"))
        // Nothing is installed yet, but the bundled version is already reported.
        assertEquals("standin-1", status.getString("bundledVersion"))
    }

    @Test
    fun checkStorageGivesNeededAndAvailableBytes() {
        val storage = host.ok("LlaiRuntime", "checkStorage")
        assertEquals(RuntimeManifest.load(host.app).size * 3, storage.getLong("needed"))
        assertTrue(storage.getLong("available") > 0)
    }

    @Test
    fun installUnpacksTheRootfsWithProgressAndStatus() {
        val progress = host.call("LlaiRuntime", "addListener", """{"eventName":"progress"}""")
        val status = host.call("LlaiRuntime", "addListener", """{"eventName":"status"}""")
        host.ok("LlaiRuntime", "install")
        // The last progress event reports done equal to total.
        val last = host.events(progress).last()
        assertEquals(last.getLong("total"), last.getLong("done"))
        assertEquals(listOf("installing", "installed"), host.events(status).map { it.getString("phase") })
        assertTrue(File(files, "runtime/rootfs/bin/busybox").canExecute())
        assertTrue(Files.isSymbolicLink(File(files, "runtime/rootfs/bin/sh").toPath()))
        // A second install of the current version sends installed again without an installing
        // status.
        host.ok("LlaiRuntime", "install")
        assertEquals(listOf("installing", "installed", "installed"), host.events(status).map { it.getString("phase") })
    }

    @Test
    fun startRunsTheDaemonAndStopEndsIt() {
        startDaemon()
        val running = status()
        assertEquals("running", running.getString("phase"))
        // The daemon listens on loopback, on some port.
        assertTrue(running.getString("address").matches(Regex("127\\.0\\.0\\.1:\\d+")))
        val token = running.getString("token")
        assertTrue(File(files, "home/.config/llai-agent/gateway.json").readText().contains("gateway.test"))
        val logs = host.ok("LlaiRuntime", "getLogs").getJSONArray("lines").join("\n")
        // Logs mask both the api key and the session token, and neither raw value appears
        // anywhere.
        assertTrue(logs, logs.contains("api_key=***") && logs.contains("token ***"))
        assertFalse(logs.contains("sk-live-abcdef123456") || logs.contains(token))
        // The pid is read from a JSON log line whose quotes may be escaped; /proc/<pid> tells
        // whether that process still exists.
        val pid = Regex("pid\\\\?\":(\\d+)").find(logs)!!.groupValues[1]
        assertTrue(File("/proc/$pid").exists())
        host.ok("LlaiRuntime", "stop")
        assertEquals("installed", status().getString("phase"))
        assertFalse(File("/proc/$pid").exists())
    }

    @Test
    fun theNotificationsStopActionStopsTheDaemon() {
        startDaemon()
        // The notification's Stop action goes through the service, so services are run and time is
        // let pass before the phase is read.
        host.tap("Stop")
        host.runServices()
        host.idle(2000)
        assertEquals("installed", status().getString("phase"))
    }

    @Test
    fun aDaemonThatExitsBeforeItIsReadyFailsTheStart() {
        host.ok("LlaiRuntime", "install")
        val daemon = File(files, "runtime/rootfs/opt/llai/daemon")
        // Patches the daemon script to exit 1 right after its --bind handling, so it ends before
        // it is ready.
        daemon.writeText(daemon.readText().replace("--bind)\n", "--bind)\n  exit 1\n"))
        val start = host.call("LlaiRuntime", "start", gateway)
        assertEquals("starting", status().getString("phase"))
        host.runServices()
        assertFalse(host.await(start)!!.getBoolean("success"))
        assertEquals("error", status().getString("phase"))
    }

    @Test
    fun startWithoutAnApiKeyIsRejected() {
        host.ok("LlaiRuntime", "install")
        // An empty apiKey is rejected and the phase stays installed.
        host.error("LlaiRuntime", "start", """{"gatewayUrl":"https://gateway.test","apiKey":""}""")
        assertEquals("installed", status().getString("phase"))
    }

    @Test
    fun resetRemovesRuntimeAndHomeButKeepsProjects() {
        host.ok("LlaiRuntime", "install")
        File(files, "home/projects/app").mkdirs()
        File(files, "home/projects/app/main.kt").writeText("keep")
        File(files, "home/notes.txt").writeText("drop")
        // keepHome false removes home, but its projects folder survives because deleteProjects is
        // false.
        host.ok("LlaiRuntime", "reset", """{"keepHome":false,"deleteProjects":false}""")
        assertFalse(File(files, "runtime/rootfs").exists() || File(files, "home/notes.txt").exists())
        assertEquals("keep", File(files, "home/projects/app/main.kt").readText())
        assertEquals("notInstalled", status().getString("phase"))
    }

    @Test
    fun deviceInfoGivesAbisSdkAndFreeBytes() {
        val info = host.ok("LlaiRuntime", "deviceInfo")
        assertTrue(info.getJSONArray("abis").length() > 0)
        // The test setup runs at SDK 35.
        assertEquals(35, info.getInt("sdk"))
        assertTrue(info.getLong("freeBytes") > 0)
    }

    @Test
    fun aCorruptRootfsFailsAndLeavesNoStagingTree() {
        val real = RuntimeManifest.load(host.app)
        // Same manifest but with a sha256 that the rootfs does not match, so install fails and
        // must remove its staging tree.
        val corrupt = RuntimeManifest(real.runtimeVersion, real.rootfsFile, "0".repeat(64), real.size, real.daemonPath, real.guestEnv)
        val installer = RuntimeInstaller(host.app, corrupt)
        assertThrows(IOException::class.java) { installer.install { _, _ -> } }
        assertFalse(File(files, "runtime/rootfs.tmp").exists() || installer.isCurrent())
    }

    @Test
    fun notEnoughStorageIsRefusedBeforeUnpacking() {
        // Marks the app debuggable and writes a free-bytes override of 1000, so install sees too
        // little space.
        host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        File(files, "free-bytes.override").writeText("1000")
        assertTrue(host.error("LlaiRuntime", "install").getString("message").startsWith("not enough storage"))
        assertFalse(File(files, "runtime/rootfs.tmp").exists())
        assertEquals("error", status().getString("phase"))
    }

    private fun tar(vararg entries: TarArchiveEntry): ByteArray {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(bytes).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            for (entry in entries) {
                tar.putArchiveEntry(entry)
                // Each regular entry gets `size` bytes of 'x'.
                if (entry.isFile) tar.write(ByteArray(entry.size.toInt()) { 'x'.code.toByte() })
                tar.closeArchiveEntry()
            }
        }
        return bytes.toByteArray()
    }

    /**
     * A regular entry of three bytes with the given mode bits.
     */
    private fun file(name: String, mode: Int) = TarArchiveEntry(name).apply { size = 3; this.mode = mode }

    @Test
    fun tarExtractorUnpacksEveryKindOfEntry() {
        val dir = File(files, "x")
        val long = "a".repeat(120) + "/" + "b".repeat(120)
        TarExtractor(dir).extract(
            tar(
                TarArchiveEntry("bin/"), file("bin/tool", "755".toInt(8)), file("$long/readme", "644".toInt(8)),
                TarArchiveEntry("bin/run", TarArchiveEntry.LF_SYMLINK).apply { linkName = "tool" },
                TarArchiveEntry("bin/copy", TarArchiveEntry.LF_LINK).apply { linkName = "bin/tool" },
            ).inputStream(),
        )
        assertTrue(File(dir, "bin/tool").canExecute())
        assertFalse(File(dir, "$long/readme").canExecute())
        assertEquals("tool", Files.readSymbolicLink(File(dir, "bin/run").toPath()).toString())
        // The hard link shares tool's three 'x' bytes.
        assertEquals("xxx", File(dir, "bin/copy").readText())
    }

    @Test
    fun tarExtractorRefusesEntriesOutsideItsDirectory() {
        val dir = File(files, "x")
        // 420 is octal 644; "../evil" would land in filesDir.
        assertThrows(IOException::class.java) { TarExtractor(dir).extract(tar(file("../evil", 420)).inputStream()) }
        // up links to dir's parent, so up/evil would also land in filesDir; extract resolves the
        // parent through the link and refuses it.
        val throughLink = tar(TarArchiveEntry("up", TarArchiveEntry.LF_SYMLINK).apply { linkName = ".." }, file("up/evil", 420))
        assertThrows(IOException::class.java) { TarExtractor(dir).extract(throughLink.inputStream()) }
        assertFalse(File(files, "evil").exists())
        val outside = File(files, "outside").apply { writeText("kept") }
        // f is first a link to the outside file; the regular f entry after it deletes the link and
        // writes a new file, so the outside file keeps its text.
        TarExtractor(dir).extract(tar(TarArchiveEntry("f", TarArchiveEntry.LF_SYMLINK).apply { linkName = outside.path }, file("f", 420)).inputStream())
        assertEquals("kept", outside.readText())
    }

    @Test
    fun resetTargetsKeepUserWorkAndNeverLeaveFilesDir() {
        val outside = Files.createTempDirectory("outside").toFile()
        File(files, "home/projects").mkdirs()
        File(files, "home/.waku/projects").mkdirs()
        File(files, "home/.waku/cache").mkdirs()
        File(files, "home/notes").mkdirs()
        // Relative to filesDir: the runtime's installed.json, rootfs, staging and old trees, then
        // home's entries except projects and .waku/projects.
        val targets = RuntimeInstaller.resetTargets(files, keepHome = false, deleteProjects = false).map { it.relativeTo(files).path }
        assertEquals(
            listOf("runtime/installed.json", "runtime/rootfs", "runtime/rootfs.tmp", "runtime/rootfs.old", "home/.waku/cache", "home/notes"),
            targets,
        )
        // With deleteProjects true a projects folder is among the targets.
        assertTrue(RuntimeInstaller.resetTargets(files, keepHome = true, deleteProjects = true).any { it.name == "projects" })
        File(files, "home").deleteRecursively()
        // home becomes a link to a directory outside filesDir; then only runtime/ paths are
        // targets, nothing reached through home.
        Files.createSymbolicLink(File(files, "home").toPath(), outside.toPath())
        File(outside, "other").mkdirs()
        assertTrue(RuntimeInstaller.resetTargets(files, keepHome = false, deleteProjects = true).all { it.path.startsWith(files.path + "/runtime/") })
    }

    @Test
    fun logRingRedactsSecretsAndCredentialShapedText() {
        // Keeps the last two lines.
        val ring = LogRing(2)
        ring.addSecret("hunter2-password")
        ring.addSecret("short")
        // hunter2-password is masked, while the registered "short" stays, so a secret that short
        // is not masked.
        assertEquals("login *** as short", ring.add("login hunter2-password as short"))
        // Credential shapes are masked without being registered: a token= value, a quoted apiKey
        // value and a Bearer value.
        assertEquals("""token=*** "apiKey": "***" Authorization: Bearer ***""", ring.add("""token=abc123 "apiKey": "k-1" Authorization: Bearer xyz"""))
        ring.add("third")
        // The ring holds two lines, so the first is gone and tail(5) gives only the two kept.
        assertEquals(listOf("""token=*** "apiKey": "***" Authorization: Bearer ***""", "third"), ring.tail(5))
    }
}

/*
 * Tests skill installs: a download over HTTPS from a local test server, sha256 and size checks,
 * unpacking a gzip tar into skills/<slug> under the engine's config directory, and the state
 * reported per slug. Each test instance builds one archive with a single SKILL.md holding "skill",
 * and its digest, so install can be given the true hash or a wrong one. SkillInstaller and
 * EngineFiles are also called directly for the slug rules, a failed update, and command lookup in
 * a rootfs.
 */
package com.sellatia.agent.device

import com.sellatia.agent.error
import com.sellatia.agent.ok
import com.sellatia.agent.startApp
import com.sellatia.agent.stubs.HttpsFileServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkillsTest {
    private val host = startApp()
    private val engine = File(host.app.filesDir, "home/.config/llai-agent")
    /**
     * A gzip tar with one 5-byte entry, written under the cache's downloads directory.
     */
    private val archive = File(host.app.cacheDir, "downloads/skill.tgz").apply {
        parentFile!!.mkdirs()
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GZIPOutputStream(bytes)).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("SKILL.md").apply { size = 5 })
            tar.write("skill".toByteArray())
            tar.closeArchiveEntry()
        }
        writeBytes(bytes.toByteArray())
    }
    /**
     * Lower-case hex SHA-256 of the whole .tgz file, the form passed to install as sha256.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(archive.readBytes()).joinToString("") { "%02x".format(it) }

    private fun install(slug: String, sha: String = sha256, replace: Boolean = false): JSONObject {
        // The server serves the archive's directory and is closed once the install call has been
        // awaited.
        HttpsFileServer(archive.parentFile).use { server ->
            val options = JSONObject().put("slug", slug).put("version", "1.0.0").put("url", server.url("skill.tgz"))
                .put("sha256", sha).put("size", archive.length()).put("replace", replace)
            return host.await(host.call("LlaiSkills", "install", options.toString()))!!
        }
    }

    /**
     * Bad/Slug has a capital letter and a slash, so states leaves it out and holds only the valid
     * slug.
     */
    private fun state(slug: String) = host.ok("LlaiSkills", "states", """{"slugs":["$slug","Bad/Slug"]}""").getJSONObject("states")

    @Test
    fun statesGivesEachValidSlugsState() {
        // A slug that was never installed maps to JSON null.
        assertEquals("""{"web-search":null}""", state("web-search").toString())
    }

    @Test
    fun installDownloadsChecksAndUnpacksTheSkill() {
        assertTrue(install("web-search").getBoolean("success"))
        assertEquals("1.0.0", state("web-search").getString("web-search"))
        assertEquals("skill", File(engine, "skills/web-search/SKILL.md").readText())
    }

    @Test
    fun aWrongSha256IsRejectedAndLeavesNothingBehind() {
        assertFalse(install("web-search", sha = "0".repeat(64)).getBoolean("success"))
        assertFalse(File(engine, "skills/web-search").exists())
        // A failed install leaves nothing behind in the temporary directory.
        assertEquals(0, File(engine, ".skills-tmp").list()!!.size)
    }

    @Test
    fun aForeignSkillIsReplacedOnlyWhenAsked() {
        // A skills folder made outside the installer reads as foreign; install refuses it with
        // FOREIGN unless replace is set.
        File(engine, "skills/notes").mkdirs()
        assertEquals("foreign", state("notes").getString("notes"))
        assertEquals("FOREIGN", install("notes").getJSONObject("error").getString("code"))
        assertTrue(install("notes", replace = true).getBoolean("success"))
        assertEquals("1.0.0", state("notes").getString("notes"))
    }

    @Test
    fun engineSettingsAreWrittenAndReadWhole() {
        // With no settings file the text is null; a write without text is rejected.
        assertTrue(host.ok("LlaiSkills", "readEngineSettings").isNull("text"))
        host.ok("LlaiSkills", "writeEngineSettings", """{"text":"{\"model\":\"fast\"}"}""")
        assertEquals("""{"model":"fast"}""", host.ok("LlaiSkills", "readEngineSettings").getString("text"))
        host.error("LlaiSkills", "writeEngineSettings")
    }

    @Test
    fun commandExistsLooksInTheInstalledRuntime() {
        // The runtime is installed first so that the rootfs holding sh exists.
        host.ok("LlaiRuntime", "install")
        assertTrue(host.ok("LlaiSkills", "commandExists", """{"command":"sh"}""").getBoolean("exists"))
        assertFalse(host.ok("LlaiSkills", "commandExists", """{"command":"no-such-tool"}""").getBoolean("exists"))
    }

    @Test
    fun slugsAreSingleSafeNames() {
        for (slug in listOf("a", "web-search", "x1-2")) assertTrue(slug, SkillInstaller.validSlug(slug))
        // Capitals, slashes, underscores, dots, a leading or trailing hyphen, an empty slug and 65
        // characters are all refused.
        for (slug in listOf("", "Web", "a/b", "..", "-a", "a-", "a_b", "a".repeat(65))) assertFalse(slug, SkillInstaller.validSlug(slug))
    }

    @Test
    fun aFailedInstallLeavesTheEarlierOneInPlace() {
        // The opener ignores the URL and returns a fresh stream over the local archive each time.
        val open = { _: String -> archive.inputStream() }
        SkillInstaller.install(engine, "notes", "1.0.0", "u", sha256, archive.length(), false, open)
        val error = assertThrows(IOException::class.java) {
            // A declared size one byte short of the archive makes the download exceed it, so the
            // update fails with a "larger" message while version 1.0.0 and its SKILL.md stay in
            // place.
            SkillInstaller.install(engine, "notes", "2.0.0", "u", sha256, archive.length() - 1, false, open)
        }
        assertTrue(error.message!!.contains("larger"))
        assertEquals("1.0.0", SkillInstaller.state(engine, "notes"))
        assertTrue(File(engine, "skills/notes/SKILL.md").isFile)
    }

    @Test
    fun commandExistsFollowsLinksInsideTheRootfsOnly() {
        val rootfs = File(host.app.filesDir, "guest")
        val home = File(host.app.filesDir, "guest-home")
        val tool = File(rootfs, "bin/tool").apply { parentFile!!.mkdirs(); writeText("#!/bin/sh"); setExecutable(true) }
        File(rootfs, "usr/bin").mkdirs()
        // abs points at /bin/tool, which exists only inside the rootfs, so it is found by
        // resolving the link within the rootfs.
        Files.createSymbolicLink(File(rootfs, "usr/bin/abs").toPath(), File("/bin/tool").toPath())
        // up climbs past the rootfs towards /usr/bin/env, so it does not count as found.
        Files.createSymbolicLink(File(rootfs, "usr/bin/up").toPath(), File("../../../../../../../../usr/bin/env").toPath())
        File(home, ".local/bin/mine").apply { parentFile!!.mkdirs(); writeText("x"); setExecutable(true) }
        assertTrue(tool.canExecute())
        // mine is found in the home's .local/bin; a name with a path part is refused.
        val found = listOf("tool", "abs", "up", "mine", "../bin/tool").map { EngineFiles.commandExists(rootfs, home, it) }
        assertEquals(listOf(true, true, false, true, false), found)
    }
}

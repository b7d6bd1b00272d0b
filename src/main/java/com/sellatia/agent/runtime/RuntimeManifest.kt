package com.sellatia.agent.runtime

import android.content.Context
import org.json.JSONObject

/**
 * Describes the bundled runtime, read from assets/runtime/manifest.json.
 */
class RuntimeManifest(
    val runtimeVersion: String,
    /** Rootfs asset file name. */
    val rootfsFile: String,
    /** sha256 of the rootfs asset, lowercase hex. */
    val sha256: String,
    /** Compressed asset size in bytes. */
    val size: Long,
    /** In-rootfs daemon entry point. */
    val daemonPath: String,
    /** KEY=VALUE guest environment. */
    val guestEnv: Map<String, String>,
) {
    companion object {
        fun load(context: Context): RuntimeManifest {
            val text = context.assets.open("runtime/manifest.json").bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // "rootfs", "runtimeVersion" and "daemonPath" are required; a missing one throws
            // JSONException.
            val rootfs = json.getJSONObject("rootfs")
            // guestEnv is optional; when absent the map is empty.
            val envJson = json.optJSONObject("guestEnv")
            val env = mutableMapOf<String, String>()
            if (envJson != null) {
                val keys = envJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    env[key] = envJson.getString(key)
                }
            }
            return RuntimeManifest(
                runtimeVersion = json.getString("runtimeVersion"),
                rootfsFile = rootfs.getString("file"),
                sha256 = rootfs.getString("sha256").lowercase(),
                size = rootfs.optLong("size", 0L),
                daemonPath = json.getString("daemonPath"),
                guestEnv = env,
            )
        }
    }
}

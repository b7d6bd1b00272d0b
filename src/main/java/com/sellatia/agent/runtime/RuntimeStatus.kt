/*
 * Runtime state snapshot; every field except phase and bundledVersion is optional, defaulting to
 * null.
 */
package com.sellatia.agent.runtime

data class RuntimeStatus(
    val phase: String,
    val bundledVersion: String,
    val installedVersion: String? = null,
    val address: String? = null,
    val token: String? = null,
    val protocolVersion: Int? = null,
    val error: String? = null,
)

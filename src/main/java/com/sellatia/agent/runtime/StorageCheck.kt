/*
 * Space needed versus available; enough is true when equal, e.g. 100 and 100.
 */
package com.sellatia.agent.runtime

data class StorageCheck(val needed: Long, val available: Long) {
    val enough get() = available >= needed
}

/*
 * An IOException that carries its StorageCheck, whose needed and available byte counts fill the
 * message.
 */
package com.sellatia.agent.runtime

import java.io.IOException

class InsufficientStorageException(val check: StorageCheck) : IOException(
    "not enough storage: needs ${check.needed} bytes, ${check.available} available",
)

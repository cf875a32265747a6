/*
 * Gives each saved session value a file-backed accessor that loads, saves or erases it, and a
 * missing file loads as null.
 */
package com.caltetix.phoebench.clients.cli

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.uuid.Uuid

/**
 * Files that keep the session between runs, in ~/.phoebench (or the directory named by the
 * system property phoebench.home).
 */
object PersistentStorage {
    /**
     * Resolved once, when the object is first used, so the property has to be set before then.
     */
    private val dir: Path = Paths.get(
        System.getProperty("phoebench.home") ?: Paths.get(System.getProperty("user.home"), ".phoebench").toString()
    )

    class Accessor<T : Any>(private val file: Path, private val parse: (String) -> T?) {
        fun load(): T? = if (Files.isRegularFile(file)) parse(Files.readString(file).trim()) else null

        fun save(value: T) {
            Files.createDirectories(file.parent)
            Files.writeString(file, value.toString())
        }

        fun erase() { Files.deleteIfExists(file) }
    }

    /**
     * A file that holds no valid UUID loads as null instead of throwing.
     */
    fun refreshToken() = Accessor(dir.resolve("refresh-token")) { Uuid.parseOrNull(it) }

    fun server() = Accessor(dir.resolve("server")) { it }
}

/*
 * Keeps each cache key as a UTF-8 text file in one directory, writing a temporary file first and
 * then renaming it onto the key's file.
 */
package com.torrerio.shared.di

import com.torrerio.shared.platform.LocalCache
import java.io.File

/** android：[LocalCache] 默认实现 —— 目录下的 UTF-8 文本文件，先写临时文件再改名替换。 */
internal class FileLocalCache(private val dir: File) : LocalCache {
    override fun get(key: String): String? = File(dir, key).takeIf { it.isFile }?.readText()

    override fun put(key: String, value: String) {
        dir.mkdirs()
        val tmp = File(dir, "$key.tmp")
        tmp.writeText(value)
        // If the rename fails, the temporary file is deleted and the put is dropped without an
        // error.
        if (!tmp.renameTo(File(dir, key))) tmp.delete()
    }

    override fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}

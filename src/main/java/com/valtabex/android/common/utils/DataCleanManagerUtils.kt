/*
 * Measures and clears the internal cache directory and, when external storage is mounted, the
 * external one too, walking each directory tree recursively.
 */
package com.valtabex.android.common.utils

import android.content.Context
import android.os.Environment
import com.valtabex.android.common.byteToMB
import java.io.File

/**
 * 应用缓存 (内部和外部 cache 目录) 的大小和清除
 */
object DataCleanManagerUtils {

    @JvmStatic
    fun getTotalCacheSize(context: Context): String = byteToMB(cacheDirs(context).sumOf { sizeOf(it) })

    @JvmStatic
    fun cleanAllCache(context: Context) {
        // Deletes the contents of each cache directory but keeps the directory itself; failed
        // deletions are ignored.
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    private fun cacheDirs(context: Context): List<File> {
        val dirs = mutableListOf(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            context.externalCacheDir?.let { dirs.add(it) }
        }
        return dirs
    }

    /**
     * A directory whose listing is null counts as 0 bytes; a plain file counts its length.
     */
    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0 else file.length()
}

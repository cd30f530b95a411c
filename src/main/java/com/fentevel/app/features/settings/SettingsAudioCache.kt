/*
 * Sums the byte lengths of every regular file under the app cache's audio_cache folder, walking
 * into subfolders and skipping directory entries.
 */
package com.fentevel.app.features.settings

import android.content.Context
import java.io.File

internal fun audioCacheSize(context: Context): Long {
    val dir = File(context.cacheDir, "audio_cache")
    return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}

/*
 * Records one download with its track, file and progress; by default it starts as DownloadManager
 * pending, with 0 bytes and a total of -1.
 */
package com.fentevel.app.core.data

import android.app.DownloadManager
import com.fentevel.app.core.model.Track

data class SavedDownload(
    val id: Long,
    val track: Track,
    val file: String,
    val status: Int = DownloadManager.STATUS_PENDING,
    val bytes: Long = 0,
    val total: Long = -1,
    val mime: String = "application/octet-stream",
)

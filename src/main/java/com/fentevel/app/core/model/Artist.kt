/*
 * Plain artist record whose listener and minute fields fall back to fixed defaults.
 */
package com.fentevel.app.core.model

data class Artist(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val monthlyListeners: String = "1.2M",
    val listenMinutes: Int = 340,
)

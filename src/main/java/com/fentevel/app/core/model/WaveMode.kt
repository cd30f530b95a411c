/*
 * Describes a wave mode in which only id and label must be given and the rest fall back to
 * defaults.
 */
package com.fentevel.app.core.model

data class WaveMode(
    val id: String,
    val label: String,
    val description: String = "",
    val diversity: String = "default",
    val energy: String = "all",
    val mood: String = "all",
)

/*
 * Holds an immutable listener profile in which every property has a default, so calling
 * UserProfile() with no arguments yields a complete filled-in sample profile.
 */
package com.fentevel.app.core.model

data class UserProfile(
    val displayName: String = "Макс",
    val handle: String = "@maxweavify",
    val id: String = "#52487",
    val avatarInitial: String = "M",
    val level: Int = 2,
    val bio: String = "Слушаю всё от фонка до шугейза ⚡",
    val joinDate: String = "Март 2024",
    val streakDays: Int = 18,
    val peakListeningHour: String = "14:00",
    val tracksPerDay: Int = 42,
    val totalArtists: Int = 158,
    val favoriteWeekday: String = "Пт",
    val hoursListenedMonth: Int = 74,
    val tracksListenedMonth: Int = 1420,
    val playsCountMonth: Int = 2108,
)

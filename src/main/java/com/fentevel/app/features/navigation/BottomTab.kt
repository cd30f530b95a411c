package com.fentevel.app.features.navigation

/**
 * Вкладки нижней навигации: маршрут и подпись.
 */
enum class BottomTab(
    val route: String,
    val label: String,
) {
    /**
     * Each route string names one tab's destination; changing it changes where the tab leads.
     */
    HOME("home", "Главная"),
    LIBRARY("library", "Медиатека"),
    SEARCH("search", "Поиск"),
    PROFILE("profile", "Профиль"),
}

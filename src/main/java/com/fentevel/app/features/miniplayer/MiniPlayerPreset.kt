/*
 * Lists the mini-player geometry presets, each with a label and a description for display.
 */
package com.fentevel.app.features.miniplayer

/**
 * Пресет геометрии мини-плеера: название и описание для отображения.
 */
enum class MiniPlayerPreset(
    val displayName: String,
    val description: String,
) {
    /**
     * Entry names are part of saved data: a look's dock string is resolved with valueOf, so
     * renaming an entry makes that lookup throw.
     */
    CAPSULE(
        displayName = "Капсула",
        description = "Овальный пилл с круговой обложкой и динамическим цветом",
    ),
    STANDARD(
        displayName = "Стандартный",
        description = "Закруглённый прямоугольник с полосой прогресса внизу",
    ),
    MINIMALISM(
        displayName = "Минимализм",
        description = "Компактная узкая карточка с мягкими гранями",
    ),
    DECK(
        displayName = "Колода",
        description = "Обложка на весь фон плеера с градиентом",
    ),
}

/*
 * Holds the preset list of wave modes offered by default.
 */
package com.fentevel.app.core.model

/**
 * Seven WaveMode presets built from six positional strings each; for example, "energetic" differs
 * from "default" beyond its labels only in the fifth argument, "active" instead of "all".
 */
val DEFAULT_WAVE_MODES = listOf(
    WaveMode("default", "Обычная", "Стандартный умный поток", "default", "all", "all"),
    WaveMode("favorite", "Любимое", "Только любимые и знакомые треки", "favorite", "all", "all"),
    WaveMode("diverse", "Незнакомое", "Открытия и новые исполнители", "discover", "all", "all"),
    WaveMode("energetic", "Бодрое", "Энергичный ритм для тренировок", "default", "active", "all"),
    WaveMode("calm", "Спокойное", "Мягкий расслабляющий саунд", "default", "calm", "all"),
    WaveMode("happy", "Веселое", "Позитивный вайб для настроения", "default", "all", "fun"),
    WaveMode("sad", "Грустное", "Меланхоличная атмосфера", "default", "all", "sad"),
)

/*
 * Enumerates the music sources, each with a display name, badge colour and subtitle.
 */
package com.fentevel.app.core.model

/**
 * The subtitle defaults to empty, but every entry below passes its own.
 */
enum class MusicSource(
    val displayName: String,
    val badgeColorHex: Long,
    val subtitle: String = "",
) {
    /**
     * All six entries use the same badge colour value.
     */
    YANDEX("Яндекс Музыка", 0xFFFFFFFF, "Полный поток и Моя волна"),
    SOUNDCLOUD("SoundCloud", 0xFFFFFFFF, "Стриминг и ремиксы"),
    SPOTIFY("Spotify", 0xFFFFFFFF, "Каталог и 30с превью"),
    VK("VK Музыка", 0xFFFFFFFF, "Поиск треков"),
    YOUTUBE("YouTube", 0xFFFFFFFF, "Аудиодорожки"),
    DEEZER("Deezer", 0xFFFFFFFF, "Каталог треков"),
}

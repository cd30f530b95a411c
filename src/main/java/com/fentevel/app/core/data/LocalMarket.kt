/*
 * Keeps the local market state in one MarketEngine held as Compose state and loads it once from
 * SharedPreferences. After init, the engine's save callback writes each state it is given, and
 * equipped looks up the local owner's equipped product for a type in marketCatalog.
 */
package com.fentevel.app.core.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson

object LocalMarket {
    /**
     * Replacing the engine in init notifies Compose readers, and only this object can set it.
     */
    var engine by mutableStateOf(MarketEngine())
        private set
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        val storage = context.getSharedPreferences("fentevel_market", Context.MODE_PRIVATE)
        val gson = Gson()
        // A missing or unreadable saved state falls back to a default MarketState.
        val initial = runCatching { gson.fromJson(storage.getString("state", null), MarketState::class.java) }.getOrNull()
            ?: MarketState()
        // The save callback commits synchronously and throws if the write reports failure.
        engine = MarketEngine(initial) { state ->
            require(storage.edit().putString("state", gson.toJson(state)).commit()) { "Не удалось сохранить рынок" }
        }
        engine.change("local") { }
        // The flag is set last, so if any step above throws, a later call runs init again.
        initialized = true
    }

    fun equipped(type: String): MarketProduct? {
        val item = engine.state.items.firstOrNull {
            // An item matches by the type of its catalog product, not by a field on the item
            // itself.
            it.owner == "local" && it.equipped && marketCatalog.first { product -> product.id == it.productId }.type == type
        } ?: return null
        return marketCatalog.first { it.id == item.productId }
    }
}

/**
 * The first argument is the id that items refer to through productId, and the second is the type
 * that equipped matches on.
 */
val marketCatalog = listOf(
    MarketProduct("title-side-b", "title", "Сторона B", 90),
    MarketProduct("title-after-hours", "title", "После полуночи", 120),
    MarketProduct("title-own-wave", "title", "На своей волне", 100),
    MarketProduct("title-no-genre", "title", "Вне жанра", 140),
    MarketProduct("badge-orbit", "badge", "Орбита", 65),
    MarketProduct("badge-frequency", "badge", "Частота", 75),
    MarketProduct("badge-spark", "badge", "Искра", 85),
    MarketProduct("frame-orbit", "frame", "Тихая орбита", 180),
    MarketProduct("frame-signal", "frame", "Сигнал", 200),
    MarketProduct("frame-film", "frame", "Плёнка", 160),
    MarketProduct("frame-copper", "frame", "Медь", 220),
    MarketProduct("frame-lilac", "frame", "Сиреневый час", 210)
)

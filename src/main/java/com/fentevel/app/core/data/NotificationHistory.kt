/*
 * Keeps a log of in-app notices in Compose state and mirrors it as JSON in shared preferences.
 * init must run first: before it, add, readAll and clear still change the in-memory list, but save
 * writes nothing. Each change assigns a new list, so Compose readers of events and unread
 * recompose.
 */
package com.fentevel.app.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object NotificationHistory {
    private var prefs: SharedPreferences? = null
    private val gson = Gson()
    var events by mutableStateOf<List<AppNotice>>(emptyList())
        private set
    val unread: Int get() = events.count { !it.read }

    fun init(context: Context) {
        // Repeat calls keep the first preferences and the already loaded list.
        if (prefs != null) return
        prefs = context.getSharedPreferences("fentevel_notices", Context.MODE_PRIVATE)
        // A malformed stored value, or JSON that parses to null, falls back to an empty list.
        events = runCatching {
            gson.fromJson<List<AppNotice>>(prefs?.getString("events", "[]"), object : TypeToken<List<AppNotice>>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    private fun save() {
        prefs?.edit()?.putString("events", gson.toJson(events))?.apply()
    }

    fun add(id: String, title: String, message: String) {
        // A duplicate id is ignored, so the first notice with that id is kept.
        if (events.any { it.id == id }) return
        // Newest first, capped at 100, so adding a 101st notice drops the oldest.
        events = (listOf(AppNotice(id, title, message, System.currentTimeMillis())) + events).take(100)
        save()
    }

    fun readAll() {
        events = events.map { it.copy(read = true) }
        save()
    }
    fun clear() {
        events = emptyList()
        save()
    }
}

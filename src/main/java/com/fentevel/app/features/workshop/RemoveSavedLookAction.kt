package com.fentevel.app.features.workshop

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Drops the look from the saved list and writes the remaining ones back as JSON strings.
internal class RemoveSavedLookAction(private val store: SharedPreferences, private val saved: MutableState<List<Look>>, private val look: Look) : () -> Unit {
    override fun invoke() {
        // Removes every entry equal to this look, not only the first.
        saved.value = saved.value.filterNot { it == look }
        // A string set keeps no order and merges looks with identical JSON.
        store.edit().putStringSet("looks", saved.value.map { item -> item.json().toString() }.toSet()).apply()
    }
}

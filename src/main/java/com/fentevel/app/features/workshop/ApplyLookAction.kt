package com.fentevel.app.features.workshop

import androidx.compose.runtime.MutableState

// Keeps the current look for undo, then applies the chosen one and reports it.
internal class ApplyLookAction(private val look: Look, private val undo: MutableState<Look?>, private val message: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Captured before apply, so undo restores the replaced look rather than the chosen one.
        undo.value = currentLook("Предыдущее")
        look.apply()
        message.value = "Применено: ${look.title}"
    }
}

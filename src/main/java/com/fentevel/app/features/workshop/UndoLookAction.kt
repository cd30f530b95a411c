package com.fentevel.app.features.workshop

import androidx.compose.runtime.MutableState

// Keeps the current look for undo, then applies the chosen one and reports it.
internal class UndoLookAction(private val look: Look, private val undoDelegate: MutableState<Look?>, private val messageDelegate: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Captured before apply, so undo restores the replaced look rather than the chosen one.
        undoDelegate.value = currentLook("Предыдущее")
        look.apply()
        messageDelegate.value = "Применено: ${look.title}"
    }
}

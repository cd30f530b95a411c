/*
 * Draws an icon button that flips a caller-owned boolean state to show or hide a password.
 */
package com.fentevel.app.features.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun VisibilityButton(visible: MutableState<Boolean>) {
    // The write goes through MutableState, so composables reading it recompose.
    IconButton(onClick = { visible.value = !visible.value }) {
        // The icon shows what a tap will do: VisibilityOff while visible is true, Visibility while
        // false.
        Icon(
            if (visible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = "Показать или скрыть пароль",
            tint = Color.LightGray
        )
    }
}

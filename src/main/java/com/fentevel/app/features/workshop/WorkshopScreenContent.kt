/*
 * Draws one look as a card: a preview box tinted with the look's accent colour, a row with the
 * title and an apply button, and a delete button that appears only when the look is in the saved
 * list. The class is itself a composable function, so callers invoke an instance to draw it. It
 * holds no state of its own. The undo, message and saved states are passed in from outside and
 * shared with the click actions. Each click builds a fresh action object from these and calls it
 * at once.
 */
package com.fentevel.app.features.workshop

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary

private class WorkshopScreenContent(
    private val look: Look,
    private val store: SharedPreferences,
    private val undo: MutableState<Look?>,
    private val message: MutableState<String?>,
    private val saved: MutableState<List<Look>>
) : @Composable () -> Unit {
    /**
     * Reads saved.value during composition, so the card recomposes whenever that list changes.
     */
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            // The background is applied before padding, so the gradient fills the whole 100dp box
            // while its content is inset by 16dp. The gradient runs from the accent at 32% alpha
            // to the app background.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(look.accent).copy(alpha = 0.32f),
                                FentevelBackground
                            )
                        ),
                        RoundedCornerShape(16.dp)
                    )
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "Aa",
                    color = Color(look.accent),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold
                )
                // align(CenterEnd) overrides the box's TopStart alignment for this icon only. A
                // null content description leaves it out of accessibility announcements.
                Icon(
                    Icons.Rounded.PlayArrow,
                    null,
                    Modifier
                        .align(Alignment.CenterEnd)
                        .size(40.dp),
                    tint = Color(look.accent)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the title all remaining width, pushing the apply button to the
                // end.
                Text(
                    look.title,
                    Modifier.weight(1f),
                    color = FentevelTextPrimary,
                    fontWeight = FontWeight.Bold
                )
                // The action receives only the look and the undo and message states, not the
                // preferences store or the saved list.
                TextButton(onClick = { ApplyLookAction(look, undo, message)() }) {
                    ApplyLookLabel()
                }
            }
            // Only looks that are already saved offer the second action
            if (saved.value.contains(look))
                // contains compares looks with equals. This action receives the store and the
                // saved list, unlike the apply action.
                TextButton(onClick = { RemoveSavedLookAction(store, saved, look)() }) { DeleteLookLabel() }
        }
    }
}

// Labels of the two buttons: apply the look, delete the saved look.
@Composable
private fun ApplyLookLabel() = Text("Применить")

/**
 * Both labels are literal strings, not string resources.
 */
@Composable
private fun DeleteLookLabel() = Text("Удалить")

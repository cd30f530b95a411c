/*
 * Wraps a track row in horizontal swipe gestures that run actions chosen from preferences.
 * Dragging changes a raw offset, clamped to 1.7 times a 72dp threshold. A spring-animated copy of
 * that offset moves the row and reveals a labelled background on the side the row uncovers. On
 * release, a drag past the threshold runs the start action for a negative offset or the end action
 * otherwise. The same actions are also offered as accessibility custom actions through the shared
 * perform helper.
 */
package com.fentevel.app.core.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track
import kotlin.math.abs

@Composable
fun SwipeTrackActions(
    track: Track,
    inQueue: Boolean = false,
    onRemove: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val startAction = AppPreferences.listSwipe(inQueue, true)
    val endAction = AppPreferences.listSwipe(inQueue, false)
    // The pointerInput block is not keyed on onRemove, so perform reads this updated state to
    // reach the newest callback.
    val latestRemove by rememberUpdatedState(onRemove)
    val density = LocalDensity.current
    // At density 2.0 this gives 144px, so a commit needs 144px of drag and the clamp stops at
    // 244.8px.
    val threshold = with(density) { 72.dp.toPx() }
    // Keying on track.id resets the offset when this slot starts showing a different track.
    var offset by remember(track.id) { mutableFloatStateOf(0f) }
    val animatedOffset by animateFloatAsState(
        targetValue = offset,
        animationSpec = spring(stiffness = 500f),
        label = "trackSwipe",
    )
    // A negative shown offset (dragged toward negative x) selects startAction; zero or positive
    // selects endAction, so the hint keeps its side while the row springs back.
    val activeAction = if (animatedOffset < 0f) startAction else endAction
    // An unknown action gives an empty label, and the background hint checks for that.
    fun label(action: String): String = when (action) {
        "queue" -> "В очередь"
        "like" -> "Избранное"
        "remove" -> "Убрать из очереди"
        else -> ""
    }
    // The Boolean becomes the accessibility action's result, so "remove" with no callback reports
    // failure.
    fun perform(action: String): Boolean = when (action) {
        "queue" -> {
            PlayerStateManager.enqueue(track)
            true
        }
        "like" -> {
            LibraryRepository.toggleFavorite(track)
            true
        }
        "remove" -> {
            val callback = latestRemove ?: return false
            callback()
            true
        }
        else -> false
    }

    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp)),
    ) {
        // The 4px dead zone keeps a hint from flashing on tiny movements, and "remove" shows no
        // hint when there is nothing to call.
        if (abs(animatedOffset) > 4f && label(activeAction).isNotEmpty() && (activeAction != "remove" || onRemove != null)) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .padding(horizontal = 18.dp),
                contentAlignment = if (animatedOffset < 0f) Alignment.CenterEnd else Alignment.CenterStart,
            ) {
                Text(
                    label(activeAction),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Box(
            Modifier
                .graphicsLayer { translationX = animatedOffset }
                .semantics(mergeDescendants = false) {
                    // distinct() stops both sides from adding a duplicate action when they share
                    // one.
                    customActions = listOf(startAction, endAction)
                        .distinct()
                        .filter { it != "none" && (it != "remove" || onRemove != null) }
                        .map { action -> CustomAccessibilityAction(label(action)) { perform(action) } }
                }
                .pointerInput(track.id, startAction, endAction, threshold) {
                    // The drag writes to offset, and animatedOffset follows it. Setting offset to
                    // zero on release lets the spring carry the row back.
                    detectHorizontalDragGestures(
                        onDragStart = { offset = 0f },
                        onDragCancel = { offset = 0f },
                        onDragEnd = {
                            val action = if (offset < 0f) startAction else endAction
                            val committed = abs(offset) >= threshold
                            offset = 0f
                            if (committed) perform(action)
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            offset = (offset + dragAmount).coerceIn(-threshold * 1.7f, threshold * 1.7f)
                        },
                    )
                },
        ) {
            // The row content is drawn above the hint Box, so the hint shows only where the row
            // has moved away.
            content()
        }
    }
}

package com.fentevel.app.features.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import com.fentevel.app.core.designsystem.theme.FentevelSurface

/**
 * Лист истории уведомлений. При открытии все уведомления помечаются прочитанными.
 */
@Composable
internal fun NotificationSheet(
    onDismiss: () -> Unit,
) {
    // Keyed on Unit, so notifications are marked read once when the sheet enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { NotificationHistory.readAll() }

    AppModalBottomSheet(
        onDismiss = onDismiss,
        containerColor = FentevelSurface,
        content = {
        }
    )
}

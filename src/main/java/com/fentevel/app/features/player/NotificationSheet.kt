/*
 * Shows the notification history in a modal bottom sheet: a bold heading, a hint when there are no
 * events, then a lazy list of each event's timestamp, title and message. Opening the sheet marks
 * every notification as read through NotificationHistory, and the caller handles dismissal.
 */
package com.fentevel.app.features.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import java.text.DateFormat
import java.util.Date

/**
 * Лист истории уведомлений. При открытии все уведомления помечаются прочитанными.
 */
@Composable
internal fun NotificationSheet(
    onDismiss: () -> Unit,
) {
    // The Unit key makes readAll run once when the sheet enters composition, not on every
    // recomposition, and again each time the sheet is reopened.
    LaunchedEffect(Unit) { NotificationHistory.readAll() }

    AppModalBottomSheet(
        onDismiss = onDismiss,
        containerColor = FentevelSurface,
        content = {
            Text(
                "Уведомления",
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = FentevelTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            val events = NotificationHistory.events
            if (events.isEmpty()) {
                // The LazyColumn below is still created when the list is empty, and then it adds
                // only its bottom padding.
                Text("Уведомлений пока нет", Modifier.padding(20.dp), color = FentevelTextMuted)
            }
            // Events are stored newest first.
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                // Keying by id keeps each row's state tied to its event when newer events are
                // inserted at the top.
                items(events, key = { it.id }) { notice ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
                        // notice.at is treated as epoch milliseconds and formatted with short date
                        // and time styles in the device's default locale.
                        Text(
                            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(notice.at)),
                            color = FentevelTextMuted,
                            fontSize = 12.sp,
                        )
                        Text(notice.title, color = FentevelTextPrimary, fontWeight = FontWeight.SemiBold)
                        Text(notice.message, color = FentevelTextMuted, fontSize = 14.sp)
                    }
                }
            }
        }
    )
}

/*
 * Shows a single notice from NotificationHistory in a banner: the first event in its events list
 * whose read flag is false, with its title and message. Taps are handed to the caller. The banner
 * marks nothing as read itself, so the same notice stays until its read flag changes or an unread
 * event appears ahead of it in the list.
 */
package com.fentevel.app.features.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelAccent
import com.fentevel.app.core.designsystem.theme.FentevelBorder
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary

/** The newest unread notice at the top of the screen; a tap opens the notification sheet. */
@Composable
fun NoticeBanner(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // An empty history, or one where every event is read, draws nothing, not even the status-bar
    // padding.
    val notice = NotificationHistory.events.firstOrNull { !it.read } ?: return
    Surface(
        onClick = onClick,
        modifier = modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = CardShape,
        color = FentevelSurface,
        border = BorderStroke(1.dp, FentevelBorder),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon has no content description; the two texts carry the meaning.
            Icon(Icons.Rounded.Notifications, null, tint = FentevelAccent)
            Column {
                // The title is cut to one line and the message to two, so the banner's height
                // stays bounded however long the texts are.
                Text(notice.title, color = FentevelTextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(notice.message, color = FentevelTextMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

package com.fentevel.app.features.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentevel.app.R
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.Track

// Logo and notification bell, the "Моя волна" hero, then the player's error line
@Composable
internal fun HomeAccountHeader(
    mix: List<Track>,
    chart: List<Track>,
    releases: List<Album>,
    onNotifications: () -> Unit,
    onWaveMode: () -> Unit,
) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween pins the logo to the start and the notification bell to the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.fentevel_logo),
                        contentDescription = "Логотип Fentevel",
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                }
                BadgedBox(
                    badge = {
                        if (NotificationHistory.unread > 0) {
                            // Counts above 9 collapse to "9+" to keep the badge small, so 12 shows
                            // "9+" and 9 shows "9"; a count of zero or less hides the badge.
                            Badge { Text(if (NotificationHistory.unread > 9) "9+" else NotificationHistory.unread.toString()) }
                        }
                    },
                ) {
                    IconButton(onClick = onNotifications) {
                        Icon(
                            imageVector = Icons.Outlined.Notifications,
                            contentDescription = "Уведомления",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
            // The fixed height includes the top padding, so the wave hero gets 214 - 18 =
            // 196dp; maxWidth comes from this scope.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(214.dp)
                    .padding(top = 18.dp),
            ) {
                WaveHero(mix, chart, releases, onWaveMode)
            }
            // The error line appears only while the player reports one and disappears once it is
            // cleared to null.
            val playbackError = PlayerStateManager.playbackError
            if (playbackError != null) {
                Text(
                    text = playbackError,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
        }
}

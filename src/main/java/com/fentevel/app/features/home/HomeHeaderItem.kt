package com.fentevel.app.features.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentevel.app.R
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.Track

/**
 * Holds the caller's state holders rather than copies, so reading each .value while composing
 * makes this header recompose when the caller replaces a list or flips the mode.
 */
private class HomeHeaderItem(
    private val onNotifications: () -> Unit,
    private val mix: MutableState<List<Track>>,
    private val chart: MutableState<List<Track>>,
    private val releases: MutableState<List<Album>>,
    private val modes: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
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
                        if (HomeNotificationBadge.unreadCount > 0) {
                            // Counts above 9 collapse to "9+" to keep the badge small, so 12 shows
                            // "9+" and 9 shows "9"; a count of zero or less hides the badge.
                            Badge { Text(if (HomeNotificationBadge.unreadCount > 9) "9+" else HomeNotificationBadge.unreadCount.toString()) }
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
            // The fixed height includes the top padding, so the carousel content gets 214 - 18 =
            // 196dp; maxWidth comes from this scope.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(214.dp)
                    .padding(top = 18.dp),
            ) {
                // Picks the default mix grid, the mix pager or the new releases depending on the loaded lists and mode
                val isDefaultYou = mix.value == defaultHomeMixTracks || chart.value == defaultHomeMixTracks
                val isDefaultDaily = mix.value == defaultDailyMixTracks || chart.value == defaultDailyMixTracks
                val defaultHomeBlocks = isDefaultYou || isDefaultDaily
                // A default list in either slot forces the grid even when modes is on, so New
                // releases appear only once real data is loaded.
                if (!modes.value || defaultHomeBlocks) {
                    if (defaultHomeBlocks) {
                        DailyMixGrid(
                            tracks = if (isDefaultDaily) defaultDailyMixTracks else defaultHomeMixTracks,
                            modifier = Modifier
                                .width(maxWidth),
                        )
                    } else {
                        MixPager(
                            pages = buildHomeMixPages(mix.value, chart.value),
                            modifier = Modifier
                                .width(maxWidth)
                                .padding(top = 8.dp),
                            pagePadding = PaddingValues(horizontal = 0.dp),
                        )
                    }
                } else {
                    NewReleases(
                        albums = releases.value,
                        modifier = Modifier
                            .width(maxWidth),
                    )
                }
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
}

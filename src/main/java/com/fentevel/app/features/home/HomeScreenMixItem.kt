/*
 * Builds the personalised mix block of the home screen: a greeting heading chosen from the current
 * hour and stored profile name, a muted subtitle, then a horizontal row of TrackCard tiles. Track
 * taps go out through onTrackClick, and the section holds no state of its own.
 */
package com.fentevel.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.model.Track
import java.time.LocalTime

// Time-of-day greeting, followed by the profile name unless it is the default one
@Composable
 internal fun greetingText(): String {
 val hour = LocalTime.now().hour
 // Hours 5–11 give morning, 12–17 day and 18–22 evening, while 23 and 0–4 fall to else, so at
 // 23:30 the result is "Доброй ночи".
 val base = when (hour) {
 in 5..11 -> "Доброе утро"
 in 12..17 -> "Добрый день"
 in 18..22 -> "Добрый вечер"
 else -> "Доброй ночи"
 }
 val name = AppPreferences.profileName
 // At 14:00 with the default name, the result is just "Добрый день".
 return if (name != "Слушатель") "$base, $name" else base
 }

@Composable
 internal fun MixSection(onTrackClick: (Track) -> Unit,
 mix: List<Track>) = Column {
 Heading(greetingText())
 Text(
 "В твоём вкусе",
 color = FentevelTextMuted,
 modifier = Modifier.padding(start = 20.dp, bottom = 14.dp)
 )

 LazyRow(
 contentPadding = PaddingValues(horizontal = 20.dp),
 horizontalArrangement = Arrangement.spacedBy(14.dp)
 ) {
 // Keys come from track ids, so ids must be unique within mix because Compose rejects duplicate
 // keys. The wrapper lambda ignores the Track that TrackCard passes and forwards the captured one.
 items(mix, key = { it.id }) { track ->
 TrackCard(track, { onTrackClick(track) })
 }
 }
 }

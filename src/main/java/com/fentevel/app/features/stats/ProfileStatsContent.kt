/*
 * Renders the listening-time stats section: period filter chips, the total time as hours
 * and minutes, a seven-day bar chart and the five artists with the most time. The chips only write
 * the selected index into the caller's periodState, and total and totals are shown exactly as
 * passed in. The bar chart instead reads ListeningStats.days directly for the seven days ending at
 * today, so it does not change when a different chip is picked.
 */
package com.fentevel.app.features.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.data.ListeningTotal
import com.fentevel.app.core.designsystem.theme.FentevelAccent
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import java.time.LocalDate
import java.util.Locale

@Composable
internal fun ListeningTimeContent(
    total: Long,
    totals: List<ListeningTotal>,
    periodState: MutableIntState,
    today: LocalDate
) {
    // Delegating to the caller's MutableIntState means a chip click changes state that the caller
    // owns and can react to.
    var period by periodState
    Column(
        Modifier
            .fillMaxWidth()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Время с музыкой", style = MaterialTheme.typography.titleLarge)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The list position becomes the period value, so 0 is all time and 3 is a year;
            // reordering these labels changes what each stored index means.
            listOf("Всё время", "7 дней", "Месяц", "Год").forEachIndexed { index, label ->
                FilterChip(selected = period == index, onClick = { period = index }, label = {
                    Text(label)
                })
            }
        }
        // Total is in milliseconds, and the minutes wrap at 60, so 5,400,000 shows as 1 ч 30 мин.
        Text(
            "${total / 3_600_000} ч ${(total / 60_000) % 60} мин",
            style = MaterialTheme.typography.headlineLarge,
            color = FentevelAccent
        )
        Text(
            "Учитывается фактическое воспроизведение. Паузы, загрузка и перемотка не добавляют время.",
            color = FentevelTextMuted
        )
        // Counting down from 6 puts the oldest day first and today in the rightmost bar.
        val week = (6 downTo 0).map { today.minusDays(it.toLong()) }
        // Days are looked up by their ISO string such as 2024-03-05, and a missing day sums to 0.
        val weekValues =
            week.map { date -> ListeningStats.days[date.toString()].orEmpty().values.sum() }
        // The floor of 1 keeps the division below finite when every day is zero.
        val maxValue = weekValues.maxOrNull()?.coerceAtLeast(1L) ?: 1L
        Row(
            Modifier
                .fillMaxWidth()
                .height(110.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Bottom
        ) {
            week.forEachIndexed { index, date ->
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                    // Bar height is scaled to the busiest day, never below 3 dp
                    Box(
                        Modifier
                            .width(20.dp)
                            .height(((weekValues[index].toFloat() / maxValue) * 78f).coerceAtLeast(3f).dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(FentevelAccent)
                    )
                    // Weekday labels are always Russian short names, whatever the device locale
                    // is.
                    Text(
                        date.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale("ru")),
                        style = MaterialTheme.typography.labelSmall,
                        color = FentevelTextMuted
                    )
                }
            }
        }
        // The count is the number of entries in totals, not distinct tracks.
        Text(
            "Последние 7 дней · ${totals.size} треков за выбранный период",
            style = MaterialTheme.typography.labelMedium,
            color = FentevelTextMuted
        )
        // Durations are summed per artist name before sorting, so one artist with many short
        // entries can outrank another with one long entry.
        totals.groupBy { it.artist }.mapValues { it.value.sumOf { item -> item.milliseconds } }
            .entries.sortedByDescending { it.value }.take(5).forEach { (artist, milliseconds) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(artist, Modifier.weight(1f))
                    // Integer division truncates, so under a minute shows 0 мин.
                    Text("${milliseconds / 60_000} мин", color = FentevelTextMuted)
                }
            }
    }
}

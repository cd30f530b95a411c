/*
 * Renders the row shown while a theme preview is active. Applying keeps the theme, clears the
 * preview and posts a success message. Cancelling restores the snapshot taken before the first
 * preview, then clears the preview.
 */
package com.fentevel.app.features.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentevel.app.core.data.Community

@Composable
internal fun LazyItemScope.WorkshopSheetRowItem(
    name: String,
    before: Community.Snapshot,
    preview: MutableState<Pair<String, Community.Snapshot>?>,
    message: MutableState<String?>,
) {
	Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
		Text("Предпросмотр: $name", modifier = Modifier.weight(1f))
		// No theme call is needed here because the preview already applied the theme; clearing the
		// preview just ends preview mode.
		TextButton(
			onClick = remember(name) {
				{
					preview.value = null
					message.value = "Тема «$name» применена"
				}
			},
			content = { Text("Применить") },
		)
		// Keyed on before, so the lambda restores the current preview's snapshot rather than a
		// stale one.
		TextButton(
			onClick = remember(before) {
				{
					Community.restore(before)
					preview.value = null
				}
			},
			content = { Text("Отменить") },
		)
	}
}

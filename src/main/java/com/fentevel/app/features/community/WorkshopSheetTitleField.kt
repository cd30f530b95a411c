/*
 * Single-line title input bound to shared state that keeps only the first 60 characters of every
 * edit.
 */
package com.fentevel.app.features.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.WorkshopSheetTitleField(
    title: MutableState<String>,
) {
	// The edit lambda is remembered without a key, so it keeps the title state from first
	// composition even if another state is passed later.
	OutlinedTextField(
		value = title.value,
		onValueChange = remember {
			{ text: String -> title.value = text.take(60) }
		},
		modifier = Modifier.fillMaxWidth(),
		singleLine = true,
		label = { Text("Название") },
	)
}

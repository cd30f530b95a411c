/*
 * Previews a workshop theme when invoked. Without Max+ it only sets an explanatory message.
 * Otherwise it applies the theme and stores the item's title, together with a restore snapshot, in
 * the shared preview state that the confirmation row reads.
 */
package com.fentevel.app.features.community

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.data.str

import kotlin.Pair
import kotlin.Unit

internal class WorkshopSheetApplyTheme(
    private val theme: JsonObject?,
    private val item: JsonObject,
    private val message: MutableState<String?>,
    private val preview: MutableState<Pair<String, Community.Snapshot>?>,
) : Function0<Unit> {
	override fun invoke() {
		if (!AccountRepository.maxPlus) {
			this@WorkshopSheetApplyTheme.message.value = "Предпросмотр и установка тем доступны с Max+"
		} else {
			// A null theme throws NullPointerException here, so this must only be invoked once a
			// theme is present.
			val snapshot = Community.applyTheme(this@WorkshopSheetApplyTheme.theme!!)
			val title = str(this@WorkshopSheetApplyTheme.item, "title")
			val pair = this@WorkshopSheetApplyTheme.preview.value
			// Keep the snapshot taken before the first preview so that cancelling restores the original state.
			this@WorkshopSheetApplyTheme.preview.value = Pair(
                title,
                pair?.second ?: snapshot,
            )
		}
	}
}

/*
 * Deletes the item's theme by id inside a coroutine, then reloads the workshop theme list. A
 * failure from either the delete or the reload is shown as a message instead.
 */
package com.fentevel.app.features.community

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.data.str

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkshopSheetRemoveTheme(
    private val scope: CoroutineScope,
    private val item: JsonObject,
    private val themes: MutableState<List<JsonObject>>,
    private val message: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		scope.launch { 
			try {
				Community.remove("theme", str(item, "id"))
				loadWorkshopThemes(themes, message)
			} catch (t: Throwable) {
				message.value = t.clean()
			}
		}
	}
}

/*
 * Renders a settings list item as a titled SettingsGroup that wraps SettingsDeviceContent, passing
 * the coroutine scope, context and mutable cache-size state through unchanged so the inner content
 * can read or update them.
 */
package com.fentevel.app.features.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SettingsDeviceItem(
    scope: CoroutineScope,
    context: Context,
    cacheBytes: MutableLongState,
) {
    SettingsGroup("На устройстве") {
        SettingsDeviceContent(scope, context, cacheBytes)
    }
}

/*
 * Sets profile visibility through Community, then mirrors it into hidden and a status message; if
 * setHidden throws, neither state changes.
 */
package com.fentevel.app.features.community

import androidx.compose.runtime.MutableState
import com.fentevel.app.core.data.Community

internal suspend fun setHiddenAndMessage(
    value: Boolean,
    hidden: MutableState<Boolean>,
    message: MutableState<String>,
) { Community.setHidden(value); hidden.value = value; message.value = if (value) "Профиль скрыт" else "Профиль открыт" }

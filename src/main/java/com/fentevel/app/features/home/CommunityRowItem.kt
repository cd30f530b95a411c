package com.fentevel.app.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fentevel.app.features.community.CommunityRow

/**
 * Clicking a login in the community row stores it in profileLogin, and readers of that state
 * recompose with it.
 */
class CommunityRowItem(private val profileLogin: MutableState<String?>) {
    @Composable fun LazyItemScope.invoke() {
        // The callback is remembered once, so the row sees the same instance on each recomposition
        val onOpenLogin = remember { { login: String -> profileLogin.value = login } }
        CommunityRow(onOpenLogin = onOpenLogin)
    }
}

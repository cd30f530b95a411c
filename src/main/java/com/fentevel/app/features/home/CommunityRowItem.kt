package com.fentevel.app.features.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fentevel.app.features.community.CommunityRow

/**
 * Clicking a login in the community row hands it to onProfile, which stores it in the home
 * screen's profileLogin; readers of that state recompose with it.
 */
@Composable
internal fun CommunitySection(onProfile: (String) -> Unit) {
        // The callback is remembered once, so the row sees the same instance on each recomposition
        val onOpenLogin = remember { { login: String -> onProfile(login) } }
        CommunityRow(onOpenLogin = onOpenLogin)
}

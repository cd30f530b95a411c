/*
 * Draws the app's tab navigation in two forms, a floating bar of icon buttons and a vertical
 * navigation rail, each built by walking BottomTab.entries so every tab appears once in
 * declaration order. Neither form keeps selection state: the caller passes the current tab,
 * receives the tapped tab through a callback, and must pass the new tab back in for the highlight
 * to move. Both forms share one tab-to-icon mapping, and the bar also reads the glass preference
 * to choose its surface color.
 */
package com.fentevel.app.features.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.components.liquidGlass
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FloatingNavShape
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary

@Composable
fun FloatingBottomBar(currentTab: BottomTab, onTabSelected: (BottomTab) -> Unit, modifier: Modifier = Modifier) {
    // The glass flag only picks the container color: when it is off, the bar uses the background
    // color instead of the surface color.
    val isGlassOn = AppPreferences.glassOn
    Surface(
        modifier = modifier.fillMaxWidth().height(64.dp).liquidGlass(FloatingNavShape),
        shape = FloatingNavShape,
        color = if (isGlassOn) FentevelSurface else FentevelBackground
    ) {
        // SpaceEvenly spreads the buttons across the width left after the 12dp side padding, so
        // the spacing adapts to however many tabs exist.
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            BottomTab.entries.forEach { tab ->
                val active = tab == currentTab
                // The tint animates whenever a tab gains or loses the active state, so the active
                // icon is drawn in the background color over the text-colored fill set below.
                val tint by animateColorAsState(if (active) FentevelBackground else FentevelTextMuted, label = "navTint")
                val bg = if (active) FentevelTextPrimary else Color.Transparent
                // Clip comes before background so the fill takes the 14dp rounded corners, and the
                // fixed 48dp size gives every tab the same touch area.
                IconButton(onClick = { onTabSelected(tab) }, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(bg)) {
                    TabIcon(tab, tint = tint)
                }
            }
        }
    }
}

@Composable
fun TabletNavigation(current: BottomTab, onTab: (BottomTab) -> Unit, modifier: Modifier = Modifier) {
    NavigationRail(
        modifier = modifier.width(88.dp).fillMaxHeight().statusBarsPadding(),
        containerColor = FentevelBackground
    ) {
        // Equal-weight spacers above and below the items center the tabs vertically in the rail.
        Spacer(Modifier.weight(1f))
        BottomTab.entries.forEach { tab ->
            NavigationRailItem(
                selected = current == tab,
                onClick = { onTab(tab) },
                icon = { NavigationItemIcon(tab) },
                label = { NavigationItemLabel(tab) }
            )
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Having no else branch, this when must cover every BottomTab constant, so adding a tab requires
 * mapping an icon here.
 */
private val BottomTab.icon: ImageVector
    get() = when (this) {
        BottomTab.HOME -> Icons.Outlined.Home
        BottomTab.LIBRARY -> Icons.Outlined.LibraryMusic
        BottomTab.SEARCH -> Icons.Outlined.Search
        BottomTab.PROFILE -> Icons.Outlined.Person
    }

/**
 * The tab label serves as the content description, giving the icon-only bar buttons something for
 * accessibility services to announce.
 */
@Composable
private fun TabIcon(tab: BottomTab, tint: Color) = Icon(tab.icon, tab.label, Modifier.size(24.dp), tint = tint)

/**
 * The description is null because the rail item already shows a visible text label next to the
 * icon.
 */
@Composable
private fun NavigationItemIcon(tab: BottomTab) = Icon(tab.icon, null)

@Composable
private fun NavigationItemLabel(tab: BottomTab) = Text(tab.label)

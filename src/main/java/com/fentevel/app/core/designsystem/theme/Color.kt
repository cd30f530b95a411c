/*
 * Collects the app's color tokens in one place. Most are composable getters that read
 * MaterialTheme.colorScheme on each access, so they follow whichever scheme is active and can only
 * be read inside composition; the rest are fixed Color constants. The background token also reads
 * AppPreferences and turns translucent at surfaceOpacity whenever backgroundUri is non-empty.
 */
package com.fentevel.app.core.designsystem.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fentevel.app.core.data.AppPreferences

// ── Accent ──
val FentevelPrimary @Composable get() = MaterialTheme.colorScheme.primary
// ── Surfaces (background turns translucent when a custom background image is set) ──
val FentevelBackground @Composable get() = MaterialTheme.colorScheme.background.copy(alpha = if (AppPreferences.backgroundUri.isNotEmpty()) AppPreferences.surfaceOpacity else 1f)
/**
 * Surface, SurfaceElevated and SurfaceVariant all resolve to the same surfaceVariant role, so the
 * active scheme renders them identically.
 */
val FentevelSurface @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val FentevelSurfaceElevated @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val FentevelSurfaceVariant @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val FentevelSurfaceHover @Composable get() = MaterialTheme.colorScheme.primaryContainer

// ── Neon Accents ──
val FentevelNeonLime @Composable get() = MaterialTheme.colorScheme.primary
val FentevelNeonLimeAlt @Composable get() = MaterialTheme.colorScheme.primary
/**
 * The fixed ARGB constants from here down to Lapis ignore the color scheme, so they look the same
 * in every theme and can be read outside composition.
 */
val FentevelInfinityRed = Color(0xFFF33E72)
val FentevelInfinityGold =
    Color(0xFFE5C158)
val FentevelSoundCloud = Color(0xFFFF7700)
val FentevelSpotify = Color(0xFF1ED760)
val FentevelYandex = Color(0xFFFFC800)
val FentevelVK = Color(0xFF0077FF)
val FentevelYouTube = Color(0xFFFF3030)
val FentevelDeezer = Color(0xFFA65AFF)
val Lapis = Color(0xFF26619C)

// ── Semantic ──
val FentevelAccent @Composable get() = MaterialTheme.colorScheme.primary
val FentevelAccentHover @Composable get() = MaterialTheme.colorScheme.primary
val FentevelDestructive @Composable get() = MaterialTheme.colorScheme.error

// ── Text ──
val FentevelTextPrimary @Composable get() = MaterialTheme.colorScheme.onSurface
/**
 * Secondary and Muted text both map to onSurfaceVariant.
 */
val FentevelTextSecondary @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val FentevelTextMuted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

// ── Border ──
val FentevelBorder @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f)
/**
 * Twice the alpha of FentevelBorder (0.18 vs 0.09), still drawn from onSurface so it follows the
 * active scheme.
 */
val FentevelBorderStrong @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)

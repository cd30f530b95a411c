/*
 * Builds the app's Material 3 theme from user preferences and the player's current track. A color
 * is sampled again whenever the cover URL, the cover-color toggle or the accent preference
 * changes. Accent, background and surface then each animate over 650 ms toward a blend of that
 * color with fixed light or dark base colors. Those three colors fill a light or dark ColorScheme,
 * which is copied so the secondary, tertiary and surface container roles reuse them. The system
 * bars are made transparent with icons matched to the mode, and the font family and font scale
 * preferences are applied before content is drawn.
 */
package com.fentevel.app.core.designsystem.theme

import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.request.ImageRequest
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.media.PlayerStateManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App theme.
 *
 * Colors are derived from a sampled color: the dominant color of the current
 * track's cover when cover colors are enabled, otherwise the user's accent color.
 * Accent, background and surface animate towards that color.
 *
 * Typography follows the user's font family choice, and the font scale
 * preference is applied on top of the system density.
 */
@Composable
fun FentevelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only "light" gives light and only "system" reads the darkTheme parameter; any other value,
    // including an unknown one, gives dark.
    val themeMode = AppPreferences.themeMode
    val useDarkTheme = when (themeMode) {
        "light" -> false
        "system" -> darkTheme
        else -> true
    }

    val context = LocalContext.current
    val cover = PlayerStateManager.currentTrack?.coverUrl
    // The loader is keyed on the context, and the DisposableEffect shuts it down when the key
    // changes or the theme leaves composition, so each loader lives as long as one context.
    val loader = remember(context) { ImageLoader(context) }
    DisposableEffect(loader) {
        onDispose { loader.shutdown() }
    }

    // This seed color is shown until the first sample completes and is also the fallback when
    // sampling fails.
    var sampled by remember { mutableStateOf(Color(0xFFC5BFFF)) }
    // A change to any key cancels a running sample and starts over; accentHex is a key even though
    // it is read only when cover colors are off or there is no cover.
    LaunchedEffect(cover, AppPreferences.coverColors, AppPreferences.accentHex) {
        sampled = if (AppPreferences.coverColors && !cover.isNullOrBlank()) {
            // runCatching would also catch coroutine cancellation, so onFailure rethrows
            // CancellationException to let a restarted effect end instead of writing the fallback;
            // any other failure yields the seed color.
            runCatching {
                // A 96 px request keeps decoding small, and hardware bitmaps are disabled because
                // their pixels cannot be read for palette extraction.
                val request = ImageRequest.Builder(context)
                    .data(cover)
                    .size(96)
                    .allowHardware(false)
                    .build()
                val result = loader.execute(request)
                // Palette extraction is CPU-bound, keep it off the main thread
                withContext(Dispatchers.Default) {
                    // A drawable that is not a BitmapDrawable passes null to the helper.
                    PaletteHelper.extractDominantColor((result.drawable as? BitmapDrawable)?.bitmap)
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrDefault(Color(0xFFC5BFFF))
        } else {
            Color(AppPreferences.accentHex)
        }
    }

    // In dark mode the target is 58% of the way from the sample toward white, and in light mode
    // 25% toward black, so the accent contrasts with the matching background.
    val accent by animateColorAsState(
        targetValue = lerp(
            sampled,
            if (useDarkTheme) Color.White else Color.Black,
            if (useDarkTheme) 0.58f else 0.25f
        ),
        animationSpec = tween(650),
        label = "coverAccent"
    )
    // Only about 6% (dark) or 1% (light) of the sample survives, so the background is tinted
    // rather than colored.
    val background by animateColorAsState(
        targetValue = lerp(
            sampled,
            if (useDarkTheme) Color(0xFF080809) else Color.White,
            if (useDarkTheme) 0.94f else 0.99f
        ),
        animationSpec = tween(650),
        label = "coverBackground"
    )
    // Surfaces keep about 16% (dark) or 3% (light) of the sample, a little more than the
    // background, so cards stand out from it.
    val solidSurface by animateColorAsState(
        targetValue = lerp(
            sampled,
            Color(if (useDarkTheme) 0xFF19191C else 0xFFF0F1F5),
            if (useDarkTheme) 0.84f else 0.97f
        ),
        animationSpec = tween(650),
        label = "coverSurface"
    )
    // Glass mode makes surfaces translucent according to the chosen strength
    val surface = if (AppPreferences.glassOn) {
        // Alpha falls linearly with strength: 0 gives opaque, 0.5 gives 0.725 and 1 gives 0.45.
        solidSurface.copy(alpha = 1f - AppPreferences.glassStrength * 0.55f)
    } else {
        solidSurface
    }

    // Both schemes map surface to the background and surfaceVariant to the animated surface; only
    // the dark scheme sets error and outline, so light mode keeps the library defaults for those.
    val scheme: ColorScheme = if (useDarkTheme) {
        darkColorScheme(
            primary              = accent,
            onPrimary            = Color(0xFF111017),
            primaryContainer     = surface,
            onPrimaryContainer   = accent,

            background           = background,
            onBackground         = Color(0xFFF6F6F7),

            surface              = background,
            onSurface            = Color(0xFFF6F6F7),
            surfaceVariant       = surface,
            onSurfaceVariant     = Color(0xFFACACB5),

            error                = Color(0xFFFFB4B4),
            outline              = Color(0xFF666370)
        )
    } else {
        lightColorScheme(
            primary              = accent,
            onPrimary            = Color.White,
            primaryContainer     = surface,
            onPrimaryContainer   = accent,

            background           = background,
            onBackground         = Color(0xFF17171C),

            surface              = background,
            onSurface            = Color(0xFF17171C),
            surfaceVariant       = surface,
            onSurfaceVariant     = Color(0xFF62616C)
        )
    }

    // The on-colors used here come from the mode-specific scheme, so onSecondary and onTertiary
    // follow the dark or light onPrimary. All surface containers share one color except the
    // lowest, which equals the background, and secondaryContainer sits 22% of the way from surface
    // toward accent.
    val colorScheme = scheme.copy(
        inversePrimary          = accent,
        secondary               = accent,
        onSecondary             = scheme.onPrimary,
        secondaryContainer      = lerp(surface, accent, 0.22f),
        onSecondaryContainer    = scheme.onSurface,
        tertiary                = accent,
        onTertiary              = scheme.onPrimary,
        tertiaryContainer       = surface,
        onTertiaryContainer     = scheme.onSurface,
        surfaceTint             = accent,
        outlineVariant          = scheme.onSurface.copy(alpha = 0.14f),
        surfaceContainer        = surface,
        surfaceContainerHigh    = surface,
        surfaceContainerHighest = surface,
        surfaceContainerLow     = surface,
        surfaceContainerLowest  = background
    )

    // Status / nav bar makes seamless with background
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the bars follow each theme switch;
    // when the view's context is not itself an Activity, the bars are left as they are.
    SideEffect {
        val window = (view.context as? android.app.Activity)?.window
        if (window != null) {
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            val controller = androidx.core.view.WindowCompat.getInsetsController(window, view)
            // A light bar appearance draws dark icons, so it is enabled only in light mode.
            controller.isAppearanceLightStatusBars = !useDarkTheme
            controller.isAppearanceLightNavigationBars = !useDarkTheme
        }
    }

    // The density is read before the provider below replaces it, so the preference multiplies the
    // system font scale instead of compounding on a value it already scaled.
    val baseDensity = androidx.compose.ui.platform.LocalDensity.current

    val fontFamilyValue = AppPreferences.fontFamily
    // Any value other than "serif" or "mono" falls back to sans-serif.
    val selectedFontFamily = when (fontFamilyValue) {
        "serif" -> androidx.compose.ui.text.font.FontFamily.Serif
        "mono" -> androidx.compose.ui.text.font.FontFamily.Monospace
        else -> androidx.compose.ui.text.font.FontFamily.SansSerif
    }

    // Every default Material style takes the chosen family; headlineMedium also becomes Bold and
    // titleLarge SemiBold.
    val baseTypography = androidx.compose.material3.Typography()
    val typography = baseTypography.copy(
        displayLarge = baseTypography.displayLarge.copy(fontFamily = selectedFontFamily),
        displayMedium = baseTypography.displayMedium.copy(fontFamily = selectedFontFamily),
        displaySmall = baseTypography.displaySmall.copy(fontFamily = selectedFontFamily),
        headlineLarge = baseTypography.headlineLarge.copy(fontFamily = selectedFontFamily),
        headlineMedium = baseTypography.headlineMedium.copy(fontFamily = selectedFontFamily, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
        headlineSmall = baseTypography.headlineSmall.copy(fontFamily = selectedFontFamily),
        titleLarge = baseTypography.titleLarge.copy(fontFamily = selectedFontFamily, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
        titleMedium = baseTypography.titleMedium.copy(fontFamily = selectedFontFamily),
        titleSmall = baseTypography.titleSmall.copy(fontFamily = selectedFontFamily),
        bodyLarge = baseTypography.bodyLarge.copy(fontFamily = selectedFontFamily),
        bodyMedium = baseTypography.bodyMedium.copy(fontFamily = selectedFontFamily),
        bodySmall = baseTypography.bodySmall.copy(fontFamily = selectedFontFamily),
        labelLarge = baseTypography.labelLarge.copy(fontFamily = selectedFontFamily),
        labelMedium = baseTypography.labelMedium.copy(fontFamily = selectedFontFamily),
        labelSmall = baseTypography.labelSmall.copy(fontFamily = selectedFontFamily)
    )

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(12.dp),
            small      = RoundedCornerShape(14.dp),
            medium     = RoundedCornerShape(14.dp),
            large      = RoundedCornerShape(20.dp),
            extraLarge = RoundedCornerShape(24.dp)
        ),
        typography = typography
    ) {
        // Pixel density stays at the system value and only text scales. For example, a system
        // fontScale of 1.0 with a preference of 1.2 gives 1.2.
        androidx.compose.runtime.CompositionLocalProvider(
            androidx.compose.material3.LocalContentColor provides scheme.onBackground,
            androidx.compose.ui.platform.LocalDensity provides androidx.compose.ui.unit.Density(
                density = baseDensity.density,
                fontScale = baseDensity.fontScale * AppPreferences.fontScale
            )
        ) {
            content()
        }
    }
}

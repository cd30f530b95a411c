/*
 * Picks one accent Color from a bitmap with AndroidX Palette, trying the dark muted, then dark
 * vibrant, then dominant swatch, and returning a fixed default when the bitmap is null or no
 * swatch is found.
 */
package com.fentevel.app.core.designsystem.theme

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.palette.graphics.Palette

object PaletteHelper {
    fun extractDominantColor(bitmap: Bitmap?): Color {
        if (bitmap == null) return Color(0xFFC5BFFF) // Default
        // generate() runs synchronously on the calling thread.
        val palette = Palette.from(bitmap).generate()
        
        // Prefer the dark muted swatch, then dark vibrant, then dominant
        val darkMuted = palette.getDarkMutedColor(0)
        val darkVibrant = palette.getDarkVibrantColor(0)
        val dominant = palette.getDominantColor(0)
        
        // 0 is passed as each default, so 0 marks a missing swatch; a real color of exactly 0 is
        // skipped the same way.
        val primaryColor = when {
            darkMuted != 0 -> darkMuted
            darkVibrant != 0 -> darkVibrant
            dominant != 0 -> dominant
            else -> null
        }
        
        return if (primaryColor != null) Color(primaryColor) else Color(0xFFC5BFFF) // Default fallback
    }
}

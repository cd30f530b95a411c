package com.fentevel.app.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// ── Card ──
val CardShape = RoundedCornerShape(14.dp)

// ── Large card ──
val CardShapeLarge = RoundedCornerShape(16.dp)

// ── Pill / Chip ──
val PillShape = RoundedCornerShape(9999.dp)

// ── Floating nav bar ──
val FloatingNavShape = RoundedCornerShape(16.dp)

// ── Album cover ──
val AlbumCoverShape = RoundedCornerShape(16.dp)
/**
 * Rounds two dp more than AlbumCoverShape (18 vs 16), giving the large cover a slightly softer
 * corner.
 */
val AlbumCoverShapeLarge = RoundedCornerShape(18.dp)

// ── Input ──
val InputShape = RoundedCornerShape(16.dp)

// ── Chip ──
val ChipShape = RoundedCornerShape(9999.dp)

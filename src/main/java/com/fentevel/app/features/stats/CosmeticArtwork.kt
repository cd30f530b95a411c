/*
 * Draws decorative artwork for market products in Compose, with every shape and color chosen from
 * substrings of the product id. A private lookup returns a three-color palette per id, the frame
 * modifier paints an outline over already drawn content, and the composable picks a layout by
 * product type: a framed head-and-shoulders figure, a dark text badge, or a small icon. Each when
 * takes the first keyword that matches, so an id holding several keywords gets the earliest
 * branch.
 */
package com.fentevel.app.features.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.data.MarketProduct

// Palette picked from keywords in the product id.
private fun colors(id: String): List<Color> = when {
    "copper" in id || "side-b" in id -> listOf(Color(0xFFFFBA75), Color(0xFFAD6544), Color(0xFFFFE3BD))
    "lilac" in id || "after-hours" in id -> listOf(Color(0xFFD4BAFF), Color(0xFF7B6FF0), Color(0xFFF3DBFF))
    "signal" in id || "frequency" in id -> listOf(Color(0xFF7CE8D2), Color(0xFF499ED6), Color(0xFFBFFEF4))
    else -> listOf(Color(0xFFC5C6FF), Color(0xFF7A8ADF), Color(0xFFF6F4FF))
}

/**
 * A null product returns the receiver unchanged, so callers can chain this unconditionally. The
 * outline is drawn after drawContent, so it sits on top of the content.
 */
fun Modifier.cosmeticFrame(product: MarketProduct?): Modifier = if (product == null) this else drawWithContent {
    drawContent()
    val palette = colors(product.id)
    val brush = Brush.sweepGradient(palette)
    // Shapes are inset by this stroke width so the line stays inside the bounds.
    val stroke = 2.5.dp.toPx()
    // The corner radius is a quarter of the width: on a 76 dp frame that is 19 dp.
    if ("signal" in product.id) {
        drawRoundRect(brush, topLeft = Offset(stroke, stroke), size = Size(size.width - stroke * 2, size.height - stroke * 2), cornerRadius = CornerRadius(size.width * .25f), style = Stroke(stroke))
    } else {
        // Half the shorter side minus one stroke: 38 - 2.5 = 35.5 dp for a 76 dp square.
        val radius = (size.minDimension / 2f) - stroke
        // For "film", dashes and gaps are each twice the stroke width.
        drawCircle(brush, radius = radius, style = Stroke(stroke, pathEffect = if ("film" in product.id) PathEffect.dashPathEffect(floatArrayOf(stroke * 2, stroke * 2)) else null))
        // The orbit ellipse starts 16% from the top and is 68% tall, leaving 16% below, so it is
        // vertically centered. Without "orbit", a thinner inner ring is drawn three strokes in.
        if ("orbit" in product.id) drawOval(brush, topLeft = Offset(stroke, size.height * .16f), size = Size(size.width - stroke * 2, size.height * .68f), style = Stroke(stroke / 2))
        else drawCircle(brush, radius = size.minDimension / 2f - stroke * 3, style = Stroke(stroke / 3))
    }
}

@Composable
fun CosmeticArtwork(product: MarketProduct, modifier: Modifier = Modifier) {
    val palette = colors(product.id)
    // Any type other than "frame" or "title" falls through to the 40 dp icon.
    when (product.type) {
        "frame" -> Box(modifier.size(76.dp).cosmeticFrame(product).padding(13.dp), contentAlignment = Alignment.TopStart) {
            // The padding comes after cosmeticFrame, so the frame spans the full 76 dp while this
            // canvas gets the inner 50 dp.
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(palette.first().copy(alpha = .16f))
                drawCircle(palette.first(), size.minDimension * 0.13f, Offset(center.x, center.y * .65f), style = Stroke(2.dp.toPx()))
                // The arc sweeps from 190 to 350 degrees. It covers the upper half of an oval
                // placed below the head, which forms the shoulders.
                drawArc(palette.first(), 190f, 160f, false, Offset(size.width * .24f, size.height * .52f), Size(size.width * .52f, size.height * .36f), style = Stroke(2.dp.toPx()))
            }
        }
        "title" -> Box(modifier.background(Color(0xFF13141A), RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 11.dp), contentAlignment = Alignment.Center) {
            // matchParentSize lets the Text set the badge size, so the decorations never enlarge
            // it.
            Canvas(Modifier.matchParentSize()) {
                val stroke = 1.dp.toPx()
                // For "side-b", a ring with a filled dot is centered 9 dp from the left edge. The
                // Text start padding of 24 dp keeps the label clear of the ring's 17 dp extent.
                if ("side-b" in product.id) {
                    drawCircle(palette.first(), 8.dp.toPx(), Offset(9.dp.toPx(), center.y), style = Stroke(stroke))
                    drawCircle(palette.first(), 2.dp.toPx(), Offset(9.dp.toPx(), center.y))
                } else {
                    // Otherwise a full-width bottom rule is drawn, plus an accent line over the
                    // right quarter of the top edge.
                    drawLine(palette.first().copy(alpha = .5f), Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = stroke)
                    drawLine(palette.last().copy(alpha = .6f), Offset(size.width * .75f, 0f), Offset(size.width, 0f), strokeWidth = stroke)
                }
            }
            // The label is styled by keyword: "no-genre" gives light, widely spaced text, and
            // "after-hours" switches to a serif font.
            Text(
                product.name.uppercase(),
                modifier = Modifier.padding(start = if ("side-b" in product.id) 24.dp else 0.dp),
                color = palette.first(),
                fontWeight = if ("no-genre" in product.id) FontWeight.Light else FontWeight.Black,
                fontFamily = if ("after-hours" in product.id) FontFamily.Serif else FontFamily.SansSerif,
                letterSpacing = if ("no-genre" in product.id) 2.sp else 0.3.sp,
                maxLines = 2,
                style = MaterialTheme.typography.labelLarge
            )
        }
        else -> Canvas(modifier.size(40.dp)) {
            val stroke = Stroke(2.dp.toPx())
            when {
                "frequency" in product.id -> {
                    // The bar heights rise and fall symmetrically around the tallest middle bar.
                    val heights = listOf(.25f, .55f, .9f, .55f, .25f)
                    heights.forEachIndexed { i, h ->
                        val x = size.width * (i + 1) / 6
                        // Bar i sits at x = width·(i+1)/6, giving equal gaps with one-sixth
                        // margins: on 40 dp, x runs from 6.7 to 33.3 dp. Each bar is vertically
                        // centered.
                        val barHeight = size.height * h
                        drawLine(palette.first(), Offset(x, (size.height - barHeight) / 2), Offset(x, (size.height + barHeight) / 2), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                    }
                }
                "spark" in product.id -> {
                    // This is an eight-point star. Its outer tips touch the middle of each edge,
                    // and its inner corners sit at 0.75 and 1.25 times the center coordinates.
                    val path = Path().apply {
                        moveTo(center.x, 0f); lineTo(center.x * 1.25f, center.y * .75f); lineTo(size.width, center.y)
                        lineTo(center.x * 1.25f, center.y * 1.25f); lineTo(center.x, size.height); lineTo(center.x * .75f, center.y * 1.25f)
                        lineTo(0f, center.y); lineTo(center.x * .75f, center.y * .75f); close()
                    }
                    drawPath(path, Brush.linearGradient(palette))
                }
                else -> {
                    // The default icon is a ring at 32% of the side, crossed by a full-width
                    // ellipse 46% tall, with a small dot at the upper right.
                    drawCircle(palette.first(), size.minDimension * .32f, style = stroke)
                    drawOval(palette[1], Offset(0f, size.height * .27f), Size(size.width, size.height * .46f), style = stroke)
                    drawCircle(palette.last(), 3.dp.toPx(), Offset(size.width * .8f, size.height * .32f))
                }
            }
        }
    }
}

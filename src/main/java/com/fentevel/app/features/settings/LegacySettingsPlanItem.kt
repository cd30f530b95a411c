/*
 * Draws a subscription offer card as a lazy-list item: a row with a badge and a price, then a
 * title, a feature description and a full-width button. The card holds no state, and tapping the
 * button just shows a short Toast through the Context passed in.
 */
package com.fentevel.app.features.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.designsystem.components.InfinityBadge
import com.fentevel.app.core.designsystem.components.PillButton
import com.fentevel.app.core.designsystem.theme.CardShapeLarge
import com.fentevel.app.core.designsystem.theme.FentevelBorder
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary

/**
 * Being a private extension on LazyItemScope, this can only be called from this file, inside an
 * item block of a lazy list; the receiver is not used in the body, and the Context is there only
 * to show the Toast.
 */
@Composable
private fun LazyItemScope.PlanSection(context: Context) {
    // Modifier order matters: the first padding is spacing outside the card, clip comes before
    // background so the gradient follows CardShapeLarge, and the last 18.dp padding insets the
    // content inside the border. The three gradient stops are evenly spaced, so the darker tint
    // fades into FentevelSurface by the diagonal's midpoint and stays flat after that.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .clip(CardShapeLarge)
            .background(Brush.linearGradient(listOf(Color(0xFF1E1E1E), FentevelSurface, FentevelSurface)))
            .border(1.dp, FentevelBorder, CardShapeLarge)
            .padding(18.dp),
    ) {
        Column {
            // SpaceBetween only spreads the two children because the row fills the width, which
            // puts the badge at the left edge and the price at the right.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                InfinityBadge()
                Text("от 199 ₽ / мес", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = FentevelTextPrimary)
            }
            // The spacers are 10, 4 and 14 dp, so the title stays close to its description and the
            // button gets the widest gap.
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                "Fentevel Infinity",
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                color = FentevelTextPrimary,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // A 16.sp line height on 12.sp text adds 4.sp of leading, which keeps the wrapped
            // lines of this long description from crowding.
            Text(
                "FLAC Lossless 1411 kbps звук, облачная синхронизация между устройствами, кастомный бейдж в профиле",
                fontSize = 12.sp,
                color = FentevelTextMuted,
                lineHeight = 16.sp,
            )
            Spacer(modifier = Modifier.height(14.dp))
            // The click handler shows the Toast with LENGTH_SHORT and does nothing else.
            PillButton(
                text = "Оформить подписку",
                onClick = {
                    Toast.makeText(context, "Fentevel Infinity активирован", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

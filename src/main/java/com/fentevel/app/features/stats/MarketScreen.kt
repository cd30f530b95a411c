/*
 * Draws the local market as one scrolling list and sends every button through act. act runs a
 * transaction on LocalMarket.engine for the owner "local" and stores either null or the refusal
 * text in message. The list is built from engine state: the wallet balance, the fixed catalogue,
 * the local player's items and the open lots. Choosing Продать on an item puts it in selling,
 * which opens a dialog. The dialog's confirm also goes through act and closes only if no refusal
 * came back. message is shared, so an error shows both under the balance and inside the dialog.
 */
package com.fentevel.app.features.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.LocalMarket
import com.fentevel.app.core.data.MarketEngine
import com.fentevel.app.core.data.MarketItem
import com.fentevel.app.core.data.MarketWallet
import com.fentevel.app.core.data.marketCatalog
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted

/** The local market: wallet in W, daily bonus, catalogue, own items and open lots. No real payment. */
@Composable
fun MarketScreen(onBack: () -> Unit) {
    // Every section below is built from this one value: the balance, the own items and the open
    // lots.
    val state = LocalMarket.engine.state
    // Holds the last refusal text, or null after a successful operation; the list and the sell
    // dialog both read it.
    var message by remember { mutableStateOf<String?>(null) }
    // Non-null while the sell dialog is open for that item.
    var selling by remember { mutableStateOf<MarketItem?>(null) }
    // Every operation goes through the engine; its refusal text is shown as it is.
    fun act(operation: MarketEngine.Transaction.() -> Unit) {
        // Success assigns null, so one successful action clears an earlier error; a failure
        // without a message falls back to a fixed text.
        message = try {
            LocalMarket.engine.change("local", operation = operation); null
        } catch (e: Exception) {
            e.message ?: "Операция не выполнена"
        }
    }
    // Opening the market settles lots whose time has run out.
    LaunchedEffect(Unit) { act {} }
    // Maps an owned item to its catalogue entry; first throws if an item's productId is not in
    // marketCatalog.
    val product = { item: MarketItem -> marketCatalog.first { it.id == item.productId } }

    LazyColumn(
        Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 180.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }
                Text("Магазин", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A player with no wallet entry yet shows the balance of a new MarketWallet().
                Text("Баланс: ${(state.wallets["local"] ?: MarketWallet()).balance} W", style = MaterialTheme.typography.titleLarge)
                Button({ act { reward("local") } }) { Text("Ежедневный бонус +100 W") }
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        item { Text("Каталог", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        // Keys must be unique among the list's items, so catalogue ids must not repeat.
        items(marketCatalog, key = { it.id }) { p ->
            MarketRow(p.name, "${p.price} W") {
                CosmeticArtwork(p)
                TextButton({ act { buy("local", p.id) } }) { Text("Купить") }
            }
        }
        item { Text("Мои предметы", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        // Only items owned by "local" appear; a listed item shows На продаже and gets no buttons,
        // so it cannot be equipped or listed again from here.
        items(state.items.filter { it.owner == "local" }, key = { it.id }) { item ->
            MarketRow(product(item).name, if (item.listing != null) "На продаже" else if (item.equipped) "Надето" else "") {
                if (item.listing == null) {
                    TextButton({ act { equip("local", item.id) } }) { Text(if (item.equipped) "Снять" else "Надеть") }
                    TextButton({ selling = item }) { Text("Продать") }
                }
            }
        }
        item { Text("Лоты", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        items(state.lots.filter { it.status == "open" }, key = { it.id }) { lot ->
            val name = product(state.items.first { it.id == lot.inventoryId }).name
            // The minimum next bid is the lot price when there is no bid yet, otherwise 10 W above
            // the current bid; price 50 with bid 0 gives 50, and bid 70 gives 80.
            val next = if (lot.bid == 0L) lot.price else lot.bid + 10
            MarketRow(name, if (lot.auction) "Аукцион · ставка ${lot.bid} W" else "${lot.price} W") {
                when {
                    // The order of the cases matters: the seller sees only the cancel button, even
                    // on their own auction.
                    lot.seller == "local" -> TextButton({ act { cancel("local", lot.id) } }) { Text("Снять с продажи") }
                    lot.auction -> TextButton({ act { bid("local", lot.id, next) } }) { Text("Ставка $next W") }
                    else -> TextButton({ act { purchase("local", lot.id) } }) { Text("Купить") }
                }
            }
        }
    }

    selling?.let { item ->
        var price by remember { mutableStateOf("") }
        // Both remembers sit inside the let, so they are dropped when the dialog closes; each new
        // sale starts with an empty price and auction off.
        var auction by remember { mutableStateOf(false) }
        AppAlertDialog(
            onDismissRequest = { selling = null },
            confirmButton = {
                TextButton({
                    // An empty field becomes 0; input is capped at seven digits, so the largest
                    // entry, 9999999, always parses as a Long.
                    act { list("local", item.id, price.toLongOrNull() ?: 0, auction) }
                    // act has already written message by this point, so this reads the listing's
                    // outcome; on refusal the dialog stays open with the text shown below the
                    // checkbox.
                    if (message == null) selling = null
                }) { Text("Выставить") }
            },
            dismissButton = { TextButton({ selling = null }) { Text("Отмена") } },
            title = { Text("Продать «${product(item).name}»") },
            text = {
                Column {
                    // Non-digits are stripped and the input is cut to seven characters, so pasting
                    // "12a34" leaves "1234".
                    OutlinedTextField(price, { price = it.filter(Char::isDigit).take(7) }, label = { Text("Цена, W") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(auction, { auction = it })
                        Text("Аукцион")
                    }
                    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            containerColor = FentevelSurface,
        )
    }
}

/**
 * One list row: the title and optional subtitle take the remaining width, and the caller's action
 * buttons sit at the end.
 */
@Composable
private fun MarketRow(title: String, subtitle: String, actions: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // An empty subtitle, as for an unequipped, unlisted item, adds no second line.
            if (subtitle.isNotEmpty()) Text(subtitle, color = FentevelTextMuted, style = MaterialTheme.typography.bodyMedium)
        }
        actions()
    }
}

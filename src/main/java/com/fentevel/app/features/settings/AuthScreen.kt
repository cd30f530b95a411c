/*
 * Renders a sign-in screen where one form serves three flows: login, registration, and a two-step
 * password reset in which a non-null ticket switches the form from e-mail entry to code plus new
 * password. Every field lives in a Compose state holder, and the main button passes those holders
 * to submitAuthForm. The main, Google and Telegram actions all run through submit, which drives
 * the shared busy flag and turns failures into the error text shown above the button. Provider
 * availability is fetched once on entry and gates the Google and Telegram buttons. A decorative
 * dot pattern is drawn beside the form on wide windows and above it on narrow ones.
 */
package com.fentevel.app.features.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.R
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.network.PublicDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

@Composable
fun AuthScreen() {
    // `registerMode`, `login` and `email` use `rememberSaveable` and survive activity recreation.
    // The reset flag, password, code, ticket and error use plain `remember` and start over; the error
    // starts from the account status, so the reason a session ended is shown.
    val registerState = rememberSaveable { mutableStateOf(false) }; val resetState = remember {
        mutableStateOf(false)
    }
    // Each value sits in a named MutableState holder and is read through a delegated var. The
    // holders themselves go to submitAuthForm, so that call works on the live screen state rather
    // than on copies taken at click time.
    var registerMode by registerState; var resetMode by resetState
    val loginState = rememberSaveable { mutableStateOf("") }; val emailState = rememberSaveable { mutableStateOf("") }
    var login by loginState; var email by emailState
    val passwordState = remember { mutableStateOf("") }; val codeState = remember { mutableStateOf("") }
    var password by passwordState; var code by codeState
    // Code in this composable only ever clears the ticket. A non-null ticket is what selects the
    // code-and-new-password step in the form, the enable rule and the button label.
    val ticketState = remember { mutableStateOf<String?>(null) }; var ticket by ticketState; var showPassword by remember {
        mutableStateOf(
            false
        )
    }
    // busy disables the mode tabs, the main button and both provider buttons, and replaces the
    // main button label with a spinner while an operation runs.
    val errorState = remember { mutableStateOf(AccountRepository.status) }; var error by errorState; var busy by remember { mutableStateOf(false) }
    // Both flags start false, so the provider buttons stay disabled until the providers call
    // reports them as available.
    var google by remember { mutableStateOf(false) }; var telegram by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope(); val uri = LocalUriHandler.current
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. runCatching swallows a failure, which
        // leaves both providers disabled and shows no error.
        runCatching { AccountRepository.providers() }
            .onSuccess {
                // Comparing with true treats a missing or null entry as false, so only an explicit
                // true enables a provider.
                google = it.get("google")?.asBoolean == true
                telegram = it.get("telegram")?.asBoolean == true
            }
    }
    // go reads busy through the delegate each time it is called, so the guard in submit sees the
    // current value, not the value from an earlier recomposition.
    fun go(op: suspend () -> Unit) = submit(scope, busy, { busy = it }, { error = it }, op)
    BoxWithConstraints(Modifier
        .fillMaxSize()
        .background(Color(0xFF080808))) {
        // Above 650dp the layout switches to side by side. The pattern takes the right 55% at full
        // height and the form is aligned to the start; otherwise the pattern covers the top 64% at
        // full width.
        val wide = maxWidth > 650.dp
        Canvas(
            Modifier
                .fillMaxWidth(if (wide) .55f else 1f)
                .fillMaxHeight(if (wide) 1f else .64f)
                .align(if (wide) Alignment.CenterEnd else Alignment.TopCenter)
        ) {
            // The pattern is drawn in rows of dots spaced 6dp apart. For example, a 1200px-tall
            // canvas at 18px per 6dp gives 66 rows, and because the range is inclusive of rows,
            // that is 67 row passes.
            val s = 6.dp.toPx(); val rows = (size.height / s).toInt()
            for (y in 0..rows) {
                val yy = y * s; val t = yy / size.height
                // t runs from 0 at the top to about 1 at the bottom. The row centre swings up to
                // 28% of the width either side of the middle, following sin(9t).
                val center = size.width * (.5f + sin(t * 9f) * .28f)
                for (x in -18..18) {
                    // Each row draws 37 dots with n from -1 to 1. Their half-spread is between 12%
                    // and 32% of the width, depending on |cos(8t)|.
                    val n = x / 18f; val xx = center + n * size.width * (.12f + abs(
                        cos(
                            t * 8f
                        )
                    ) * .2f)
                        // Alpha falls off toward the row ends and down the canvas. At n=0 it is
                        // 0.26 for t=0 and 0.13 for t=0.5; at n=±1 it is 0. The vertical offset
                        // adds a wave of up to 18px.
                        val a = (1f - abs(n)).pow(.6f) * (1f - t).coerceAtLeast(0f) * .26f
                        drawCircle(
                            Color.White.copy(a),
                            s * .11f,
                            Offset(xx, yy + sin(n * 3f + t * 7f) * 18f)
                        )
                    }
                }
            }
            // Caps the form at 500dp wide and makes it scroll. The inset paddings keep it clear of
            // the status bar, the navigation bar and the on-screen keyboard.
            Column(
                Modifier
                    .widthIn(max = 500.dp)
                    .fillMaxHeight()
                    .align(if (wide) Alignment.CenterStart else Alignment.Center)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(
                        rememberScrollState()
                    )
                    .padding(horizontal = 28.dp)
                    .padding(top = 22.dp, bottom = 24.dp)
            ) {
                Image(
                    painterResource(R.drawable.fentevel_logo), "Fentevel", Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                )
                // The gap is taller on narrow layouts, where the pattern fills the upper part of
                // the screen behind the form.
                Spacer(Modifier.height(if (wide) 40.dp else 115.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xFF141414))
                        .padding(4.dp)
                ) {
                    // The two tabs map to registerMode false and true. The tab matching the
                    // current mode is drawn white with black text.
                    listOf(false to "Вход", true to "Регистрация").forEach { (mode, label) ->
                        Surface(
                            { if (!busy) {
                                // Taps are ignored while busy. Switching mode also leaves reset,
                                // drops any ticket, clears the error and the password, but keeps
                                // login and e-mail.
                                registerMode = mode; resetMode = false; ticket = null; error = ""; password =
                                    ""
                            } },
                            Modifier.weight(1f),
                            shape = RoundedCornerShape(20.dp),
                            color = if (registerMode == mode) Color.White else Color.Transparent,
                            contentColor = if (registerMode == mode) Color.Black else Color(
                                0xFFAAAAAA
                            )
                        ) { Text(
                            label,
                            Modifier.padding(vertical = 12.dp),
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.SemiBold
                        ) }
                    }
                }
        Spacer(Modifier.height(24.dp))
        Text(
            when {
                // resetMode is checked before registerMode here and in the button label, so the
                // reset texts win whenever reset is active.
                resetMode -> "Восстановить пароль"
                registerMode -> "Создайте аккаунт"
                else -> "С возвращением!"
            },
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 36.sp
            )
        Text(
            when {
                resetMode -> "Код действует 10 минут. После смены пароля войдите снова"
                registerMode -> "Ваша музыка начинается здесь"
                else -> "Рады видеть вас снова"
            }, Modifier.padding(top = 10.dp, bottom = 24.dp), color = Color(0xFFB5B5B5)
            )
            val fieldColors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color(0xFF191919),
                unfocusedContainerColor = Color(0xFF151515),
                cursorColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedPlaceholderColor = Color(0xFFB0B0B0),
                unfocusedPlaceholderColor = Color(0xFFB0B0B0)
            )
            // The ticket step replaces every other field with a code field and a new-password
            // field. The e-mail used to request the code stays in state but is hidden.
            if (ticket != null) {
                // Input is reduced to digits and cut at six, e.g. "12a3456789" becomes "123456".
                // The enable rule needs exactly six.
                TextField(
                    code,
                    { code = it.filter(Char::isDigit).take(6) },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("Код из письма") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    shape = RoundedCornerShape(20.dp),
                    colors = fieldColors
                ); Spacer(Modifier.height(12.dp))
                // This field shares the password state with the login form. It has no visibility
                // toggle and is always masked.
                TextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("Новый пароль") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    shape = RoundedCornerShape(20.dp),
                    colors = fieldColors
                )
            } else {
                // Field sets per mode: login shows login and password; registration shows e-mail,
                // login and password; reset before a ticket shows only e-mail.
                if (registerMode || resetMode) {
                    TextField(
                        email,
                        { email = it },
                        Modifier.fillMaxWidth(),
                        placeholder = { Text("E-mail") },
                        leadingIcon = { Icon(Icons.Default.Email, null) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        shape = RoundedCornerShape(20.dp),
                        colors = fieldColors
                    ); Spacer(
                        Modifier.height(12.dp)
                    )
                }
                if (!resetMode) {
                    TextField(
                        login,
                        { login = it },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text(if (registerMode) "Логин" else "Логин или e-mail") },
                        leadingIcon = { Icon(Icons.Default.Person, null) },
                        shape = RoundedCornerShape(20.dp),
                        colors = fieldColors
                    ); Spacer(
                        Modifier.height(12.dp)
                    )
                    TextField(
                        password,
                        { password = it },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("Пароль") },
                        leadingIcon = { Icon(Icons.Default.Lock, null) },
                        trailingIcon = {
                            IconButton({
                                // The toggle only changes masking of the login/registration
                                // password field; showPassword is not reset when modes change.
                                showPassword = !showPassword
                            }) { Icon(if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility, null) }
                        },
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(20.dp),
                        colors = fieldColors
                    )
        }
    }
    // The error line is drawn only when the text is non-empty. Mode switches and the start of each
    // submit clear it.
    if (error.isNotEmpty()) Text(
        error,
        Modifier.padding(vertical = 12.dp),
        color = Color(0xFFFFB4AB),
        style = MaterialTheme.typography.bodySmall
    )
            Spacer(Modifier.height(20.dp))
            // In reset mode the button is enabled either without a ticket and with an e-mail
            // containing '@', or with a ticket, a six-digit code and a password of at least 10
            // characters. Otherwise it needs a non-blank login, a password of at least 10
            // characters and, when registering, an e-mail containing '@'. For example, a reset
            // with a ticket and code "12345" stays disabled.
            val enabled = !busy && if (resetMode) ticket == null && email.contains('@') || ticket != null && code.length == 6 && password.length >= 10 else login.isNotBlank() && password.length >= 10 && (!registerMode || email.contains(
                '@'
            ))
            Button(
                {
                    // The main action passes the state holders, not their values, so
                    // submitAuthForm runs inside submit with busy handling and error reporting.
                    go { submitAuthForm(ticketState, codeState, passwordState, resetState, errorState, emailState, registerState, loginState) }
                }, Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                enabled = enabled,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
        ) {
            // The spinner stands in for the label for as long as busy is true, including during a
            // provider-button operation.
            if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.Black, strokeWidth = 2.dp) else Text(
                when {
                    resetMode && ticket != null -> "Сохранить пароль"
                    resetMode -> "Отправить код"
                    registerMode -> "Зарегистрировать"
                    else -> "Войти"
                }, fontWeight = FontWeight.Bold
            )
        }
            // Going back to the e-mail step drops the ticket and the typed code but keeps the new
            // password text.
            if (ticket != null) {
                TextButton({
                    ticket = null; code = ""
                }) { Text("Изменить e-mail") }
            }
            // The reset link appears only on the plain login form. It clears the password so it
            // cannot carry over into the new-password field.
            if (!registerMode && !resetMode) {
                TextButton({
                    resetMode = true; ticket = null; error = ""; password = ""
                }) { Text("Забыли пароль?") }
            }
            // Leaving reset clears every reset-step value, including the ticket, so the next reset
            // starts again at e-mail entry.
            if (resetMode) {
                TextButton({
                    resetMode = false; ticket = null; code = ""; password = ""; error = ""
                }) { Text("Вернуться ко входу") }
            }
            Spacer(Modifier.height(20.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                HorizontalDivider(
                    Modifier.weight(1f),
                    color = Color(0xFF303030)
                ); Text("или", color = Color.Gray); HorizontalDivider(
                    Modifier.weight(1f),
                    color = Color(0xFF303030)
                )
            }
            Spacer(Modifier.height(20.dp))
            // Fetching the URL and opening it both run inside submit, so a failure from either
            // shows in the error line and busy covers the wait.
            OutlinedButton(
                { go { uri.openUri(AccountRepository.googleUrl()) } },
                Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = google && !busy,
                shape = RoundedCornerShape(18.dp)
            ) {
                Text("Продолжить с Google", fontWeight = FontWeight.SemiBold, color = if (google) Color.Unspecified else Color.Gray)
            }
            // Works the same way as the Google button but is gated by the telegram flag. A
            // disabled provider keeps its button visible, greyed out.
            OutlinedButton(
                { go { uri.openUri(AccountRepository.telegramUrl()) } },
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .height(54.dp),
                enabled = telegram && !busy,
                shape = RoundedCornerShape(18.dp)
            ) {
                Text(
                    "Войти через Telegram",
                    fontWeight = FontWeight.SemiBold,
                    color = if (telegram) Color.Unspecified else Color.Gray
                )
            }
            Text(
                "Код на почту потребуется только для восстановления пароля. Локальные плейлисты сохранятся на устройстве.",
                Modifier.padding(top = 22.dp),
                color = Color(0xFFAAAAAA),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Runs one UI operation in the given scope. It marks busy for the whole run, clears the previous
 * error first, and reports any failure through setError.
 */
private fun submit(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String) -> Unit,
    operation: suspend () -> Unit
) {
    // busy is the value read when the call is made. While an earlier operation is still running,
    // the new request is dropped rather than queued.
    if (busy) return
    scope.launch {
        // Clearing the error before the operation starts means a stale message never sits next to
        // a spinner for a new attempt.
        setBusy(true); setError("")
        try {
            operation()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope, for example when the screen
            // leaves composition, ends the coroutine instead of being shown as an error.
            throw error
        } catch (error: Exception) {
            // The text shown is the message after PublicDiagnostics.clean. When that yields null,
            // including for an exception with no message, a fixed connection-failure text is used
            // instead.
            setError(PublicDiagnostics.clean(error.message) ?: "Не удалось связаться с сервером")
        } finally {
            // busy is reset in finally, so it returns to false after success, failure and
            // cancellation alike.
            setBusy(false)
        }
    }
}

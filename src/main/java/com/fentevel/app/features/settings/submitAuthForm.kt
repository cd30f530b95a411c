package com.fentevel.app.features.settings

import androidx.compose.runtime.MutableState
import com.fentevel.app.core.data.AccountRepository

internal suspend fun submitAuthForm(
    ticket: MutableState<String?>,
    code: MutableState<String>,
    password: MutableState<String>,
    resetMode: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    register: MutableState<Boolean>,
    login: MutableState<String>
) {
    when {
        // Checked first: a stored ticket means finishing recovery, even while the resetMode flag
        // is still set.
        ticket.value != null -> {
            AccountRepository.recover(ticket.value.orEmpty(), code.value, password.value)
            // Reset only after recover returns, so a thrown error keeps the entered code.
            ticket.value = null
            resetMode.value = false
            password.value = ""
            code.value = ""
            error.value = "Пароль изменён. Войдите с новым паролем"
        }
        resetMode.value -> {
            // A non-null ticket sends the next submit to the finishing branch.
            ticket.value = AccountRepository.forgotPassword(email.value)
            password.value = ""
        }
        register.value -> {
            AccountRepository.register(email.value, login.value, password.value)
            password.value = ""
        }
        else -> {
            AccountRepository.login(login.value, password.value)
            password.value = ""
        }
    }
}

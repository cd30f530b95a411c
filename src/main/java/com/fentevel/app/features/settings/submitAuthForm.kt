package com.fentevel.app.features.settings

import androidx.compose.runtime.MutableState
import com.fentevel.app.core.data.AccountRepository

internal suspend fun submitAuthForm(
    challenge: MutableState<String?>,
    code: MutableState<String>,
    password: MutableState<String>,
    recovery: MutableState<Boolean>,
    error: MutableState<String>,
    email: MutableState<String>,
    register: MutableState<Boolean>,
    login: MutableState<String>
) {
    when {
        // Checked first: a stored challenge means finishing recovery, even while the recovery flag
        // is still set.
        challenge.value != null -> {
            AccountRepository.recover(challenge.value.orEmpty(), code.value, password.value)
            // Reset only after recover returns, so a thrown error keeps the entered code.
            challenge.value = null
            recovery.value = false
            password.value = ""
            code.value = ""
            error.value = "Пароль изменён. Войдите с новым паролем"
        }
        recovery.value -> {
            // A non-null challenge sends the next submit to the finishing branch.
            challenge.value = AccountRepository.forgotPassword(email.value)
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

/*
 * Connects a plain lambda to BiometricPrompt, so only success runs it, and errors and failures
 * keep the base class handling.
 */
package ru.nortetia.director

import androidx.biometric.BiometricPrompt

/** Runs [action] when biometric authentication succeeds. */
internal class MainActivityBiometricPromptCallback(private val action: () -> Unit) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        action()
    }
}

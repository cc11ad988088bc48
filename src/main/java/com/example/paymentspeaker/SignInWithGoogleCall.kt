/*
 * Wraps Access.signInGoogle with the given ID token as a call returning AccessInfo.
 */
package com.example.paymentspeaker

import android.content.Context

internal class SignInWithGoogleCall(private val app: Context, private val idToken: String) : () -> AccessInfo {
    override fun invoke(): AccessInfo = Access.signInGoogle(app, idToken)
}

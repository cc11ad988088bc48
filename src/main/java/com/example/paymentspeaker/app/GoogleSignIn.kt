/*
 * Two entry points, a full sign-in and a quiet one, both go through start, which builds a
 * credential request with a single Google option and hands it to Credential Manager
 * asynchronously. The outcome comes back through a callback posted to the activity's UI thread and
 * is turned into either an ID token or a readable message for the caller's done function.
 * Exceptions thrown while starting are caught in the entry points, so the caller is told about
 * them through done instead of a crash. The quiet path drops all error text and reports only a
 * token or null.
 */
package com.example.paymentspeaker.app

import android.app.Activity
import android.os.CancellationSignal
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetCustomCredentialOption
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Gets a Google ID token through Credential Manager.
 *
 * Failure behaviour
 *   the callback receives (token, error). Exactly one of them is non-null. A cancelled sign-in
 *   delivers both null: this code stays silent after cancellation.
 */
object GoogleSignIn {

    /** Full sign-in. */
    fun get(activity: Activity, serverClientId: String, done: (idToken: String?, error: String?) -> Unit) =
        try { start(activity, serverClientId, done) } catch (t: Throwable) {
            // Message example: IllegalStateException("no window") gives "...couldn't start:
            // IllegalStateException: no window"; with a null message, only the class name follows
            // the colon.
            done(null, "Google sign-in couldn't start: ${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}")
        }

    /** Quiet sign-in with an account already authorized for this app. Null when that fails. */
    fun silent(activity: Activity, serverClientId: String, done: (String?) -> Unit) =
        try { start(activity, serverClientId, { token, _ -> done(token) }, true) } catch (_: Throwable) { done(null) }

    /**
     * silent is true only when called from silent(); this function returns once the request is
     * submitted, and the result arrives later through done.
     */
    private fun start(activity: Activity, serverClientId: String, done: (String?, String?) -> Unit, silent: Boolean = false) {
        // The quiet option is limited to accounts already authorized for this app and allows
        // auto-select; the full option uses the Sign in with Google flow instead.
        val option: GetCustomCredentialOption =
            if (silent) GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId).setFilterByAuthorizedAccounts(true).setAutoSelectEnabled(true).build()
            else GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // The executor runs each callback through runOnUiThread, so done always runs on the main
        // thread. The CancellationSignal is not stored, so nothing here can cancel the request.
        CredentialManager.create(activity).getCredentialAsync(activity, request, CancellationSignal(),
            { command -> activity.runOnUiThread(command) },
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    // Only a custom credential of the Google ID token type is accepted. If its
                    // data cannot be parsed, createFrom throws, and the user gets the same retry
                    // message.
                    if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        try { done(GoogleIdTokenCredential.createFrom(cred.data).idToken, null) }
                        catch (_: Exception) { done(null, "Google sign-in didn't work. Please try again.") }
                    } else done(null, "Google sign-in didn't work. Please try again.")
                }
                override fun onError(e: GetCredentialException) {
                    // Cancellation reports (null, null). A missing account gets a hint to add one
                    // in Settings. Any other error shows its message, or its type when there is no
                    // message.
                    when (e) {
                        is GetCredentialCancellationException -> done(null, null)
                        is NoCredentialException -> done(null, "No Google account on this phone. Add one in Settings › Accounts, then try again.")
                        else -> done(null, "Google sign-in didn't work: ${e.message ?: e.type}")
                    }
                }
            })
    }
}

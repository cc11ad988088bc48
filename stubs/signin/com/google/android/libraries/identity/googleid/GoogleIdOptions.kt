// Stand-in for Google's googleid library (not served by the registries here): only the option
// builders and the token credential that app/GoogleSignIn.kt uses. It signs no one in.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.GetCustomCredentialOption

class GetGoogleIdOption(val serverClientId: String, val filterByAuthorizedAccounts: Boolean, val autoSelectEnabled: Boolean) :
    GetCustomCredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
    class Builder {
        private var serverClientId = ""
        private var filter = true
        private var autoSelect = false
        fun setServerClientId(id: String) = apply { serverClientId = id }
        fun setFilterByAuthorizedAccounts(on: Boolean) = apply { filter = on }
        fun setAutoSelectEnabled(on: Boolean) = apply { autoSelect = on }
        fun build() = GetGoogleIdOption(serverClientId, filter, autoSelect)
    }
}

class GetSignInWithGoogleOption(val serverClientId: String) :
    GetCustomCredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
    class Builder(private val serverClientId: String) {
        fun build() = GetSignInWithGoogleOption(serverClientId)
    }
}

class GoogleIdTokenCredential(val idToken: String) {
    companion object {
        /**
         * This is a short label, whereas the library's constant is a full package-qualified name.
         */
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "google-id-token"

        fun createFrom(data: Bundle) = GoogleIdTokenCredential(
            data.getString("idToken")
                ?: throw IllegalArgumentException("no ID token in the credential data")
        )
    }
}

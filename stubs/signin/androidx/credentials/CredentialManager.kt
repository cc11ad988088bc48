// Stand-in for androidx.credentials (not served by the registries here): only the types and
// members that app/GoogleSignIn.kt uses. Sign-in services are not rebuilt: this machine has no
// Google account, so every request answers NoCredentialException through the given executor.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.util.concurrent.Executor

/**
 * The context, request and cancellation signal are ignored, so cancelling never stops the call,
 * whereas the library honours the signal and reads the request's options.
 */
interface CredentialManagerCallback<R, E> {
    fun onResult(result: R)
    fun onError(e: E)
}

open class GetCustomCredentialOption(val type: String)

class GetCredentialRequest(val credentialOptions: List<GetCustomCredentialOption>) {
    class Builder {
        private val options = mutableListOf<GetCustomCredentialOption>()
        fun addCredentialOption(option: GetCustomCredentialOption) = apply { options += option }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class CustomCredential(val type: String, val data: Bundle)

class GetCredentialResponse(val credential: Any)

class CredentialManager private constructor() {
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        executor.execute { callback.onError(NoCredentialException("No credentials available")) }
    }

    companion object {
        fun create(context: Context) = CredentialManager()
    }
}

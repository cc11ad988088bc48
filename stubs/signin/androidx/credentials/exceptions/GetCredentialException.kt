// Stand-in for androidx.credentials' exceptions (not served by the registries here): only the
// three that app/GoogleSignIn.kt tells apart.
package androidx.credentials.exceptions

/**
 * The type strings below are short labels, not the library's full android.credentials type names.
 */
open class GetCredentialException(val type: String, message: String?) : Exception(message)

class GetCredentialCancellationException(message: String? = null) :
    GetCredentialException("cancelled", message)

class NoCredentialException(message: String? = null) :
    GetCredentialException("no credential", message)

// Stand-in for Credential Manager's exception type (androidx.credentials), which is not served here.
package androidx.credentials.exceptions

open class GetCredentialException(val type: String, message: String?) : Exception(message)

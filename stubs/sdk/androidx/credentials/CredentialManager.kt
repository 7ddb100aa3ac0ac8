// Stand-in for Credential Manager (androidx.credentials), which is not served here; a sign-in
// service is not rebuilt. Only the members that the app calls. It answers a Google ID option for the
// device's one signed-in account with an unsigned three-part base64url ID token whose payload holds
// the audience (the server client id), the subject and the nonce; it fails without either.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

abstract class CredentialOption

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options += option }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

interface CredentialManagerCallback<R, E : Any> {
    fun onResult(result: R)
    fun onError(e: E)
}

class CredentialManager private constructor() {
    /**
     * The context and cancellation signal are ignored here, whereas the real manager can cancel a
     * pending request and shows its own account picker.
     */
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val nonce = option?.nonce
        if (option == null || option.serverClientId.isBlank() || nonce.isNullOrBlank()) {
            // Raised here as a plain GetCredentialException, where the library raises its
            // NoCredentialException subclass.
            executor.execute { callback.onError(GetCredentialException("NO_CREDENTIAL", "no credential available")) }
            return
        }
        val part = { json: JSONObject ->
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        val idToken = part(JSONObject().put("alg", "none")) + "." +
            part(JSONObject().put("aud", option.serverClientId).put("sub", DEVICE_ACCOUNT_SUBJECT).put("nonce", nonce)) +
            ".unsigned"
        val data = Bundle().apply { putString(GoogleIdTokenCredential.ID_TOKEN_KEY, idToken) }
        executor.execute {
            callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }

    companion object {
        /** The subject of the device's one signed-in Google account. */
        const val DEVICE_ACCOUNT_SUBJECT = "104200000000000000001"

        fun create(context: Context) = CredentialManager()
    }
}

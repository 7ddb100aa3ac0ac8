package online.galvelor.prototype

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

/** Asks Credential Manager for a provider's ID token bound to the server's nonce. */
internal class MegaAndroidIdentityBridge(private val activity: Activity, private val serverClientId: String) {
    private val main = Handler(Looper.getMainLooper())

    /**
     * For google, a Google ID token from any account on the device; null when the request fails or
     * is cancelled, or for another provider. complete runs on the main thread.
     */
    fun credential(provider: String, nonce: String, complete: (String?) -> Unit) {
        if (provider != "google") return complete(null)
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        CredentialManager.create(activity).getCredentialAsync(activity, request, null, Executor { main.post(it) },
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    complete(
                        if (credential is CustomCredential &&
                            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        ) runCatching { GoogleIdTokenCredential.createFrom(credential.data).idToken }.getOrNull() else null
                    )
                }

                override fun onError(e: GetCredentialException) = complete(null)
            })
    }
}

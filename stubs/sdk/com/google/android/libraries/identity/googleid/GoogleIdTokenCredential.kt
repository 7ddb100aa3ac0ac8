// Stand-in for the Google ID option of Credential Manager (googleid), which is not served here:
// only the members that the app calls.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetGoogleIdOption private constructor(
    val serverClientId: String,
    val nonce: String?,
    val filterByAuthorizedAccounts: Boolean
) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        private var nonce: String? = null
        private var filterByAuthorizedAccounts = true
        fun setServerClientId(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun setNonce(nonce: String?) = apply { this.nonce = nonce }
        fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }
        fun build() = GetGoogleIdOption(serverClientId, nonce, filterByAuthorizedAccounts)
    }
}

class GoogleIdTokenCredential private constructor(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val ID_TOKEN_KEY = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        /**
         * A missing token throws IllegalArgumentException here; the library raises its own parsing
         * exception for bad credential data.
         */
        fun createFrom(data: Bundle) =
            GoogleIdTokenCredential(data.getString(ID_TOKEN_KEY) ?: throw IllegalArgumentException("no ID token"))
    }
}

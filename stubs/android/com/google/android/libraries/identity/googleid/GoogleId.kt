/*
 * Stand-in for Google's googleid library (Sign in with Google for Credential Manager). The ID
 * tokens it issues are three-part JWTs made on this device, signed with a key that lives only as
 * long as the process; nothing here talks to Google.
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import android.util.Base64
import androidx.credentials.CredentialOption
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class GetSignInWithGoogleOption private constructor(val serverClientId: String, val nonce: String?) : CredentialOption() {
    class Builder(private val serverClientId: String) {
        private var nonce: String? = null
        fun setNonce(nonce: String?) = apply { this.nonce = nonce }
        fun build() = GetSignInWithGoogleOption(serverClientId, nonce)
    }
}

class GoogleIdTokenCredential private constructor(val idToken: String) {
    val data: Bundle get() = Bundle().apply { putString(TOKEN, idToken) }

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val TOKEN = "id_token"
        private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        /** The one account this device's stand-in picker offers. */
        private val subject = (1..21).map { SecureRandom().nextInt(10) }.joinToString("")

        fun createFrom(data: Bundle) =
            GoogleIdTokenCredential(requireNotNull(data.getString(TOKEN)) { "no ID token" })

        internal fun issue(clientId: String, nonce: String?): GoogleIdTokenCredential {
            val now = System.currentTimeMillis() / 1000
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", subject).put("iat", now).put("exp", now + 3600)
            nonce?.let { claims.put("nonce", it) }
            return GoogleIdTokenCredential(jwt(claims))
        }

        /** header.claims.signature, each part base64url without padding. */
        fun jwt(claims: JSONObject): String {
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            val body = listOf(JSONObject().put("alg", "HS256").put("typ", "JWT"), claims)
                .joinToString(".") { Base64.encodeToString(it.toString().toByteArray(), flags) }
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            return body + "." + Base64.encodeToString(mac.doFinal(body.toByteArray()), flags)
        }
    }
}

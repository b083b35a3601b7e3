/*
 * Stand-in for androidx.credentials (Credential Manager). No Google account or Play services is
 * on this machine, so the manager plays the account picker itself: for a Sign in with Google
 * option it answers with a Google ID token of its own making that carries the request's client id
 * and nonce, unless the request was cancelled first.
 */
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

abstract class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options += option }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

interface CredentialManagerCallback<R : Any, E : Any> {
    fun onResult(result: R)
    fun onError(e: E)
}

class CredentialManager private constructor() {
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
            ?: throw IllegalArgumentException("no Sign in with Google option")
        // The answer comes later, as a picker's would, so the caller's state is set by then.
        Handler(Looper.getMainLooper()).post {
            executor.execute {
                if (cancellationSignal?.isCanceled == true) {
                    callback.onError(GetCredentialCancellationException())
                } else {
                    val token = GoogleIdTokenCredential.issue(option.serverClientId, option.nonce)
                    callback.onResult(GetCredentialResponse(
                        CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, token.data),
                    ))
                }
            }
        }
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun create(context: Context) = CredentialManager()
    }
}

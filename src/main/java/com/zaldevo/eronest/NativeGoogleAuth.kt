/*
 * Signs in with Google through Credential Manager, exchanges the ID token for a Firebase session,
 * and returns a freshly fetched Firebase ID token over the "eronest/google-auth" channel. signIn
 * stores the channel result in pending and the request's CancellationSignal in cancellation. Every
 * callback checks by identity that pending is still the same result, and finish clears both and
 * answers once. A random nonce is sent with the request and must come back in the token's claims
 * before Firebase is used. After a sign-in attempt completes, the native Firebase session is
 * signed out.
 */
package com.zaldevo.eronest

import android.app.Activity
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONObject

class NativeGoogleAuth(private val activity: Activity) {
  private val manager = CredentialManager.create(activity)
  /**
   * Runs Credential Manager callbacks on the UI thread, so pending is read and replies are sent on
   * one thread.
   */
  private val executor = Executor { command -> activity.runOnUiThread(command) }
  private var pending: MethodChannel.Result? = null
  private var cancellation: CancellationSignal? = null

  /**
   * Uses the first existing FirebaseApp or initializes one. Any exception yields null, which
   * callers treat as not configured.
   */
  private fun app(): FirebaseApp? = try {
    FirebaseApp.getApps(activity).firstOrNull() ?: FirebaseApp.initializeApp(activity)
  } catch (_: Exception) {
    null
  }

  /**
   * Finds the string resource by name at runtime. Returns null when the resource is absent or its
   * value lacks the OAuth client suffix, which makes status report unconfigured and signIn fail
   * with the config error.
   */
  private fun webClient(): String? {
    val id = activity.resources.getIdentifier("default_web_client_id", "string", activity.packageName)
    if (id == 0) return null
    val value = activity.getString(id)
    return value.takeIf { it.endsWith(".apps.googleusercontent.com") }
  }

  fun configure(messenger: BinaryMessenger) {
    MethodChannel(messenger, "eronest/google-auth").setMethodCallHandler { call, reply ->
      when (call.method) {
        "status" -> reply.success(
          mapOf("configured" to (app() != null && webClient() != null), "project_id" to app()?.options?.projectId),
        )
        "signIn" -> signIn(reply)
        "signOut" -> {
          // Replies true even when no Firebase app exists to sign out of.
          app()?.let { FirebaseAuth.getInstance(it).signOut() }
          reply.success(true)
        }
        else -> reply.notImplemented()
      }
    }
  }

  private fun signIn(reply: MethodChannel.Result) {
    // Only one account chooser may run at a time, and a second call gets an immediate error.
    if (pending != null) return reply.error("pending", "Pemilihan akun Google masih berjalan.", null)
    val firebase = app()
    val client = webClient()
    if (firebase == null || client == null) {
      return reply.error("config", "Login Google belum dikonfigurasi pada APK ini.", null)
    }
    val nonceBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    // 32 random bytes encode to a 43-character URL-safe string with no padding or line breaks.
    val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    val option = GetSignInWithGoogleOption.Builder(client).setNonce(nonce).build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    // Kept so detach can cancel the system request.
    val signal = CancellationSignal().also { cancellation = it }
    pending = reply
    try {
      manager.getCredentialAsync(
        activity,
        request,
        signal,
        executor,
        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
          override fun onResult(response: GetCredentialResponse) {
            // A callback for a request that was already finished or detached is dropped.
            if (pending !== reply) return
            try {
              val credential = response.credential
              if (credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                throw IllegalArgumentException()
              }
              val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
              val parts = token.split('.')
              // The token must have exactly three dot-separated parts and be at most 16,384
              // characters. The middle part is the claims payload read below.
              if (parts.size != 3 || token.length > 16_384) throw IllegalArgumentException()
              // The ID token must carry the nonce sent with this request.
              val claims = JSONObject(String(Base64.decode(
                parts[1],
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
              )))
              // A missing nonce claim gives an empty string, which fails the comparison. isEqual
              // also fails when the lengths differ.
              val received = claims.optString("nonce").toByteArray()
              if (!MessageDigest.isEqual(received, nonce.toByteArray())) {
                throw IllegalArgumentException()
              }
              val auth = FirebaseAuth.getInstance(firebase)
              auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null))
                .addOnCompleteListener { signedIn ->
                  if (!signedIn.isSuccessful || signedIn.result?.user == null) {
                    // Clears any partial session before reporting the failure.
                    auth.signOut()
                    if (pending === reply) finish(reply, null, "Akun Google belum dapat diverifikasi. Coba lagi.")
                    return@addOnCompleteListener
                  }
                  val user = signedIn.result!!.user!!
                  // Passing true forces a refresh, so the reply carries a newly issued Firebase
                  // token rather than a cached one.
                  user.getIdToken(true).addOnCompleteListener { refreshed ->
                    auth.signOut()
                    if (pending !== reply) return@addOnCompleteListener
                    if (refreshed.isSuccessful && !refreshed.result?.token.isNullOrEmpty()) {
                      finish(reply, refreshed.result!!.token, null)
                    } else {
                      finish(reply, null, "Token login Google belum tersedia. Coba lagi.")
                    }
                  }
                }
            } catch (_: Exception) {
              // Any parse, type or nonce failure lands here. finish ignores it if the request has
              // already ended.
              finish(reply, null, "Respons login Google tidak valid. Coba lagi.")
            }
          }

          override fun onError(error: GetCredentialException) {
            if (pending !== reply) return
            // A user cancel is answered with null rather than an error, as a cancelled avatar pick
            // is.
            if (error is GetCredentialCancellationException) finish(reply, null, null)
            else finish(reply, null, "Pemilihan akun Google belum berhasil. Periksa akun Google dan Google Play services di HP.")
          }
        },
      )
    } catch (_: Exception) {
      // Covers a synchronous failure to start the request. The callback never runs in that case.
      finish(reply, null, "Pemilihan akun Google belum tersedia. Coba lagi.")
    }
  }

  private fun finish(reply: MethodChannel.Result, token: String?, error: String?) {
    // Stale calls are ignored. Clearing pending first makes later callbacks for this request drop
    // out at their identity checks.
    if (pending !== reply) return
    pending = null
    cancellation = null
    if (error != null) reply.error("google", error, null) else reply.success(token)
  }

  /**
   * Cancels the system request, answers any waiting caller with null and signs out. Because
   * pending is cleared, late callbacks are dropped.
   */
  fun detach() {
    cancellation?.cancel()
    cancellation = null
    pending?.success(null)
    pending = null
    app()?.let { FirebaseAuth.getInstance(it).signOut() }
  }
}

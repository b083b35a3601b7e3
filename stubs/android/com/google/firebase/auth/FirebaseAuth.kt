/*
 * Stand-in for Firebase Authentication, which no server here can answer. signInWithCredential
 * takes a well-formed Google ID token (a three-part JWT naming a subject and an audience) and
 * signs its subject in; getIdToken issues a Firebase ID token for the project on this device.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import org.json.JSONObject

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(private val app: FirebaseApp, val uid: String) {
    @Suppress("UNUSED_PARAMETER")
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Task.of {
        val now = System.currentTimeMillis() / 1000
        val project = app.options.projectId
        GetTokenResult(GoogleIdTokenCredential.jwt(JSONObject()
            .put("iss", "https://securetoken.google.com/$project").put("aud", project)
            .put("sub", uid).put("iat", now).put("exp", now + 3600)))
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor(private val app: FirebaseApp) {
    @Volatile private var user: FirebaseUser? = null

    /**
     * This stub checks only the token's shape and that its sub and aud claims are non-empty,
     * unlike Firebase Authentication, which verifies the Google ID token with its server.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = Task.of {
        val parts = credential.idToken.orEmpty().split('.')
        require(parts.size == 3 && parts.all { it.isNotEmpty() }) { "malformed ID token" }
        val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        require(claims.optString("sub").isNotEmpty() && claims.optString("aud").isNotEmpty()) { "ID token names no account" }
        AuthResult(FirebaseUser(app, claims.getString("sub")).also { user = it })
    }

    fun signOut() {
        user = null
    }

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseAuth>()

        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app) { FirebaseAuth(app) }
        }
    }
}

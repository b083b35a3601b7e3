package com.zaldevo.eronest

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Test
    fun googleSignInAnswersAFirebaseToken() {
        val flutter = launch().get().flutter
        assertEquals(mapOf("configured" to true, "project_id" to "eronest-placeholder"), flutter.call("eronest/google-auth", "status").value)
        val signIn = flutter.call("eronest/google-auth", "signIn")
        assertEquals("pending", flutter.call("eronest/google-auth", "signIn").error?.code)
        val token = (signIn.await().value as String).split('.')
        val claims = JSONObject(String(Base64.decode(token[1], Base64.URL_SAFE)))
        assertEquals(3 to "eronest-placeholder", token.size to claims.getString("aud"))
        assertEquals(true, flutter.call("eronest/google-auth", "signOut").value)
    }

    @Test
    fun pushTokenRefreshAndNotices() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val flutter = launch().get().flutter
        val service = Robolectric.buildService(EronestPushService::class.java).create().get()
        service.onNewToken("token-2")
        idle()
        val refresh = flutter.received("eronest/push").single() as MethodCall
        assertEquals("refresh" to mapOf("reason" to "token"), refresh.method to refresh.arguments)
        assertEquals("token-2", flutter.call("eronest/push", "token").value)

        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val announcement = RemoteMessage(mapOf("type" to "announcement"), RemoteMessage.Notification("Rapat", "Pukul 19.00"))
        fun register(enabled: Boolean, expires: Long) =
            flutter.call("eronest/push", "register", mapOf("enabled" to enabled, "expires" to expires))
        register(true, System.currentTimeMillis() + 60_000)
        service.onMessageReceived(announcement)
        service.onMessageReceived(RemoteMessage(mapOf("type" to "announcement"), RemoteMessage.Notification("Iuran", "Besok")))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "chat"), RemoteMessage.Notification("Obrolan", "Halo")))
        assertEquals(setOf("Rapat", "Iuran"), notices.allNotifications.map { it.extras.getString("android.title") }.toSet())
        register(true, System.currentTimeMillis() - 1)
        service.onMessageReceived(announcement)
        register(false, System.currentTimeMillis() + 60_000)
        service.onMessageReceived(announcement)
        assertEquals(2, notices.allNotifications.size)
    }
}

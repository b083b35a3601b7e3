/*
 * Forwards Firebase messaging callbacks to NativePush: a new token goes to rotate and then
 * refresh("token"), and each received message goes to received.
 */
package com.zaldevo.eronest

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EronestPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        NativePush.rotate(applicationContext, token)
        NativePush.refresh("token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NativePush.received(applicationContext, message)
    }
}

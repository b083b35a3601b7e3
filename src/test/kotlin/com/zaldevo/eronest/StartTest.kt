/*
 * Launches MainActivity and makes one call with no arguments on each of thirteen channels. After
 * await, every reply must be finished, and none may be reported as not implemented. An error
 * reply, such as the one shareText gives without text, still passes.
 */
package com.zaldevo.eronest

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyChannelAnswersItsFirstCall() {
        val flutter = launch().get().flutter
        listOf(
            "eronest/invitation" to "take", "eronest/network" to "listen", "eronest/health" to "read",
            "eronest/compass-status" to "available", "eronest/compass" to "listen",
            "eronest/gps_photo" to "shutterSound", "eronest/member" to "shareText",
            "eronest/personal-data" to "save", "eronest/google-auth" to "status", "eronest/update" to "status",
            "eronest/crash" to "status", "eronest/push" to "token", "eronest/navigation" to "open",
        ).forEach { (channel, method) ->
            val reply = flutter.call(channel, method).await()
            assertTrue("$channel $method", reply.done)
            assertFalse("$channel $method", reply.notImplemented)
        }
    }
}

package com.zaldevo.eronest

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: launches the app and plays the Flutter side's first calls, printing each answer. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val flutter = launch().get().flutter
        listOf(
            "eronest/health" to "read", "eronest/compass-status" to "available", "eronest/update" to "status",
            "eronest/google-auth" to "status", "eronest/crash" to "status",
        ).forEach { (channel, method) -> println("$channel $method -> ${flutter.call(channel, method).await()}") }
    }
}

package com.zaldevo.eronest

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs what is queued on the main thread, where the app answers Flutter. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for an answer that comes from a worker thread through the main thread. */
fun DartExecutor.Reply.await(seconds: Int = 20): DartExecutor.Reply {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done && System.currentTimeMillis() < end) {
        idle()
        if (!done) Thread.sleep(10)
    }
    idle()
    check(done) { "no answer in $seconds s" }
    return this
}

/** Launches MainActivity as Android would, up to resumed. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.flutter: DartExecutor get() = flutterEngine!!.dartExecutor

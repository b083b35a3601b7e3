/*
 * Stand-in for Play services' Task: an outcome that is already known, handed to its listeners on
 * the main thread as the real one does.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(private val value: T?, private val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null
    val result: T? get() = if (exception == null) value else throw IllegalStateException(exception)

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
    }

    companion object {
        internal fun <T> of(block: () -> T): Task<T> =
            try { Task(block(), null) } catch (error: Exception) { Task(null, error) }
    }
}

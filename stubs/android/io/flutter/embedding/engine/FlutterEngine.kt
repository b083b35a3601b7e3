/*
 * Stand-in for the Flutter engine: it runs no Dart, and only hands out the in-process messenger.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

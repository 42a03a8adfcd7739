// Stand-in for the Flutter engine: no Dart VM or renderer, only the executor's messenger that
// carries method calls to the channels the activity registers.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}

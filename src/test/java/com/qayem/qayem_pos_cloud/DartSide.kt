package com.qayem.qayem_pos_cloud

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What the app answered to one call; [count] tells how many times it answered. */
class Reply : MethodChannel.Result {
    var count = 0
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { count++; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        count++; this.errorCode = errorCode; value = errorMessage
    }
    override fun notImplemented() { count++; notImplemented = true }

    override fun toString() = when {
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $value"
        else -> value.toString()
    }
}

/**
 * Plays the Dart side: sends one call on a channel that this activity registered and runs the
 * main looper until the call is answered or [waitMs] has passed.
 */
fun MainActivity.call(channel: String, method: String, args: Map<String, Any?>? = null, waitMs: Long = 5000): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), reply)
    val end = System.currentTimeMillis() + waitMs
    while (reply.count == 0 && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return reply
}

package app.printing

import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

// The open connection to the Bluetooth printer, shared by the calls on route 2.
object BluetoothPrinter {
    @Volatile var socket: BluetoothSocket? = null
    @Volatile var output: OutputStream? = null
    @Volatile var input: InputStream? = null

    /** The reply of one call: it answers once, on the main thread; null means done, a message tells what failed. */
    fun replier(result: MethodChannel.Result): (String?) -> Unit {
        val done = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        return { message -> answer(done, handler, result, message) }
    }

    fun postAck(done: AtomicBoolean, handler: Handler, result: MethodChannel.Result, value: String) =
        answer(done, handler, result, value)

    fun postConnected(done: AtomicBoolean, handler: Handler, result: MethodChannel.Result, value: Boolean) =
        answer(done, handler, result, value)

    private fun answer(done: AtomicBoolean, handler: Handler, result: MethodChannel.Result, value: Any?) {
        if (done.compareAndSet(false, true)) handler.post { result.success(value) }
    }

    /** Asks the printer for its status (ESC/POS DLE EOT 1) and tells whether it answered within [waitMs]. */
    fun askStatus(output: OutputStream, waitMs: Long = 2000): Boolean {
        val input = input ?: return false
        output.write(byteArrayOf(0x10, 0x04, 0x01))
        output.flush()
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            if (input.available() > 0) { input.read(); return true }
            Thread.sleep(20)
        }
        return false
    }
}

// Writes in chunks of [chunk] bytes, a millisecond apart when [pace] is set, then answers.
class BluetoothWriteTask(
    private val bytes: ByteArray,
    private val chunk: Int,
    private val reply: (String?) -> Unit,
    private val output: OutputStream,
    private val wantAck: Boolean,
    private val pace: Boolean,
    private val sock: BluetoothSocket
) : Runnable {
    override fun run() {
        try {
            for (off in bytes.indices step chunk) {
                output.write(bytes, off, minOf(chunk, bytes.size - off))
                if (pace) Thread.sleep(1)
            }
            output.flush()
            // With ack, the call ends only once the printer answers a status request.
            reply(if (!wantAck || BluetoothPrinter.askStatus(output)) null else "الطابعة مردتش بعد الطباعة")
        } catch (e: Exception) {
            // The link is broken: closing the socket makes the next write ask for a reconnect.
            try { sock.close() } catch (e2: Exception) {}
            reply("الاتصال بالطابعة اتقطع أثناء الطباعة: ${e.message}")
        }
    }
}

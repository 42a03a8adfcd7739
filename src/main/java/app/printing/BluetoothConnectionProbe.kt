package app.printing

import android.bluetooth.BluetoothSocket
import android.os.Handler

import io.flutter.plugin.common.MethodChannel

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

// Tells whether the Bluetooth printer link still works.
class BluetoothConnectionProbe(
    private val output: OutputStream,
    private val sock: BluetoothSocket,
    private val done: AtomicBoolean,
    private val handler: Handler,
    private val result: MethodChannel.Result
) : Runnable {
    override fun run() {
        // ESC/POS printers ignore a NUL byte; writing it fails once the link is broken.
        val ok = sock.isConnected && try { output.write(0); output.flush(); true } catch (e: Exception) { false }
        BluetoothPrinter.postConnected(done, handler, result, ok)
    }
}

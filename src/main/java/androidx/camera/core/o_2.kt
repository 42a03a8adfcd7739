package androidx.camera.core

import android.bluetooth.BluetoothSocket
import android.os.Handler

import app.printing.BluetoothPrinter

import io.flutter.plugin.common.MethodChannel

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

// Tells whether the Bluetooth printer link still works. [kind] 1 is the only form the handler uses.
class o_2(
    private val output: OutputStream,
    private val sock: BluetoothSocket,
    private val done: AtomicBoolean,
    private val handler: Handler,
    private val result: MethodChannel.Result,
    kind: Int
) : Runnable {
    override fun run() {
        // ESC/POS printers ignore a NUL byte; writing it fails once the link is broken.
        val ok = sock.isConnected && try { output.write(0); output.flush(); true } catch (e: Exception) { false }
        BluetoothPrinter.postConnected(done, handler, result, ok)
    }
}

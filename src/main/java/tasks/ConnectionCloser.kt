/*
 * Clears the shared fields first, then closes the old socket, ignoring close errors; reply always
 * receives null.
 */
package tasks

import app.printing.BluetoothPrinter

// Closes the Bluetooth printer link and forgets it.
class ConnectionCloser(private val reply: (String?) -> Unit) : Runnable {
    override fun run() {
        val sock = BluetoothPrinter.socket
        BluetoothPrinter.socket = null
        BluetoothPrinter.output = null
        BluetoothPrinter.input = null
        try { sock?.close() } catch (e: Exception) {}
        reply(null)
    }
}

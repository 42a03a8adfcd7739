/*
 * Opens a blocking RFCOMM link to one printer address and shares it through BluetoothPrinter. The
 * outcome goes to reply: null when connected, an error message otherwise.
 */
package app.printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context

import java.util.UUID

// Connects to the Bluetooth printer at [mac] over the serial port profile and keeps the link in
// BluetoothPrinter.
class BluetoothConnectTask(private val ctx: Context, private val reply: (String?) -> Unit, private val mac: String) : Runnable {
    override fun run() {
        val adapter = BluetoothScanner.getAdapter(ctx)
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            reply("عنوان الطابعة غلط أو الجهاز مافيهوش بلوتوث")
            return
        }
        var sock: BluetoothSocket? = null
        try {
            // Discovery is cancelled first because an ongoing scan slows or breaks the connect.
            adapter.cancelDiscovery()
            sock = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT)
            sock.connect()
            // The old socket closes only after the new one connects, so a failed attempt keeps the
            // existing link usable.
            try { BluetoothPrinter.socket?.close() } catch (e: Exception) {}
            BluetoothPrinter.socket = sock
            BluetoothPrinter.output = sock.outputStream
            BluetoothPrinter.input = sock.inputStream
            reply(null)
        } catch (e: Exception) {
            // On failure only the new socket closes; the shared fields stay unchanged.
            try { sock?.close() } catch (e2: Exception) {}
            reply("تعذّر الاتصال بالطابعة: ${e.message}")
        }
    }

    companion object {
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}

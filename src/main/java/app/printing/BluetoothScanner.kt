package app.printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

object BluetoothScanner {
    var receiver: BroadcastReceiver? = null
    @Volatile var scanning = false
    // Devices found since the last start, by MAC address, each as "results" lists it.
    val devices = LinkedHashMap<String, Map<String, Any?>>()

    fun getAdapter(ctx: Context): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}

class BluetoothScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                @Suppress("DEPRECATION")
                val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // The name can come with the broadcast; reading it off the device needs BLUETOOTH_CONNECT.
                val name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
                    ?: try { dev.name } catch (e: SecurityException) { null }
                BluetoothScanner.devices[dev.address] = mapOf("name" to name, "mac" to dev.address)
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> BluetoothScanner.scanning = false
        }
    }
}

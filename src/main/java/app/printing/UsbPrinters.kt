package app.printing

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

object UsbPrinters {
    /** The first interface of USB class printer that has a bulk OUT endpoint, or null. */
    fun printerInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER && outEndpoint(it) != null }

    /** The interface's bulk OUT endpoint, where the print data goes. */
    fun outEndpoint(intf: UsbInterface): UsbEndpoint? = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }

    fun label(device: UsbDevice): String =
        listOfNotNull(device.manufacturerName, device.productName).joinToString(" ").ifBlank { device.deviceName }

    // The device list is keyed by device name.
    fun findDevice(manager: UsbManager, name: String): UsbDevice? = manager.deviceList[name]

    /** Asks the user for [device]; the system's answer comes back once, as the app's own broadcast. */
    fun requestPermission(ctx: Context, manager: UsbManager, device: UsbDevice, callback: (Boolean) -> Unit) {
        val action = ctx.packageName + ".USB_PERMISSION"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                ctx.unregisterReceiver(this)
                callback(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(receiver, IntentFilter(action))
        // The system adds the grant to the intent, so it must be mutable from API 31.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        manager.requestPermission(device, PendingIntent.getBroadcast(ctx, 0, Intent(action).setPackage(ctx.packageName), flags))
    }
}

/** requestPermission's answer: the grant. */
class UsbPermissionCallback(val result: MethodChannel.Result) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = result.success(granted)
}

/** printRaw without permission: prints once granted, answers a message once on a refusal. */
class UsbPrintPermissionCallback(
    val ctx: Context, val name: String, val bytes: ByteArray, val done: AtomicBoolean,
    val mainHandler: Handler, val result: MethodChannel.Result
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) Thread(
            UsbPrintTask(ctx, name, bytes, done, mainHandler, result),
            "qayem-usb-print"
        ).start()
        else if (done.compareAndSet(false, true)) result.success("اترفض إذن الطابعة USB")
    }
}

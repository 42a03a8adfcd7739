package app.printing

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The USB print thread: sends [bytes] to the bulk OUT endpoint of the printer named [name] and
 * answers once through [mainHandler]: null when printed, a message otherwise.
 */
class UsbPrintTask(
    val ctx: Context, val name: String, val bytes: ByteArray, val done: AtomicBoolean,
    val mainHandler: Handler, val result: MethodChannel.Result
) : Runnable {
    override fun run() {
        val message = try { print() } catch (e: Exception) { String.format("تعذّر الطباعة على USB: %s", e.message ?: "") }
        mainHandler.post { if (done.compareAndSet(false, true)) result.success(message) }
    }

    private fun print(): String? {
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val dev = UsbPrinters.findDevice(mgr, name) ?: return "الطابعة USB مش موصّلة"
        val intf = UsbPrinters.printerInterface(dev) ?: return "الجهاز ده مش طابعة"
        val out = UsbPrinters.outEndpoint(intf)!!
        val conn = mgr.openDevice(dev) ?: return "مش قادر أفتح الطابعة USB"
        try {
            if (!conn.claimInterface(intf, true)) return "الطابعة USB مشغولة"
            // A single bulk transfer is capped at 16 KB on older Android versions.
            var off = 0
            while (off < bytes.size) {
                val sent = conn.bulkTransfer(out, bytes, off, minOf(16384, bytes.size - off), 5000)
                if (sent <= 0) return "الطباعة على USB فشلت"
                off += sent
            }
            return null
        } finally {
            conn.releaseInterface(intf)
            conn.close()
        }
    }
}

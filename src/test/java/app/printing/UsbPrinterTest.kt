/*
 * Drives the USB printer channel, route 3, through MainActivity.call. device() registers a device
 * with the shadow UsbManager, optionally with permission already granted. The device has one
 * interface of the given class and one bulk endpoint (address 1, max packet 64). watchOpen() swaps
 * in a UsbManager whose connections copy every transferred chunk into sent, or fail each transfer
 * with -1. answer() posts the system's permission reply to the main looper. Because of that, it
 * runs while a call waits on the looper, after the app has asked.
 */
package app.printing

import android.content.*
import android.hardware.usb.*
import android.os.*
import com.qayem.qayem_pos_cloud.MainActivity
import com.qayem.qayem_pos_cloud.call
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class UsbPrinterTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private val printerName = "/dev/bus/usb/1"
    private val bytes = byteArrayOf(27, 64, 65)
    private val sent = ByteArrayOutputStream()

    private fun device(name: String = printerName, cls: Int = UsbConstants.USB_CLASS_PRINTER, granted: Boolean = true): UsbDevice {
        // Interface and endpoint numbers only need to form one bulk path for printing.
        val intf = UsbInterface(0, 0, null, cls, 1, 2).apply { setEndpoints(arrayOf(UsbEndpoint(1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))) }
        val conf = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(intf)) }
        return UsbDevice.Builder(name, 1, 2, 0, 0, 0, "Acme", "Receipt", "1.0", arrayOf(conf), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String) = "1" }).also { shadowOf(usb).addOrUpdateUsbDevice(it, granted) }
    }

    // Records what is sent: the shadow drops its own record at releaseInterface.
    private fun watchOpen(failing: Boolean = false) = Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.USB_SERVICE, object : UsbManager(app, ReflectionHelpers.getField(usb, "mService")) {
        override fun openDevice(d: UsbDevice) = object : UsbDeviceConnection(d) {
            // Only the byte count the transfer reports is recorded, so a short transfer records
            // only what went out.
            override fun bulkTransfer(e: UsbEndpoint, b: ByteArray, o: Int, l: Int, t: Int) =
                if (failing) -1 else super.bulkTransfer(e, b, o, l, t).also { sent.write(b, o, it) }
        }
    })

    // The system's answer to requestPermission, as the app's own broadcast.
    private fun answer(dev: UsbDevice, granted: Boolean) = Handler(Looper.getMainLooper()).post {
        if (granted) usb.grantPermission(dev)
        // The app's permission broadcast action is its package name followed by ".USB_PERMISSION".
        app.sendBroadcast(Intent(app.packageName + ".USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = activity.call(MainActivity.CHANNELS[3], method, mapOf(*args))

    private fun print() = call("printRaw", "device" to printerName, "bytes" to bytes)

    private fun assertPrinted() {
        // A print that succeeds answers null exactly once.
        assertEquals("null 1", print().run { "$value $count" })
        assertEquals(bytes.toList(), sent.toByteArray().toList())
    }

    @Test fun listsPrinters() {
        // The second device has HID class, so the listing leaves it out.
        device(); device("/dev/bus/usb/2", UsbConstants.USB_CLASS_HID)
        // The label joins the manufacturer and product names.
        assertEquals(listOf(mapOf("name" to printerName, "label" to "Acme Receipt", "vendorId" to 1, "productId" to 2, "granted" to true)), call("list").value)
    }

    @Test fun requestPermissionAnswersTheGrant() {
        answer(device(granted = false), true)
        // The posted grant arrives while the request waits, so the request answers true.
        assertEquals(true, call("requestPermission", "device" to printerName).value)
    }

    @Test fun printRawSendsTheBytes() { watchOpen(); device(); assertPrinted() }

    @Test fun noPrintersOrUnknownName() {
        assertEquals(emptyList<Any>(), call("list").value)
        // An unknown device name answers false for permission and a message for printing.
        assertEquals(false, call("requestPermission", "device" to printerName).value)
        assertEquals("الطابعة USB مش موصّلة", print().value)
    }

    /**
     * Printing on an ungranted device waits for the grant broadcast, then sends the bytes.
     */
    @Test fun printsAfterAGrant() { watchOpen(); answer(device(granted = false), true); assertPrinted() }

    @Test fun refusalNoBytesAndFailedTransferAnswerAMessage() {
        val dev = device(granted = false)
        answer(dev, false)
        // A refused grant answers a message instead of printing.
        assertEquals("اترفض إذن الطابعة USB", print().value)
        assertEquals("مافيش بيانات للطباعة", call("printRaw", "device" to printerName).value)
        usb.grantPermission(dev); watchOpen(failing = true)
        // With permission granted, a transfer that returns -1 answers a failure message.
        assertEquals("الطباعة على USB فشلت", print().value)
    }
}

/*
 * Drives the Bluetooth printer method channel through MainActivity.call, using Robolectric's
 * Bluetooth shadows. Before each test, scan and connect permissions are granted and the adapter is
 * enabled. connect() opens a link to a fixed MAC and returns the shadow socket. Its
 * outputStreamSink shows the bytes the app wrote, and its inputStreamFeeder plays bytes the
 * printer sends back. The link lives in BluetoothPrinter's socket, output and input across calls,
 * so the @After disconnect keeps one test's link from leaking into the next.
 */
package app.printing

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import com.qayem.qayem_pos_cloud.MainActivity
import com.qayem.qayem_pos_cloud.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothSocket

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val channel = MainActivity.CHANNELS[2]

    @Before
    fun enable() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // Without this, connect and the scan-related checks would see a disabled adapter.
        shadowOf(BluetoothScanner.getAdapter(app)!!).setEnabled(true)
    }

    @After
    fun disconnect() { activity.call(channel, "disconnect") }

    private fun connect(): ShadowBluetoothSocket {
        // A successful connect answers null.
        assertNull(activity.call(channel, "connect", mapOf("mac" to "00:11:22:33:44:55")).value)
        return shadowOf(BluetoothPrinter.socket)
    }

    /** What the printer has received so far. */
    private fun ShadowBluetoothSocket.received() = ByteArray(outputStreamSink.available()).also { outputStreamSink.read(it) }

    @Test
    fun connectKeepsTheLinkAndABadMacAnswersAMessage() {
        connect()
        assertNotNull(BluetoothPrinter.output)
        assertNotNull(BluetoothPrinter.input)
        // An invalid MAC answers a message string rather than an error reply.
        assertTrue(activity.call(channel, "connect", mapOf("mac" to "bad")).value is String)
    }

    @Test
    fun writeSendsTheBytesAndWaitsForTheAckWhenAsked() {
        val printer = connect()
        // Five bytes are written, paced by bytesPerMs, and arrive at the sink unchanged.
        assertNull(activity.call(channel, "write", mapOf("bytes" to "hello".toByteArray(), "bytesPerMs" to 2)).value)
        assertEquals("hello", String(printer.received()))
        // The reply byte is queued before the write, so the acknowledged write can read it. That
        // write sends three extra bytes after the data byte 1.
        printer.inputStreamFeeder.write(0x12)
        assertNull(activity.call(channel, "write", mapOf("bytes" to byteArrayOf(1), "ack" to true)).value)
        assertEquals(listOf<Byte>(1, 0x10, 0x04, 0x01), printer.received().toList())
    }

    @Test
    fun writeFailuresAnswerMessagesAndABrokenLinkIsNotConnected() {
        // With no bytes, the write answers one message; with bytes but no link, it answers
        // another.
        assertEquals("مافيش بيانات للطباعة", activity.call(channel, "write").value)
        val bytes = mapOf("bytes" to byteArrayOf(1))
        assertEquals("الاتصال بالطابعة اتقطع — جرّب تانى", activity.call(channel, "write", bytes).value)
        val printer = connect()
        // Closing the sink makes the next write fail mid-transfer. The app then answers a message
        // with this prefix and reports itself not connected.
        printer.outputStreamSink.close()
        assertTrue((activity.call(channel, "write", bytes).value as String).startsWith("الاتصال بالطابعة اتقطع أثناء الطباعة"))
        assertEquals(false, activity.call(channel, "isConnected").value)
    }

    @Test
    fun probeAckAnswersWhetherThePrinterReplied() {
        // probeAck answers "0" both without a link and when no reply byte is waiting.
        assertEquals("0", activity.call(channel, "probeAck").value)
        val printer = connect()
        assertEquals("0", activity.call(channel, "probeAck").value)
        printer.inputStreamFeeder.write(0x12)
        assertEquals("1", activity.call(channel, "probeAck").value)
    }

    @Test
    fun isConnectedFollowsTheLinkUntilDisconnect() {
        assertEquals(false, activity.call(channel, "isConnected").value)
        connect()
        assertEquals(true, activity.call(channel, "isConnected").value)
        // Disconnect answers null and clears the shared socket.
        assertNull(activity.call(channel, "disconnect").value)
        assertNull(BluetoothPrinter.socket)
        assertEquals(false, activity.call(channel, "isConnected").value)
        // Ping answers true even with no link.
        assertEquals(true, activity.call(channel, "ping").value)
    }
}

/*
 * Drives the built-in printer service channel, route 0, through MainActivity.call. install()
 * registers a service component for the bind action and makes binding with that action and package
 * return the given binder. printer() builds a service stub whose sendRAWData hands the callback to
 * a lambda, so each test decides how and when the print answers. Tests idle the main looper with
 * fake time to check the 20-second timeout and that each call is answered exactly once.
 */
package app.printing

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import com.qayem.qayem_pos_cloud.MainActivity
import com.qayem.qayem_pos_cloud.call
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService
import woyou.aidlservice.jiuiv5.WoyouService

@RunWith(RobolectricTestRunner::class)
class SunmiPrinterTest {
    private val action = "woyou.aidlservice.jiuiv5.IWoyouService"
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val channel = MainActivity.CHANNELS[0]
    private val bytes = mapOf("bytes" to "receipt".toByteArray())

    private fun install(binder: IBinder) {
        val cn = ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService")
        shadowOf(app.packageManager).addServiceIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForService(cn, IntentFilter(action))
        // Binding is matched on this exact action and package, so both must be set on the app's
        // bind intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(action).setPackage("woyou.aidlservice.jiuiv5"), cn, binder)
    }

    private fun printer(onPrint: (ICallback) -> Unit) = object : IWoyouService.Stub() {
        // Only the raw send is implemented, and it never touches the data; the lambda alone
        // decides the outcome.
        override fun sendRAWData(data: ByteArray, callback: ICallback) = onPrint(callback)
    }

    @Test
    fun probeTellsWhetherTheServiceIsThere() {
        // With no service installed, the probe reports unavailable, with no service name.
        val absent = activity.call(channel, "probe").value as Map<*, *>
        assertEquals(false, absent["available"])
        assertNull(absent["service"])
        // A bare Binder is enough here because probing only needs the service to be registered.
        install(Binder())
        val present = activity.call(channel, "probe").value as Map<*, *>
        assertEquals(true, present["available"])
        assertEquals("jiuiv5", present["service"])
        // The model is reported from Build.MODEL.
        assertEquals(Build.MODEL, present["model"])
    }

    @Test
    fun printRawSendsTheBytesAnswersOnceAndUnbinds() {
        val service = Robolectric.setupService(WoyouService::class.java)
        // The test service records what it prints in printed.
        install(service.onBind(null))
        val reply = activity.call(channel, "printRaw", bytes)
        // Idling past the 20-second timeout shows that no second answer follows the success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(1, reply.count)
        assertNull(reply.value)
        assertEquals("receipt", service.printed.toString())
        // After printing, the one service connection is unbound.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun printRawFailuresComeBackAsMessages() {
        // No bytes, no service, a failed print, a bind that throws and a bind that fails each
        // answer a message. The printer's error text or the exception message is appended where
        // one exists.
        assertEquals("مافيش بيانات للطباعة", activity.call(channel, "printRaw").value)
        assertEquals("الجهاز ده مافيهوش طابعة سنمى مدمجة", activity.call(channel, "printRaw", bytes).value)
        // The callback reports result code 3 with the text "paper out", which the message carries.
        install(printer { it.onPrintResult(3, "paper out") })
        assertEquals("الطباعة فشلت: paper out", activity.call(channel, "printRaw", bytes).value)
        shadowOf(app).setThrowInBindService(SecurityException("denied"))
        assertEquals("تعذّر تشغيل خدمة الطابعة: denied", activity.call(channel, "printRaw", bytes).value)
        shadowOf(app).setThrowInBindService(null)
        shadowOf(app).declareActionUnbindable(action)
        // A bind that returns false, with no exception, gives the message with no detail.
        assertEquals("تعذّر تشغيل خدمة الطابعة", activity.call(channel, "printRaw", bytes).value)
    }

    @Test
    fun printRawTimesOutOnceAfter20Seconds() {
        var late: ICallback? = null
        install(printer { late = it })
        // With waitMs 0, the reply is returned unanswered, so the test controls time itself.
        val reply = activity.call(channel, "printRaw", bytes, waitMs = 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        // No answer is given at 19 seconds.
        assertEquals(0, reply.count)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // At 20 seconds, the timeout message is the answer.
        assertEquals("الطابعة مردتش خلال 20 ثانية", reply.value)
        late!!.onPrintResult(0, null)
        shadowOf(Looper.getMainLooper()).idle()
        // A callback arriving after the timeout does not answer a second time.
        assertEquals(1, reply.count)
    }
}

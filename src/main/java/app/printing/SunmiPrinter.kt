package app.printing

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

object SunmiPrinter {
    /**
     * Ends a printRaw call once: unbinds the service and answers [message] on the main thread;
     * null means it printed.
     */
    fun finish(done: AtomicBoolean, connection: Ref.ObjectRef<ServiceConnection>, ctx: Context, result: MethodChannel.Result, message: String?) {
        if (!done.compareAndSet(false, true)) return
        try { ctx.unbindService(connection.element) } catch (e: Throwable) {}
        Handler(Looper.getMainLooper()).post { result.success(message) }
    }
}

// The service reports the end of the print here.
class SunmiFinishCallback(
    private val done: AtomicBoolean,
    private val connection: Ref.ObjectRef<ServiceConnection>,
    private val ctx: Context,
    private val result: MethodChannel.Result
) : ICallback.Stub() {
    override fun onPrintResult(code: Int, message: String?) =
        SunmiPrinter.finish(done, connection, ctx, result, if (code == 0) null else "الطباعة فشلت: ${message ?: code}")
}

// Sends the bytes as soon as the service is bound; a failure or a disconnect ends the call.
class SunmiPrintConnection(
    private val bytes: ByteArray,
    private val onFinish: SunmiFinishCallback,
    private val done: AtomicBoolean,
    private val connection: Ref.ObjectRef<ServiceConnection>,
    private val ctx: Context,
    private val result: MethodChannel.Result
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        try {
            val printer = IWoyouService.Stub.asInterface(service) ?: throw IllegalStateException("الخدمة مش متاحة")
            printer.sendRAWData(bytes, onFinish)
        } catch (e: Throwable) {
            SunmiPrinter.finish(done, connection, ctx, result, "تعذّر إرسال البيانات للطابعة: ${e.message}")
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) =
        SunmiPrinter.finish(done, connection, ctx, result, "خدمة الطابعة وقفت قبل ما الطباعة تخلص")
}

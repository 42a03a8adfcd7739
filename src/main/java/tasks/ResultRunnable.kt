/*
 * One Runnable type serves two delayed jobs, each constructor filling only the fields its job
 * reads. Both answer through a shared done flag, so whichever of this job and the normal reply
 * comes first is the only answer.
 */
package tasks

import android.content.Context
import android.content.ServiceConnection
import android.os.Handler

import app.printing.BluetoothPrinter
import app.printing.SunmiPrinter

import io.flutter.plugin.common.MethodChannel

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/** [kind] picks what runs: 13 is printRaw's 20 s timeout on route 0, 11 the ack probe on route 2. */
class ResultRunnable private constructor(
    private val kind: Int,
    private val result: MethodChannel.Result,
    private val done: AtomicBoolean,
    private val connection: Ref.ObjectRef<ServiceConnection>?,
    private val ctx: Context?,
    private val output: OutputStream?,
    private val handler: Handler?
) : Runnable {
    constructor(done: AtomicBoolean, connection: Ref.ObjectRef<ServiceConnection>, ctx: Context, result: MethodChannel.Result, kind: Int) :
        this(kind, result, done, connection, ctx, null, null)

    constructor(output: OutputStream, done: AtomicBoolean, handler: Handler, result: MethodChannel.Result, kind: Int) :
        this(kind, result, done, null, null, output, handler)

    override fun run() {
        // Every kind other than 13 takes the ack-probe path, which needs the second constructor's
        // output and handler.
        if (kind == 13) {
            SunmiPrinter.finish(done, connection!!, ctx!!, result, "الطابعة مردتش خلال 20 ثانية")
            return
        }
        // A write or read failure counts as no answer, giving "0".
        val answered = try { BluetoothPrinter.askStatus(output!!) } catch (e: Exception) { false }
        BluetoothPrinter.postAck(done, handler!!, result, if (answered) "1" else "0")
    }
}

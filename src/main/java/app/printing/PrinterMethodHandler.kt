/*
 * Bridges Flutter method-channel calls to Android printing, Bluetooth discovery, USB, external-app
 * and tone features, with one handler instance per channel chosen by its route number. Each call
 * is matched first on route, then on method name, and anything unmatched gets notImplemented. Slow
 * work such as binding the built-in printer service, Bluetooth connect, write and probe, and USB
 * printing runs in service callbacks or named background threads that receive the
 * MethodChannel.Result and reply later, while quick queries answer inline. Bluetooth scan and
 * connection state live in the shared BluetoothScanner and BluetoothPrinter objects: results
 * reports whatever start and stop left there, and write, probeAck and isConnected only reach the
 * printer when streams and a socket are already held. Printer, Bluetooth and USB failures come
 * back through success as false, an empty list or a message string, while the external-app and
 * beep calls use result.error.
 */
package app.printing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.qayem.qayem_pos_cloud.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import tasks.ConnectionCloser
import tasks.ResultRunnable

// route بيحدد القناة: 0 طابعة سنمى المدمجة، 1 مسح البلوتوث، 2 طابعة البلوتوث، 3 USB، 4 تطبيقات خارجية، غير كده beep
class PrinterMethodHandler(val activity: MainActivity, val route: Int) : MethodChannel.MethodCallHandler {
    /**
     * Each route serves its own channel, so the same method name does different work depending on
     * where the call arrived; printRaw, for example, exists on both route 0 and route 3.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (route) {
            0 -> when (call.method) {
                // === طابعة سنمى المدمجة (خدمة woyou) ===
                "probe" -> {
                    // Probe never fails the call. Any exception becomes available=false plus the
                    // exception message under error, and success is always sent with the map.
                    val ctx = activity.applicationContext
                    val map = HashMap<String, Any?>()
                    try {
                        val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService")
                            .setPackage("woyou.aidlservice.jiuiv5")
                        // Android 13 added the ResolveInfoFlags overload and deprecated the int
                        // one, so the SDK check picks the matching call. Both return null when no
                        // service answers the intent.
                        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            ctx.packageManager.resolveService(intent, PackageManager.ResolveInfoFlags.of(0))
                        else
                            ctx.packageManager.resolveService(intent, 0)
                        // The check is only whether the explicit woyou intent resolves; the
                        // service is not bound here. Example: a device without that package gives
                        // available=false and service=null, and still reports manufacturer and
                        // model.
                        val service = if (resolved != null) "jiuiv5" else null
                        map["available"] = service != null
                        map["service"] = service
                        map["manufacturer"] = Build.MANUFACTURER ?: ""
                        map["model"] = Build.MODEL ?: ""
                    } catch (e: Throwable) {
                        map["available"] = false
                        map["service"] = null
                        map["error"] = e.message
                    }
                    result.success(map)
                }
                "printRaw" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    // Failures on this route are sent as a readable message string through
                    // success, not through result.error.
                    if (bytes == null) { result.success("مافيش بيانات للطباعة"); return }
                    val ctx = activity.applicationContext
                    val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService")
                        .setPackage("woyou.aidlservice.jiuiv5")
                    // Resolving before binding lets a device without the service fail at once with
                    // a message instead of waiting for the timeout.
                    val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ctx.packageManager.resolveService(intent, PackageManager.ResolveInfoFlags.of(0))
                    else
                        ctx.packageManager.resolveService(intent, 0)
                    if (resolved == null) { result.success("الجهاز ده مافيهوش طابعة سنمى مدمجة"); return }
                    // The done flag, the connection holder, ctx and result all go to the finish
                    // callback, the connection, the failure paths below and the timeout runnable,
                    // so they all see the same state.
                    val done = AtomicBoolean(false)
                    // A mutable holder is used because the connection object is created after the
                    // finish callback that needs to reach it. Its element is filled on the next
                    // lines, before binding.
                    val connection = Ref.ObjectRef<ServiceConnection>()
                    val onFinish = SunmiFinishCallback(done, connection, ctx, result)
                    connection.element = SunmiPrintConnection(bytes, onFinish, done, connection, ctx, result)
                    try {
                        // bindService returns false when the system cannot bind. That case and a
                        // thrown exception both end through SunmiPrinter.finish with a message,
                        // and both return before the 20-second timeout is scheduled.
                        if (!ctx.bindService(
                                Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
                                connection.element,
                                Context.BIND_AUTO_CREATE
                            )
                        ) {
                            SunmiPrinter.finish(done, connection, ctx, result, "تعذّر تشغيل خدمة الطابعة")
                            return
                        }
                    } catch (e: Throwable) {
                        SunmiPrinter.finish(
                            done, connection, ctx, result,
                            String.format("تعذّر تشغيل خدمة الطابعة: %s", e.message ?: "")
                        )
                        return
                    }
                    // مهلة 20 ثانية للطباعة
                    Handler(Looper.getMainLooper()).postDelayed(ResultRunnable(done, connection, ctx, result, 13), 20000L)
                }
                else -> result.notImplemented()
            }
            1 -> when (call.method) {
                // === مسح البلوتوث ===
                "pair" -> {
                    // A missing mac becomes empty and is refused with false before the adapter is
                    // touched. getRemoteDevice throws on a malformed address, and the catch turns
                    // that into false.
                    val mac = (call.argument<String>("mac") ?: "")
                    if (mac.isEmpty()) { result.success(false); return }
                    val ad = BluetoothScanner.getAdapter(activity.applicationContext)
                    if (ad == null) { result.success(false); return }
                    try {
                        // Discovery is cancelled first because Android advises against running it
                        // while connecting to a device.
                        ad.cancelDiscovery()
                        val dev = ad.getRemoteDevice(mac)
                        // An already bonded device returns true at once. Otherwise the createBond
                        // boolean is returned, which only says that bonding started, not that it
                        // finished.
                        if (dev.bondState == BluetoothDevice.BOND_BONDED) { result.success(true); return }
                        result.success(dev.createBond()) // يبدأ الاقتران
                    } catch (e: Throwable) { result.success(false) }
                }
                "canScan" -> {
                    val ad = BluetoothScanner.getAdapter(activity.applicationContext)
                    // Checks run in order and the first failure wins. Example: with the adapter
                    // present and on, Android 12+ without BLUETOOTH_SCAN gives ok=false and
                    // reason=need_scan_perm. Older versions check ACCESS_FINE_LOCATION instead.
                    // When every check passes, reason is an empty string and ok=true.
                    val reason = when {
                        ad == null -> "no_adapter"
                        !ad.isEnabled -> "off"
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            activity.applicationContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
                            PackageManager.PERMISSION_GRANTED -> "need_scan_perm"
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                            activity.applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED -> "need_location"
                        else -> ""
                    }
                    result.success(mapOf("ok" to reason.isEmpty(), "reason" to reason))
                }
                "start" -> {
                    val ctx = activity.applicationContext
                    val ad = BluetoothScanner.getAdapter(ctx)
                    // A missing or disabled adapter returns false before any receiver or shared
                    // state is touched.
                    if (ad == null || !ad.isEnabled) { result.success(false); return }
                    // Any earlier scan is torn down first. Discovery is cancelled, the old
                    // receiver is unregistered with errors ignored, and the scanning flag and
                    // device map are reset, so a repeated start replaces the previous receiver
                    // instead of adding a second one.
                    try { BluetoothScanner.getAdapter(ctx)?.cancelDiscovery() } catch (e: Throwable) {}
                    val old = BluetoothScanner.receiver
                    if (old != null) {
                        try { ctx.unregisterReceiver(old) } catch (e: Throwable) {}
                    }
                    BluetoothScanner.receiver = null
                    BluetoothScanner.scanning = false
                    BluetoothScanner.devices.clear()
                    val f = IntentFilter().apply {
                        addAction(BluetoothDevice.ACTION_FOUND)
                        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    }
                    BluetoothScanner.receiver = BluetoothScanReceiver()
                    // Android 13 added the export-flag overload. RECEIVER_NOT_EXPORTED keeps other
                    // apps from delivering broadcasts to this receiver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ctx.registerReceiver(BluetoothScanner.receiver, f, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        @Suppress("UnspecifiedRegisterReceiverFlag")
                        ctx.registerReceiver(BluetoothScanner.receiver, f)
                    }
                    // Calling cancelDiscovery right before startDiscovery restarts any scan
                    // already running. Only a SecurityException is caught here, and the resulting
                    // false is both stored as scanning and returned.
                    val ok = try { ad.cancelDiscovery(); ad.startDiscovery() } catch (e: SecurityException) { false }
                    BluetoothScanner.scanning = ok
                    result.success(ok)
                }
                "results" -> result.success(
                    mapOf(
                        "scanning" to BluetoothScanner.scanning,
                        "devices" to BluetoothScanner.devices.values.toList()
                    )
                )
                "stop" -> {
                    // Stop can run repeatedly or without a prior start, because each step ignores
                    // errors or a null receiver and it always answers true. The device map is not
                    // cleared, so results still lists what was found.
                    val ctx = activity.applicationContext
                    try { BluetoothScanner.getAdapter(ctx)?.cancelDiscovery() } catch (e: Throwable) {}
                    val old = BluetoothScanner.receiver
                    if (old != null) {
                        try { ctx.unregisterReceiver(old) } catch (e: Throwable) {}
                    }
                    BluetoothScanner.receiver = null
                    BluetoothScanner.scanning = false
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            2 -> when (call.method) {
                "connect" -> {
                    val ctx = activity.applicationContext
                    // Connecting blocks, so it runs on its own thread with the replier wrapping
                    // result. A missing mac is passed on as an empty string.
                    val mac = call.argument<String>("mac") ?: ""
                    val reply = BluetoothPrinter.replier(result)
                    Thread(BluetoothConnectTask(ctx, reply, mac), "qayem-bt-connect").start()
                }
                "probeAck" -> {
                    // When both streams exist, the ack probe runs on a background thread and is
                    // given mainHandler. Otherwise postAck answers with "0" without starting a
                    // thread. The same done flag goes to either path.
                    val done = AtomicBoolean(false)
                    val mainHandler = Handler(Looper.getMainLooper())
                    val output = BluetoothPrinter.output
                    if (output != null && BluetoothPrinter.input != null) {
                        Thread(ResultRunnable(output, done, mainHandler, result, 11), "qayem-bt-ack").start()
                        return
                    }
                    BluetoothPrinter.postAck(done, mainHandler, result, "0")
                }
                "write" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    // bytesPerMs defaults to 18 and ack defaults to false when absent.
                    val bpms = call.argument<Int>("bytesPerMs") ?: 18
                    val wantAck = call.argument<Boolean>("ack") ?: false
                    if (bytes == null) { result.success("مافيش بيانات للطباعة"); return }
                    val reply = BluetoothPrinter.replier(result)
                    val output = BluetoothPrinter.output
                    val sock = BluetoothPrinter.socket
                    // Writing starts only when an output stream and a connected socket are both
                    // held. Otherwise the reply below asks the user to retry.
                    if (output != null && sock != null && sock.isConnected) {
                        // Values outside 1..1000 fall back to 18 for the chunk, while bpms != 0 is
                        // passed separately. Example: bpms=0 gives chunk 18 with that flag false,
                        // bpms=5000 gives chunk 18 with it true, and bpms=40 gives chunk 40 and
                        // true.
                        val chunk = if (bpms in 1..1000) bpms else 18
                        val t = Thread(
                            BluetoothWriteTask(bytes, chunk, reply, output, wantAck, bpms != 0, sock),
                            "qayem-bt-write"
                        )
                        t.start()
                        return
                    }
                    reply("الاتصال بالطابعة اتقطع — جرّب تانى")
                }
                "disconnect" -> {
                    val reply = BluetoothPrinter.replier(result)
                    // Closing runs off the main thread through ConnectionCloser, which receives
                    // only the replier.
                    Thread(ConnectionCloser(reply), "qayem-bt-close").start()
                }
                // فحص الاتصال الفعلي بالـ socket فى ثريد بخلفية
                "isConnected" -> {
                    // A null output or socket answers false at once through postConnected, with no
                    // thread started. The done flag and mainHandler are otherwise shared with the
                    // probe.
                    val done = AtomicBoolean(false)
                    val mainHandler = Handler(Looper.getMainLooper())
                    val output = BluetoothPrinter.output
                    val sock = BluetoothPrinter.socket
                    if (output == null || sock == null) {
                        BluetoothPrinter.postConnected(done, mainHandler, result, false)
                        return
                    }
                    Thread(BluetoothConnectionProbe(output, sock, done, mainHandler, result), "qayem-bt-probe").start()
                }
                "ping" -> result.success(true)
                else -> result.notImplemented()
            }
            3 -> when (call.method) {
                // === USB ===
                "list" -> {
                    val ctx = activity.applicationContext
                    try {
                        // A missing USB service answers an empty list, and the run block returns
                        // from onMethodCall right after replying.
                        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: run { result.success(arrayListOf<HashMap<String, Any>>()); return }
                        val list = ArrayList<Map<String, Any?>>()
                        // Only devices for which printerInterface finds an interface are listed.
                        // Each entry carries deviceName as name, a label, the vendor and product
                        // ids, and whether permission is already granted.
                        for (d in mgr.deviceList.values) {
                            if (UsbPrinters.printerInterface(d) != null) list.add(HashMap<String, Any?>().apply {
                                put("name", d.deviceName); put("label", UsbPrinters.label(d))
                                put("vendorId", d.vendorId); put("productId", d.productId)
                                put("granted", mgr.hasPermission(d))
                            })
                        }
                        result.success(list)
                    } catch (e: Exception) { result.success(arrayListOf<HashMap<String, Any>>()) }
                }
                "requestPermission" -> {
                    // لازم إذن المستخدم للجهاز
                    val name = call.argument<String>("device") ?: ""
                    val ctx = activity.applicationContext
                    try {
                        // A missing manager, or no device matching the name, answers false.
                        // Otherwise the answer is left to UsbPermissionCallback.
                        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
                        val dev = if (mgr != null) UsbPrinters.findDevice(mgr, name) else null
                        if (mgr == null || dev == null) { result.success(false); return }
                        UsbPrinters.requestPermission(ctx, mgr, dev, UsbPermissionCallback(result))
                    } catch (e: Exception) { result.success(false) }
                }
                "printRaw" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    val name = call.argument<String>("device") ?: ""
                    if (bytes == null) { result.success("مافيش بيانات للطباعة"); return }
                    val ctx = activity.applicationContext
                    val done = AtomicBoolean(false)
                    val mainHandler = Handler(Looper.getMainLooper())
                    try {
                        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
                        val dev = if (mgr != null) UsbPrinters.findDevice(mgr, name) else null
                        // لو مفيش إذن: نطلبه الأول والطباعة تتم بعد الرد
                        if (mgr != null && dev != null && !mgr.hasPermission(dev)) {
                            UsbPrinters.requestPermission(
                                ctx, mgr, dev,
                                UsbPrintPermissionCallback(ctx, name, bytes, done, mainHandler, result)
                            )
                            return
                        }
                    } catch (e: Exception) {}
                    // This is reached when permission is already held, when the manager or device
                    // lookup came back null, or after an exception in the block above. In every
                    // one of these cases UsbPrintTask receives the name, bytes, done flag and
                    // mainHandler, and it runs on its own thread.
                    Thread(
                        UsbPrintTask(ctx, name, bytes, done, mainHandler, result),
                        "qayem-usb-print"
                    ).start()
                }
                else -> result.notImplemented()
            }
            4 -> when (call.method) {
                // === تطبيقات خارجية (SMS/فتح رابط/مشاركة ملف) ===
                "openSms" -> {
                    try {
                        val text = call.argument<String>("text") ?: ""
                        val phone = call.argument<String>("phone") ?: ""
                        // Without a phone number, the sms: URI opens the SMS app with no
                        // recipient, and sms_body fills in the text. A return of true only means
                        // an activity was started; a missing SMS app surfaces as SMS_FAIL with the
                        // exception message.
                        val uri = Uri.parse(if (phone.isNotEmpty()) "smsto:$phone" else "sms:")
                        val i = Intent(Intent.ACTION_SENDTO, uri)
                        i.putExtra("sms_body", text)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(i)
                        result.success(true)
                    } catch (e: Exception) { result.error("SMS_FAIL", e.message, null) }
                }
                "openInPackage" -> {
                    // يفتح رابط جوه باكيج محدد لو اتبعت.
                    try {
                        val url = call.argument<String>("url") ?: ""
                        val pkg = call.argument<String>("package")
                        // When a package is set and that app cannot handle the link, startActivity
                        // throws and the call ends as OPEN_FAIL, with no fallback to other apps.
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (!pkg.isNullOrEmpty()) i.setPackage(pkg)
                        activity.startActivity(i)
                        result.success(true)
                    } catch (e: Exception) { result.error("OPEN_FAIL", e.message, null) }
                }
                "isPackageInstalled" -> {
                    val pkg = call.argument<String>("package") ?: ""
                    // getPackageInfo throws when the package is not found, which is read as false.
                    // An empty name answers false without asking the package manager.
                    val ok = try { if (pkg.isEmpty()) false else { activity.packageManager.getPackageInfo(pkg, 0); true } } catch (e: Exception) { false }
                    result.success(ok)
                }
                "shareFile" -> {
                    // يشارك ملف عبر الـ FileProvider — مع package بيفتح التطبيق المحدد مباشرة (ومعاه jid لو اتبعت)،
                    // من غير package بيفتح الـ chooser.
                    try {
                        val path = call.argument<String>("path") ?: ""
                        val mime = call.argument<String>("mime") ?: "*/*"
                        val text = call.argument<String>("text") ?: ""
                        val pkg = call.argument<String>("package")
                        val file = java.io.File(path)
                        // The authority must match a FileProvider declared for this app, and the
                        // file must sit under one of its configured paths. Otherwise getUriForFile
                        // throws and the call returns SHARE_FAIL.
                        val authority = activity.packageName + ".qayemfileprovider"
                        val uri = androidx.core.content.FileProvider.getUriForFile(activity, authority, file)
                        val i = Intent(Intent.ACTION_SEND)
                        i.type = mime
                        i.putExtra(Intent.EXTRA_STREAM, uri)
                        if (text.isNotEmpty()) i.putExtra(Intent.EXTRA_TEXT, text)
                        // The receiving app is granted read access to the content URI, which is
                        // what lets it open the shared file.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (!pkg.isNullOrEmpty()) {
                            i.setPackage(pkg)
                            // jid is attached only when a target package is named.
                            val jid = call.argument<String>("jid")
                            if (!jid.isNullOrEmpty()) i.putExtra("jid", jid)
                            // If the named app cannot be found, the call still answers true after
                            // showing the chooser. Any other exception reaches SHARE_FAIL.
                            try {
                                activity.startActivity(i)
                            } catch (e: android.content.ActivityNotFoundException) {
                                // التطبيق مش متثبت → chooser عام
                                i.setPackage(null)
                                val chooser = Intent.createChooser(i, "مشاركة")
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                activity.startActivity(chooser)
                            }
                        } else {
                            val chooser = Intent.createChooser(i, "مشاركة")
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(chooser)
                        }
                        // A return of true means an activity or chooser was started, not that
                        // anything was actually shared.
                        result.success(true)
                    } catch (e: Exception) { result.error("SHARE_FAIL", e.message, null) }
                }
                else -> result.notImplemented()
            }
            else -> when (call.method) {
                "beep" -> {
                    try {
                        // Missing arguments default to 200 ms and the proportional beep tone.
                        val duration = call.argument<Int>("duration") ?: 200
                        val toneType = call.argument<Int>("type") ?: ToneGenerator.TONE_PROP_BEEP
                        // The ToneGenerator is cached on the activity. It is created on first use,
                        // on the notification stream at full volume, and later beeps reuse it.
                        val tg = activity.toneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).also { activity.toneGenerator = it }
                        tg.startTone(toneType, duration)
                        result.success(true)
                    } catch (e: Exception) {
                        // If the cached generator fails, it is released and rebuilt on the
                        // notification stream with the default beep at 200 ms, ignoring the
                        // requested tone and duration. If that also throws, a third attempt uses
                        // the music stream, and only its failure returns BEEP_FAIL.
                        try {
                            activity.toneGenerator?.release()
                            activity.toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                            activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                            result.success(true)
                        } catch (e2: Exception) {
                            try {
                                activity.toneGenerator?.release()
                                activity.toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
                                activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                                result.success(true)
                            } catch (e3: Exception) {
                                result.error("BEEP_FAIL", e3.message, null)
                            }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}

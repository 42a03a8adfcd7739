package com.qayem.qayem_pos_cloud

import android.media.ToneGenerator

import app.printing.PrinterMethodHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    // The beep route keeps its generator here and reuses it.
    var toneGenerator: ToneGenerator? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel at index n is answered by route n.
        CHANNELS.forEachIndexed { route, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
                .setMethodCallHandler(PrinterMethodHandler(this, route))
        }
    }

    companion object {
        val CHANNELS = listOf(
            "qayem/sunmi_printer", "qayem/bt_scan", "qayem/bt_printer",
            "qayem/usb_printer", "qayem/external_apps", "qayem/beep"
        )
    }
}

// Stand-in for the built-in printer's service (a device program): it keeps the bytes it is sent
// as the printed output and reports each print as done.
package woyou.aidlservice.jiuiv5

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.ByteArrayOutputStream

class WoyouService : Service() {
    val printed = ByteArrayOutputStream()

    override fun onBind(intent: Intent?): IBinder = object : IWoyouService.Stub() {
        override fun sendRAWData(data: ByteArray, callback: ICallback) {
            printed.write(data)
            callback.onPrintResult(0, null)
        }
    }
}

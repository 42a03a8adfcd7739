// Stand-in for the built-in printer's callback interface (a device's): how the service reports
// the end of a print.
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface ICallback : IInterface {
    /** [code] is 0 when the print is done; any other code is a failure told by [message]. */
    fun onPrintResult(code: Int, message: String?)

    abstract class Stub : Binder(), ICallback {
        override fun asBinder(): IBinder = this
    }
}

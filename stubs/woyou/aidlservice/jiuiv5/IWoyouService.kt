// Stand-in for the built-in printer's service interface (the printer is a device, not rebuilt
// here): only the call the app makes. Calls stay in this process, as Robolectric binds them.
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IWoyouService : IInterface {
    /** Prints raw ESC/POS bytes and reports the end of the print through [callback]. */
    fun sendRAWData(data: ByteArray, callback: ICallback)

    abstract class Stub : Binder(), IWoyouService {
        override fun asBinder(): IBinder = this

        companion object {
            fun asInterface(binder: IBinder?) = binder as? IWoyouService
        }
    }
}

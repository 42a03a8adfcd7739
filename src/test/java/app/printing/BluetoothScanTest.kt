/*
 * Drives the Bluetooth scan method channel through MainActivity.call. The adapter starts out
 * disabled in every test, and only the permissions are granted beforehand. found() stands in for
 * the system's discovery by broadcasting ACTION_FOUND, limited to the app's package, with a device
 * and a name. scanReceivers() counts the app's registered BluetoothScanReceiver instances, so
 * tests can check that start registers one receiver and stop removes it.
 */
package app.printing

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.qayem.qayem_pos_cloud.MainActivity
import com.qayem.qayem_pos_cloud.call
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothScanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val channel = MainActivity.CHANNELS[1]
    private val adapter = BluetoothScanner.getAdapter(app)!!

    @Before
    fun grant() = shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)

    private fun found(mac: String, name: String) = app.sendBroadcast(
        Intent(BluetoothDevice.ACTION_FOUND).setPackage(app.packageName)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac))
            .putExtra(BluetoothDevice.EXTRA_NAME, name))

    private fun scanReceivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is BluetoothScanReceiver }

    @Test
    fun canScanNamesTheFirstMissingCondition() {
        // The reasons are checked in order. A disabled adapter reports "off" before any permission
        // check, and "reason" is empty when ok is true.
        assertEquals(mapOf("ok" to false, "reason" to "off"), activity.call(channel, "canScan").value)
        shadowOf(adapter).setEnabled(true)
        assertEquals(mapOf("ok" to true, "reason" to ""), activity.call(channel, "canScan").value)
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN)
        // Once the adapter is on, a denied scan permission is the first missing condition.
        assertEquals(mapOf("ok" to false, "reason" to "need_scan_perm"), activity.call(channel, "canScan").value)
    }

    @Test
    fun startCollectsEachDeviceOnceUntilDiscoveryFinishes() {
        // Start refuses while the adapter is off.
        assertEquals(false, activity.call(channel, "start").value)
        shadowOf(adapter).setEnabled(true)
        assertEquals(true, activity.call(channel, "start").value)
        found("00:11:22:33:44:55", "Printer")
        // The same MAC reported twice is kept once.
        found("00:11:22:33:44:55", "Printer")
        found("66:77:88:99:AA:BB", "Phone")
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED).setPackage(app.packageName))
        // The broadcasts are delivered on the main looper, so it must be idled before results
        // reflect them.
        shadowOf(Looper.getMainLooper()).idle()
        val results = activity.call(channel, "results").value as Map<*, *>
        assertEquals(false, results["scanning"])
        // Devices appear in the order they were first found, each with its name and MAC.
        assertEquals(
            listOf(mapOf("name" to "Printer", "mac" to "00:11:22:33:44:55"), mapOf("name" to "Phone", "mac" to "66:77:88:99:AA:BB")),
            results["devices"])
        // A second start drops the results and leaves one receiver; stop removes it.
        assertEquals(true, activity.call(channel, "start").value)
        // Restarting clears the earlier devices and sets scanning back to true.
        assertEquals(mapOf("scanning" to true, "devices" to emptyList<Any>()), activity.call(channel, "results").value)
        assertEquals(1, scanReceivers())
        assertEquals(true, activity.call(channel, "stop").value)
        assertEquals(0, scanReceivers())
    }

    @Test
    fun pairChecksTheMacAndTheBond() {
        // An empty or malformed MAC answers false without attempting a bond.
        assertEquals(false, activity.call(channel, "pair", mapOf("mac" to "")).value)
        assertEquals(false, activity.call(channel, "pair", mapOf("mac" to "not-a-mac")).value)
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).setBondState(BluetoothDevice.BOND_BONDED)
        // A device that is already bonded answers true.
        assertEquals(true, activity.call(channel, "pair", mapOf("mac" to "00:11:22:33:44:55")).value)
        val other = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        // An unbonded device answers false when starting the bond fails, and true once createBond
        // succeeds.
        assertEquals(false, activity.call(channel, "pair", mapOf("mac" to other.address)).value)
        shadowOf(other).setCreatedBond(true)
        assertEquals(true, activity.call(channel, "pair", mapOf("mac" to other.address)).value)
    }
}

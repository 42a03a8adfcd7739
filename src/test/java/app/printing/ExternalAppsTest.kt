/*
 * Exercises the intent-launching methods on route 4 and the beep method on route 5 through
 * MainActivity.call. Each test reads back the intent the app started through started(), which
 * takes the next activity recorded by the shadow application. pm exposes the shadow package
 * manager, so tests can install packages or register activities. Calling checkActivities(true)
 * makes starts fail when nothing resolves, which turns the same calls into their failure paths.
 */
package app.printing

import android.content.*
import android.content.pm.PackageInfo
import android.net.Uri
import com.qayem.qayem_pos_cloud.MainActivity
import com.qayem.qayem_pos_cloud.call
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExternalAppsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = RuntimeEnvironment.getApplication()
    private val file = File(app.cacheDir, "a.pdf").apply { writeText("x") }
    private val pkg = "com.example.chat"

    /**
     * The route picks a channel index; beep tests pass route 5.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>, route: Int = 4) = activity.call(MainActivity.CHANNELS[route], method, mapOf(*args))
    private val pm get() = shadowOf(app.packageManager)
    private fun started() = shadowOf(app).nextStartedActivity
    private fun share(path: String, vararg args: Pair<String, Any?>) = call("shareFile", "path" to path, *args)

    @Test fun openSms() {
        assertEquals(true, call("openSms", "text" to "hi", "phone" to "0100").value)
        // The phone becomes an "smsto:" URI, and the text travels in the sms_body extra.
        started().run { assertEquals(listOf("smsto:0100", "hi"), listOf(dataString, getStringExtra("sms_body"))) }
    }

    @Test fun openInPackage() {
        assertEquals(true, call("openInPackage", "url" to "https://e.io", "package" to pkg).value)
        // The URL becomes the intent data, and the intent is pinned to the given package.
        started().run { assertEquals(listOf("https://e.io", pkg), listOf(dataString, `package`)) }
    }

    @Test fun isPackageInstalled() {
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        assertEquals(true, call("isPackageInstalled", "package" to pkg).value)
    }

    @Test fun shareFile() {
        assertEquals(true, share(file.path, "package" to pkg, "jid" to "1@s").value)
        started().run {
            // A file in the cache directory is shared as a content URI from the app's file
            // provider under its "cache" path.
            assertEquals("content://${app.packageName}.qayemfileprovider/cache/a.pdf", getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
            // Besides the package and the jid extra, the intent must grant read access to the URI.
            assertEquals(listOf(pkg, "1@s", true), listOf(`package`, getStringExtra("jid"), flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0))
        }
    }

    @Test fun beepPlaysOnTheKeptGenerator() {
        // Tone type 24 plays for 150 ms.
        assertEquals(true, call("beep", "duration" to 150, "type" to 24, route = 5).value)
        val tg = activity.toneGenerator
        call("beep", route = 5)
        // The tone generator is created once and reused by later beeps.
        assertSame(tg, activity.toneGenerator)
        // The call without arguments plays type 24 for 200 ms.
        assertEquals("[24/150, 24/200]", ShadowToneGenerator.getPlayedTones().map { "${it.type()}/${it.duration().toMillis()}" }.toString())
    }

    @Test fun noPhoneAbsentAppsAndEmptyName() {
        call("openSms", "text" to "hi")
        // With no phone, the URI is just "sms:".
        assertEquals("sms:", started().dataString)
        shadowOf(app).checkActivities(true)
        // Once unresolvable starts fail, opening a missing package answers error code OPEN_FAIL.
        assertEquals("OPEN_FAIL", call("openInPackage", "url" to "https://e.io", "package" to pkg).errorCode)
        // A package that is not installed and an empty name both answer false.
        assertEquals(listOf(false, false), listOf(pkg, "").map { call("isPackageInstalled", "package" to it).value })
    }

    @Test fun shareWithoutOrMissingAppUsesTheChooserAndFailsOutsideThePaths() {
        // Without a target package, sharing starts a chooser.
        share(file.path)
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        val chooser = ComponentName("android", "Chooser") // the system's: only the app is missing
        pm.addActivityIfNotPresent(chooser)
        pm.addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // The chooser is registered first, so with checks on, only the target app is missing, and
        // sharing to it falls back to the chooser.
        shadowOf(app).checkActivities(true)
        share(file.path, "package" to pkg)
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        // A file in the data directory lies outside the provider's paths, so sharing it answers
        // SHARE_FAIL.
        assertEquals("SHARE_FAIL", share(File(app.dataDir, "a.pdf").path).errorCode)
    }
}

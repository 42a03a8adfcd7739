// Stand-in for AndroidX's FileProvider (the package is not served here): only what the app uses,
// getUriForFile over the files-path and cache-path roots that the provider's paths resource names.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Unlike AndroidX, which answers with the file's name and size, this query gives null.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /** content://[authority]/<root name>/<path under the root>; a file under no root throws. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No paths for $authority")
            val path = file.canonicalPath
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // Only files-path and cache-path count here; AndroidX also maps the external
                // roots.
                val base = when (xml.name) { "files-path" -> context.filesDir; "cache-path" -> context.cacheDir; else -> continue }
                val root = File(base, xml.getAttributeValue(null, "path") ?: "").canonicalPath
                if (path.startsWith("$root/")) return Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(xml.getAttributeValue(null, "name")) + "/" + Uri.encode(path.substring(root.length + 1), "/"))
                    .build()
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}

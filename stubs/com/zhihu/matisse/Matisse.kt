// Stands for the Matisse image picker: opens the system image picker and turns its Uris into file paths.
package com.zhihu.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.zhihu.matisse.engine.impl.PicassoEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.io.File

class Matisse private constructor(private val activity: Activity) {

    fun choose(types: Set<MimeType>) = SelectionCreator(activity, types)

    class SelectionCreator internal constructor(private val activity: Activity, private val types: Set<MimeType>) {
        private var max = 1

        // The picker only learns whether count is above one, so it can return more items than
        // count, whereas Matisse stops the user at the limit.
        fun maxSelectable(count: Int) = apply { max = count }
        // The camera is a device the system picker may offer itself; these are accepted as given.
        fun capture(enable: Boolean) = this
        fun captureStrategy(strategy: CaptureStrategy) = this
        // The engine and theme are ignored as well, and the system picker uses its own look,
        // whereas Matisse themes its picker and loads thumbnails through the engine.
        fun imageEngine(engine: PicassoEngine) = this
        fun theme(themeId: Int) = this

        fun forResult(requestCode: Int) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType(if (types.size == 1) types.first().mime else "image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, types.map { it.mime }.toTypedArray())
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun from(activity: Activity): Matisse {
            appContext = activity.applicationContext
            return Matisse(activity)
        }

        @JvmStatic
        fun obtainPathResult(data: Intent): List<String> {
            val uris = data.clipData?.let { c -> List(c.itemCount) { c.getItemAt(it).uri } } ?: listOfNotNull(data.data)
            return uris.mapNotNull { toPath(it) }
        }

        private fun toPath(uri: Uri): String? {
            if (uri.scheme == null || uri.scheme == "file") return uri.path
            val context = appContext ?: return null
            val resolver = context.contentResolver
            val known = runCatching {
                resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull()
            if (known != null && File(known).canRead()) return known
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(runCatching { resolver.getType(uri) }.getOrNull()) ?: "jpg"
            val file = File(File(context.cacheDir, "matisse").apply { mkdirs() }, "pick_${System.nanoTime()}.$ext")
            return try {
                resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
                file.path
            } catch (e: Exception) {
                null
            }
        }
    }
}

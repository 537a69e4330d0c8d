/*
 * Opens local files and links in other apps through Android view intents and settles a React
 * Native promise with the outcome. previewDocument turns a file path into a FileProvider content
 * URI and guesses the MIME type from the extension. It then launches a viewer with read access
 * granted; when no viewer exists, it falls back to a store search and a toast. openLink hands a
 * URL to whichever app handles it. Both methods dereference currentActivity, so an activity must
 * be in the foreground when they are called.
 */
package com.dratania.attachments

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.dratania.R
import com.dratania.utils.PromiseResults
import com.dratania.utils.DrataniaLogger
import java.io.File

/*
 * Preview Manager to handle pictures and files.
 */
class PreviewManager(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {

    fun previewDocument(url: String, promise: Promise) {
        val imageFile = File(url)

        // The authority must match the provider declared for packageName + ".provider"; a path
        // outside its configured roots throws IllegalArgumentException and rejects the promise.
        val contentUri = try { FileProvider.getUriForFile(currentActivity!!, currentActivity!!.packageName + ".provider", imageFile) } catch (e: IllegalArgumentException) {
            DrataniaLogger.error("Illegal argument exception: " + e.message)
            promise.reject(PromiseResults.Reject.code, "IllegalArgumentException ${e.message}")
            return
        }

        if (contentUri == null) {
            DrataniaLogger.error("contentUri is NULL")
            promise.reject(PromiseResults.Reject.code, "ContentURI is null.")
            return
        }

        // For example, "/files/Report.PDF" gives "pdf" and then "application/pdf"; with no
        // extension the lookup returns null.
        val extensionFile = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFile)

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_VIEW
        // The content URI points at app-private storage, so the viewer needs this grant to read
        // it.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.setDataAndType(contentUri, mimeType)
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
        // Null means no installed app handles this URI and MIME type.
        if (shareIntent.resolveActivity(currentActivity!!.packageManager) != null) {
            try {
                currentActivity!!.startActivity(shareIntent)
            } catch (e: Exception) {
                DrataniaLogger.error("Problem while opening shareIntent")
                promise.reject(PromiseResults.Reject.code, "Problem while opening shareIntent.")
                return
            }
        } else {

            // The thrown exception makes control always reach the catch, so the toast is shown and
            // the promise rejected whether or not the store search opened.
            if (mimeType != null) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=${mimeType}&c=apps"))
                    DrataniaLogger.debug("Trying to open store app to search for something")
                    currentActivity!!.startActivity(intent)
                    throw Exception("No app associated with this mime type")
                } catch (e: Exception) {
                    Toast.makeText(currentActivity, currentActivity!!.getString(R.string.preview_mimetype_not_supported), Toast.LENGTH_LONG).show()

                    DrataniaLogger.error("Attachment mimeType ${mimeType} is not supported.")
                    promise.reject(PromiseResults.Reject.code, "Attachment mimeType ${mimeType} not supported.")
                    return
                }
            }

            // With no known MIME type only the toast is shown, and the promise still resolves
            // below.
            Toast.makeText(currentActivity, currentActivity!!.getString(R.string.preview_mimetype_not_supported), Toast.LENGTH_LONG).show()
        }

        // Resolution covers both a launched viewer and the case with no MIME type and no viewer.
        promise.resolve(PromiseResults.Resolve.code)
    }

    fun openLink(url: String, promise: Promise) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // When no app can handle the URL, the promise is rejected and nothing is launched.
        if (intent.resolveActivity(currentActivity!!.packageManager) != null) {
            currentActivity!!.startActivity(intent)
            promise.resolve(PromiseResults.Resolve.code)
        } else {
            promise.reject(PromiseResults.Reject.code, "Could not revolve package manager.")
        }
    }

    override fun getName(): String {
        return "PreviewManager"
    }

}

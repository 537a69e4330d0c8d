/*
 * Manages attachment files kept in a task_attachments folder under the app's internal files
 * directory, and exposes them to React Native under the module name DataManager. Every
 * filename-based operation first resolves its path through urlForAttachmentFilename, which rejects
 * names that escape that folder. The operations then check, download, upload with an HTTP PUT or
 * delete the file. Storage permission is a short exchange: askPermission may show a rationale
 * dialog, requestPermissionWithAction stores the caller's callback in permissionActions, and
 * onRequestPermissionsResult reports the outcome to it once and clears it, so only one request
 * should be outstanding at a time.
 */
package com.dratania.data

import android.Manifest
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.dratania.R
import com.dratania.utils.DrataniaLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class DataManager constructor(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), PermissionListener {
    /**
     * Plain string path; the folder is created in init and every attachment path is built from it.
     */
    private val localStorageFolder = reactApplicationContext.filesDir.absolutePath + "/task_attachments"
    private val okClient : OkHttpClient
    /**
     * Passed with each permission request this module makes.
     */
    private val permissionRequestCode = 424244

    val downloadErrorMessage = "Error while downloading file."

    /**
     * Callback of the pending permission request; set before requesting and cleared once a result
     * or failure is reported.
     */
    private var permissionActions : StoragePermissionActions? = null

    init
    {
        val attachmentsLocalFolder = File(localStorageFolder)
        // Create local folder if does not exist yet
        if (!attachmentsLocalFolder.exists())
        {
            // mkdir creates only this last folder level, relying on the files directory already
            // existing.
            attachmentsLocalFolder.mkdir()
        }
        okClient = OkHttpClient()
    }

    override fun getName(): String {
        return "DataManager"
    }

    /**
     * Both paths are canonicalised so "..", "." and links are resolved before comparing; for
     * example "../x" resolves to the folder's parent and is rejected, while "a/b.pdf" resolves
     * inside and passes. Requiring the separator after the base path also rejects the folder
     * itself and siblings such as task_attachments2. The returned path is the uncanonicalised
     * concatenation.
     */
    fun urlForAttachmentFilename(filename : String): String {
        val baseFolder = File(localStorageFolder).canonicalFile
        val attachmentFile = File(baseFolder, filename).canonicalFile
        if (!attachmentFile.path.startsWith(baseFolder.path + File.separator)) {
            throw IllegalArgumentException("Invalid attachment filename")
        }
        return "$localStorageFolder/$filename"
    }

    /**
     * Throws IllegalArgumentException rather than returning false for a filename outside the
     * folder.
     */
    fun dataExistsForFilename(filename: String) : Boolean {
        DrataniaLogger.debug("dataExistsForFilename $filename")
        return (File(urlForAttachmentFilename(filename)).exists())
    }

    fun downloadDataForFilename(filename: String, url: String, downloadTaskActions: DownloadTaskActions)
    {
        DrataniaLogger.debug("downloadDataForFilename for url $url")
        // The destination path is validated before the task is created, so an invalid filename
        // throws here and neither callback runs.
        val downloadTask = DownloadTask(reactApplicationContext, urlForAttachmentFilename(filename), object: DownloadTaskActions {
            override fun onSuccess() {
                downloadTaskActions.onSuccess()
            }

            override fun onError() {
                downloadTaskActions.onError()
            }
        })
        downloadTask.execute(url)
    }

    interface DataManagerUploadActions {
        fun didUploadWithSuccess()
        fun failedToUploadWithError(errorMessage : String)
    }

    fun uploadFilename(filename: String, url: String, contentType : String, actions : DataManagerUploadActions)
    {
        // A null media type leaves the body without one; the Content-Type header added below
        // carries the caller's value instead.
        val body = RequestBody.create(null, File(urlForAttachmentFilename(filename)))
        val request = Request.Builder()
                .url(url)
                .header("Content-Type", contentType)
                .put(body)
                .build()
        // enqueue runs the request asynchronously, so the upload callbacks arrive on an OkHttp
        // worker thread rather than the caller's thread.
        okClient.newCall(request).enqueue(object : Callback
        {
            override fun onFailure(call: Call, e: IOException) {
                actions.failedToUploadWithError(e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing first releases the connection on both paths; the status code and message
                // stay readable afterwards.
                response.close()
                if (response.isSuccessful) {
                    actions.didUploadWithSuccess()
                } else {
                    // For example, a 403 whose message is Forbidden is reported as "Server
                    // returned HTTP 403 Forbidden".
                    actions.failedToUploadWithError("Server returned HTTP ${response.code()} ${response.message()}")
                }
            }

        })
    }

    fun deleteLocalFileWithFilename(filename: String) {
        DrataniaLogger.debug("deleteLocalFile with filename $filename")
        // A missing file is ignored, and the result of delete is not checked.
        if (dataExistsForFilename(filename)) {
            File(urlForAttachmentFilename(filename)).delete()
            DrataniaLogger.debug("File deleted")
        }
    }

    @Throws(IOException::class) 
    fun copy(src: File, dst: File) {
        val inStream = FileInputStream(src)
        val outStream = FileOutputStream(dst)
        val inChannel = inStream.channel
        val outChannel = outStream.channel
        // Copies the whole source, from position zero to its size, in one channel transfer.
        inChannel.transferTo(0, inChannel.size(),
                outChannel)
        inStream.close()
        outStream.close()
    }

    fun getRealPathFromUri(context: Context, contentUri: Uri): String
    {
        var cursor: Cursor? = null
        try
        {
            // Queries only the DATA column and reads it from the first row.
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        }
        finally
        {
            cursor?.close()
        }
    }

    fun shouldAskPermission(): Boolean { 
        // True from API 23 onward, where storage permission must be granted at run time.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun askPermission(actions: StoragePermissionActions) {
        val permissionsToCheck = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        val requiredPermission = Manifest.permission.READ_EXTERNAL_STORAGE
        val permissionCheck = ContextCompat.checkSelfPermission(reactApplicationContext, requiredPermission)

        // When permission is already granted, success is reported at once without any prompt.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains the need first;
            // OK starts the request and cancelling reports a denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity ?: throw NullPointerException(),
                            requiredPermission)) {
                val builder = currentActivity?.let { AlertDialog.Builder(it) }
                builder?.setMessage(R.string.ask_permission_read_external_required)?.setTitle("")
                builder?.setPositiveButton(R.string.ok_button_label) { _, _ ->
                    requestPermissionWithAction(permissionsToCheck, actions)
                }
                builder?.setOnCancelListener { actions.didAskedPermission(false) }
                val dialog = builder?.create()
                dialog?.show()
            } else {
                requestPermissionWithAction(permissionsToCheck, actions)
            }
        } else {
            actions.didAskedPermission(true)
        }
    }

    /**
     * Stores the callback before requesting so onRequestPermissionsResult can find it; without a
     * permission-aware activity the callback gets false immediately.
     */
    private fun requestPermissionWithAction(permissions: Array<String>, actions: StoragePermissionActions) {
        try {
            this.permissionActions = actions
            permissionAwareActivity.requestPermissions(permissions, permissionRequestCode, this)
        } catch (nse: IllegalStateException) { // This exception is thrown from getPermissionAwareActivity if the current activity is null or not permission aware
            permissionActions?.didAskedPermission(false)
            this.permissionActions = null
        }
    }

    /**
     * Throws IllegalStateException when there is no current activity or it cannot handle
     * permission requests; requestPermissionWithAction catches this.
     */
    private val permissionAwareActivity: PermissionAwareActivity
        get() {
            val currentActivity = currentActivity ?: throw IllegalStateException()
            if (currentActivity !is PermissionAwareActivity) {
                throw IllegalStateException()
            }

            return currentActivity
        }

    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        DrataniaLogger.debug("DataManager onRequestPermissionsResult");
        // Only the first grant result is read, matching the single permission requested; an empty
        // array counts as denied.
        return if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionActions?.didAskedPermission(true)
            this.permissionActions = null
            true
        } else {
            permissionActions?.didAskedPermission(false)
            this.permissionActions = null
            false
        }
    }
}

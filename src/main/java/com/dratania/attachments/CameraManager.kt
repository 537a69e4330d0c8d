/*
 * Exposes camera capture and gallery picking to React Native and reports each outcome through a
 * CameraManagerActions callback. takePicture and pickImage store the caller's callbacks in
 * _actions, then launch an activity under a distinct request code. The listener registered in init
 * routes the result by that code, invokes the stored callbacks and clears them. Only one request
 * can be pending at a time, because a later call replaces the stored callbacks. rotateImage
 * separately rewrites a saved photo upright according to its EXIF orientation.
 */
package com.dratania.attachments

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.dratania.R
import com.dratania.utils.DrataniaLogger
import java.io.File
import java.io.FileOutputStream

/*
 * Camera Manager to handle photographs and picker images.
 */
class CameraManager(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {

    /**
     * Callbacks of the pending request; set just before an activity launches and cleared when a
     * result arrives, so a result with nothing pending reports nothing.
     */
    private var _actions: CameraManagerActions? = null

    /**
     * Request codes let the listener tell camera results from picker results.
     */
    private val PHOTO_CAPTURE_REQUEST: Int = 42

    private val IMAGE_PICKER_REQUEST: Int = 43

    // Receives the results of the camera and image picker activities
    private val mActivityEventListener = object : BaseActivityEventListener() {
        // Receives every activity result delivered to the React context, not only the ones started
        // here; the request code selects the branch.
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {

            if (requestCode == IMAGE_PICKER_REQUEST) {
                DrataniaLogger.debug("ImagePicker onActivityResult")

                // Result codes other than OK and CANCELED trigger no callback, though _actions is
                // still cleared below.
                if (resultCode == Activity.RESULT_CANCELED) {
                    _actions?.didFailWithError(AttachmentManagerErrorCodes.Canceled.code, "Image picker was cancelled")

                } else if (resultCode == Activity.RESULT_OK) {
                    //- Get photo URI.
                    val photoUri : Uri? = intent!!.data
                    // A picker that returns OK without a data URI is reported as NoData rather
                    // than as success.
                    if (photoUri == null) {
                        DrataniaLogger.debug("No Data image found")
                        _actions?.didFailWithError(AttachmentManagerErrorCodes.NoData.code, "No image data found")
                    } else {
                        _actions?.successWithFileUri(photoUri)
                    }
                }
            } else if (requestCode == PHOTO_CAPTURE_REQUEST) {
                // Image path should exist already. At least the uri

                DrataniaLogger.debug("Camera onActivityResult")
                // The camera wrote the photo into the file passed to takePicture, so success
                // carries Uri.EMPTY and the caller reads that path instead.
                if (resultCode == Activity.RESULT_OK) {
                    _actions?.successWithFileUri(Uri.EMPTY)
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    _actions?.didFailWithError(AttachmentManagerErrorCodes.Canceled.code, "Camera picker was cancelled")
                }
            }
            // Runs for every result, whatever its request code, so each launch fires its callbacks
            // at most once.
            _actions = null
        }
    }

    /**
     * Registered once per module instance; the listener stays attached for the module's lifetime.
     */
    init {
        //- Listen to the event OnActivityResult
        reactContext.addActivityEventListener(mActivityEventListener)
    }

    fun takePicture(filepath: String, actions: CameraManagerActions) {

        // Always check that you have a reference to your current activity.
        val currentActivity = currentActivity

        // Without a foreground activity nothing can be launched, so the caller is told at once and
        // _actions stays untouched.
        if (currentActivity == null) {
            actions.didFailWithError(AttachmentManagerErrorCodes.ActivityNotFound.code, "Activity doesn't exist");
            return;
        }

        // Stops here only when the device has no camera of any kind, front or back.
        if (!currentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            actions.didFailWithError(AttachmentManagerErrorCodes.NotAvailable.code, "Camera feature not available");
            return
        }

        // Create an intent to capture an image as a file
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(currentActivity.packageManager) != null) {

            // we need to store so when the intent is returned we can access it
            this._actions = actions

            // FileProvider throws IllegalArgumentException if this path lies outside the roots
            // configured for the packageName + ".provider" authority.
            val photoFile = File(filepath)
            val photoURI: Uri = FileProvider.getUriForFile(reactApplicationContext, currentActivity.packageName + ".provider", photoFile)
            // EXTRA_OUTPUT makes the camera app write the full-size image to this URI instead of
            // returning a thumbnail in the result intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            // We pass the image path
            currentActivity.startActivityForResult(takePictureIntent, PHOTO_CAPTURE_REQUEST)
        } else {
            actions.didFailWithError(AttachmentManagerErrorCodes.NotAvailable.code, "Camera app not available")
        }
    }

    fun pickImage(actions: CameraManagerActions) {
        // Always check that you have a reference to your current activity.
        val currentActivity = currentActivity

        if (currentActivity == null) {
            actions.didFailWithError(AttachmentManagerErrorCodes.ActivityNotFound.code, "Activity doesn't exist");
            return;
        }

        // Stored before launching so the result listener can reach these callbacks.
        this._actions = actions

        try {
            currentActivity.startActivityForResult(
                    // Create intent to Show the selector
                    Intent.createChooser(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), reactApplicationContext.getString(R.string.image_picker_title)),
                    // and pass your request code
                    IMAGE_PICKER_REQUEST
            )
        } catch(e: Exception) {
            // On a failed launch the error goes straight to the caller, and the stored callbacks
            // are cleared so a later result cannot fire them.
            actions.didFailWithError(AttachmentManagerErrorCodes.FailedShowPicker.code, e.localizedMessage)
            _actions = null
        }
    }

    /**
     * Rewrites the image in place only for EXIF 90, 180 or 270 degrees; flips, normal and
     * undefined orientations leave the file unchanged. For example, ORIENTATION_ROTATE_90 on a
     * 4000x3000 photo produces a 3000x4000 bitmap.
     */
    fun rotateImage(filepath: String) {
        DrataniaLogger.debug("rotateImage")
        val bitmap = BitmapFactory.decodeFile(filepath)
        val exif = ExifInterface(filepath)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        var rotatedBitmap: Bitmap? = null
        when (orientation) {

            ExifInterface.ORIENTATION_ROTATE_90 -> {
                DrataniaLogger.debug("Rotate 90")
                rotatedBitmap = rotateImage(bitmap, 90F)
            }

            ExifInterface.ORIENTATION_ROTATE_180 ->  {
                DrataniaLogger.debug("Rotate 180")
                rotatedBitmap = rotateImage(bitmap, 180F)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                DrataniaLogger.debug("Rotate 270")
                rotatedBitmap = rotateImage(bitmap, 270F)
            }
        }

        if (rotatedBitmap != null) {
            DrataniaLogger.debug("There is a bitmap rotated")
            try {
                val out = FileOutputStream(filepath)
                // Encoded as PNG whatever the file's extension; PNG is lossless, so the quality
                // value of 100 has no effect.
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.close()
            } catch (e: Exception) {
                // Write failures are only logged; the caller gets no signal and the file may be
                // left as it was.
                DrataniaLogger.error("Error while rotating image. Skipping...")
                DrataniaLogger.error(e.message ?: "")
                e.printStackTrace()
            }
        }
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // With the rotation matrix, createBitmap sizes the output to the rotated bounds, and
        // filtering set to true smooths the resampled pixels.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * React Native exposes the module to JavaScript under this name.
     */
    override fun getName(): String {
        return "CameraManager"
    }

}

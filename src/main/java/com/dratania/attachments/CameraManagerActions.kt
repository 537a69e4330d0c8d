package com.dratania.attachments

import android.net.Uri

/**
 * While in the Manager, some actions that we need to do can't be done, we need to do it here
 */
interface CameraManagerActions {
    /**
     * Camera results pass Uri.EMPTY here. Picker results pass the URI of the chosen image.
     */
    fun successWithFileUri(mediaUri: Uri)
    fun didFailWithError(code: String, message: String)
}

/*
 * Sends debug and error messages to Android logcat, both under the single tag held in DefaultTag.
 */
package com.dratania.utils

import android.util.Log

object DrataniaLogger{
    private var DefaultTag = "DrataniaReact"

    fun debug(message: String){
        Log.d(DefaultTag, message)
    }

    fun error(message: String){
        Log.e(DefaultTag, message)
    }
}

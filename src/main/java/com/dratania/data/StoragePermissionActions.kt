/*
 * Callback through which DataManager reports whether storage read permission was granted.
 */
package com.dratania.data

interface StoragePermissionActions {
    fun didAskedPermission(granted : Boolean)
}

/*
 * Maps each attachment failure case to the string code sent back to callers in error callbacks.
 */
package com.dratania.attachments

enum class AttachmentManagerErrorCodes(val code: String){
    Canceled("A_CANCELED"),
    AccessDenied("A_DENIED"),
    NotAvailable("A_NOTAVAIL"),
    NoData("A_NODATA"),
    CantSave("A_CANTSAVE"),
    ActivityNotFound("A_ACTIVITY_DOES_NOT_EXIST"),
    FailedShowPicker("A_FAILED_TO_SHOW_PICKER")
}

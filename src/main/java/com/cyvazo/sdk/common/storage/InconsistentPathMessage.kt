package com.cyvazo.sdk.common.storage

/** The warning that deleteInconsistentPath logs once the old storage folder is handled. */
internal class InconsistentPathMessage(private val path: String, private val success: Boolean) : () -> String {

    /**
     * As a () -> String it serves as a Logger message, formatted only when WARN is loggable.
     */
    override fun invoke(): String = "deleteInconsistentPath(): path = $path, success = $success"
}

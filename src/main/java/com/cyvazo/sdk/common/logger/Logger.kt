package com.cyvazo.sdk.common.logger

import android.util.Log

/**
 * The SDK's logging. aspect names the part of the SDK a line comes from; a message is built only
 * when Log lets its level through for the tag.
 */
internal object Logger {

    /**
     * aspect does not affect whether a line is written; Log.isLoggable alone decides that for tag.
     */
    fun privateD(aspect: Long, tag: String, message: () -> String) {
        // The lambda runs only after the level check passes, so a costly message costs nothing
        // while DEBUG is off.
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message())
    }

    fun privateV(aspect: Long, tag: String, message: () -> String) {
        if (Log.isLoggable(tag, Log.VERBOSE)) Log.v(tag, message())
    }

    fun w(aspect: Long, tag: String, message: () -> String) {
        if (Log.isLoggable(tag, Log.WARN)) Log.w(tag, message())
    }
}

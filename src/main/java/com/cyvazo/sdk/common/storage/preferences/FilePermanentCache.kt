package com.cyvazo.sdk.common.storage.preferences

import java.io.File

/** Keeps the preferences' text in one file of dir. */
internal class FilePermanentCache(private val dir: File) {

    private val file = File(dir, "preferences.json")

    /** null when nothing is stored yet. */
    fun read(): String? {
        return if (file.exists()) file.readText() else null
    }

    fun write(text: String) {
        // writeText fails when the folder is missing, so it is made first.
        dir.mkdirs()
        // Replaces the whole file each time; nothing is merged.
        file.writeText(text)
    }
}

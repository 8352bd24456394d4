package com.cyvazo.sdk.common.storage

import java.io.File

internal object StorageFiles {

    /** Makes the missing parent folders and the empty file; throws when the file can't be made. */
    fun prepare(file: File): File {
        file.parentFile?.mkdirs()
        // An existing file is left as it is: createNewFile returns false then instead of throwing,
        // so prepare may run again.
        file.createNewFile()
        return file
    }

    /** The entry last modified longest ago, null for a missing or empty folder. */
    fun oldestEntry(dir: File): File? {
        return dir.listFiles()?.minByOrNull { it.lastModified() }
    }

    /** Bytes this app may still write on the volume of dir. */
    fun freeSpace(dir: File): Long {
        return dir.usableSpace
    }
}

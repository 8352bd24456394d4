package com.cyvazo.sdk.common.storage

import java.io.File

internal object StorageSizes {

    /**
     * The Long factors stop Int overflow: 3000 gives 3,145,728,000 bytes.
     */
    fun bytesOf(megabytes: Int): Long = megabytes * 1024L * 1024L
}

/**
 * A folder may grow up to maxSize, and to no more than ratio of the free space, while at least
 * minFree bytes stay free.
 */
internal class SizeLimits(val dir: File, val maxSize: Long, val minFree: Long) {

    /**
     * One tenth of the free space: with 5 GB free, at most 500 MB.
     */
    val ratio = 0.1
}

internal object FolderSizes {

    /** Bytes of all files under dir, 0 when it is missing. */
    fun sizeOf(dir: File): Long {
        return dir.walk().filter { it.isFile }.sumOf { it.length() }
    }
}

package com.cyvazo.sdk.common.storage

import android.content.Context
import java.io.File

/**
 * Where each file of the SDK lives. Everything but the permanent cache sits in a folder named after
 * Storage.VERSION, so a new version starts from an empty folder and the old one can be deleted.
 */
internal class StoragePaths(private val context: Context) {

    /**
     * filesDir is the app's private internal storage, removed with the app's data.
     */
    fun storageRoot(): File = context.filesDir

    fun consistentDir(): File = File(storageRoot(), "storage_v${Storage.VERSION}")

    /** Outside the versioned folder, so the preferences outlive a version change. */
    fun permanentCacheDir(): File = File(storageRoot(), "permanent_cache")

    /** Holds one folder per session and nothing else. */
    fun sessionsDir(): File = File(consistentDir(), "sessions")

    /**
     * sessionId is used as a folder name exactly as given, with no escaping.
     */
    fun sessionDir(sessionId: String): File = File(sessionsDir(), sessionId)

    fun recordsDir(sessionId: String): File = File(sessionDir(sessionId), "records")

    /** Named by the record index alone, so that getRecordIndexes can read the names back as Int. */
    fun recordDir(sessionId: String, recordIndex: Int): File = File(recordsDir(sessionId), recordIndex.toString())

    /**
     * Every per-record file lives in recordDir, so deleting that one folder removes record,
     * metrics, video config, wireframe, video and frames together.
     */
    fun recordFile(sessionId: String, recordIndex: Int): File = File(recordDir(sessionId, recordIndex), "record.json")

    fun metricsFile(sessionId: String, recordIndex: Int): File = File(recordDir(sessionId, recordIndex), "metrics.json")

    fun videoConfigFile(sessionId: String, recordIndex: Int): File = File(recordDir(sessionId, recordIndex), "video_config.json")

    fun wireframeFile(sessionId: String, recordIndex: Int): File = File(recordDir(sessionId, recordIndex), "wireframe")

    fun videoFile(sessionId: String, recordIndex: Int): File = File(recordDir(sessionId, recordIndex), "video.mp4")

    fun videoImageDir(sessionId: String, recordIndex: Int): File = File(recordDir(sessionId, recordIndex), "images")

    /**
     * The name ends in .jpg whatever compression format the frame was written with.
     */
    fun videoFrameFile(sessionId: String, recordIndex: Int, frameIndex: Int): File = File(videoImageDir(sessionId, recordIndex), "$frameIndex.jpg")

    /**
     * One folder per visitor, so deleting a visitor's identification leaves the others alone.
     */
    fun identificationDir(visitorId: String): File = File(File(consistentDir(), "identification"), visitorId)

    fun identificationFile(visitorId: String): File = File(identificationDir(visitorId), "identification.txt")

    fun internalLogDir(): File = File(consistentDir(), "internal_log")

    fun internalLogFile(): File = File(internalLogDir(), "internal_log.txt")

    /**
     * Directly under the versioned folder rather than under sessions, so telemetry ids never show
     * up as session ids.
     */
    fun otelDataFile(id: String): File = File(File(consistentDir(), "otel"), id)
}

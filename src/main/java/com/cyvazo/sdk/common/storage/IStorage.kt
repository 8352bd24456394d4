/*
 * Single settings come as read, write and delete calls without arguments, where a read gives null
 * until a write and again after a delete or invalidateAllPreferences. Files are keyed by sessionId
 * and recordIndex for records, by visitorId for identification and by an id for telemetry. Calls
 * that touch files report success as a Boolean, and deleting a record removes all of its files.
 */
package com.cyvazo.sdk.common.storage

import android.graphics.Bitmap
import java.io.File

/**
 * Everything the SDK keeps on the device: settings, session records, video frames, visitor
 * identification, the internal log and telemetry files. Storage is the one implementation.
 */
internal interface IStorage {

    /**
     * The file exists on return, getOtelDataFile(id) gives the same File, and the id is not listed
     * among sessionIds.
     */
    fun createOtelDataFile(id: String): File
    fun createVideoFile(sessionId: String, recordIndex: Int): File
    /**
     * Empties the record's images folder but keeps the folder itself and the record's video file.
     */
    fun deleteAllVideoFrames(sessionId: String, recordIndex: Int): Boolean
    fun deleteApplicationDurationInBackground()
    fun deleteApplicationStartTimestamp()
    fun deleteIdentification(visitorId: String): Boolean
    /**
     * Returns at once: the folder is deleted on another thread, which then logs a warning with the
     * path and the outcome, so the folder may still exist when the call returns.
     */
    fun deleteInconsistentPath(path: String)
    fun deleteInternalLog(): Boolean
    fun deleteLastApplicationSettleTimestamp()
    fun deleteLastStorageDirPath()
    fun deleteLastVisitorId()
    fun deleteMaxVideoHeight()
    /**
     * Takes the session folder modified longest ago: if it is excludeSessionId nothing is deleted
     * and null comes back, otherwise it is deleted and its id returned; with folders stamped 1000
     * and 2000 ms, excluding the first gives null.
     */
    fun deleteOldestSession(excludeSessionId: String): String?
    fun deleteRecord(sessionId: String, recordIndex: Int): Boolean
    fun deleteServerAnalytics()
    fun deleteServerBitRate()
    fun deleteServerCheckTimeout()
    fun deleteServerFrameRate()
    fun deleteServerInternalRenderingMode()
    fun deleteServerIsAllowedRecording()
    fun deleteServerIsSensitive()
    fun deleteServerMaxRecordDuration()
    fun deleteServerMaxSessionDuration()
    fun deleteServerMobileData()
    fun deleteServerRecordNetwork()
    fun deleteServerSessionTimeout()
    fun deleteServerSessionUrlPattern()
    fun deleteServerStoreGroup()
    fun deleteServerVisitorUrlPattern()
    fun deleteServerWriterHost()
    fun deleteSession(sessionId: String): Boolean
    val consistentDirPath: String
    val freeSpace: Long
    fun getOtelDataFile(id: String): File
    /**
     * Reads the record folder names as numbers, in no set order; a single non-numeric name empties
     * the whole result.
     */
    fun getRecordIndexes(sessionId: String): List<Int>
    val sessionIds: List<String>
    fun getVideoFile(sessionId: String, recordIndex: Int): File
    fun getVideoImageDir(sessionId: String, recordIndex: Int): File
    fun getWireframeFile(sessionId: String, recordIndex: Int): File
    fun hasSessionData(sessionId: String): Boolean
    /**
     * Clears every setting, so each settings read returns null until written again.
     */
    fun invalidateAllPreferences()
    val isInternalLogFileAvailable: Boolean
    /**
     * Depends on the internal log, not on session data: a 10 MB log is not full, a 60 MB one is.
     */
    val isInternalLogStorageFull: Boolean
    /**
     * Depends on session data, not the log: one 1001 MB video makes it true while the log check
     * stays false.
     */
    val isSessionStorageFull: Boolean
    fun isVideoFileAvailable(sessionId: String, recordIndex: Int): Boolean
    fun isWireframeFileAvailable(sessionId: String, recordIndex: Int): Boolean
    fun readApplicationDurationInBackground(): Long?
    fun readApplicationStartTimestamp(): Long?
    fun readIdentification(visitorId: String): String?
    fun readInternalLog(): String?
    fun readJobIdTable(): String?
    fun readJobIdTableLastNumber(): Int?
    fun readLastApplicationSettleTimestamp(): Long?
    fun readLastStorageDirPath(): String?
    fun readLastVisitorId(): String?
    fun readMaxVideoHeight(): Int?
    fun readMetrics(sessionId: String, recordIndex: Int): String?
    fun readRecord(sessionId: String, recordIndex: Int): String?
    fun readSdkSettingKey(): String?
    fun readSdkSettingsSessionConfigurationStorage(): String?
    fun readSdkVideoSize(): String?
    fun readServerAnalytics(): Boolean?
    fun readServerBitRate(): Int?
    fun readServerCheckTimeout(): Long?
    fun readServerFrameRate(): Int?
    fun readServerInternalRenderingMode(): String?
    fun readServerIsAllowedRecording(): Boolean?
    fun readServerIsSensitive(): Boolean?
    fun readServerMaxRecordDuration(): Int?
    fun readServerMaxSessionDuration(): Int?
    fun readServerMobileData(): Boolean?
    fun readServerRecordNetwork(): Boolean?
    fun readServerSessionTimeout(): Long?
    fun readServerSessionUrlPattern(): String?
    fun readServerStoreGroup(): String?
    fun readServerVisitorUrlPattern(): String?
    fun readServerWriterHost(): String?
    fun readSessionToVisitorMap(): Map<String, String>?
    fun readVideoConfig(sessionId: String, recordIndex: Int): String?
    fun writeApplicationDurationInBackground(value: Long)
    fun writeApplicationStartTimestamp(value: Long)
    fun writeIdentification(visitorId: String, identification: String): Boolean
    /**
     * With append the text goes after what is there, otherwise it replaces it: a, then b appended,
     * reads ab; then c without append reads c.
     */
    fun writeInternalLog(internalLog: String, append: Boolean): Boolean
    fun writeJobIdTable(value: String)
    fun writeJobIdTableLastNumber(value: Int)
    fun writeLastApplicationSettleTimestamp(value: Long)
    fun writeLastStorageDirPath(value: String)
    fun writeLastVisitorId(value: String)
    fun writeMaxVideoHeight(value: Int)
    fun writeMetrics(sessionId: String, recordIndex: Int, metrics: String): Boolean
    /**
     * Creates missing folders, so the first write makes the session appear in sessionIds and
     * hasSessionData.
     */
    fun writeRecord(sessionId: String, recordIndex: Int, recordJson: String): Boolean
    fun writeSdkSettingKey(value: String)
    fun writeSdkSettingsSessionConfigurationStorage(value: String)
    fun writeSdkVideoSize(value: String)
    fun writeServerAnalytics(value: Boolean)
    fun writeServerBitRate(value: Int)
    fun writeServerCheckTimeout(value: Long)
    fun writeServerFrameRate(value: Int)
    fun writeServerInternalRenderingMode(value: String)
    fun writeServerIsAllowedRecording(value: Boolean)
    fun writeServerIsSensitive(value: Boolean)
    fun writeServerMaxRecordDuration(value: Int)
    fun writeServerMaxSessionDuration(value: Int)
    fun writeServerMobileData(value: Boolean)
    fun writeServerRecordNetwork(value: Boolean)
    fun writeServerSessionTimeout(value: Long)
    fun writeServerSessionUrlPattern(value: String)
    fun writeServerStoreGroup(value: String)
    fun writeServerVisitorUrlPattern(value: String)
    fun writeServerWriterHost(value: String)
    fun writeSessionToVisitorMap(value: Map<String, String>)
    fun writeVideoConfig(sessionId: String, recordIndex: Int, videoConfiguration: String): Boolean
    /**
     * Written as JPEG, frames 0 and 1 appear as 0.jpg and 1.jpg in getVideoImageDir.
     */
    fun writeVideoFrame(sessionId: String, recordIndex: Int, frameIndex: Int, frame: Bitmap, format: Bitmap.CompressFormat, quality: Int): Boolean
    fun writeWireframe(sessionId: String, recordIndex: Int, wireframe: ByteArray): Boolean
}

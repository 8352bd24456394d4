/*
 * Keeps the SDK's data on disk in two stores: a file-backed key-value Preferences for settings,
 * timestamps and maps, and a directory tree for sessions, records, video frames, wireframes,
 * metrics, identification and the internal log, with every location coming from StoragePaths. File
 * operations run inside runCatching, so failures come back as false, null, an empty list or a
 * chosen default instead of exceptions, and most of them log their outcome through Logger.
 * Preference changes are made through preferences and then committed by chaining apply(). Callers
 * obtain the single instance through attach(), and the two capacity getters weigh folder sizes
 * against a size cap, a share of free space and a free-space floor.
 */
package com.cyvazo.sdk.common.storage

import android.content.Context
import android.graphics.Bitmap
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.storage.preferences.FilePermanentCache
import com.cyvazo.sdk.common.storage.preferences.Preferences
import com.cyvazo.sdk.common.utils.runOnBackgroundThread
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/**
 * The constructor is private, so attach() in the companion is the only way to create an instance.
 */
internal class Storage private constructor(context: Context) : IStorage {

    /**
     * Source of every file and directory path used below, built once from the given context.
     */
    private val storagePaths = StoragePaths(context)

    /**
     * Shaped as a file name filter for listFiles; dir is ignored and only the suffix is checked,
     * case-sensitively, so "a.jpg" matches but "a.JPG" and "a.png" do not.
     */
    private fun isJpgFile(dir: File, name: String): Boolean {
        return name.endsWith(".jpg")
    }

    /**
     * Declared after storagePaths because property initializers run in declaration order; moved
     * above it, this line would read storagePaths before it is set.
     */
    private val preferences: Preferences = Preferences(FilePermanentCache(storagePaths.permanentCacheDir()))

    /**
     * Unlike getOtelDataFile, this passes the path through StorageFiles.prepare before returning
     * it, as the write methods also do before writing.
     */
    override fun createOtelDataFile(id: String): File {
        return StorageFiles.prepare(storagePaths.otelDataFile(id))
    }

    /**
     * Same path as getVideoFile, but passed through StorageFiles.prepare first.
     */
    override fun createVideoFile(sessionId: String, recordIndex: Int): File {
        return StorageFiles.prepare(getVideoFile(sessionId, recordIndex))
    }

    /**
     * Removes only the .jpg entries of the video image folder and leaves the folder itself. When
     * the folder is missing or cannot be listed, listFiles gives null, no loop runs and the result
     * stays true.
     */
    override fun deleteAllVideoFrames(sessionId: String, recordIndex: Int): Boolean {
        var isSuccessful = true
        
        storagePaths.videoImageDir(sessionId, recordIndex).listFiles(this::isJpgFile)?.forEach {
            // Each file is deleted on its own, so one failure does not stop the rest. The flag
            // turns false when delete() fails or throws.
            if (!runCatching { it.delete() }.getOrDefault(false)) isSuccessful = false
        }

        Logger.privateD(32768L, "Storage", { "deleteAllVideoFrames(): sessionId = $sessionId, recordIndex = $recordIndex, success = $isSuccessful" })
        return isSuccessful
    }

    /**
     * Every preference delete and write in this class chains apply() on what the preferences call
     * returns.
     */
    override fun deleteApplicationDurationInBackground() {
        preferences.remove(APPLICATION_DURATION_IN_BACKGROUND).apply()
    }

    override fun deleteApplicationStartTimestamp() {
        preferences.remove(APPLICATION_START_TIMESTAMP).apply()
    }

    /**
     * Removes the whole identification folder for this visitor, not just the file
     * readIdentification reads.
     */
    override fun deleteIdentification(visitorId: String): Boolean {
        val identificationDir = storagePaths.identificationDir(visitorId)
        // Success means every file was removed; an exception also reads as failure. The writes in
        // this class count success as no exception thrown.
        val success = runCatching { identificationDir.deleteRecursively() }.getOrDefault(false)

        Logger.privateD(32768L, "Storage", { "deleteIdentification(): visitorId = $visitorId, success = $success" })
        return success
    }

    /**
     * The File is built on the calling thread, but deletion runs on a background thread, so this
     * returns before anything is removed. The outcome is only logged as a warning and never
     * reaches the caller.
     */
    override fun deleteInconsistentPath(path: String) {
        val inconsistentFile = File(path)
        runOnBackgroundThread {
            val success = runCatching { inconsistentFile.deleteRecursively() }.getOrDefault(false)

            Logger.w(32768L, "Storage", InconsistentPathMessage(path, success))
        }
    }

    /**
     * Deletes the whole internal log folder; readInternalLog and isInternalLogFileAvailable then
     * see no file until writeInternalLog prepares it again.
     */
    override fun deleteInternalLog(): Boolean {
        val internalLogDir = storagePaths.internalLogDir()
        val success = runCatching { internalLogDir.deleteRecursively() }.getOrDefault(false)

        Logger.privateD(32768L, "Storage", { "deleteInternalLog(): success = $success" })
        return success
    }

    override fun deleteLastApplicationSettleTimestamp() {
        preferences.remove(LAST_APPLICATION_SETTLE_TIMESTAMP).apply()
    }

    override fun deleteLastStorageDirPath() {
        preferences.remove(LAST_STORAGE_DIR_PATH).apply()
    }

    override fun deleteLastVisitorId() {
        preferences.remove(LAST_VISITOR_ID).apply()
    }

    override fun deleteMaxVideoHeight() {
        preferences.remove(SERVER_MAX_VIDEO_HEIGHT).apply()
    }

    /**
     * Deletes at most one session: the entry StorageFiles.oldestEntry picks in the sessions
     * folder. It returns null when there are no sessions, when that oldest one is
     * excludeSessionId, or when deleteSession fails; the next-oldest is not tried. Example:
     * sessions A (oldest) and B with excludeSessionId = A give null and delete nothing.
     */
    override fun deleteOldestSession(excludeSessionId: String): String? {
        val firstSessionId = StorageFiles.oldestEntry(storagePaths.sessionsDir())?.name
        // The && chain short-circuits, so deleteSession runs only after both the null check and
        // the exclusion check pass.
        val output = if (firstSessionId != null && firstSessionId != excludeSessionId && deleteSession(firstSessionId)) {
            firstSessionId
        } else null

        Logger.privateD(32768L, "Storage", { "deleteOldestSession(): deletedSessionId = $output, successfulDelete = ${output != null}" })
        return output
    }

    /**
     * Removes the folder of one record, and with it all the record's files that StoragePaths
     * places inside it.
     */
    override fun deleteRecord(sessionId: String, recordIndex: Int): Boolean {
        val recordDir = storagePaths.recordDir(sessionId, recordIndex)
        val success = runCatching { recordDir.deleteRecursively() }.getOrDefault(false)

        Logger.privateD(32768L, "Storage", { "deleteRecord(): sessionId = $sessionId, recordIndex = $recordIndex, success = $success" })
        return success
    }

    override fun deleteServerAnalytics() {
        preferences.remove(SERVER_ANALYTICS).apply()
    }

    override fun deleteServerBitRate() {
        preferences.remove(SERVER_BITRATE).apply()
    }

    override fun deleteServerCheckTimeout() {
        preferences.remove(SERVER_CHECK_TIMEOUT).apply()
    }

    override fun deleteServerFrameRate() {
        preferences.remove(SERVER_FRAMERATE).apply()
    }

    override fun deleteServerInternalRenderingMode() {
        preferences.remove(SERVER_INTERNAL_RENDERING_MODE).apply()
    }

    override fun deleteServerIsAllowedRecording() {
        preferences.remove(SERVER_IS_ALLOWED_RECORDING).apply()
    }

    override fun deleteServerIsSensitive() {
        preferences.remove(SERVER_IS_SENSITIVE).apply()
    }

    override fun deleteServerMaxRecordDuration() {
        preferences.remove(SERVER_MAX_RECORD_DURATION).apply()
    }

    override fun deleteServerMaxSessionDuration() {
        preferences.remove(SERVER_MAX_SESSION_DURATION).apply()
    }

    override fun deleteServerMobileData() {
        preferences.remove(SERVER_MOBILE_DATA).apply()
    }

    override fun deleteServerRecordNetwork() {
        preferences.remove(SERVER_RECORD_NETWORK).apply()
    }

    override fun deleteServerSessionTimeout() {
        preferences.remove(SERVER_SESSION_TIMEOUT).apply()
    }

    override fun deleteServerSessionUrlPattern() {
        preferences.remove(SERVER_SESSION_URL_PATTERN).apply()
    }

    override fun deleteServerStoreGroup() {
        preferences.remove(SERVER_STORE_GROUP).apply()
    }

    override fun deleteServerVisitorUrlPattern() {
        preferences.remove(SERVER_VISITOR_URL_PATTERN).apply()
    }

    override fun deleteServerWriterHost() {
        preferences.remove(SERVER_WRITER_HOST).apply()
    }

    /**
     * Also used by deleteOldestSession, whose result depends on the Boolean returned here.
     */
    override fun deleteSession(sessionId: String): Boolean {
        val sessionDir = storagePaths.sessionDir(sessionId)
        val success = runCatching { sessionDir.deleteRecursively() }.getOrDefault(false)

        Logger.privateD(32768L, "Storage", { "deleteSession(): sessionId = $sessionId, success = $success" })
        return success
    }

    /**
     * Recomputed from storagePaths on every read; nothing is cached.
     */
    override val consistentDirPath: String
        get() {
            val output = storagePaths.consistentDir().path

            Logger.privateV(32768L, "Storage", { "consistentDirPath: $output" })
            return output
        }

    /**
     * Measured fresh on every read, so two reads in a row can differ; each capacity getter below
     * reads it twice.
     */
    override val freeSpace: Long
        get() {
            val output = StorageFiles.freeSpace(storagePaths.storageRoot())

            Logger.privateV(32768L, "Storage", { "freeSpace: $output" })
            return output
        }

    override fun getOtelDataFile(id: String): File {
        return storagePaths.otelDataFile(id)
    }

    /**
     * Every entry name must parse as an Int; one that does not makes toInt throw, and runCatching
     * turns the whole result into an empty list. Example: entries "0", "1", "tmp" give []. A
     * missing folder also gives [], and the order is whatever listFiles returns, unsorted.
     */
    override fun getRecordIndexes(sessionId: String): List<Int> {
        val recordsDir = storagePaths.recordsDir(sessionId)
        val recordIndexes = runCatching { recordsDir.listFiles()?.map { it.name.toInt() }.orEmpty() }.getOrDefault(listOf())

        Logger.privateD(32768L, "Storage", { "getRecordIndexes(): recordIndexes = [${recordIndexes.joinToString()}]" })
        return recordIndexes
    }

    override val sessionIds: List<String>
        get() {
            // Takes every entry name in the sessions folder, files as well as folders, in
            // listFiles order; a missing folder or an error gives an empty list.
            val sessionIds = runCatching { storagePaths.sessionsDir().listFiles()?.map { it.name }.orEmpty() }.getOrDefault(listOf())

            Logger.privateD(32768L, "Storage", { "getSessionIds(): sessionIds = [${sessionIds.joinToString()}]" })
            return sessionIds
        }

    override fun getVideoFile(sessionId: String, recordIndex: Int): File {
        return storagePaths.videoFile(sessionId, recordIndex)
    }

    override fun getVideoImageDir(sessionId: String, recordIndex: Int): File {
        return storagePaths.videoImageDir(sessionId, recordIndex)
    }

    override fun getWireframeFile(sessionId: String, recordIndex: Int): File {
        return storagePaths.wireframeFile(sessionId, recordIndex)
    }

    /**
     * True only when both the session folder and its records folder have at least one entry. A
     * missing folder lists as null, which counts as empty, so the answer is false.
     */
    override fun hasSessionData(sessionId: String): Boolean {
        val sessionDir = storagePaths.sessionDir(sessionId)
        val recordsDir = storagePaths.recordsDir(sessionId)
        // On an exception the default is true, so a session whose contents cannot be checked is
        // still treated as holding data.
        val hasData = runCatching {
            !sessionDir.listFiles().isNullOrEmpty() && !recordsDir.listFiles().isNullOrEmpty()
        }.getOrDefault(true)

        Logger.privateD(32768L, "Storage", { "hasSessionData(): sessionId = $sessionId, hasData = $hasData" })
        return hasData
    }

    /**
     * Clears every key, including the job id table, last visitor id and session-to-visitor map,
     * not only the server values.
     */
    override fun invalidateAllPreferences() {
        preferences.clear().apply()
    }

    /**
     * Checks only that the log file exists; an error while checking gives false.
     */
    override val isInternalLogFileAvailable: Boolean
        get() {
            val isAvailable = runCatching { storagePaths.internalLogFile().exists() }.getOrDefault(false)

            Logger.privateD(32768L, "Storage", { "isInternalLogFileAvailable(): isAvailable = $isAvailable" })
            return isAvailable
        }

    /**
     * Walks and sizes the internal log folder on every read.
     */
    override val isInternalLogStorageFull: Boolean
        get() {
            // Worked case of the test below, with example numbers: maxSize 100, ratio 0.1, minFree
            // 20 and freeSpace 500 give a cap of min(100, 50) = 50, so a folder of 60 is full and
            // one of 40 is not. With freeSpace 15 the second condition fails, so the folder is
            // full whatever its size.
            val limits = SizeLimits(storagePaths.internalLogDir(), StorageSizes.bytesOf(50), StorageSizes.bytesOf(50))
            // Not full only while the folder stays under both the size cap and the allowed share of free space
            val isStorageFull = !(FolderSizes.sizeOf(limits.dir) < min(limits.maxSize, (limits.ratio * freeSpace).toLong()) && freeSpace > limits.minFree)

            Logger.privateV(32768L, "Storage", { "isInternalLogStorageFull: $isStorageFull" })
            return isStorageFull
        }

    /**
     * Same test as isInternalLogStorageFull, applied to the whole sessions folder with its own
     * SizeLimits arguments. Deleting sessions, for example through deleteOldestSession, is what
     * shrinks the measured size.
     */
    override val isSessionStorageFull: Boolean
        get() {
            val limits = SizeLimits(storagePaths.sessionsDir(), StorageSizes.bytesOf(1000), StorageSizes.bytesOf(50))
            val isStorageFull = !(FolderSizes.sizeOf(limits.dir) < min(limits.maxSize, (limits.ratio * freeSpace).toLong()) && freeSpace > limits.minFree)

            Logger.privateV(32768L, "Storage", { "isSessionStorageFull: $isStorageFull" })
            return isStorageFull
        }

    /**
     * Checks existence only, not size or content; an error gives false.
     */
    override fun isVideoFileAvailable(sessionId: String, recordIndex: Int): Boolean {
        val file = storagePaths.videoFile(sessionId, recordIndex)
        val isAvailable = runCatching { file.exists() }.getOrDefault(false)

        Logger.privateD(32768L, "Storage", { "isVideoFileAvailable(): sessionId = $sessionId, recordIndex = $recordIndex, isAvailable = $isAvailable" })
        return isAvailable
    }

    /**
     * Checks existence only; unlike the video check, the log line leaves out the session and
     * record.
     */
    override fun isWireframeFileAvailable(sessionId: String, recordIndex: Int): Boolean {
        val file = storagePaths.wireframeFile(sessionId, recordIndex)
        val isAvailable = runCatching { file.exists() }.getOrDefault(false)

        Logger.privateD(32768L, "Storage", { "isWireframeFileAvailable(): isAvailable = $isAvailable" })
        return isAvailable
    }

    /**
     * The preference reads return the nullable value preferences gives back, with no default added
     * at this layer.
     */
    override fun readApplicationDurationInBackground(): Long? {
        return preferences.getLong(APPLICATION_DURATION_IN_BACKGROUND)
    }

    override fun readApplicationStartTimestamp(): Long? {
        return preferences.getLong(APPLICATION_START_TIMESTAMP)
    }

    /**
     * Gives null when the file is missing or cannot be read, and may give a blank string. The log
     * records only whether the value is blank, never its content.
     */
    override fun readIdentification(visitorId: String): String? {
        val file = storagePaths.identificationFile(visitorId)
        val identification = runCatching { file.readText() }.getOrNull()

        Logger.privateD(32768L, "Storage", { "readIdentification(): visitorId = $visitorId, isNullOrBlank = ${identification.isNullOrBlank()}" })
        return identification
    }

    /**
     * Reads only the current log file, not the rest of the internal log folder.
     */
    override fun readInternalLog(): String? {
        val file = storagePaths.internalLogFile()
        val internalLog = runCatching { file.readText() }.getOrNull()

        Logger.privateD(32768L, "Storage", { "readInternalLog(): isNullOrBlank = ${internalLog.isNullOrBlank()}" })
        return internalLog
    }

    override fun readJobIdTable(): String? {
        return preferences.getString(JOB_ID_TABLE)
    }

    override fun readJobIdTableLastNumber(): Int? {
        return preferences.getInt(JOB_ID_TABLE_LAST_NUMBER)
    }

    override fun readLastApplicationSettleTimestamp(): Long? {
        return preferences.getLong(LAST_APPLICATION_SETTLE_TIMESTAMP)
    }

    override fun readLastStorageDirPath(): String? {
        return preferences.getString(LAST_STORAGE_DIR_PATH)
    }

    override fun readLastVisitorId(): String? {
        return preferences.getString(LAST_VISITOR_ID)
    }

    /**
     * The key is SERVER_MAX_VIDEO_HEIGHT, although the read, write and delete method names leave
     * out "Server".
     */
    override fun readMaxVideoHeight(): Int? {
        return preferences.getInt(SERVER_MAX_VIDEO_HEIGHT)
    }

    /**
     * Null when the file is missing or unreadable; as in the other readers, only blankness is
     * logged.
     */
    override fun readMetrics(sessionId: String, recordIndex: Int): String? {
        val file = storagePaths.metricsFile(sessionId, recordIndex)
        val metrics = runCatching { file.readText() }.getOrNull()

        Logger.privateD(32768L, "Storage", { "readMetrics(): sessionId = $sessionId, recordIndex = $recordIndex, isNullOrBlank = ${metrics.isNullOrBlank()}" })
        return metrics
    }

    /**
     * Returns the stored record text as it is, with no parsing; null on any read failure.
     */
    override fun readRecord(sessionId: String, recordIndex: Int): String? {
        val file = storagePaths.recordFile(sessionId, recordIndex)
        val recordJson = runCatching { file.readText() }.getOrNull()

        Logger.privateD(32768L, "Storage", { "readRecord(): sessionId = $sessionId, recordIndex = $recordIndex, isNullOrBlank = ${recordJson.isNullOrBlank()}" })
        return recordJson
    }

    override fun readSdkSettingKey(): String? {
        return preferences.getString(SDK_SETTING_KEY)
    }

    override fun readSdkSettingsSessionConfigurationStorage(): String? {
        return preferences.getString(SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE)
    }

    override fun readSdkVideoSize(): String? {
        return preferences.getString(SDK_VIDEO_SIZE)
    }

    override fun readServerAnalytics(): Boolean? {
        return preferences.getBoolean(SERVER_ANALYTICS)
    }

    override fun readServerBitRate(): Int? {
        return preferences.getInt(SERVER_BITRATE)
    }

    override fun readServerCheckTimeout(): Long? {
        return preferences.getLong(SERVER_CHECK_TIMEOUT)
    }

    override fun readServerFrameRate(): Int? {
        return preferences.getInt(SERVER_FRAMERATE)
    }

    override fun readServerInternalRenderingMode(): String? {
        return preferences.getString(SERVER_INTERNAL_RENDERING_MODE)
    }

    override fun readServerIsAllowedRecording(): Boolean? {
        return preferences.getBoolean(SERVER_IS_ALLOWED_RECORDING)
    }

    override fun readServerIsSensitive(): Boolean? {
        return preferences.getBoolean(SERVER_IS_SENSITIVE)
    }

    override fun readServerMaxRecordDuration(): Int? {
        return preferences.getInt(SERVER_MAX_RECORD_DURATION)
    }

    override fun readServerMaxSessionDuration(): Int? {
        return preferences.getInt(SERVER_MAX_SESSION_DURATION)
    }

    override fun readServerMobileData(): Boolean? {
        return preferences.getBoolean(SERVER_MOBILE_DATA)
    }

    override fun readServerRecordNetwork(): Boolean? {
        return preferences.getBoolean(SERVER_RECORD_NETWORK)
    }

    override fun readServerSessionTimeout(): Long? {
        return preferences.getLong(SERVER_SESSION_TIMEOUT)
    }

    override fun readServerSessionUrlPattern(): String? {
        return preferences.getString(SERVER_SESSION_URL_PATTERN)
    }

    override fun readServerStoreGroup(): String? {
        return preferences.getString(SERVER_STORE_GROUP)
    }

    override fun readServerVisitorUrlPattern(): String? {
        return preferences.getString(SERVER_VISITOR_URL_PATTERN)
    }

    override fun readServerWriterHost(): String? {
        return preferences.getString(SERVER_WRITER_HOST)
    }

    /**
     * toMap() copies the stored map into a new read-only map, so later changes to the copy do not
     * reach preferences.
     */
    override fun readSessionToVisitorMap(): Map<String, String>? {
        return preferences.getStringMap(SESSION_TO_VISITOR_MAP)?.toMap()
    }

    /**
     * Returns the text stored by writeVideoConfig for the same session and record, or null.
     */
    override fun readVideoConfig(sessionId: String, recordIndex: Int): String? {
        val file = storagePaths.videoConfigFile(sessionId, recordIndex)
        val videoConfig = runCatching { file.readText() }.getOrNull()

        Logger.privateD(32768L, "Storage", { "readVideoConfig(): sessionId = $sessionId, recordIndex = $recordIndex, isNullOrBlank = ${videoConfig.isNullOrBlank()}" })
        return videoConfig
    }

    override fun writeApplicationDurationInBackground(value: Long) {
        preferences.putLong(APPLICATION_DURATION_IN_BACKGROUND, value).apply()
    }

    override fun writeApplicationStartTimestamp(value: Long) {
        preferences.putLong(APPLICATION_START_TIMESTAMP, value).apply()
    }

    /**
     * Prepares the path, then replaces any earlier content completely. The result is false if
     * either step throws.
     */
    override fun writeIdentification(visitorId: String, identification: String): Boolean {
        val file = storagePaths.identificationFile(visitorId)
        val success = runCatching {
            StorageFiles.prepare(file)
            file.writeText(identification)
        }.isSuccess

        Logger.privateD(32768L, "Storage", { "writeIdentification(): visitorId = $visitorId, success = $success" })
        return success
    }

    /**
     * With append true the text is added at the end as it is, with no separator, so callers must
     * supply their own line breaks. With append false the file is overwritten.
     */
    override fun writeInternalLog(internalLog: String, append: Boolean): Boolean {
        val file = storagePaths.internalLogFile()
        val success = runCatching {
            StorageFiles.prepare(file)
            if (append) file.appendText(internalLog) else file.writeText(internalLog)
        }.isSuccess

        Logger.privateD(32768L, "Storage", { "writeInternalLog(): success = $success" })
        return success
    }

    override fun writeJobIdTable(value: String) {
        preferences.putString(JOB_ID_TABLE, value).apply()
    }

    override fun writeJobIdTableLastNumber(value: Int) {
        preferences.putInt(JOB_ID_TABLE_LAST_NUMBER, value).apply()
    }

    override fun writeLastApplicationSettleTimestamp(value: Long) {
        preferences.putLong(LAST_APPLICATION_SETTLE_TIMESTAMP, value).apply()
    }

    override fun writeLastStorageDirPath(value: String) {
        preferences.putString(LAST_STORAGE_DIR_PATH, value).apply()
    }

    override fun writeLastVisitorId(value: String) {
        preferences.putString(LAST_VISITOR_ID, value).apply()
    }

    override fun writeMaxVideoHeight(value: Int) {
        preferences.putInt(SERVER_MAX_VIDEO_HEIGHT, value).apply()
    }

    /**
     * Replaces the whole metrics file for this record; readMetrics reads it back unchanged.
     */
    override fun writeMetrics(sessionId: String, recordIndex: Int, metrics: String): Boolean {
        val file = storagePaths.metricsFile(sessionId, recordIndex)
        val success = runCatching {
            StorageFiles.prepare(file)
            file.writeText(metrics)
        }.isSuccess

        Logger.privateD(32768L, "Storage", { "writeMetrics(): sessionId = $sessionId, recordIndex = $recordIndex, success = $success" })
        return success
    }

    /**
     * Replaces the record file with recordJson; readRecord returns this text unchanged.
     */
    override fun writeRecord(sessionId: String, recordIndex: Int, recordJson: String): Boolean {
        val file = storagePaths.recordFile(sessionId, recordIndex)
        val success = runCatching {
            StorageFiles.prepare(file)
            file.writeText(recordJson)
        }.isSuccess

        Logger.privateD(32768L, "Storage", { "writeRecord(): sessionId = $sessionId, recordIndex = $recordIndex, success = $success" })
        return success
    }

    override fun writeSdkSettingKey(value: String) {
        preferences.putString(SDK_SETTING_KEY, value).apply()
    }

    override fun writeSdkSettingsSessionConfigurationStorage(value: String) {
        preferences.putString(SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE, value).apply()
    }

    override fun writeSdkVideoSize(value: String) {
        preferences.putString(SDK_VIDEO_SIZE, value).apply()
    }

    override fun writeServerAnalytics(value: Boolean) {
        preferences.putBoolean(SERVER_ANALYTICS, value).apply()
    }

    override fun writeServerBitRate(value: Int) {
        preferences.putInt(SERVER_BITRATE, value).apply()
    }

    override fun writeServerCheckTimeout(value: Long) {
        preferences.putLong(SERVER_CHECK_TIMEOUT, value).apply()
    }

    override fun writeServerFrameRate(value: Int) {
        preferences.putInt(SERVER_FRAMERATE, value).apply()
    }

    override fun writeServerInternalRenderingMode(value: String) {
        preferences.putString(SERVER_INTERNAL_RENDERING_MODE, value).apply()
    }

    override fun writeServerIsAllowedRecording(value: Boolean) {
        preferences.putBoolean(SERVER_IS_ALLOWED_RECORDING, value).apply()
    }

    override fun writeServerIsSensitive(value: Boolean) {
        preferences.putBoolean(SERVER_IS_SENSITIVE, value).apply()
    }

    override fun writeServerMaxRecordDuration(value: Int) {
        preferences.putInt(SERVER_MAX_RECORD_DURATION, value).apply()
    }

    override fun writeServerMaxSessionDuration(value: Int) {
        preferences.putInt(SERVER_MAX_SESSION_DURATION, value).apply()
    }

    override fun writeServerMobileData(value: Boolean) {
        preferences.putBoolean(SERVER_MOBILE_DATA, value).apply()
    }

    override fun writeServerRecordNetwork(value: Boolean) {
        preferences.putBoolean(SERVER_RECORD_NETWORK, value).apply()
    }

    override fun writeServerSessionTimeout(value: Long) {
        preferences.putLong(SERVER_SESSION_TIMEOUT, value).apply()
    }

    override fun writeServerSessionUrlPattern(value: String) {
        preferences.putString(SERVER_SESSION_URL_PATTERN, value).apply()
    }

    override fun writeServerStoreGroup(value: String) {
        preferences.putString(SERVER_STORE_GROUP, value).apply()
    }

    override fun writeServerVisitorUrlPattern(value: String) {
        preferences.putString(SERVER_VISITOR_URL_PATTERN, value).apply()
    }

    override fun writeServerWriterHost(value: String) {
        preferences.putString(SERVER_WRITER_HOST, value).apply()
    }

    /**
     * Stored through putStringMap under SESSION_TO_VISITOR_MAP; readSessionToVisitorMap hands back
     * a copy.
     */
    override fun writeSessionToVisitorMap(value: Map<String, String>) {
        preferences.putStringMap(SESSION_TO_VISITOR_MAP, value).apply()
    }

    /**
     * Replaces the whole video config file for this record.
     */
    override fun writeVideoConfig(sessionId: String, recordIndex: Int, videoConfiguration: String): Boolean {
        val file = storagePaths.videoConfigFile(sessionId, recordIndex)
        val success = runCatching {
            StorageFiles.prepare(file)
            file.writeText(videoConfiguration)
        }.isSuccess

        Logger.privateD(32768L, "Storage", { "writeVideoConfig(): sessionId = $sessionId, recordIndex = $recordIndex, success = $success" })
        return success
    }

    /**
     * One file per frameIndex; a frame written again at the same index replaces the earlier file.
     */
    override fun writeVideoFrame(sessionId: String, recordIndex: Int, frameIndex: Int, frame: Bitmap, format: Bitmap.CompressFormat, quality: Int): Boolean {
        val file = storagePaths.videoFrameFile(sessionId, recordIndex, frameIndex)
        val success = runCatching {
            StorageFiles.prepare(file)
            // use closes the stream even when compress or flush throws, so no file handle is left
            // open.
            FileOutputStream(file).use { out ->
                frame.compress(format, quality, out)
                out.flush()
            }
        }.isSuccess

        // Logged at verbose level, unlike most writes here, and includes the bitmap's width and
        // height.
        Logger.privateV(32768L, "Storage", { "writeVideoFrame(): sessionId = $sessionId, recordIndex = $recordIndex, frameIndex = $frameIndex, success = $success, width: ${frame.width}, height: ${frame.height}" })
        return success
    }

    /**
     * writeBytes replaces any earlier wireframe for this record with the given bytes.
     */
    override fun writeWireframe(sessionId: String, recordIndex: Int, wireframe: ByteArray): Boolean {
        val file = storagePaths.wireframeFile(sessionId, recordIndex)
        val success = runCatching {
            StorageFiles.prepare(file)
            file.writeBytes(wireframe)
        }.isSuccess

        Logger.privateD(32768L, "Storage", { "writeWireframe(): sessionId = $sessionId, recordIndex = $recordIndex, success = $success" })
        return success
    }

    /**
     * The constants below are the literal preference keys; the string value, not the constant
     * name, is what is stored.
     */
    companion object {
        const val VERSION = 2

        // Application
        const val APPLICATION_START_TIMESTAMP = "APPLICATION_START_TIMESTAMP"
        const val APPLICATION_DURATION_IN_BACKGROUND = "APPLICATION_DURATION_IN_BACKGROUND"

        // Job id table
        const val JOB_ID_TABLE = "JOB_ID_TABLE"
        const val JOB_ID_TABLE_LAST_NUMBER = "JOB_ID_TABLE_LAST_NUMBER"

        // Last
        const val LAST_APPLICATION_SETTLE_TIMESTAMP = "LAST_APPLICATION_SETTLE_TIMESTAMP"
        const val LAST_STORAGE_DIR_PATH = "LAST_STORAGE_DIR_PATH"
        const val LAST_VISITOR_ID = "LAST_VISITOR_ID"

        // Server
        const val SERVER_BITRATE = "LAST_CHECK_BITRATE"
        /**
         * As for SERVER_BITRATE, the key string, not the constant's name, is what lives in storage.
         */
        const val SERVER_FRAMERATE = "LAST_CHECK_FRAMERATE"
        const val SERVER_MAX_VIDEO_HEIGHT = "SERVER_MAX_VIDEO_HEIGHT"
        const val SERVER_ANALYTICS = "SERVER_ANALYTICS"
        const val SERVER_CHECK_TIMEOUT = "SERVER_CHECK_TIMEOUT"
        const val SERVER_INTERNAL_RENDERING_MODE = "SERVER_INTERNAL_RENDERING_MODE"
        const val SERVER_IS_ALLOWED_RECORDING = "SERVER_IS_ALLOWED_RECORDING"
        const val SERVER_IS_SENSITIVE = "SERVER_IS_SENSITIVE"
        const val SERVER_MAX_RECORD_DURATION = "SERVER_MAX_RECORD_DURATION"
        const val SERVER_MAX_SESSION_DURATION = "SERVER_MAX_SESSION_DURATION"
        const val SERVER_MOBILE_DATA = "SERVER_MOBILE_DATA"
        const val SERVER_RECORD_NETWORK = "SERVER_RECORD_NETWORK"
        const val SERVER_SESSION_TIMEOUT = "SERVER_SESSION_TIMEOUT"
        const val SERVER_SESSION_URL_PATTERN = "SERVER_SESSION_URL_PATTERN"
        const val SERVER_STORE_GROUP = "SERVER_STORE_GROUP"
        const val SERVER_VISITOR_URL_PATTERN = "SERVER_VISITOR_URL_PATTERN"
        const val SERVER_WRITER_HOST = "SERVER_WRITER_HOST"
        /**
         * Holds a whole map, written with putStringMap and read with getStringMap.
         */
        const val SESSION_TO_VISITOR_MAP = "SESSION_TO_VISITOR_MAP"

        // SDK Settings
        const val SDK_SETTING_KEY = "SDK_SETTING_KEY"
        const val SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE = "SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE"
        const val SDK_VIDEO_SIZE = "SDK_VIDEO_SIZE"

        /**
         * Holds the first Storage that attach creates; later attach calls return it.
         */
        private var instance: Storage? = null
        /**
         * The context is used only when no instance exists yet; on later calls it is ignored. The
         * log line is written on every call, whether or not a new instance is made.
         */
        fun attach(context: Context): Storage {
            Logger.privateV(32768L, "Storage", { "attach(): Storage attached." })
            return instance ?: Storage(context).also { instance = it }
        }
    }
}

/*
 * Runs the IStorage calls against the Robolectric application's real files folder and checks both
 * the returned values and where files land, reaching them directly through a StoragePaths on the
 * same application. Tests that grow files past a space limit remove them in finally blocks, so the
 * full checks of the other tests still start from false. Background work is observed by polling
 * the shadow log rather than through a callback.
 */
package com.cyvazo.sdk.common.storage

import android.graphics.Bitmap
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

// Storage.attach keeps its first instance, and so the first test's application, for the whole JVM:
// each test uses fresh ids and finds the files through that application.
@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val storage = Storage.attach(application)
    /**
     * Gives direct access to the folders Storage uses, to plant or age files the API can't.
     */
    private val paths = StoragePaths(application)

    private fun newId() = UUID.randomUUID().toString()

    @Test
    fun attachGivesOneStorageInAVersionedFolderUnderFilesDir() {
        // A second attach with the same application returns the first instance.
        assertSame(storage, Storage.attach(RuntimeEnvironment.getApplication()))
        val dir = File(storage.consistentDirPath)
        assertEquals(application.filesDir, dir.parentFile)
        // Only checks that the version number appears in the name, not the exact folder name.
        assertTrue(dir.name.contains(Storage.VERSION.toString()))
    }

    @Test
    fun settingsKeepTheirTypeAndAreCleared() {
        storage.writeServerWriterHost("writer")
        storage.writeServerBitRate(800)
        // Above the Int range, so it proves the Long is kept whole.
        storage.writeServerSessionTimeout(3_000_000_000L)
        storage.writeServerIsSensitive(true)
        storage.writeSessionToVisitorMap(mapOf("s1" to "v1"))
        assertEquals("writer", storage.readServerWriterHost())
        assertEquals(800, storage.readServerBitRate())
        assertEquals(3_000_000_000L, storage.readServerSessionTimeout())
        assertEquals(true, storage.readServerIsSensitive())
        assertEquals(mapOf("s1" to "v1"), storage.readSessionToVisitorMap())

        // Deleting one setting leaves the others.
        storage.deleteServerBitRate()
        assertNull(storage.readServerBitRate())
        assertEquals("writer", storage.readServerWriterHost())

        storage.invalidateAllPreferences()
        assertNull(storage.readServerWriterHost())
        assertNull(storage.readServerSessionTimeout())
        assertNull(storage.readServerIsSensitive())
        assertNull(storage.readSessionToVisitorMap())
    }

    @Test
    fun recordDataIsWrittenIndexedAndDeleted() {
        val session = newId()
        assertTrue(storage.writeRecord(session, 0, "{\"r\":0}"))
        assertTrue(storage.writeMetrics(session, 0, "{\"m\":0}"))
        assertTrue(storage.writeVideoConfig(session, 0, "{\"v\":0}"))
        assertTrue(storage.writeWireframe(session, 0, byteArrayOf(1, 2)))
        assertTrue(storage.writeRecord(session, 1, "{\"r\":1}"))
        assertEquals("{\"r\":0}", storage.readRecord(session, 0))
        assertEquals("{\"m\":0}", storage.readMetrics(session, 0))
        assertEquals("{\"v\":0}", storage.readVideoConfig(session, 0))
        assertTrue(storage.isWireframeFileAvailable(session, 0))
        // Sorted because the indexes come back in no set order.
        assertEquals(listOf(0, 1), storage.getRecordIndexes(session).sorted())

        // Deleting record 0 removes all four of its files and leaves record 1.
        assertTrue(storage.deleteRecord(session, 0))
        assertNull(storage.readRecord(session, 0))
        assertNull(storage.readMetrics(session, 0))
        assertNull(storage.readVideoConfig(session, 0))
        assertFalse(storage.isWireframeFileAvailable(session, 0))
        assertEquals(listOf(1), storage.getRecordIndexes(session))
    }

    @Test
    fun aNonNumericRecordEntryEmptiesTheIndexes() {
        val session = newId()
        storage.writeRecord(session, 3, "{}")
        // A stray folder beside record 3 makes the whole list empty, not just skipped.
        File(paths.recordsDir(session), "notes").mkdirs()
        assertEquals(listOf<Int>(), storage.getRecordIndexes(session))
    }

    @Test
    fun videoFileAndFramesAreWrittenAndFramesDeleted() {
        val session = newId()
        assertFalse(storage.isVideoFileAvailable(session, 0))
        val video = storage.createVideoFile(session, 0)
        assertEquals(storage.getVideoFile(session, 0), video)
        assertTrue(storage.isVideoFileAvailable(session, 0))

        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertTrue(storage.writeVideoFrame(session, 0, 0, frame, Bitmap.CompressFormat.JPEG, 80))
        assertTrue(storage.writeVideoFrame(session, 0, 1, frame, Bitmap.CompressFormat.JPEG, 80))
        // listFiles is non-null here because writing the frames created the folder.
        val frames = storage.getVideoImageDir(session, 0).listFiles()!!
        assertEquals(setOf("0.jpg", "1.jpg"), frames.map { it.name }.toSet())
        assertTrue(frames.all { it.length() > 0 })

        // The frames go but the video of the same record stays.
        assertTrue(storage.deleteAllVideoFrames(session, 0))
        assertEquals(0, storage.getVideoImageDir(session, 0).listFiles()!!.size)
        assertTrue(storage.isVideoFileAvailable(session, 0))
    }

    @Test
    fun sessionsAreListedCheckedAndTheOldestDeleted() {
        val oldest = newId()
        val older = newId()
        storage.writeRecord(oldest, 0, "{}")
        storage.writeRecord(older, 0, "{}")
        assertTrue(storage.hasSessionData(oldest))
        // A fresh id has no data.
        assertFalse(storage.hasSessionData(newId()))
        assertTrue(storage.sessionIds.containsAll(listOf(oldest, older)))
        // Ages both folders far below the time stamps of sessions left by earlier tests, which
        // share the sessions folder.
        paths.sessionDir(oldest).setLastModified(1_000L)
        paths.sessionDir(older).setLastModified(2_000L)

        // The oldest is excluded, so nothing is deleted and null returns.
        assertNull(storage.deleteOldestSession(oldest))
        assertTrue(storage.sessionIds.contains(oldest))
        // Excluding an unrelated id lets the oldest go and returns its id.
        assertEquals(oldest, storage.deleteOldestSession(newId()))
        assertFalse(storage.sessionIds.contains(oldest))
        assertFalse(storage.hasSessionData(oldest))

        assertTrue(storage.deleteSession(older))
        assertFalse(storage.sessionIds.contains(older))
    }

    @Test
    fun identificationIsWrittenReadAndDeleted() {
        val visitor = newId()
        assertNull(storage.readIdentification(visitor))
        assertTrue(storage.writeIdentification(visitor, "id-1"))
        assertEquals("id-1", storage.readIdentification(visitor))
        assertTrue(storage.deleteIdentification(visitor))
        assertNull(storage.readIdentification(visitor))
    }

    @Test
    fun internalLogIsAppendedOverwrittenAndDeleted() {
        // Overwrites first, so text from an earlier test can't come before a.
        assertTrue(storage.writeInternalLog("a", append = false))
        assertTrue(storage.writeInternalLog("b", append = true))
        assertEquals("ab", storage.readInternalLog())
        assertTrue(storage.isInternalLogFileAvailable)
        // Without append, c replaces ab.
        assertTrue(storage.writeInternalLog("c", append = false))
        assertEquals("c", storage.readInternalLog())
        assertTrue(storage.deleteInternalLog())
        assertFalse(storage.isInternalLogFileAvailable)
        assertNull(storage.readInternalLog())
    }

    @Test
    fun telemetryFileIsCreatedOutsideTheSessions() {
        val id = newId()
        val file = storage.createOtelDataFile(id)
        assertTrue(file.exists())
        assertEquals(file, storage.getOtelDataFile(id))
        // Shows telemetry ids live apart from the sessions.
        assertFalse(storage.sessionIds.contains(id))
    }

    @Test
    fun eachSpaceCheckMeasuresItsOwnFolder() {
        // Starts from a state where neither check counts as full.
        assertTrue(storage.freeSpace > 0)
        assertFalse(storage.isSessionStorageFull)
        assertFalse(storage.isInternalLogStorageFull)

        storage.writeInternalLog("line", append = false)
        try {
            // setLength grows the file without writing its bytes, so large sizes cost little time.
            RandomAccessFile(paths.internalLogFile(), "rw").use { log ->
                log.setLength(10L * 1024 * 1024)
                assertFalse(storage.isInternalLogStorageFull)
                // Somewhere between 10 and 60 MB the log check turns true.
                log.setLength(60L * 1024 * 1024)
            }
            assertTrue(storage.isInternalLogStorageFull)
            assertFalse(storage.isSessionStorageFull)
        } finally {
            // Removed so later tests see a log that isn't full.
            storage.deleteInternalLog()
        }

        val session = newId()
        val video = storage.createVideoFile(session, 0)
        // A 1001 MB video inside one session, grown the same way.
        RandomAccessFile(video, "rw").use { it.setLength(1001L * 1024 * 1024) }
        try {
            assertTrue(storage.isSessionStorageFull)
            assertFalse(storage.isInternalLogStorageFull)
        } finally {
            // Deleting the session frees the space for later checks.
            storage.deleteSession(session)
        }
    }

    @Test
    fun anInconsistentPathIsDeletedInTheBackgroundWithAWarning() {
        // Clears earlier logs so single below finds only this warning.
        ShadowLog.clear()
        // Outside the versioned folder and uniquely named, like storage left by an older version.
        val old = File(application.filesDir, "storage_old_${newId()}")
        File(old, "sessions/s/records/0").mkdirs()
        File(old, "sessions/s/records/0/record.json").writeText("{}")

        storage.deleteInconsistentPath(old.path)
        // deleteInconsistentPath returns before the deletion, so the test waits up to 5 seconds
        // for the warning.
        val deadline = System.currentTimeMillis() + 5_000
        while (ShadowLog.getLogsForTag("Storage").none { it.type == Log.WARN } && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        // Checked only after the warning, which the deleting thread logs once it is done.
        assertFalse(old.exists())
        val warning = ShadowLog.getLogsForTag("Storage").single { it.type == Log.WARN }
        assertTrue(warning.msg.contains(old.path))
        // The message carries the path and the outcome.
        assertTrue(warning.msg.contains("success = true"))
    }

    companion object {
        private val application by lazy { RuntimeEnvironment.getApplication() }
    }
}

/*
 * Checks that what one Preferences applies, another built on the same folder reads back with its
 * type, and that remove and clear also reach the file.
 */
package com.cyvazo.sdk.common.storage.preferences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    /**
     * A fresh folder per test, so no file is left over between runs.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aReloadReadsBackWhatWasAppliedWithItsType() {
        val dir = folder.newFolder("cache")
        // An empty folder reads as unset.
        assertNull(Preferences(FilePermanentCache(dir)).getString("S"))
        Preferences(FilePermanentCache(dir))
            .putString("S", "text").putInt("I", 7).putLong("L", 7L).putLong("BIG", 1L shl 40)
            .putBoolean("B", false).putStringMap("M", mapOf("a" to "1", "b" to "2")).putInt("GONE", 1).remove("GONE")
            .apply()

        val reloaded = Preferences(FilePermanentCache(dir))
        assertEquals("text", reloaded.getString("S"))
        assertEquals(7, reloaded.getInt("I"))
        assertEquals(7L, reloaded.getLong("L"))
        // 1 shl 40 is beyond the Int range, so this checks a large Long survives the text round
        // trip.
        assertEquals(1L shl 40, reloaded.getLong("BIG"))
        assertEquals(false, reloaded.getBoolean("B"))
        assertEquals(mapOf("a" to "1", "b" to "2"), reloaded.getStringMap("M"))
        // Put and then removed before apply, so it never reaches the file.
        assertNull(reloaded.getInt("GONE"))

        reloaded.clear().apply()
        assertNull(Preferences(FilePermanentCache(dir)).getString("S"))
    }
}

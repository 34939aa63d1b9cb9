/*
 * Checks, under Robolectric, that a model download which resumes a corrupted partial file fails
 * with the checksum message and leaves neither the partial file nor an installed model. It then
 * checks that a second download completes, passes verification and reports 100 percent.
 */
package ru.nortetia.director

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInPortal

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    /**
     * Declared before files, so the server and its director.portal and director.models settings
     * are already in place when ModelFiles is built and when any download runs; close shuts the
     * server after each test.
     */
    private val portal = StandInPortal()
    private val files = ModelFiles(RuntimeEnvironment.getApplication())

    @After
    fun close() = portal.close()

    @Test
    fun downloadResumesPartialFileChecksHashAndInstalls() {
        files.directory.mkdirs()
        val part = files.directory.resolve("v3_e2e_ctc_vocab.txt.part")
        // A partial file whose start differs from the served one: resuming it with Range fails the hash.
        part.writeBytes(File("stubs/models/v3_e2e_ctc_vocab.txt").readBytes().copyOf(100).also { it[0] = 'x'.code.toByte() })
        val error = assertThrows(IllegalArgumentException::class.java) { files.download { _, _ -> } }
        assertEquals("Контрольная сумма не совпала. Повторите загрузку.", error.message)
        assertFalse(part.exists() || files.ready())
        // Keeps only the last percent reported, so the assertion below checks that the final
        // progress callback reaches 100.
        var last = 0
        files.download { _, percent -> last = percent }
        assertTrue(files.ready() && files.verify())
        assertEquals(100, last)
    }
}

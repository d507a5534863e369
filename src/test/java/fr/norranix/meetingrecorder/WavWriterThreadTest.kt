/*
 * Gives WavWriterThread a queue of three blocks, waits for the thread to finish, and checks the
 * files it leaves. It expects one 16 kHz, 16-bit, single-channel WAV file per block, written up to
 * and including the block marked last.
 */
package fr.norranix.meetingrecorder

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WavWriterThreadTest {

    @Test
    fun writesOneWavFilePerBlockUpToTheLastOne() {
        val dir = Files.createTempDirectory("wav").toFile()
        val queue = LinkedBlockingQueue<AudioBlock>()
        queue.put(AudioBlock(1, ShortArray(4) { (it + 1).toShort() }, 4, isLast = false))
        // Only the first two samples of the partial last block count.
        queue.put(AudioBlock(2, shortArrayOf(-7, 300, 99, 99), 2, isLast = true))
        queue.put(AudioBlock(3, ShortArray(4), 4, isLast = false))
        // join is bounded, so a thread that never stops fails the test instead of hanging it.
        WavWriterThread(queue, dir).apply { start(); join(10_000) }

        val second = ByteBuffer.wrap(dir.resolve("bloc_0002.wav").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The 44-byte header plus two samples of two bytes each; the RIFF size at offset 4 is the
        // file length minus 8.
        assertEquals(44 + 4, second.limit())
        assertEquals("RIFF", String(second.array(), 0, 4))
        assertEquals(36 + 4, second.getInt(4))
        assertEquals("WAVEfmt ", String(second.array(), 8, 8))
        assertEquals(1.toShort(), second.getShort(22))
        assertEquals(16_000, second.getInt(24))
        assertEquals(16.toShort(), second.getShort(34))
        assertEquals(4, second.getInt(40))
        assertEquals(listOf<Short>(-7, 300), listOf(second.getShort(44), second.getShort(46)))
        assertEquals(44 + 8, dir.resolve("bloc_0001.wav").length())
        // Block 3 comes after the last block in the queue and is never written.
        assertFalse(dir.resolve("bloc_0003.wav").exists())
    }
}

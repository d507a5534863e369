package fr.norranix.meetingrecorder

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.BlockingQueue

/**
 * Thread qui écrit chaque bloc dans un fichier WAV :
 *   bloc_NNNN.wav (numéro du bloc sur 4 chiffres)
 */
class WavWriterThread(
    private val inputQueue: BlockingQueue<AudioBlock>,
    private val outputDir: File,
) : Thread("WavWriterThread") {

    companion object {
        private const val TAG = "WavWriterThread"
        private const val WAV_HEADER_SIZE = 44
        private const val BYTES_PER_SAMPLE = 2
    }

    override fun run() {
        while (true) {
            val block = inputQueue.take()
            // An empty block writes no file, but an empty last block still ends the loop.
            if (block.sampleCount > 0) {
                writeBlock(block)
            }
            if (block.isLast) break
        }
        Log.i(TAG, "Écriture terminée dans ${outputDir.absolutePath}")
    }

    private fun writeBlock(block: AudioBlock) {
        // Padded to 4 digits, e.g. 7 -> bloc_0007.wav. A repeated index overwrites the earlier
        // file.
        val filename = "bloc_%04d.wav".format(block.index)
        val file = File(outputDir, filename)
        // E.g. 16000 samples -> 32000 bytes. Only the first sampleCount entries of samples are
        // written.
        val dataSize = block.sampleCount * BYTES_PER_SAMPLE

        FileOutputStream(file).use { out ->
            // En-tête WAV
            out.write(buildWavHeader(dataSize))
            // Données PCM 16 bits little-endian
            out.write(toLittleEndianBytes(block.samples, block.sampleCount))
        }

        Log.i(TAG, "Fichier écrit : $filename ($dataSize octets)")
    }

    /**
     * Convertit un tableau de Short en octets little-endian (format WAV).
     */
    private fun toLittleEndianBytes(samples: ShortArray, count: Int): ByteArray {
        val buffer = ByteBuffer.allocate(count * BYTES_PER_SAMPLE).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            buffer.putShort(samples[i])
        }
        return buffer.array()
    }

    /**
     * Construit un en-tête WAV de 44 octets pour des données PCM mono 16 bits 16 kHz.
     *
     * @param dataSize Taille des données audio en octets
     */
    private fun buildWavHeader(dataSize: Int): ByteArray {
        // 12 (RIFF) + 24 (fmt) + 8 (data header) fills exactly 44 bytes.
        val header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)

        // Chunk RIFF
        header.put("RIFF".toByteArray())
        // The RIFF size is the file length minus the 8 bytes of "RIFF" and this field: 36 +
        // dataSize, e.g. 32036 for 32000 bytes of data.
        header.putInt(36 + dataSize)
        header.put("WAVE".toByteArray())

        // Sous-chunk "fmt "
        header.put("fmt ".toByteArray())
        header.putInt(16)                   // Taille du sous-chunk fmt
        header.putShort(1)                  // AudioFormat : PCM
        header.putShort(1)                  // NumChannels : mono
        header.putInt(AudioConfig.SAMPLE_RATE) // SampleRate : 16000
        // 16000 Hz × 1 channel × 2 bytes.
        header.putInt(32000)                // ByteRate
        // 1 channel × 2 bytes per frame.
        header.putShort(2)                  // BlockAlign
        header.putShort(16)                 // BitsPerSample

        // Sous-chunk "data"
        header.put("data".toByteArray())
        header.putInt(dataSize)

        return header.array()
    }
}

package fr.norranix.meetingrecorder

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.BlockingQueue

/**
 * Thread d'acquisition : lit le micro en continu, assemble des blocs de 30 s,
 * les empile dans la queue partagée.
 */
class AcquisitionThread(
    private val outputQueue: BlockingQueue<AudioBlock>
) : Thread("AcquisitionThread") {

    @Volatile
    private var running = true

    private var currentBlock = ShortArray(AudioConfig.SAMPLES_PER_BLOCK)
    private var filledSamples = 0
    private var blockIndex = 1

    fun requestStop() {
        // Le flag volatile rend l'arrêt visible depuis le thread principal ;
        // la boucle s'arrête au prochain tour et produit le bloc final.
        running = false
    }

    /**
     * The missing-permission lint check is silenced here, so RECORD_AUDIO must already be granted
     * when the thread is started.
     */
    @SuppressLint("MissingPermission")
    override fun run() {
        val recorder = createRecorder()
        // If initialisation fails, nothing is read, but the final block is still queued with index
        // 1 and sampleCount 0. The consumer therefore always receives an end marker.
        if (recorder.state == AudioRecord.STATE_INITIALIZED) {
            recordLoop(recorder)
        } else {
            Log.e(TAG, "Impossible d'initialiser le micro")
        }
        recorder.release()

        // Bloc final, même partiel : porteur du statut de fin pour le serveur.
        outputQueue.put(AudioBlock(blockIndex, currentBlock, filledSamples, isLast = true))
        Log.i(TAG, "Acquisition terminée, dernier bloc : $blockIndex")
    }

    private fun createRecorder(): AudioRecord {
        val minBuffer = AudioRecord.getMinBufferSize(
            AudioConfig.SAMPLE_RATE, AudioConfig.CHANNEL_CONFIG, AudioConfig.AUDIO_ENCODING
        )
        return AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            AudioConfig.SAMPLE_RATE,
            AudioConfig.CHANNEL_CONFIG,
            AudioConfig.AUDIO_ENCODING,
            minBuffer * 4 // marge large
        )
    }

    private fun recordLoop(recorder: AudioRecord) {
        // Lecture par petits tronçons (0,1 s) : réactivité à l'arrêt.
        val readBuffer = ShortArray(AudioConfig.SAMPLE_RATE / 10)
        recorder.startRecording()
        Log.i(TAG, "Acquisition démarrée")

        while (running) {
            // Zero or negative results carry no samples and are skipped, and the loop simply reads
            // again.
            val read = recorder.read(readBuffer, 0, readBuffer.size)
            if (read > 0) {
                appendSamples(readBuffer, read)
            }
        }
        recorder.stop()
    }

    private fun appendSamples(source: ShortArray, count: Int) {
        // Un tronçon peut être à cheval sur une frontière de bloc : on remplit,
        // on émet quand le bloc est plein, on continue dans le suivant.
        var offset = 0
        while (offset < count) {
            // Example: with 479,000 samples filled and 1,600 read, 1,000 complete this block and
            // the remaining 600 start the next.
            val toCopy = minOf(count - offset, AudioConfig.SAMPLES_PER_BLOCK - filledSamples)
            System.arraycopy(source, offset, currentBlock, filledSamples, toCopy)
            filledSamples += toCopy
            offset += toCopy

            // While put() waits on a full queue, the recorder is not read.
            if (filledSamples == AudioConfig.SAMPLES_PER_BLOCK) {
                // put() bloque tant que la queue est pleine.
                outputQueue.put(AudioBlock(blockIndex, currentBlock, filledSamples, isLast = false))
                Log.i(TAG, "Bloc $blockIndex envoyé")
                blockIndex++
                currentBlock = ShortArray(AudioConfig.SAMPLES_PER_BLOCK)
                filledSamples = 0
            }
        }
    }

    companion object {
        private const val TAG = "AcquisitionThread"
    }
}

package fr.norranix.meetingrecorder

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.IOException
import java.nio.ByteOrder
import java.util.concurrent.BlockingQueue

/**
 * Importe un fichier audio et en produit des blocs d'échantillons, terminés par
 * un bloc marqué comme dernier, placés dans la file de sortie.
 *
 * Le décodage s'appuie sur les codecs système d'Android (MediaExtractor /
 * MediaCodec). Les échecs de décodage sont signalés via [UploadStatus].
 */
class FileImportThread(
    private val context: Context,
    private val uri: Uri,
    private val outputQueue: BlockingQueue<AudioBlock>,
) : Thread("FileImportThread") {

    @Volatile
    private var running = true
    /**
     * Each full block is handed to the queue, so a fresh array replaces it instead of being
     * reused.
     */
    private var currentBlock = ShortArray(AudioConfig.SAMPLES_PER_BLOCK)
    private var filledSamples = 0
    /**
     * Indices start at 1. The final marker block carries the index after the last full block.
     */
    private var blockIndex = 1

    /** État du décodeur, partagé entre le pompage des entrées et des sorties. */
    private class DecodeState(var channels: Int, var floatPcm: Boolean) {
        var inputDone = false
        var outputDone = false
    }

    /** Demande l'interruption du décodage. */
    fun requestStop() {
        // This is only checked between decoder iterations. A stopped import still ends with the
        // final marker block from run().
        running = false
    }

    override fun run() {
        try {
            decode()
        } catch (e: Exception) {
            Log.e(TAG, "Import impossible", e)
            UploadStatus.reportImportError(e.message ?: "fichier illisible")
        }
        // Marqueur de fin inconditionnel, même si le décodage a échoué en cours de route.
        outputQueue.put(AudioBlock(blockIndex, currentBlock, filledSamples, isLast = true))
        Log.i(TAG, "Import terminé, dernier bloc : $blockIndex")
    }

    private fun decode() {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        // Released in finally, so that a file without audio or a failed decoding frees them too.
        try {
            extractor.setDataSource(context, uri, null)

            // Piste audio (les fichiers peuvent contenir autre chose).
            val audioTrack = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: throw IOException("aucune piste audio dans le fichier")
            extractor.selectTrack(audioTrack)

            val format = extractor.getTrackFormat(audioTrack)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val state = DecodeState(
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                floatPcm = false
            )
            var resampler = StreamResampler(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) { append(it) }
            UploadStatus.reportImportProgress("décodage de l'enregistrement…")

            while (!state.outputDone && running) {
                feedInput(extractor, codec, state)
                val info = MediaCodec.BufferInfo()
                when (val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outFormat = codec.outputFormat
                        state.channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // Without KEY_PCM_ENCODING the output is treated as 16-bit PCM.
                        state.floatPcm = outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                                AudioFormat.ENCODING_PCM_FLOAT
                        // The decoder's actual output rate can differ from the track format, so
                        // resampling restarts at the reported rate.
                        resampler = StreamResampler(outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)) { append(it) }
                    }
                    else -> if (outIndex >= 0) readOutput(codec, outIndex, info, state, resampler)
                }
            }

            codec.stop()
        } finally {
            codec?.release()
            extractor.release()
        }
    }

    /** Alimente une entrée du décodeur depuis le fichier (la fin envoie EOS). */
    private fun feedInput(extractor: MediaExtractor, codec: MediaCodec, state: DecodeState) {
        if (state.inputDone) return
        val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
        if (inIndex < 0) return
        val inputBuffer = codec.getInputBuffer(inIndex)!!
        val size = extractor.readSampleData(inputBuffer, 0)
        // A negative size means the track is exhausted. End of stream is queued once, and
        // inputDone stops further feeding.
        if (size < 0) {
            state.inputDone = true
            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
            extractor.advance()
        }
    }

    /** Convertit une sortie décodée (stéréo possible) en mono et la rééchantillonne. */
    private fun readOutput(
        codec: MediaCodec,
        index: Int,
        info: MediaCodec.BufferInfo,
        state: DecodeState,
        resampler: StreamResampler,
    ) {
        // Decoded PCM is in platform byte order. Position and limit restrict reading to the valid
        // region reported in info.
        val buffer = codec.getOutputBuffer(index)!!.order(ByteOrder.nativeOrder())
        buffer.position(info.offset)
        buffer.limit(info.offset + info.size)
        // This guards the divisions below against a zero channel count.
        val channelCount = maxOf(1, state.channels)
        if (state.floatPcm) {
            val floats = buffer.asFloatBuffer()
            // Channels are averaged into mono. For example, 4096 interleaved stereo floats give
            // 2048 samples.
            repeat(floats.remaining() / channelCount) { frame ->
                var sum = 0.0f
                repeat(channelCount) { channel -> sum += floats.get(frame * channelCount + channel) }
                resampler.push(sum / channelCount)
            }
        } else {
            val shorts = buffer.asShortBuffer()
            repeat(shorts.remaining() / channelCount) { frame ->
                var sum = 0f
                repeat(channelCount) { channel -> sum += shorts.get(frame * channelCount + channel) }
                // Dividing by 32767 maps 16-bit values to about -1..1. For example, 16384 becomes
                // about 0.5.
                resampler.push((sum / channelCount) / Short.MAX_VALUE)
            }
        }
        codec.releaseOutputBuffer(index, false)
        // The end-of-stream buffer can still carry samples, and they are read above before the
        // loop stops.
        state.outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
    }

    /** Ajoute un échantillon au bloc en cours, bloc complet → file. */
    private fun append(sample: Short) {
        currentBlock[filledSamples++] = sample
        if (filledSamples == AudioConfig.SAMPLES_PER_BLOCK) {
            outputQueue.put(AudioBlock(blockIndex, currentBlock, filledSamples, isLast = false))
            UploadStatus.reportImportProgress("bloc $blockIndex découpé")
            blockIndex++
            currentBlock = ShortArray(AudioConfig.SAMPLES_PER_BLOCK)
            filledSamples = 0
        }
    }

    companion object {
        private const val TAG = "FileImportThread"
        private const val TIMEOUT_US = 10_000L
    }
}

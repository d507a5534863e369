/*
 * Takes audio blocks from one queue and encodes each non-empty block into its own Ogg Opus file
 * with MediaCodec and MediaMuxer. It then puts an UploadItem for that file on the upload queue.
 * The loop runs until the block flagged last, which is forwarded even without a file so the upload
 * side can stop. When encoding fails, encodeBlock returns null; unless that block is the last,
 * nothing is queued for its index and the thread goes on to the next block.
 */
package fr.norranix.meetingrecorder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.BlockingQueue

/**
 * Thread qui encode chaque bloc en Opus dans un fichier Ogg :
 *   bloc_NNNN.ogg (numéro du bloc sur 4 chiffres)
 * puis le passe à la file d'envoi.
 */
class OpusEncoderThread(
    private val inputQueue: BlockingQueue<AudioBlock>,
    private val outputQueue: BlockingQueue<UploadItem>,
    private val outputDir: File,
    private val sessionId: String,
) : Thread("OpusEncoderThread") {

    companion object {
        private const val TAG = "OpusEncoderThread"
        private const val BIT_RATE = 24_000
        /**
         * How long, in microseconds (10 ms), to wait for a free input or a ready output buffer
         * before the encode loop tries again.
         */
        private const val TIMEOUT_US = 10_000L
        private const val BYTES_PER_SAMPLE = 2
    }

    override fun run() {
        while (true) {
            val block = inputQueue.take()
            // An empty block gives no file, but the last one still reaches the upload thread,
            // which stops after it.
            val file = if (block.sampleCount > 0) encodeBlock(block) else null
            if (file != null || block.isLast) {
                outputQueue.put(UploadItem(file, sessionId, block.index, block.isLast))
            }
            if (block.isLast) break
        }
        Log.i(TAG, "Encodage terminé dans ${outputDir.absolutePath}")
    }

    /** Encode les [AudioBlock.sampleCount] premiers échantillons ; null si le codec échoue. */
    private fun encodeBlock(block: AudioBlock): File? {
        // %04d is a minimum width: block 7 gives bloc_0007.ogg, and block 12345 gives
        // bloc_12345.ogg.
        val file = File(outputDir, "bloc_%04d.ogg".format(block.index))
        val pcm = ByteBuffer.allocate(block.sampleCount * BYTES_PER_SAMPLE).order(ByteOrder.nativeOrder())
        // The short view writes into the same bytes without moving pcm's own position, which stays
        // at 0 for feedInput.
        pcm.asShortBuffer().put(block.samples, 0, block.sampleCount)

        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, AudioConfig.SAMPLE_RATE, 1)
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        // track stays -1 until the muxer is started, which tells the finally block whether stop
        // may be called.
        var track = -1
        return try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)
            var inputDone = false
            val info = MediaCodec.BufferInfo()
            // Each pass feeds one input buffer until EOS has been queued, then drains at most one
            // output buffer. A negative index other than format-changed simply loops again, and
            // the loop ends only once the buffer marked EOS has come out.
            while (true) {
                if (!inputDone) inputDone = feedInput(codec, pcm)
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format carries the Opus header that the Ogg stream needs.
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (outIndex >= 0) {
                    val output = codec.getOutputBuffer(outIndex)!!
                    if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, output, info)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
            }
            Log.i(TAG, "Fichier écrit : ${file.name} (${file.length()} octets)")
            file
        } catch (e: Exception) {
            Log.e(TAG, "Encodage du bloc ${block.index} impossible", e)
            null
        } finally {
            codec?.release()
            if (track >= 0) muxer?.stop()
            muxer?.release()
        }
    }

    /** Remplit une entrée du codec ; la dernière porte EOS. @return vrai une fois EOS envoyé. */
    private fun feedInput(codec: MediaCodec, pcm: ByteBuffer): Boolean {
        val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
        if (inIndex < 0) return false
        val input = codec.getInputBuffer(inIndex)!!
        val size = minOf(input.remaining(), pcm.remaining())
        // Bytes are halved to samples, then scaled to microseconds as a Long. For example, at byte
        // 32 000 with a 16 000 Hz rate that is 16 000 samples, or 1 000 000 µs.
        val timeUs = pcm.position() / BYTES_PER_SAMPLE * 1_000_000L / AudioConfig.SAMPLE_RATE
        // The duplicate, limited to the chunk, copies exactly size bytes without touching pcm,
        // which is advanced by hand on the next line. The cast is there because limit is declared
        // on Buffer.
        input.put(pcm.duplicate().limit(pcm.position() + size) as ByteBuffer)
        pcm.position(pcm.position() + size)
        // EOS rides on the buffer that carries the final bytes, not on an empty one. encodeBlock
        // is only called with samples, so pcm is never empty here.
        val last = !pcm.hasRemaining()
        codec.queueInputBuffer(inIndex, 0, size, timeUs, if (last) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        return last
    }
}

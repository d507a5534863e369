package fr.norranix.meetingrecorder

import android.media.AudioFormat

/** Paramètres audio partagés. */
object AudioConfig {
    const val SAMPLE_RATE = 16_000
    const val BLOCK_SECONDS = 30
    /**
     * Each block is 480,000 16-bit mono samples, which is 960,000 bytes.
     */
    const val SAMPLES_PER_BLOCK = SAMPLE_RATE * BLOCK_SECONDS // 480 000
    // Encodage et canal imposés à l'enregistreur.
    const val AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT
    const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    // 30 blocs = 15 min d'audio en attente.
    const val QUEUE_CAPACITY = 30
}

package fr.norranix.meetingrecorder

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Rééchantillonne vers 16 kHz un flux en streaming (mono float en entrée).
 * Chaque échantillon d'entrée est d'abord moyenné sur une fenêtre glissante
 * d'environ [inputRate] / 16 000 échantillons (au moins un), puis la sortie
 * est interpolée linéairement entre deux moyennes successives.
 *
 * [push] reçoit un échantillon et, dès qu'un ou plusieurs échantillons de
 * sortie sont "dus", appelle [output] pour chacun d'eux.
 *
 * Non synchronisé : à appeler sur un seul thread.
 */
class StreamResampler(inputRate: Int, private val output: (Short) -> Unit) {
    /**
     * Input samples per output sample. For example, 48,000 Hz gives step 3.0 and width 3, and
     * 44,100 Hz gives 2.75625 and width 3.
     */
    private val step = inputRate / AudioConfig.SAMPLE_RATE.toDouble()
    private val width = max(1, step.roundToInt())
    private val history = FloatArray(width)
    private var historyPosition = 0
    private var historySum = 0f
    private var previous = 0f
    private var nextOutput = 0.0
    private var inputIndex = 0L

    fun push(sample: Float) {
        historySum += sample - history[historyPosition]
        history[historyPosition] = sample
        historyPosition = (historyPosition + 1) % width
        val current = historySum / width
        // Each output position falls between the previous input and this one. Fraction is its
        // offset in that interval, from previous (0) to current (1).
        while (nextOutput <= inputIndex) {
            val fraction = (nextOutput - (inputIndex - 1)).toFloat()
            val value = (previous + (current - previous) * fraction).coerceIn(-1f, 1f)
            // Clamping to ±1 keeps value × 32767 within Short range.
            output((value * Short.MAX_VALUE).toInt().toShort())
            nextOutput += step
        }
        previous = current
        inputIndex++
    }
}

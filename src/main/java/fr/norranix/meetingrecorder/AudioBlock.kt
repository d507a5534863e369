package fr.norranix.meetingrecorder

/**
 * Bloc de 30 s d'audio brut prêt à être encodé.
 * [samples] contient [sampleCount] échantillons : le dernier bloc d'une réunion
 * arrêtée en cours de route peut être partiel.
 */
class AudioBlock(
    val index: Int,
    val samples: ShortArray,
    val sampleCount: Int,
    val isLast: Boolean
)

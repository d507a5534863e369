package fr.norranix.meetingrecorder

import java.io.File

/** Élément de la file d'envoi. isLast = partie finale de la session. */
class UploadItem(
        val file: File?,
        val sessionId: String,
        val index: Int,
        val isLast: Boolean,
        val instructions: String? = null,
        val participants: String? = null,
        val templateFile: File? = null,
        val mode: String? = null,
)

package fr.norranix.meetingrecorder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Statut global de la connexion au serveur. */
object UploadStatus {

    /**
     * Matches the -1 that UploadThread.postItem returns when no HTTP status was read, for example
     * after an IOException.
     */
    const val NO_RESPONSE = -1

    private const val SERVER_OK = "Connexion serveur OK"
    private const val HTTP_BAD_REQUEST = 400
    private const val HTTP_UNAUTHORIZED = 401

    /**
     * The first ServerState value is null while the outcome is unknown (startup, import steps),
     * and true or false once a test or upload has settled.
     */
    private val mutableState = MutableStateFlow(ServerState(null, "Test de la connexion au serveur…"))
    val state: StateFlow<ServerState> = mutableState

    /** Vrai pendant qu'un enregistrement importé est envoyé au serveur. */
    val importing = MutableStateFlow(false)

    /** Appelé quand un bloc vient d'être envoyé avec succès. */
    fun reportSuccess(index: Int) {
        mutableState.value = ServerState(true, SERVER_OK)
    }

    /**
     * Appelé par l'UploadThread à chaque échec d'envoi.
     * Un échec non final signifie qu'une nouvelle tentative va avoir lieu.
     */
    fun reportFailure(index: Int, reason: String, finalFailure: Boolean) {
        // Index 0 is named as the meeting start, not as a block. The two labels are the same
        // target in different grammatical forms.
        val target = if (index == 0) "le début de réunion" else "le bloc $index"
        val blockLabel = if (index == 0) "du début de réunion" else "du bloc $index"
        val message = if (finalFailure) {
            "⚠ Le serveur n'a pas reçu $target ($reason). " +
                "Il est gardé sur le téléphone. Vérifiez Tailscale, le serveur et les réglages."
        } else {
            "⚠ Envoi $blockLabel refusé ($reason), nouvel essai en cours…"
        }
        mutableState.value = ServerState(false, message)
    }

    /** Avancement de l'import d'un fichier audio. */
    fun reportImportProgress(step: String) {
        mutableState.value = ServerState(null, "Import : $step")
    }

    /** Échec d'import d'un fichier audio. */
    fun reportImportError(reason: String) {
        mutableState.value = ServerState(false, "⚠ Import impossible : $reason")
    }

    /** Résultat d'un test de connexion. */
    fun reportTest(ok: Boolean, message: String) {
        // Only failures carry a timestamp. Success always shows the same fixed text.
        mutableState.value = ServerState(ok, if (ok) SERVER_OK else "$message (${now()})")
    }

    /** Traduit un code HTTP (ou NO_RESPONSE) en message lisible. */
    fun describeHttpCode(code: Int): String = when (code) {
        NO_RESPONSE -> "serveur injoignable"
        HTTP_UNAUTHORIZED -> "clé secrète refusée par le serveur"
        HTTP_BAD_REQUEST -> "bloc refusé par le serveur"
        else -> "réponse HTTP $code du serveur"
    }

    /**
     * Built on each call rather than shared, because SimpleDateFormat holds mutable state. HH
     * gives 24-hour time.
     */
    private fun now(): String = SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(Date())
}

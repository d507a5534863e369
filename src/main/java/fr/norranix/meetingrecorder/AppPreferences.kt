/*
 * Exposes six settings as typed properties over a single private SharedPreferences file. Each
 * getter reads the store on every access and substitutes a default when the key is absent. Each
 * setter writes through apply(), which updates the in-memory values at once and saves to disk in
 * the background, so a read right after a write sees the new value. Only the server address and
 * the key are trimmed before saving.
 */
package fr.norranix.meetingrecorder

import android.content.Context
import android.content.SharedPreferences

/** Réglages mémorisés entre deux lancements. */
class AppPreferences(context: Context) {

    /**
     * Every instance opens the same named file, so separate AppPreferences objects see each
     * other's writes.
     */
    private val store: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** Consigne de rédaction. */
    var instructions: String
        get() = store.getString(KEY_INSTRUCTIONS, null) ?: DEFAULT_INSTRUCTIONS
        set(value) = store.edit().putString(KEY_INSTRUCTIONS, value).apply()

    /** Liste des personnes présentes. */
    var participants: String
        get() = store.getString(KEY_PARTICIPANTS, null) ?: ""
        set(value) = store.edit().putString(KEY_PARTICIPANTS, value).apply()

    /** Produire un compte rendu par l'IA. */
    var useAi: Boolean
        get() = store.getBoolean(KEY_USE_AI, true)
        set(value) = store.edit().putBoolean(KEY_USE_AI, value).apply()

    /** Modèle Word à utiliser ; vide = modèle du serveur. */
    var templateName: String
        get() = store.getString(KEY_TEMPLATE_NAME, null) ?: ""
        set(value) = store.edit().putString(KEY_TEMPLATE_NAME, value).apply()

    /** Adresse du serveur MeetingReport. */
    var serverUrl: String
        get() = store.getString(KEY_SERVER_URL, null)
            ?: "http://100.116.218.33:8765/api/chunk"
        set(value) = store.edit().putString(KEY_SERVER_URL, value.trim()).apply()

    /** Clé secrète de ce téléphone. */
    var apiKey: String
        get() = store.getString(KEY_API_KEY, null) ?: ""
        set(value) = store.edit().putString(KEY_API_KEY, value.trim()).apply()

    /**
     * The key strings are the stored format: renaming one makes an already saved value
     * unreachable, and its getter then falls back to the default.
     */
    companion object {
        private const val FILE_NAME = "meetingrecorder_settings"
        private const val KEY_INSTRUCTIONS = "instructions"
        private const val KEY_PARTICIPANTS = "participants"
        private const val KEY_USE_AI = "use_ai"
        private const val KEY_TEMPLATE_NAME = "template_name"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_API_KEY = "api_key"

        // Returned only when no instruction has ever been stored. An empty string saved through
        // the setter comes back empty, because the elvis operator applies to null alone.
        const val DEFAULT_INSTRUCTIONS =
            "Rédige un compte rendu clair et factuel, dans un style professionnel et " +
            "concis. Mets en avant les décisions prises et les actions à mener " +
            "(qui, quoi, pour quand)."
    }
}

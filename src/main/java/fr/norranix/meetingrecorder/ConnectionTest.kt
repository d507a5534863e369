package fr.norranix.meetingrecorder

import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Vérifie que le serveur accepte la clé secrète de l'application.
 * Envoie une requête multipart sans contenu : une réponse 400 signifie que la
 * clé a été acceptée, une réponse 401 qu'elle a été refusée.
 */
class ConnectionTest(
    private val serverUrl: String,
    private val apiKey: String,
) : Thread("ConnectionTest") {

    override fun run() {
        // A 400 counts as success because the empty body reaches payload validation only after the
        // key is accepted. Any other code, including a 2xx, is reported as a failure.
        when (val code = probe()) {
            HTTP_BAD_REQUEST -> UploadStatus.reportTest(true, "Connexion serveur OK")
            else -> UploadStatus.reportTest(false, failureMessage(code))
        }
    }

    /** Explique l'échec selon le code de réponse (ou l'absence de réponse). */
    private fun failureMessage(code: Int): String = when (code) {
        UploadStatus.NO_RESPONSE -> "⚠ Serveur non accessible : vérifiez la connexion Tailscale " +
                "et les paramètres de connexion au serveur (⚙)"
        HTTP_UNAUTHORIZED -> "⚠ Clé secrète refusée : vérifiez les paramètres " +
                "de connexion au serveur (⚙)"
        else -> "⚠ Test échoué : ${UploadStatus.describeHttpCode(code)}"
    }

    /** @return Le code HTTP, ou -1 si le serveur ne répond pas. */
    private fun probe(): Int {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(serverUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
            // With an empty key no header is sent, so a server that requires one should answer
            // 401.
            if (apiKey.isNotEmpty()) {
                connection.setRequestProperty("X-Api-Key", apiKey)
            }
            // Corps vide : seule la délimitation de fin est envoyée.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes("--$BOUNDARY--\r\n")
            }
            // Reading the code sends the request and waits. A silent server costs at most about 10
            // s to connect plus 30 s to read before -1 is returned.
            connection.responseCode
        } catch (e: IOException) {
            UploadStatus.NO_RESPONSE
        } finally {
            // This runs on both the response-code path and the -1 path.
            connection?.disconnect()
        }
    }

    companion object {
        private const val BOUNDARY = "MeetingRecorderTest"
        private const val HTTP_BAD_REQUEST = 400
        private const val HTTP_UNAUTHORIZED = 401
    }
}

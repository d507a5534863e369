/*
 * Sends upload items from a blocking queue to the server, one at a time on a dedicated thread,
 * each as a multipart POST. run takes items in queue order and hands each to uploadWithRetry.
 * uploadWithRetry calls postItem up to five times and reports every outcome to UploadStatus.
 * postItem builds the request body through writeBody, writeField and writeFile. An item's local
 * files are deleted only after a 2xx answer, and the thread stops after the item flagged isLast,
 * whether or not that item was sent.
 */
package fr.norranix.meetingrecorder

import android.util.Log
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.BlockingQueue

/**
 * Thread qui envoie chaque bloc au serveur en POST multipart (champs texte, modèle et audio).
 */
class UploadThread(
    private val inputQueue: BlockingQueue<UploadItem>,
    private val serverUrl: String,
    private val apiKey: String,
) : Thread("UploadThread") {

    companion object {
        private const val TAG = "UploadThread"
        private const val HTTP_OK_MIN = 200
        private const val HTTP_OK_MAX = 299
    }

    override fun run() {
        while (true) {
            // take blocks until an item is queued, and only an item with isLast ends the loop.
            val item = inputQueue.take()
            val success = uploadWithRetry(item)
            if (success) {
                // Deletion happens only on success, so any item that failed keeps its audio and
                // template files on the device.
                item.file?.delete()
                item.templateFile?.delete()
            } else {
                Log.e(TAG, "Bloc ${item.index} non envoyé, conservé sur le téléphone")
            }
            if (item.isLast) break
        }
        Log.i(TAG, "Envoi terminé")
    }

    private fun uploadWithRetry(item: UploadItem): Boolean {
        var code = postItem(item)
        var attempt = 1
        // There are at most five posts in all, with pauses of 2, 4, 6 and then 8 seconds between
        // them, so about 20 seconds of waiting in the worst case.
        while (!isSuccess(code) && attempt < 5) {
            UploadStatus.reportFailure(item.index, UploadStatus.describeHttpCode(code), finalFailure = false)
            Thread.sleep(attempt * 2000L)
            attempt++
            code = postItem(item)
        }
        val success = isSuccess(code)
        if (success) {
            UploadStatus.reportSuccess(item.index)
        } else {
            UploadStatus.reportFailure(item.index, UploadStatus.describeHttpCode(code), finalFailure = true)
        }
        return success
    }

    private fun postItem(item: UploadItem): Int {
        val boundary = "MeetingRecorder" + System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        // This value stays NO_RESPONSE when an IOException occurs before a code is read, and
        // describeHttpCode turns it into "serveur injoignable".
        var responseCode = UploadStatus.NO_RESPONSE

        try {
            connection = URL(serverUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (apiKey.isNotEmpty()) {
                connection.setRequestProperty("X-Api-Key", apiKey)
            }

            // use closes the stream, which ends the request body before the response code is read.
            DataOutputStream(connection.outputStream).use { out ->
                writeBody(out, boundary, item)
            }

            // HTTP errors such as 401 come back as a code here rather than as an exception, and
            // the retry loop then handles them.
            responseCode = connection.responseCode
            Log.i(TAG, "Bloc ${item.index} : réponse HTTP $responseCode")
        } catch (e: IOException) {
            Log.w(TAG, "Bloc ${item.index} : échec de l'envoi (${e.message})")
        } finally {
            connection?.disconnect()
        }

        return responseCode
    }

    private fun writeBody(out: DataOutputStream, boundary: String, item: UploadItem) {
        // Text fields are written first, then the file parts, and the boundary followed by "--"
        // closes the body.
        writeField(out, boundary, "reunion", item.sessionId)
        writeField(out, boundary, "index", item.index.toString())
        writeField(out, boundary, "last", item.isLast.toString())
        // Optional fields are left out of the body entirely when they are null.
        item.instructions?.let { writeField(out, boundary, "consigne", it) }
        item.participants?.let { writeField(out, boundary, "participants", it) }
        item.mode?.let { writeField(out, boundary, "mode", it) }

        item.templateFile?.let { file ->
            writeFile(out, boundary, "modele", file, ReportTemplate.MIME_TYPE)
        }
        item.file?.let { writeFile(out, boundary, "audio", it, "audio/ogg") }

        out.writeBytes("--$boundary--\r\n")
    }

    private fun writeField(out: DataOutputStream, boundary: String, name: String, value: String) {
        out.writeBytes("--$boundary\r\n")
        out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        // Only the value is encoded as UTF-8, while writeBytes keeps just the low byte of each
        // character in the boundary and the headers.
        out.write(value.toByteArray(Charsets.UTF_8))
        out.writeBytes("\r\n")
    }

    private fun writeFile(
        out: DataOutputStream,
        boundary: String,
        fieldName: String,
        file: File,
        contentType: String,
    ) {
        out.writeBytes("--$boundary\r\n")
        out.writeBytes("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${file.name}\"\r\n")
        out.writeBytes("Content-Type: $contentType\r\n\r\n")
        // copyTo streams the file in chunks rather than loading it whole.
        FileInputStream(file).use { input -> input.copyTo(out) }
        out.writeBytes("\r\n")
    }

    /**
     * For example, 204 counts as a success, while 301 or NO_RESPONSE (-1) count as failures.
     */
    private fun isSuccess(code: Int): Boolean = code in HTTP_OK_MIN..HTTP_OK_MAX
}

package fr.norranix.meetingrecorder

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Modèle de compte rendu Word (.docx).
 *
 * Le modèle est unique et global : il est enregistré dans le stockage privé
 * de l'application, puis copié dans le dossier de chaque réunion au
 * démarrage, pour que la réunion garde le modèle en vigueur à ce moment.
 */
object ReportTemplate {

    private const val FILE_NAME = "modele.docx"

    /** Type MIME d'un document Word .docx. */
    const val MIME_TYPE =
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

    private const val BUFFER_BYTES = 64 * 1024
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private const val MAX_BYTES = 5 * 1024 * 1024

    /** Emplacement du modèle global dans le stockage privé. */
    fun storedFile(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Lit le .docx choisi dans un sélecteur de fichiers.
     * Renvoie ses octets, ou lève une IOException lisible par l'utilisatrice.
     */
    fun load(context: Context, uri: Uri): ByteArray {
        // A provider that returns no stream is reported with the same readable IOException as a
        // read failure.
        val bytes = context.contentResolver.openInputStream(uri)?.use(::readLimited)
            ?: throw IOException("fichier illisible")

        // Un .docx est une archive zip : une extension erronée ne doit pas
        // nous faire enregistrer un fichier que le serveur ne saura pas ouvrir.
        if (bytes.size < ZIP_SIGNATURE.size
            || !bytes.copyOfRange(0, ZIP_SIGNATURE.size).contentEquals(ZIP_SIGNATURE)
        ) {
            throw IOException("ce n'est pas un fichier Word .docx")
        }
        return bytes
    }

    /** Nom du fichier choisi, pour l'afficher à l'utilisatrice. */
    fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0)
            }
        }
        return uri.lastPathSegment ?: FILE_NAME
    }

    /** Enregistre le modèle (ou le supprime si [content] est null). */
    fun store(context: Context, content: ByteArray?): Boolean {
        val file = storedFile(context)
        // Returns true when no template remains, including when there was none to delete.
        if (content == null) return !file.exists() || file.delete()

        // Écriture dans un fichier temporaire puis renommage : un modèle à
        // moitié écrit ne remplace pas le modèle en vigueur.
        val staging = File(context.filesDir, "$FILE_NAME.tmp")
        return try {
            staging.writeBytes(content)
            // renameTo reports failure by returning false rather than throwing. The template in
            // use is then left unchanged.
            staging.renameTo(file)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Copie le modèle en vigueur dans le dossier d'une nouvelle réunion.
     * Renvoie le fichier copié, ou null s'il n'y a pas de modèle défini
     * ou si la copie échoue.
     */
    fun copyForMeeting(context: Context, meetingDir: File): File? {
        val source = storedFile(context)
        if (!source.exists()) return null
        return try {
            // Overwrite is allowed so that a folder already holding a template does not make the
            // copy fail.
            source.copyTo(File(meetingDir, FILE_NAME), overwrite = true)
        } catch (e: IOException) {
            null
        }
    }

    private fun readLimited(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER_BYTES)
        var read = input.read(buffer)
        // The size is checked after each write. A file of exactly 5,242,880 bytes passes; a larger
        // one stops after at most one extra 64 KiB buffer and is rejected below.
        while (read >= 0 && out.size() <= MAX_BYTES) {
            out.write(buffer, 0, read)
            read = input.read(buffer)
        }
        if (out.size() > MAX_BYTES) {
            throw IOException("fichier trop gros (${MAX_BYTES / (1024 * 1024)} Mo au plus)")
        }
        return out.toByteArray()
    }

    private val ZIP_SIGNATURE = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
}

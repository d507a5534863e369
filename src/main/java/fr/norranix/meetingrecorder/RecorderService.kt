package fr.norranix.meetingrecorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Service au premier plan qui pilote l'enregistrement (micro ou import d'un
 * fichier) et l'envoi vers le serveur, par une chaîne de threads reliés par
 * des files :
 *
 *   acquisition --blocs--> encodage Opus --fichiers--> envoi
 */
class RecorderService : Service() {

    companion object {
        const val ACTION_START = "org.example.meetingrecorder.START"
        const val ACTION_STOP = "org.example.meetingrecorder.STOP"
        const val ACTION_UPDATE_PARTICIPANTS =
            "org.example.meetingrecorder.UPDATE_PARTICIPANTS"
        const val ACTION_IMPORT = "org.example.meetingrecorder.IMPORT"
        const val EXTRA_INSTRUCTIONS = "org.example.meetingrecorder.INSTRUCTIONS"
        const val EXTRA_PARTICIPANTS = "org.example.meetingrecorder.PARTICIPANTS"

        private const val TAG = "RecorderService"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1

        // Instant de démarrage de la réunion (null si aucune en cours).
        private val mutableStartedAt = MutableStateFlow<Long?>(null)
        val startedAt: StateFlow<Long?> = mutableStartedAt
    }

    private var sourceThread: Thread? = null
    private var encoderThread: OpusEncoderThread? = null
    private var uploadThread: UploadThread? = null
    private var stopSource: (() -> Unit)? = null

    // Partie 0 émise au démarrage, conservée pour renvoyer les personnes
    // présentes si elles changent en cours de réunion.
    private var startItem: UploadItem? = null
    private var uploadQueue: LinkedBlockingQueue<UploadItem>? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val instructions = intent.getStringExtra(EXTRA_INSTRUCTIONS).orEmpty()
                val participants = intent.getStringExtra(EXTRA_PARTICIPANTS).orEmpty()
                startRecording(instructions, participants)
            }
            ACTION_STOP -> stopRecording()
            ACTION_UPDATE_PARTICIPANTS -> updateParticipants(
                intent.getStringExtra(EXTRA_PARTICIPANTS).orEmpty())
            ACTION_IMPORT -> {
                val uri = intent.data
                if (uri != null) {
                    val instructions = intent.getStringExtra(EXTRA_INSTRUCTIONS).orEmpty()
                    val participants = intent.getStringExtra(EXTRA_PARTICIPANTS).orEmpty()
                    startImport(uri, instructions, participants)
                }
            }
        }
        // If the system kills the service it is not restarted; a restart would come with no
        // session to resume.
        return START_NOT_STICKY
    }

    // Renvoi des personnes présentes : nouvelle partie 0 reprenant la session,
    // les consignes et le mode de la précédente.
    private fun updateParticipants(participants: String) {
        // Outside a session there is no part 0 to copy, so an update is dropped.
        val start = startItem ?: return
        val queue = uploadQueue ?: return
        val item = UploadItem(
            file = null,
            sessionId = start.sessionId,
            index = 0,
            isLast = false,
            instructions = start.instructions,
            participants = participants,
            templateFile = null,
            mode = start.mode
        )
        // The queue is unbounded, so this put never blocks the main thread. Keeping the new item
        // means the next update copies from it. Its null template file means the template is not
        // sent again.
        queue.put(item)
        startItem = item
        Log.i(TAG, "Personnes présentes envoyées à nouveau")
    }

    private fun startRecording(instructions: String, participants: String) {
        // sourceThread is cleared in stopRecording, so a stopped chain no longer blocks a new
        // start even while it is still draining.
        if (sourceThread != null) return  // déjà en cours
        startInForeground(microphone = true)
        startSession(instructions, participants) { queue ->
            AcquisitionThread(queue).also { stopSource = it::requestStop }
        }
        // Only microphone recordings set startedAt; an import leaves it null.
        mutableStartedAt.value = System.currentTimeMillis()
    }

    // Import : la chaîne s'arrête d'elle-même une fois le fichier lu.
    private fun startImport(uri: Uri, instructions: String, participants: String) {
        if (sourceThread != null) return  // déjà en cours
        startInForeground(microphone = false)
        // Cleared in stopRecording's background thread, after the whole chain has finished.
        UploadStatus.importing.value = true
        val importer = startSession(instructions, participants) { queue ->
            FileImportThread(this, uri, queue).also { stopSource = it::requestStop }
        }
        // Quand l'import a fini de consommer le fichier, on arrête la chaîne
        // depuis le thread principal (stopRecording joint puis coupe le service).
        Thread {
            // This join blocks, so it runs on its own thread. stopRecording then runs on the main
            // thread, like every other call that touches these fields.
            importer.join()
            // Skipped when the import was stopped by hand: the service may run another session.
            Handler(Looper.getMainLooper()).post { if (sourceThread === importer) stopRecording() }
        }.start()
    }

    // Prépare le dossier, les files et les trois threads (acquisition créée
    // par le fournisseur), écrit la partie 0 et démarre la chaîne.
    private fun startSession(
        instructions: String,
        participants: String,
        createSource: (LinkedBlockingQueue<AudioBlock>) -> Thread,
    ): Thread {
        // The id has one-second resolution and also names the session folder; a session started
        // in the same second as an earlier one gets a suffix, so that the two never mix.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date())
        var sessionId = stamp
        var suffix = 1
        while (File(getExternalFilesDir(null), "reunion_$sessionId").exists()) sessionId = "${stamp}_${++suffix}"
        val sessionDir = createSessionDir(sessionId)

        // At most 30 blocks are held between acquisition and encoding, so a slow encoder cannot
        // let audio build up without limit.
        val audioQueue = LinkedBlockingQueue<AudioBlock>(AudioConfig.QUEUE_CAPACITY)
        // Unbounded, so the encoder and updateParticipants never block on put.
        val pendingQueue = LinkedBlockingQueue<UploadItem>()
        uploadQueue = pendingQueue

        // Partie 0 : consignes + personnes présentes + modèle + mode
        // (brut/IA) choisis au démarrage ; les personnes présentes restent
        // modifiables en cours de réunion.
        val template = ReportTemplate.copyForMeeting(this, sessionDir)
        val prefs = AppPreferences(this)
        val mode = if (prefs.useAi) "ia" else "brut"
        val startItem = UploadItem(
            file = null,
            sessionId = sessionId,
            index = 0,
            isLast = false,
            instructions = instructions,
            participants = participants,
            templateFile = template,
            mode = mode
        )
        // Part 0 is queued before any thread starts, so it is always the first item the upload
        // thread takes.
        pendingQueue.put(startItem)
        this.startItem = startItem

        // The source starts first; its blocks wait in audioQueue until the encoder is running.
        val source = createSource(audioQueue).also { sourceThread = it; it.start() }
        encoderThread = OpusEncoderThread(audioQueue, pendingQueue, sessionDir, sessionId)
            .also { it.start() }
        uploadThread = UploadThread(pendingQueue, prefs.serverUrl, prefs.apiKey)
            .also { it.start() }
        Log.i(TAG, "Réunion $sessionId démarrée")
        return source
    }

    private fun stopRecording() {
        // On capture les threads en cours AVANT de remettre les champs à null.
        val source = sourceThread
        val encoder = encoderThread
        val upload = uploadThread
        // Only the source is told to stop. The joins below rely on the encoder and uploader ending
        // once the data ahead of them runs out.
        stopSource?.invoke()
        // L'attente des threads (joins bloquants) ne doit pas se faire sur le
        // thread principal : elle est lancée en arrière-plan, et le service
        // ne s'arrête qu'une fois toute la chaîne terminée.
        Thread {
            source?.join()
            encoder?.join()
            upload?.join()
            // Back on the main thread, where a session started while this chain drained is seen:
            // that session keeps the import flag, the notification and the service.
            Handler(Looper.getMainLooper()).post {
                if (sourceThread != null) return@post
                // Import terminé : on efface l'info de progression.
                UploadStatus.importing.value = false
                // This runs only after every join, so the notification stays up until the last
                // upload has finished.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
                Log.i(TAG, "Service arrêté")
            }
        }.start()
        // Cleared at once, without waiting for the joins, so updateParticipants ignores the ending
        // session and a new start is not refused.
        sourceThread = null
        stopSource = null
        startItem = null
        uploadQueue = null
        // L'interface revient tout de suite en mode "arrêté".
        mutableStartedAt.value = null

        encoderThread = null
        uploadThread = null
    }

    private fun createSessionDir(sessionId: String): File {
        val dir = File(getExternalFilesDir(null), "reunion_$sessionId")
        dir.mkdirs()
        return dir
    }

    // À partir d'Android 11, le type de service au premier plan est passé
    // explicitement à startForeground().
    private fun startInForeground(microphone: Boolean) {
        // The microphone type covers live capture; an import only reads a file and sends data.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        startForeground(NOTIFICATION_ID, buildNotification(microphone), type)
    }

    private fun buildNotification(microphone: Boolean): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists changes nothing, so this is safe on every start.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Enregistrement de réunion", NotificationManager.IMPORTANCE_LOW
            )
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MeetingReport Mobile")
            .setContentText(
                if (microphone) "Enregistrement de la réunion en cours"
                else "Import d'un enregistrement en cours"
            )
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

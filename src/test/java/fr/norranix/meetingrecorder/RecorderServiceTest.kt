/*
 * Runs RecorderService under Robolectric against a local TestServer and checks what reaches the
 * server, both for live recording and for file import. A fake Microphone feeds numbered samples
 * through ShadowAudioRecord, and intents carrying instructions and participants drive the start,
 * stop and import actions. waitFor then polls, idling the main looper, until the uploads land.
 * Each test first sets the server address, key and AI mode in AppPreferences. It reads results
 * from the server's recorded requests, the shared startedAt and UploadStatus state, and the
 * session files left in external storage.
 */
package fr.norranix.meetingrecorder

import android.app.Application
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class RecorderServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(app)

    @Before
    fun noTemplate() {
        // Clears any stored report template before each test, so a template stored by one test
        // does not appear in another test's part zero.
        ReportTemplate.store(app, null)
    }

    /**
     * Every command carries the same instructions and participants, which part zero is expected to
     * echo.
     */
    private fun command(action: String, data: Uri? = null) = Intent(app, RecorderService::class.java)
        .setAction(action).setData(data)
        .putExtra(RecorderService.EXTRA_INSTRUCTIONS, "Consigne")
        .putExtra(RecorderService.EXTRA_PARTICIPANTS, "Ana, Ben")

    /**
     * Starts recording with start id 1 and returns only after the microphone has given out every
     * sample, so block sizes are fixed before the caller stops.
     */
    private fun record(samples: Int): ServiceController<RecorderService> {
        val microphone = Microphone(samples)
        ShadowAudioRecord.setSourceProvider { microphone }
        val service = Robolectric.buildService(RecorderService::class.java, command(RecorderService.ACTION_START))
            .create().startCommand(0, 1)
        waitFor { microphone.given == samples }
        return service
    }

    private fun stop(service: ServiceController<RecorderService>) =
        service.withIntent(command(RecorderService.ACTION_STOP)).startCommand(0, 2)

    /**
     * Names of the files one level below the external files directory; empty once every uploaded
     * block has been deleted.
     */
    private fun sessionFiles(): List<String> =
        app.getExternalFilesDir(null)!!.listFiles()!!.flatMap { it.listFiles()!!.map(File::getName) }

    @Test
    fun recordingPostsPartZeroThenEachBlockInOrderAndDeletesWhatWasSent() {
        TestServer(key = "cle").use { server ->
            prefs.serverUrl = server.url
            prefs.apiKey = "cle"
            prefs.useAi = false
            ReportTemplate.store(app, byteArrayOf(0x50, 0x4B, 0x03, 0x04, 9))

            // One full block plus 8,000 samples. The assertions expect 960,000 bytes for block 1,
            // which is 480,000 samples, and 16,000 bytes for the 8,000-sample last block.
            val service = record(AudioConfig.SAMPLES_PER_BLOCK + 8_000)
            assertNotNull(RecorderService.startedAt.value)
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)
            stop(service)
            assertNull(RecorderService.startedAt.value)
            waitFor { server.requests.size == 3 && sessionFiles().isEmpty() }

            // Part zero carries the metadata and no audio; the audio blocks follow as indices 1
            // and 2.
            val (start, first, last) = server.requests
            assertEquals(listOf("0", "false", "Consigne", "Ana, Ben", "brut"),
                listOf("index", "last", "consigne", "participants", "mode").map { start.part(it) })
            assertEquals("PK\u0003\u0004\t", start.part("modele"))
            assertEquals(listOf("1", "false", "2", "true"),
                listOf(first.part("index"), first.part("last"), last.part("index"), last.part("last")))
            // Every request reuses the meeting id sent with part zero.
            assertEquals(setOf(start.part("reunion")), server.requests.map { it.part("reunion") }.toSet())
            // The host's encoder passes the 16-bit samples through.
            assertEquals(listOf(960_000, 16_000), listOf(first.audioBytes(), last.audioBytes()))
            assertTrue(server.requests.all { it.apiKey == "cle" })
        }
    }

    @Test
    fun aMeetingStartedWhileTheLastOneStillUploadsKeepsTheService() {
        // The closed gate holds back every response, so the first meeting's uploads are still
        // pending when the second start arrives.
        val gate = CountDownLatch(1)
        TestServer(gate = gate).use { server ->
            prefs.serverUrl = server.url
            prefs.apiKey = ""
            val service = record(16_000)
            stop(service)
            service.withIntent(command(RecorderService.ACTION_START)).startCommand(0, 3)
            gate.countDown()
            waitFor { server.requests.any { it.part("last") == "true" } }
            // Leaves time for the end of the first upload chain to reach the main looper, where it
            // must not stop the service while a meeting is running.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()

            assertFalse(shadowOf(service.get()).isStoppedBySelf)
            assertNotNull(RecorderService.startedAt.value)
            stop(service)
            waitFor { shadowOf(service.get()).isStoppedBySelf }
        }
    }

    @Test
    fun importDecodesMixesResamplesAndEndsTheChain() {
        TestServer().use { server ->
            prefs.serverUrl = server.url
            prefs.apiKey = ""
            prefs.useAi = true
            // 32 kHz stereo, 16-bit: 992,000 frames become 496,000 samples at 16 kHz.
            val uri = Uri.fromFile(File(app.cacheDir, "reunion.m4a"))
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 32_000, 2)
            // Four bytes per frame, two channels of 16 bits. After mixing and resampling, block 1
            // holds 480,000 samples (960,000 bytes) and the last block holds the remaining 16,000
            // (32,000 bytes).
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri), format, ByteArray(992_000 * 4))

            Robolectric.buildService(RecorderService::class.java, command(RecorderService.ACTION_IMPORT, uri))
                .create().startCommand(0, 1)
            // Import sets the importing flag at once and leaves startedAt unset.
            assertTrue(UploadStatus.importing.value)
            assertNull(RecorderService.startedAt.value)
            waitFor { !UploadStatus.importing.value }

            assertEquals(listOf("0", "1", "2"), server.requests.map { it.part("index") })
            assertEquals("ia", server.requests[0].part("mode"))
            assertEquals(listOf(null, 960_000, 32_000), server.requests.map { it.audioBytes() })
            assertEquals("true", server.requests[2].part("last"))
            // An empty key sends no X-Api-Key header at all.
            assertNull(server.requests[0].apiKey)
        }
    }

    @Test
    fun importOfAFileWithoutAudioReportsItAndStillEndsTheChain() {
        // The gate keeps part zero unanswered, so the warning appears while that upload is still
        // pending.
        val gate = CountDownLatch(1)
        TestServer(gate = gate).use { server ->
            prefs.serverUrl = server.url
            prefs.apiKey = ""
            val uri = Uri.fromFile(File(app.cacheDir, "notes.txt"))
            Robolectric.buildService(RecorderService::class.java, command(RecorderService.ACTION_IMPORT, uri))
                .create().startCommand(0, 1)
            waitFor { UploadStatus.state.value.message == "⚠ Import impossible : aucune piste audio dans le fichier" }
            gate.countDown()
            waitFor { !UploadStatus.importing.value }

            // Only part zero and index 1 are sent; index 1 is flagged last and carries no audio.
            assertEquals(listOf("0", "1"), server.requests.map { it.part("index") })
            assertEquals("true", server.requests[1].part("last"))
            assertNull(server.requests[1].audioBytes())
        }
    }

    @Test
    fun refusedUploadsAreRetriedThenReportedAndTheFileStays() {
        TestServer(key = "cle").use { server ->
            prefs.serverUrl = server.url
            prefs.apiKey = "autre"
            stop(record(16_000))
            waitFor { UploadStatus.state.value.message.contains("nouvel essai") }
            assertEquals("⚠ Envoi du début de réunion refusé (clé secrète refusée par le serveur), nouvel essai en cours…",
                UploadStatus.state.value.message)
            // The server records each request that has a reunion field before checking its key, so
            // refused retries count toward the 10.
            waitFor(60) { server.requests.size == 10 && UploadStatus.state.value.message.contains("bloc 1") }

            assertEquals("⚠ Le serveur n'a pas reçu le bloc 1 (clé secrète refusée par le serveur). " +
                "Il est gardé sur le téléphone. Vérifiez Tailscale, le serveur et les réglages.",
                UploadStatus.state.value.message)
            assertTrue("bloc_0001.ogg" in sessionFiles())
        }
    }
}

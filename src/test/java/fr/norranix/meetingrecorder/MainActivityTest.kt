/*
 * Launches MainActivity under Robolectric against a local TestServer and drives it with Compose
 * clicks. Intents aimed at RecorderService are only recorded, so tests read them with
 * nextStartedService. When a session must really run, the test builds the service by hand with
 * that intent, and the requests the server received show what was uploaded. Prefs, permissions and
 * the stored template are set before every launch, because onCreate reads the server address for
 * its connection test.
 */
package fr.norranix.meetingrecorder

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(app)
    /**
     * JUnit creates a new instance per test, so each test gets its own server, closed in close().
     */
    private val server = TestServer()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        prefs.serverUrl = server.url
        prefs.instructions = "Consigne"
        prefs.participants = "Ana"
        // Removing any stored template makes every test start with the server's model.
        ReportTemplate.store(app, null)
        // With both permissions granted, the permission request answers at once, with no dialog to
        // click through.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() {
        scenario.close()
        server.close()
    }

    private fun click(text: String) {
        // Matches text or content description, because the settings button is an icon described as
        // Réglages.
        val matcher = hasText(text) or hasContentDescription(text)
        // Buttons low on a screen are scrolled to first; those of a dialog are always in view.
        if (compose.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(matcher).performScrollTo()
        }
        compose.onNode(matcher).performClick()
        // Results that the activity posts, such as the permission answer, run on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches a substring, so "Réunion en cours : 0:00:0" accepts any of the first ten seconds.
     */
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    /** Answers the document picker that the screen has just opened. */
    private fun pick(uri: Uri): Intent {
        // The launcher's request is read back from the shadow and answered with RESULT_OK and the
        // URI. It is then returned so callers can check its action and MIME filter.
        lateinit var request: Intent
        scenario.onActivity { activity ->
            request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
        return request
    }

    /**
     * Writes the bytes into the cache directory and returns a file URI that the picker answer can
     * carry.
     */
    private fun file(name: String, content: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(content) })

    @Test
    fun startShowsTheConnectionTestResult() {
        compose.waitUntil(20_000) { UploadStatus.state.value.ok != null }
        shows("Connexion serveur OK")
    }

    @Test
    fun startAndStopDriveTheRecorderService() {
        // Gives the shadowed AudioRecord a source, which is needed once the service is built and
        // starts recording.
        ShadowAudioRecord.setSourceProvider { Microphone(0) }
        click("Démarrer la réunion")
        val start = shadowOf(app).nextStartedService
        assertEquals(RecorderService.ACTION_START, start.action)
        assertEquals("Consigne", start.getStringExtra(RecorderService.EXTRA_INSTRUCTIONS))
        assertEquals("Ana", start.getStringExtra(RecorderService.EXTRA_PARTICIPANTS))

        // Robolectric does not start services by itself. This builds one with the recorded intent
        // and calls onStartCommand with start id 1.
        val service = Robolectric.buildService(RecorderService::class.java, start).create().startCommand(0, 1)
        shows("Réunion en cours : 0:00:0")
        click("Arrêter la réunion")
        val stop = shadowOf(app).nextStartedService
        assertEquals(RecorderService.ACTION_STOP, stop.action)
        // The stop intent goes to the same service instance with the next start id.
        service.withIntent(stop).startCommand(0, 2)
        shows("Aucune réunion en cours")
        // The meeting ends with a request whose last part is true.
        waitFor { server.requests.any { it.part("last") == "true" } }
    }

    @Test
    fun importSendsThePickedRecording() {
        // No service is built in this test, so the URI only has to arrive in the intent and is
        // never read.
        val uri = Uri.parse("content://documents/reunion.m4a")
        click("Importer un enregistrement")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(uri).action)
        val import = shadowOf(app).nextStartedService
        assertEquals(RecorderService.ACTION_IMPORT, import.action)
        assertEquals(uri, import.data)
        assertEquals("Ana", import.getStringExtra(RecorderService.EXTRA_PARTICIPANTS))
    }

    @Test
    fun aboutScreenOpensTheGuideAndCloses() {
        click("À propos")
        shows("Version 1.0")
        click("Guide utilisateur en ligne")
        assertEquals(Uri.parse("https://guide.example/guide.html"), shadowOf(app).nextStartedActivity.data)
        click("Fermer")
        shows("Démarrer la réunion")
    }

    @Test
    fun rawTextIsConfirmedFirstAndTheAiReportIsNot() {
        // Cancelling the dialog keeps AI, confirming it switches to raw, and going back to AI
        // needs no dialog at all.
        click("Transcription brute")
        click("Garder l'IA")
        assertTrue(prefs.useAi)
        click("Transcription brute")
        shows("Texte brut, sans IA ?")
        click("Texte brut")
        assertFalse(prefs.useAi)
        click("Compte rendu rédigé par l'IA")
        compose.onNodeWithText("Texte brut, sans IA ?").assertDoesNotExist()
        assertTrue(prefs.useAi)
    }

    @Test
    fun participantsAreSavedAndSentAgainOnlyDuringAMeeting() {
        click("Personnes présentes")
        compose.onNodeWithText("Une personne par ligne").performTextReplacement("Ana, Ben")
        click("Enregistrer")
        assertEquals("Ana, Ben", prefs.participants)
        // Without a running meeting, saving sends no intent at all.
        assertNull(shadowOf(app).nextStartedService)

        // Raw mode and a stored template are set here so that the first request carries a template
        // and the resend can be told apart from it.
        prefs.useAi = false
        ReportTemplate.store(app, byteArrayOf(0x50, 0x4B, 0x03, 0x04))
        ShadowAudioRecord.setSourceProvider { Microphone(0) }
        val start = Intent(app, RecorderService::class.java).setAction(RecorderService.ACTION_START)
            .putExtra(RecorderService.EXTRA_INSTRUCTIONS, "Consigne").putExtra(RecorderService.EXTRA_PARTICIPANTS, "Ana, Ben")
        val service = Robolectric.buildService(RecorderService::class.java, start).create().startCommand(0, 1)
        click("Personnes présentes")
        compose.onNodeWithText("Une personne par ligne").performTextReplacement("Ana, Ben, Chloé")
        click("Enregistrer")
        val update = shadowOf(app).nextStartedService
        assertEquals(RecorderService.ACTION_UPDATE_PARTICIPANTS, update.action)
        service.withIntent(update).startCommand(0, 2)
        service.withIntent(Intent(RecorderService.ACTION_STOP)).startCommand(0, 3)
        // Three requests are awaited, and the first two are compared. The resend keeps the meeting
        // id and carries index 0, the instructions, mode brut and the new list, and unlike the
        // first it has no template.
        waitFor { server.requests.size == 3 }

        val (first, again) = server.requests
        assertEquals(listOf("0", "Consigne", "brut"), listOf("index", "consigne", "mode").map { again.part(it) })
        assertEquals(first.part("reunion"), again.part("reunion"))
        assertEquals("Ana, Ben, Chloé", again.part("participants"))
        assertTrue(first.part("modele") != null && again.part("modele") == null)
    }

    @Test
    fun settingsAreSavedTrimmedOrDroppedAndTheConnectionTestedAgain() = TestServer(key = "cle").use { other ->
        compose.waitUntil(20_000) { UploadStatus.state.value.ok != null }
        click("Réglages")
        // Spaces around the address and key check that Save stores them trimmed.
        compose.onNodeWithText("Adresse du serveur").performTextReplacement("  ${other.url} ")
        compose.onNodeWithText("Clé secrète (vide si aucune)").performTextReplacement(" cle ")
        UploadStatus.reportImportProgress("avant")
        click("Enregistrer")
        assertEquals(other.url, prefs.serverUrl)
        assertEquals("cle", prefs.apiKey)
        shows("Démarrer la réunion")
        // The other server refuses any other key: the test ran with the saved, trimmed values.
        waitFor { UploadStatus.state.value.ok == true }

        // A second visit that leaves through Retour must leave every saved value as it was.
        click("Réglages")
        compose.onNodeWithText("Consigne de rédaction pour l'IA").performTextReplacement("Autre")
        compose.onNodeWithText("Clé secrète (vide si aucune)").performTextReplacement("autre")
        click("Retour")
        assertEquals("Consigne", prefs.instructions)
        assertEquals("cle", prefs.apiKey)
    }

    @Test
    fun reportTemplateIsCheckedStoredNamedAndRemoved() {
        // The File handle is taken first and checked after each pick, whether the file exists or
        // not.
        val stored = ReportTemplate.storedFile(app)
        click("Réglages")
        click("Choisir un .docx")
        // The accepted file is the four leading bytes plus one more, hence the stored length of 5.
        // The request must filter on the template MIME type alone.
        assertEquals(listOf(ReportTemplate.MIME_TYPE), pick(file("rapport.docx", byteArrayOf(0x50, 0x4B, 0x03, 0x04, 1)))
            .getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shows("Modèle de compte rendu : rapport.docx")
        assertEquals("rapport.docx", prefs.templateName)
        assertEquals(5L, stored.length())

        click("Choisir un .docx")
        // Plain text is rejected for its content.
        pick(file("notes.docx", "texte".toByteArray()))
        shows("ce n'est pas un fichier Word .docx")
        click("Choisir un .docx")
        // 4 + 5 × 1024 × 1024 − 3 = 5 242 881 bytes, one byte over 5 × 1024 × 1024, so it is
        // rejected for size while the earlier template file and name stay.
        pick(file("gros.docx", byteArrayOf(0x50, 0x4B, 0x03, 0x04) + ByteArray(5 * 1024 * 1024 - 3)))
        shows("fichier trop gros (5 Mo au plus)")
        assertEquals(5L, stored.length())
        assertEquals("rapport.docx", prefs.templateName)

        // Default model deletes the file, clears the name and shows the server's model.
        click("Modèle par défaut")
        assertFalse(stored.exists())
        assertEquals("", prefs.templateName)
        shows("celui du serveur")
    }
}

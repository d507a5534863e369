/*
 * Starts a connection test with the saved server address and key, then shows one of four screens
 * picked by a state that survives configuration changes. The main screen collects three shared
 * flows: the upload status, the import flag and the meeting start time. It turns taps into intents
 * for RecorderService: start or import, with the instructions and participants read from
 * AppPreferences, or stop, with the action alone. The other screens go back to it through a
 * callback that sets the state to MAIN again.
 */
package fr.norranix.meetingrecorder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/** Point d'entrée : teste la connexion au serveur, puis affiche l'écran courant. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPreferences(this)
        // The answer is not awaited here. It reaches the main screen later through
        // UploadStatus.state, which MainScreen collects.
        ConnectionTest(prefs.serverUrl, prefs.apiKey).start()
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the current screen across rotation. MainScreen gets a
                // setter so it can open any screen; the others only get a way back.
                var screen by rememberSaveable { mutableStateOf(Screen.MAIN) }
                val toMain = { screen = Screen.MAIN }
                // Without an action bar, the Scaffold's padding keeps the content inside the window.
                Scaffold { padding ->
                    val modifier = Modifier.padding(padding)
                    when (screen) {
                        Screen.MAIN -> MainScreen(modifier) { screen = it }
                        Screen.SETTINGS -> SettingsScreen(modifier, toMain)
                        Screen.ABOUT -> AboutScreen(modifier, toMain)
                        Screen.PARTICIPANTS -> ParticipantsScreen(modifier, toMain)
                    }
                }
            }
        }
    }
}

@Composable
private fun MainScreen(modifier: Modifier, onNavigate: (Screen) -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    // startedAt is null while no meeting runs, and that decides which of the two button sets is
    // shown below.
    val state by UploadStatus.state.collectAsState()
    val importing by UploadStatus.importing.collectAsState()
    val startedAt by RecorderService.startedAt.collectAsState()

    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so older versions
    // ask for the microphone alone.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        arrayOf(Manifest.permission.RECORD_AUDIO)
    }
    // Without the notification the meeting is still recorded; without the microphone it is not.
    val askPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true) {
            startSession(context, prefs, RecorderService.ACTION_START, null)
        }
    }
    // OpenDocument hands back null when the picker is cancelled, and then nothing starts.
    val pickRecording = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) startSession(context, prefs, RecorderService.ACTION_IMPORT, uri)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "MeetingReport Mobile",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { onNavigate(Screen.SETTINGS) }) {
                Icon(Icons.Filled.Settings, contentDescription = "Réglages")
            }
        }
        // ok has three values. Only an explicit false turns the message red; null (no answer yet)
        // and true keep the default colour.
        Text(
            state.message,
            color = if (state.ok == false) MaterialTheme.colorScheme.error else Color.Unspecified
        )

        // A local copy is needed because startedAt is a delegated property, which Kotlin cannot
        // smart-cast to non-null.
        val start = startedAt
        if (start == null) {
            Text("Aucune réunion en cours")
            ReportModeChoice(prefs)
            // While an import runs, Start is disabled and the import button is hidden, so neither
            // can be launched a second time from here.
            Button(onClick = { askPermissions.launch(permissions) }, enabled = !importing) {
                Text("Démarrer la réunion")
            }
            if (!importing) {
                OutlinedButton(onClick = { pickRecording.launch(arrayOf("audio/*")) }) {
                    Text("Importer un enregistrement")
                }
            }
        } else {
            ElapsedTime(start)
            Button(onClick = {
                context.startService(
                    Intent(context, RecorderService::class.java).setAction(RecorderService.ACTION_STOP)
                )
            }) { Text("Arrêter la réunion") }
        }
        OutlinedButton(onClick = { onNavigate(Screen.PARTICIPANTS) }) { Text("Personnes présentes") }
        TextButton(onClick = { onNavigate(Screen.ABOUT) }) { Text("À propos") }
    }
}

/** Lance un enregistrement ou un import avec les consignes et les personnes présentes. */
private fun startSession(context: Context, prefs: AppPreferences, action: String, uri: Uri?) {
    // data stays null for a live recording and holds the picked file for an import. Instructions
    // and participants are read from prefs at this moment, so later edits reach a running meeting
    // through the update action that ParticipantsScreen sends.
    val intent = Intent(context, RecorderService::class.java)
        .setAction(action)
        .setData(uri)
        .putExtra(RecorderService.EXTRA_INSTRUCTIONS, prefs.instructions)
        .putExtra(RecorderService.EXTRA_PARTICIPANTS, prefs.participants)
    // ContextCompat calls startForegroundService on API 26 and above, and plain startService
    // before that.
    ContextCompat.startForegroundService(context, intent)
}

@Composable
private fun ElapsedTime(startedAt: Long) {
    // The effect refreshes now once a second. It is keyed on startedAt, so a new meeting restarts
    // the loop, and leaving the composition cancels it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startedAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // maxOf keeps the display at zero if the clock reads earlier than the start. Example: 3725 s
    // gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, shown as 1:02:05. Hours are neither
    // padded nor capped.
    val seconds = maxOf(0L, now - startedAt) / 1000
    Text("Réunion en cours : %d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
}

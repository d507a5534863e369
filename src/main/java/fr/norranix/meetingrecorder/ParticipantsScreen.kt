/*
 * Edits the participants as free text held in local state, loaded once from prefs. Back leaves
 * without saving. Save writes prefs and, only when RecorderService.startedAt shows a meeting
 * running, also sends ACTION_UPDATE_PARTICIPANTS with the same text before going back.
 */
package fr.norranix.meetingrecorder

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Personnes présentes. Pendant une réunion, la liste enregistrée est aussi
 * renvoyée au serveur dans une nouvelle partie 0.
 */
@Composable
fun ParticipantsScreen(modifier: Modifier, onDone: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    // The text is read from prefs once per visit, and edits stay local until Save.
    var participants by remember { mutableStateOf(prefs.participants) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Personnes présentes", style = MaterialTheme.typography.headlineSmall)
        // There is no parsing or check: the text is stored exactly as typed, commas included, as
        // the tests do with "Ana, Ben".
        OutlinedTextField(
            participants, { participants = it },
            label = { Text("Une personne par ligne") },
            minLines = 5,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onDone, content = SettingsScreenSingletons.back)
            // startedAt is read once at click time rather than collected. With no meeting running,
            // the save stays local and no service intent is sent.
            Button(
                onClick = {
                    prefs.participants = participants
                    if (RecorderService.startedAt.value != null) {
                        // The extra carries the text just saved, so prefs and the meeting's copy
                        // match.
                        context.startService(
                            Intent(context, RecorderService::class.java)
                                .setAction(RecorderService.ACTION_UPDATE_PARTICIPANTS)
                                .putExtra(RecorderService.EXTRA_PARTICIPANTS, participants)
                        )
                    }
                    onDone()
                },
                content = SettingsScreenSingletons.save
            )
        }
    }
}
